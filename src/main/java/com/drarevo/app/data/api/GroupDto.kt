/*
 * Holds a group's jid, name and participant count as one record.
 */
package com.drarevo.app.data.api

data class GroupDto(
    val jid: String,
    val name: String,
    val participantCount: Int
)
