/*
 * Reads every phone-number row from the device contacts provider and turns each row into one name
 * and number pair. A contact with several numbers therefore produces several entries.
 */
package com.drarevo.app.util

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract

object PhoneBookReader {
    fun readContacts(context: Context): List<PhoneBookEntry> {
        val result = mutableListOf<PhoneBookEntry>()
        // A null cursor is skipped by the safe call, giving an empty list.
        val cursor: Cursor? = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null,
            null,
            null
        )
        cursor?.use {
            val nameIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val phoneIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (it.moveToNext()) {
                // Rows with a null name or number are skipped.
                val name = it.getString(nameIndex)?.trim() ?: continue
                var phone = it.getString(phoneIndex) ?: continue
                // Keeps only digits and plus signs, so "+7 (123) 45-67" becomes "+71234567".
                phone = phone.replace("[^\\d+]".toRegex(), "")
                // A number shorter than seven characters after stripping is dropped.
                if (name.isNotEmpty() && phone.length >= 7) {
                    result.add(PhoneBookEntry(phone, name))
                }
            }
        }
        return result
    }
}
