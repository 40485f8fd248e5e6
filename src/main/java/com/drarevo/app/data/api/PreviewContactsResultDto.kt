/*
 * Pairs a count with a phone list; nothing here keeps them equal.
 */
package com.drarevo.app.data.api

data class PreviewContactsResultDto(val count: Int, val phones: List<String>)
