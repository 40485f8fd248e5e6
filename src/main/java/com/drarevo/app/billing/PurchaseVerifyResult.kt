package com.drarevo.app.billing

/**
 * Resultado da verificação da compra.
 */
sealed class PurchaseVerifyResult {
    /** Compra validada com sucesso */
    data class Success(val plan: String) : PurchaseVerifyResult()
    /** Erro na verificação */
    data class Error(val message: String) : PurchaseVerifyResult()
}
