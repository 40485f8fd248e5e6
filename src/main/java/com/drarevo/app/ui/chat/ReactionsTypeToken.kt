package com.drarevo.app.ui.chat

import com.google.gson.reflect.TypeToken

/** Gson type for a message's reactions: emoji to the list of users who reacted. */
class ReactionsTypeToken : TypeToken<Map<String, List<String>>>()
