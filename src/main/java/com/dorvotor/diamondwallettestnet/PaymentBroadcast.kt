/*
 * Pairs the hashes of a broadcast payment and its service-fee transaction.
 */
package com.dorvotor.diamondwallettestnet

data class PaymentBroadcast(
    val paymentTxHash: String,
    val serviceTxHash: String
)
