/*
 * Immutable values passed between the wallet, the Ethereum client, the page and the NFC exchange.
 * Amounts are wei as BigInteger. The request, ack and receipt are the three messages of a tap
 * payment, tied together by sessionId and amountWei.
 */
package com.dorvotor.diamondwallettestnet

import java.math.BigInteger

data class WalletInfo(val address: String, val created: Boolean)

data class EthPriceQuote(val usdMicrosPerEth: Long, val updatedAtMillis: Long)

data class EthereumSnapshot(val address: String, val balanceWei: BigInteger, val price: EthPriceQuote)

data class GasQuote(
    val baseFeePerGas: BigInteger,
    val priorityFeePerGas: BigInteger,
    val maxFeePerGas: BigInteger,
    val transactionCount: Int
) {
    /**
     * This is the worst-case gas cost for transactionCount transfers at the quoted max fee. With a
     * 21,000 gas limit, a 2 gwei max fee and 2 transactions: 2e9 × 21,000 × 2 = 84,000,000,000,000
     * wei.
     */
    val maximumTotalWei: BigInteger
        get() = maxFeePerGas.multiply(ETH_TRANSFER_GAS_LIMIT).multiply(BigInteger.valueOf(transactionCount.toLong()))
}

data class PreparedNfcPayment(
    val paymentRawTransaction: String,
    val paymentTxHash: String,
    val serviceRawTransaction: String,
    val serviceTxHash: String
)

data class ExportBroadcast(val txHash: String)

enum class TransferStatus { CONFIRMED, PENDING, FAILED }

data class DiamondPaymentRequest(
    val sessionId: String,
    val amountWei: BigInteger,
    val amountUsdCents: Long,
    val senderAddress: String,
    val usdMicrosPerEth: Long,
    val timestamp: Long
)

data class DiamondPaymentAck(
    val sessionId: String,
    val amountWei: BigInteger,
    val receiverAddress: String,
    val timestamp: Long
)

data class DiamondPaymentReceipt(
    val sessionId: String,
    val amountWei: BigInteger,
    val receiverAddress: String,
    val paymentTxHash: String,
    val serviceTxHash: String,
    val timestamp: Long
)
