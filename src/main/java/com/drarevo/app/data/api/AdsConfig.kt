/*
 * Gson maps the ad switches from JSON; any missing field keeps ads off and minChatsBeforeAd at 7.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class AdsConfig(
    @SerializedName("show_native_chat_ads") val showNativeChatAds: Boolean = false,
    @SerializedName("show_settings_banner") val showSettingsBanner: Boolean = false,
    @SerializedName("min_chats_before_ad")  val minChatsBeforeAd: Int = 7
)
