/*
 * Request body with one mode string, sent under its field name aiMode.
 */
package com.drarevo.app.data.api

data class AiModeRequest(val aiMode: String)
