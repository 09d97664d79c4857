/*
 * Reads balances and ETH/USD prices, quotes fees, signs plain ETH transfers and sends and tracks
 * them on Ethereum Sepolia through Alchemy's JSON-RPC endpoint and price API. Every JSON-RPC call
 * goes through rpc, which posts the request and passes the connection to readResponse, so HTTP
 * errors and RPC error objects both become exceptions. Spending starts with gasQuote for one or
 * two transactions. broadcastExport then signs and sends a single transfer, while
 * prepareNfcPayment signs two transfers with consecutive nonces that broadcastPreparedNfcPayment
 * sends later, in order. Signed transactions travel with their Keccak hash, so
 * submitRawTransaction can check them and count a transaction the node already knows as sent.
 */
package com.dorvotor.diamondwallettestnet

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.URL
import java.time.Instant
import java.util.Locale

import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

/**
 * apiKey goes into both request URLs. A blank key leaves configured false, and any method that
 * reaches the network then throws IllegalStateException before sending anything.
 */
class EthereumClient(private val apiKey: String) {

    companion object {
        /**
         * Timeouts are in milliseconds and are applied to every connection, both RPC and price.
         */
        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val USER_AGENT = "DiamondWalletTestnet-Android/1.0"
        /**
         * Prices are held as whole micro-dollars, so multiplying a USD price by this and rounding
         * gives the Long kept in EthPriceQuote.
         */
        private val USD_MICROS = BigDecimal("1000000")
        /**
         * The three priority-fee bounds are in wei. The default is used only when
         * eth_maxPriorityFeePerGas fails, and the result is always clamped between the minimum and
         * maximum.
         */
        private val DEFAULT_PRIORITY_FEE_WEI = BigInteger("2000000000")
        private val MIN_PRIORITY_FEE_WEI = BigInteger("100000000")
        private val MAX_PRIORITY_FEE_WEI = BigInteger("10000000000")

        /**
         * A cheap shape check made before sending or storing a raw transaction: it needs a "0x"
         * prefix, an even length from 4 to 4096 and hex digits only, so "0xab" passes while
         * "0xabc" and null fail. It does not decode the transaction.
         */
        fun isSignedTransaction(value: String?): Boolean {
            val hex = value.orEmpty()
            return hex.startsWith("0x") && hex.length in 4..4096 && hex.length % 2 == 0 &&
                hex.drop(2).all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        }

        /**
         * Converts cents to wei, rounding down at each step, so the result never asks for more ETH
         * than the cents buy; 1000 cents at 2000000000 micros per ETH (2000 USD) gives 0.005 ETH,
         * which is 5000000000000000 wei.
         */
        fun usdCentsToWei(usdCents: Long, usdMicrosPerEth: Long): BigInteger {
            // Non-positive amounts or prices throw IllegalArgumentException instead of returning
            // zero.
            require(usdCents > 0L)
            require(usdMicrosPerEth > 0L)
            return BigDecimal.valueOf(usdCents, 2)
                .divide(
                    BigDecimal.valueOf(usdMicrosPerEth, 6),
                    18,
                    RoundingMode.DOWN,
                )
                .movePointRight(18)
                .setScale(0, RoundingMode.DOWN)
                .toBigIntegerExact()
        }

        /**
         * Rounds down to whole cents and returns 0 for non-positive input. For example,
         * 5000000000000000 wei at 2000000000 micros is 0.005 ETH times 2000.000000, which gives
         * 1000 cents.
         */
        fun weiToUsdCents(wei: BigInteger, usdMicrosPerEth: Long): Long {
            if (wei <= BigInteger.ZERO || usdMicrosPerEth <= 0L) return 0L
            return BigDecimal(wei)
                .movePointLeft(18)
                .multiply(BigDecimal.valueOf(usdMicrosPerEth, 6))
                .movePointRight(2)
                .setScale(0, RoundingMode.DOWN)
                .longValueExact()
        }

        /**
         * Truncates rather than rounds and drops trailing zeros: 1234567890000000000 wei with 6
         * decimals gives "1.234567", and 10^18 wei gives "1".
         */
        fun weiToEthString(wei: BigInteger, decimals: Int = 6): String {
            return BigDecimal(wei)
                .movePointLeft(18)
                .setScale(decimals, RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString()
        }

        /**
         * Numeric.toBigInt parses hex with a 0x prefix. A blank string is read as zero instead of
         * failing.
         */
        private fun hexToBigInteger(value: String): BigInteger = Numeric.toBigInt(value.ifBlank { "0x0" })
    }

    val configured: Boolean get() = apiKey.isNotBlank()

    /**
     * Makes two network calls, one for the balance and one for the price, so a price failure also
     * makes the snapshot fail.
     */
    fun snapshot(address: String): EthereumSnapshot {
        requireConfigured()
        require(address.isEthereumAddress()) { "The wallet address is invalid." }
        val result = rpc("eth_getBalance", JSONArray().put(address).put("latest"))
        return EthereumSnapshot(
            address,
            hexToBigInteger(result.getString("result")),
            fetchEthUsdPrice(),
        )
    }

    fun balanceWei(address: String): BigInteger {
        requireConfigured()
        return hexToBigInteger(
            rpc("eth_getBalance", JSONArray().put(address).put("latest")).getString("result"),
        )
    }

    /**
     * Reads the first entry of the response's data array and picks the price whose currency is
     * "usd", in any case.
     */
    fun fetchEthUsdPrice(): EthPriceQuote {
        requireConfigured()
        val connection = URL("https://api.g.alchemy.com/prices/v1/$apiKey/tokens/by-symbol?symbols=ETH")
            .openConnection() as HttpsURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", USER_AGENT)
        val payload = JSONObject(readResponse(connection))
        val priceArray = payload
            .getJSONArray("data")
            .getJSONObject(0)
            .getJSONArray("prices")
        val usdPrice = (0 until priceArray.length())
            .asSequence()
            .map { priceArray.getJSONObject(it) }
            .firstOrNull { it.optString("currency").equals("usd", ignoreCase = true) }
            ?: error("Alchemy did not return an ETH/USD price.")
        // The decimal string is scaled to micros with half-up rounding: "2000.1234567" becomes
        // 2000123457. longValueExact throws if the value does not fit a Long.
        val usdMicros = BigDecimal(usdPrice.getString("value"))
            .multiply(USD_MICROS)
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()
        val updatedAt = Instant.parse(usdPrice.getString("lastUpdatedAt")).toEpochMilli()
        require(usdMicros > 0L) { "Alchemy returned an invalid ETH/USD price." }
        return EthPriceQuote(usdMicros, updatedAt)
    }

    /**
     * transactionCount records how many transfers this quote must pay for. Only 1 (export) and 2
     * (payment plus service fee) are allowed.
     */
    fun gasQuote(transactionCount: Int): GasQuote {
        requireConfigured()
        require(transactionCount in 1..2)
        val baseBlock = rpc(
            "eth_getBlockByNumber",
            JSONArray().put("latest").put(false),
        ).getJSONObject("result")
        val baseFee = hexToBigInteger(baseBlock.getString("baseFeePerGas"))
        // A failure of this call is not fatal; the default priority fee is used instead.
        val rpcPriority = runCatching {
            hexToBigInteger(rpc("eth_maxPriorityFeePerGas", JSONArray()).getString("result"))
        }.getOrDefault(DEFAULT_PRIORITY_FEE_WEI)
        val priorityFee = rpcPriority.max(MIN_PRIORITY_FEE_WEI).min(MAX_PRIORITY_FEE_WEI)
        // Doubling the base fee leaves room for it to rise before inclusion. With a 10 gwei base
        // fee and a 50 gwei suggestion clamped to 10 gwei, maxFee is 2×10+10 = 30 gwei.
        val maxFee = baseFee.multiply(BigInteger.valueOf(2L)).add(priorityFee)
        return GasQuote(
            baseFee,
            priorityFee,
            maxFee,
            transactionCount,
        )
    }

    /**
     * Signs but does not broadcast, so the caller can keep the result and send it later with
     * broadcastPreparedNfcPayment.
     */
    fun prepareNfcPayment(
        credentials: Credentials,
        receiverAddress: String,
        paymentWei: BigInteger,
        serviceFeeWei: BigInteger,
        gasQuote: GasQuote,
    ): PreparedNfcPayment {
        requireConfigured()
        require(gasQuote.transactionCount == 2)
        require(receiverAddress.isEthereumAddress()) { "The receiving Ethereum address is invalid." }
        require(paymentWei > BigInteger.ZERO) { "The payment amount must be greater than zero." }
        require(serviceFeeWei > BigInteger.ZERO) { "The service fee amount is invalid." }
        // The pending nonce also counts transactions not yet mined, so the two new transfers
        // follow any still waiting. The payment takes this nonce, and the service fee takes the
        // next one.
        val nonce = pendingNonce(credentials.address)
        // The balance has to cover both values plus the quote's maximum gas for two transfers. The
        // check runs on the current balance, before anything is signed.
        val required = paymentWei.add(serviceFeeWei).add(gasQuote.maximumTotalWei)
        require(balanceWei(credentials.address) >= required) {
            "Insufficient ETH for the payment, service fee, and network gas."
        }
        val paymentRaw = signedEtherTransaction(
            credentials = credentials,
            nonce = nonce,
            receiverAddress = receiverAddress,
            valueWei = paymentWei,
            gasQuote = gasQuote,
        )
        // The service fee goes to a fixed receiver with the next nonce.
        val serviceRaw = signedEtherTransaction(
            credentials = credentials,
            nonce = nonce.plus(BigInteger.ONE),
            receiverAddress = "0x838886dB9c2048BC96afa3F042Fd05eb6176e29E",
            valueWei = serviceFeeWei,
            gasQuote = gasQuote,
        )
        return PreparedNfcPayment(
            paymentRawTransaction = paymentRaw,
            paymentTxHash = Hash.sha3(paymentRaw),
            serviceRawTransaction = serviceRaw,
            serviceTxHash = Hash.sha3(serviceRaw),
        )
    }

    /**
     * The payment goes first because the service transfer uses the next nonce and cannot be mined
     * before it. If the payment submission throws, the service transfer is never sent.
     */
    fun broadcastPreparedNfcPayment(prepared: PreparedNfcPayment): PaymentBroadcast {
        val paymentHash = submitRawTransaction(
            prepared.paymentRawTransaction,
            prepared.paymentTxHash,
        )
        val serviceHash = submitRawTransaction(
            prepared.serviceRawTransaction,
            prepared.serviceTxHash,
        )
        return PaymentBroadcast(
            paymentHash,
            serviceHash,
        )
    }

    fun broadcastExport(
        credentials: Credentials,
        receiverAddress: String,
        amountWei: BigInteger,
        gasQuote: GasQuote,
    ): ExportBroadcast {
        requireConfigured()
        require(gasQuote.transactionCount == 1)
        require(receiverAddress.isEthereumAddress()) { "Enter a valid Ethereum Sepolia address." }
        // Sending to the same wallet is rejected, compared case-insensitively, since mixed-case
        // checksum addresses differ only in case.
        require(!receiverAddress.equals(credentials.address, ignoreCase = true)) {
            "The export address is this wallet."
        }
        require(amountWei > BigInteger.ZERO) { "The export amount must be greater than zero." }
        val required = amountWei.add(gasQuote.maximumTotalWei)
        require(balanceWei(credentials.address) >= required) {
            "Insufficient ETH for the export and network gas."
        }
        val signed = signedEtherTransaction(
            credentials = credentials,
            nonce = pendingNonce(credentials.address),
            receiverAddress = receiverAddress,
            valueWei = amountWei,
            gasQuote = gasQuote,
        )
        val expectedHash = Hash.sha3(signed)
        return ExportBroadcast(submitRawTransaction(signed, expectedHash))
    }

    /**
     * True only for CONFIRMED. PENDING and FAILED both give false, so callers that need to wait
     * should use transferStatus.
     */
    fun verifyPayment(
        transactionHash: String,
        expectedFrom: String,
        expectedTo: String,
        expectedValueWei: BigInteger,
    ): Boolean {
        return transferStatus(
            transactionHash = transactionHash,
            expectedFrom = expectedFrom,
            expectedTo = expectedTo,
            expectedValueWei = expectedValueWei,
        ) == TransferStatus.CONFIRMED
    }

    fun transferStatus(
        transactionHash: String,
        expectedFrom: String,
        expectedTo: String,
        expectedValueWei: BigInteger,
    ): TransferStatus {
        // Malformed input returns FAILED without any network call.
        if (
            !transactionHash.isTransactionHash() ||
            !expectedFrom.isEthereumAddress() ||
            !expectedTo.isEthereumAddress() ||
            expectedValueWei <= BigInteger.ZERO
        ) return TransferStatus.FAILED

        val transactionPayload = rpc("eth_getTransactionByHash", JSONArray().put(transactionHash))
        // A null result means the node does not know the hash yet, so this is PENDING rather than
        // FAILED.
        val transaction = transactionPayload.optJSONObject("result") ?: return TransferStatus.PENDING
        // Sender and receiver are compared case-insensitively, and the value has to match to the
        // exact wei.
        if (
            !transaction.optString("from").equals(expectedFrom, ignoreCase = true) ||
            !transaction.optString("to").equals(expectedTo, ignoreCase = true) ||
            hexToBigInteger(transaction.optString("value", "0x0")) != expectedValueWei
        ) return TransferStatus.FAILED

        val receiptPayload = rpc("eth_getTransactionReceipt", JSONArray().put(transactionHash))
        val receipt = receiptPayload.optJSONObject("result") ?: return TransferStatus.PENDING
        // A receipt status of 0x1 means success and 0x0 means reverted. Any other or missing
        // status is left PENDING.
        return when (receipt.optString("status").lowercase(Locale.ROOT)) {
            "0x1" -> TransferStatus.CONFIRMED
            "0x0" -> TransferStatus.FAILED
            else -> TransferStatus.PENDING
        }
    }

    private fun pendingNonce(address: String): BigInteger {
        return hexToBigInteger(
            rpc(
                "eth_getTransactionCount",
                JSONArray().put(address).put("pending"),
            ).getString("result"),
        )
    }

    /**
     * Builds a fee-market ether transfer with the fixed chain id and gas limit, then signs it with
     * the credentials and returns 0x-prefixed hex.
     */
    private fun signedEtherTransaction(
        credentials: Credentials,
        nonce: BigInteger,
        receiverAddress: String,
        valueWei: BigInteger,
        gasQuote: GasQuote,
    ): String {
        val transaction = RawTransaction.createEtherTransaction(
            ETHEREUM_CHAIN_ID,
            nonce,
            ETH_TRANSFER_GAS_LIMIT,
            receiverAddress,
            valueWei,
            gasQuote.priorityFeePerGas,
            gasQuote.maxFeePerGas,
        )
        return Numeric.toHexString(TransactionEncoder.signMessage(transaction, credentials))
    }

    /**
     * Gives the same result when called again. If sending fails for any reason, including an
     * unexpected returned hash, but the node already knows expectedHash (for example from an
     * earlier attempt), that hash is returned instead of the error.
     */
    fun submitRawTransaction(rawTransaction: String, expectedHash: String): String {
        require(isSignedTransaction(rawTransaction)) {
            "The saved signed transaction is invalid."
        }
        require(expectedHash.isTransactionHash()) {
            "The saved transaction hash is invalid."
        }
        // The stored raw transaction has to hash to the stored hash, so a mismatched pair is never
        // broadcast.
        require(Hash.sha3(rawTransaction).equals(expectedHash, ignoreCase = true)) {
            "The saved signed transaction does not match its hash."
        }
        return try {
            val result = rpc(
                "eth_sendRawTransaction",
                JSONArray().put(rawTransaction),
            ).optString("result")
                .takeIf(String::isTransactionHash)
                ?: error("Ethereum did not accept the signed transaction.")
            require(result.equals(expectedHash, ignoreCase = true)) {
                "Ethereum returned an unexpected transaction hash."
            }
            result
        } catch (exception: Exception) {
            if (transactionKnown(expectedHash)) expectedHash else throw exception
        }
    }

    /**
     * Any error, including a missing API key, counts as not known, so a caller's original
     * exception is rethrown.
     */
    fun transactionKnown(transactionHash: String): Boolean {
        if (!transactionHash.isTransactionHash()) return false
        return runCatching {
            rpc("eth_getTransactionByHash", JSONArray().put(transactionHash))
                .optJSONObject("result") != null
        }.getOrDefault(false)
    }

    /**
     * Returns the whole JSON-RPC response, and callers read "result" themselves. The id is taken
     * from System.nanoTime because each request uses a fresh connection and does not match ids.
     */
    private fun rpc(method: String, params: JSONArray): JSONObject {
        requireConfigured()
        val payload = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", System.nanoTime())
            .put("method", method)
            .put("params", params)
        val connection = URL("https://eth-sepolia.g.alchemy.com/v2/$apiKey").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", USER_AGENT)
        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val response = JSONObject(readResponse(connection))
        // A 2xx response can still carry a JSON-RPC error object. Its message, or a generic one,
        // is thrown as IllegalStateException.
        response.optJSONObject("error")?.let { rpcError ->
            error(rpcError.optString("message", "Ethereum RPC request failed."))
        }
        return response
    }

    private fun readResponse(connection: HttpsURLConnection): String {
        val code = connection.responseCode
        // For non-2xx codes the body comes from errorStream, which may be null, and then the body
        // is empty.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // The connection is closed before the status is checked, so it is released on both paths.
        connection.disconnect()
        if (code !in 200..299) {
            // The error message is taken from the body's error.message if the body is JSON.
            // Otherwise it falls back to a message naming the HTTP code.
            val message = runCatching { JSONObject(body).optJSONObject("error")?.optString("message") }
                .getOrNull()
                .orEmpty()
                .ifBlank { "Ethereum service returned HTTP $code." }
            error(message)
        }
        return body
    }

    private fun requireConfigured() {
        check(configured) { "Alchemy API key is not configured in this build." }
    }
}
