/*
 * Copies a client via newBuilder and drops every HttpLoggingInterceptor from the copy.
 */
package com.drarevo.app.data.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal fun OkHttpClient.withoutHttpBodyLogging(): OkHttpClient {
    return newBuilder()
        .apply {
            // A logger can sit at application or network level, so both lists are filtered.
            interceptors().removeAll { it is HttpLoggingInterceptor }
            networkInterceptors().removeAll { it is HttpLoggingInterceptor }
        }
        .build()
}
