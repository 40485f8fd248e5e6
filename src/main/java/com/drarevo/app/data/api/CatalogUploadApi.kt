/*
 * Retrofit interface whose suspend call posts an init request to start a catalog upload.
 */
package com.drarevo.app.data.api

import retrofit2.http.Body
import retrofit2.http.POST

interface CatalogUploadApi {
    @POST("price-lists/upload/init")
    suspend fun initCatalogUpload(@Body request: InitCatalogUploadRequest): InitCatalogUploadResponse
}
