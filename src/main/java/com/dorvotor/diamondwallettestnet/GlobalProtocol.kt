/*
 * Defines the pipe-separated text formats that wallets exchange (payment request, acknowledgement,
 * receipt), their validators, and the SharedPreferences keys that hold wallet and transfer state.
 * Each encode function joins a prefix and its fields with '|'. The matching parse function splits
 * the text, checks the field count and prefix, and converts the numbers. It returns null unless
 * every field passes its pattern or positivity check. initializeDiamondStorage uses
 * parsePaymentRequest to detect a corrupt stored outgoing request and then wipes transfer state.
 * The clear helpers only queue removals on an editor, so the caller must commit or apply it.
 */
package com.dorvotor.diamondwallettestnet

import android.content.SharedPreferences
import java.math.BigInteger

/**
 * The request, ack and receipt prefixes all differ, so a parser never accepts another message type
 * even when field counts match.
 */
const val PAYMENT_REQUEST_PREFIX = "DWSEP1"

const val PAYMENT_ACK_PREFIX = "DWSEPA1"

const val PAYMENT_RECEIPT_PREFIX = "DWSEPR1"

const val HCE_GREETING = "DIAMOND-ETH-SEPOLIA-HCE/1"

const val AID_HEX = "F04457545345504F"

const val INS_GET_PAYLOAD = 0x20

const val INS_ACK_SEND = 0x30

const val HCE_CHUNK_SIZE = 220

const val ETHEREUM_CHAIN_ID = 11155111L // Sepolia

/**
 * Gas for a plain ETH value transfer, kept as BigInteger so it multiplies directly with wei fee
 * values.
 */
val ETH_TRANSFER_GAS_LIMIT: BigInteger = BigInteger.valueOf(21_000)

/**
 * 15 cents, that is 0.15 USD per service fee.
 */
const val SERVICE_FEE_USD_CENTS = 15L

/**
 * 10 * 60 * 1000 = 600,000 ms, ten minutes.
 */
const val PAYMENT_REQUEST_TTL_MS = 10 * 60 * 1000L

const val MAX_OUTGOING_CHARS = 1_900

const val SERVICE_FEE_ADDRESS = "0x1111111111111111111111111111111111111111"

const val SEPOLIA_FAUCET_URL = "https://cloud.google.com/application/web3/faucet/ethereum/sepolia"

const val PREFS = "diamond_wallet_testnet_prefs"

const val KEY_WALLET_ADDRESS = "wallet_address"

const val KEY_SEED_CIPHERTEXT = "wallet_seed_ciphertext"

const val KEY_SEED_IV = "wallet_seed_iv"

const val KEY_TX_HISTORY = "transaction_history"

const val KEY_OUTGOING = "outgoing_payment_request"

const val KEY_COMPLETED_RECEIVE_SESSION = "completed_receive_session"

const val KEY_COMPLETED_RECEIVE_PAYMENT_TX = "completed_receive_payment_tx"

const val KEY_PENDING_FEE_QUOTE_TS = "pending_fee_quote_ts"

const val KEY_PENDING_RECEIVE_SESSION = "pending_receive_session"

const val KEY_PENDING_RECEIVE_AMOUNT_WEI = "pending_receive_amount_wei"

const val KEY_PENDING_RECEIVE_PAYLOAD = "pending_receive_payload"

const val KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD = "pending_receive_receipt_payload"

const val KEY_PENDING_RECEIVE_TS = "pending_receive_ts"

const val KEY_ACK_SESSION = "ack_session_id"

const val KEY_ACK_AMOUNT_WEI = "ack_amount_wei"

const val KEY_ACK_RECEIVER = "ack_receiver_address"

const val KEY_ACK_TS = "ack_ts"

const val KEY_RECEIPT_SESSION = "receipt_session_id"

const val KEY_RECEIPT_AMOUNT_WEI = "receipt_amount_wei"

const val KEY_RECEIPT_RECEIVER = "receipt_receiver_address"

const val KEY_RECEIPT_PAYMENT_TX = "receipt_payment_tx"

const val KEY_RECEIPT_SERVICE_TX = "receipt_service_tx"

const val KEY_RECEIPT_TS = "receipt_ts"

/**
 * Session IDs are 8 to 64 uppercase letters, digits or hyphens. Lowercase letters and '|' never
 * match, so a valid ID cannot break the pipe format.
 */
private val sessionPattern = Regex("[A-Z0-9-]{8,64}")

/**
 * matches requires the whole string: '0x' plus exactly 40 hex digits of either case. No checksum
 * is checked.
 */
private val addressPattern = Regex("0x[0-9a-fA-F]{40}")

/**
 * Same shape as an address but with 64 hex digits, the length of a 32-byte hash.
 */
private val transactionPattern = Regex("0x[0-9a-fA-F]{64}")

/**
 * A null value becomes empty and fails the pattern, so null returns false.
 */
fun isEthereumAddress(value: String?): Boolean {
    return addressPattern.matches(value.orEmpty())
}

fun isTransactionHash(value: String?): Boolean {
    return transactionPattern.matches(value.orEmpty())
}

/**
 * JvmName is needed because this extension and the nullable top-level function both compile to a
 * static method taking a String, which would clash on the JVM.
 */
@JvmName("stringIsEthereumAddress")
fun String.isEthereumAddress(): Boolean = isEthereumAddress(this)

@JvmName("stringIsTransactionHash")
fun String.isTransactionHash(): Boolean = isTransactionHash(this)

fun isDiamondSessionId(value: String?): Boolean {
    return sessionPattern.matches(value.orEmpty())
}

/**
 * Returns the stored address only if it is well formed; a missing or malformed value yields an
 * empty string.
 */
fun walletAddress(prefs: SharedPreferences): String {
    return prefs.getString(KEY_WALLET_ADDRESS, "").orEmpty()
        .takeIf(::isEthereumAddress)
        .orEmpty()
}

/**
 * Only a non-blank outgoing request that fails to parse triggers the wipe. commit writes
 * synchronously, so reads made right after startup see the cleared state.
 */
fun initializeDiamondStorage(prefs: SharedPreferences) {
    val outgoing = prefs.getString(KEY_OUTGOING, "").orEmpty()
    if (outgoing.isNotBlank() && parsePaymentRequest(outgoing) == null) {
        clearTransferState(prefs.edit()).commit()
    }
}

/**
 * Field order is prefix, session, amount in wei, USD cents, sender, USD micros per ETH, timestamp,
 * and parsePaymentRequest reads the same positions. Fields are joined without escaping, so a '|'
 * inside a field would shift positions and make parsing fail.
 */
fun encodePaymentRequest(request: DiamondPaymentRequest): String {
    return listOf(
        PAYMENT_REQUEST_PREFIX,
        request.sessionId,
        request.amountWei.toString(),
        request.amountUsdCents.toString(),
        request.senderAddress,
        request.usdMicrosPerEth.toString(),
        request.timestamp.toString()
    ).joinToString("|")
}

fun parsePaymentRequest(payload: String): DiamondPaymentRequest? {
    // trim drops surrounding whitespace such as a trailing newline. split keeps empty fields, so
    // 'DWSEP1||…' still counts seven fields but then fails the session check.
    val fields = payload.trim().split("|")
    if (fields.size != 7 || fields[0] != PAYMENT_REQUEST_PREFIX) return null
    // Any non-numeric number field returns null before the object is built.
    val amount = fields[2].toBigIntegerOrNull() ?: return null
    val usd = fields[3].toLongOrNull() ?: return null
    val price = fields[5].toLongOrNull() ?: return null
    val timestamp = fields[6].toLongOrNull() ?: return null
    return DiamondPaymentRequest(
        sessionId = fields[1],
        amountWei = amount,
        amountUsdCents = usd,
        senderAddress = fields[4],
        usdMicrosPerEth = price,
        timestamp = timestamp
    ).takeIf {
        // Every number must be strictly positive, so zero amounts, prices or timestamps are
        // rejected. The timestamp is not compared with the TTL here.
        isDiamondSessionId(it.sessionId) && amount > BigInteger.ZERO && usd > 0 &&
            isEthereumAddress(it.senderAddress) && price > 0 && timestamp > 0
    }
}

fun encodePaymentAck(ack: DiamondPaymentAck): String {
    return listOf(
        PAYMENT_ACK_PREFIX,
        ack.sessionId,
        ack.amountWei.toString(),
        ack.receiverAddress,
        ack.timestamp.toString()
    ).joinToString("|")
}

/**
 * Five fields: prefix, session, amount in wei, receiver address, timestamp.
 */
fun parsePaymentAck(payload: String): DiamondPaymentAck? {
    val fields = payload.trim().split("|")
    if (fields.size != 5 || fields[0] != PAYMENT_ACK_PREFIX) return null
    val amount = fields[2].toBigIntegerOrNull() ?: return null
    val timestamp = fields[4].toLongOrNull() ?: return null
    return DiamondPaymentAck(
        sessionId = fields[1],
        amountWei = amount,
        receiverAddress = fields[3],
        timestamp = timestamp
    ).takeIf {
        isDiamondSessionId(it.sessionId) && amount > BigInteger.ZERO &&
            isEthereumAddress(it.receiverAddress) && timestamp > 0
    }
}

fun encodePaymentReceipt(receipt: DiamondPaymentReceipt): String {
    return listOf(
        PAYMENT_RECEIPT_PREFIX,
        receipt.sessionId,
        receipt.amountWei.toString(),
        receipt.receiverAddress,
        receipt.paymentTxHash,
        receipt.serviceTxHash,
        receipt.timestamp.toString()
    ).joinToString("|")
}

/**
 * Seven fields like a request, but with a different prefix, so a request string never parses as a
 * receipt.
 */
fun parsePaymentReceipt(payload: String): DiamondPaymentReceipt? {
    val fields = payload.trim().split("|")
    if (fields.size != 7 || fields[0] != PAYMENT_RECEIPT_PREFIX) return null
    val amount = fields[2].toBigIntegerOrNull() ?: return null
    val timestamp = fields[6].toLongOrNull() ?: return null
    return DiamondPaymentReceipt(
        sessionId = fields[1],
        amountWei = amount,
        receiverAddress = fields[3],
        paymentTxHash = fields[4],
        serviceTxHash = fields[5],
        timestamp = timestamp
    ).takeIf {
        // Both transaction hashes must be full 64-hex-digit hashes. Unlike a request, the receipt
        // carries no USD amount or price.
        isDiamondSessionId(it.sessionId) && amount > BigInteger.ZERO &&
            isEthereumAddress(it.receiverAddress) &&
            isTransactionHash(it.paymentTxHash) && isTransactionHash(it.serviceTxHash) &&
            timestamp > 0
    }
}

/**
 * Session and amount must match exactly. The receiver address is compared case-insensitively
 * because valid hex addresses may differ only in letter case. The request's sender address is not
 * consulted.
 */
fun matchesIncomingReceipt(
    request: DiamondPaymentRequest,
    receipt: DiamondPaymentReceipt,
    ownAddress: String
): Boolean {
    return request.sessionId == receipt.sessionId &&
        request.amountWei == receipt.amountWei &&
        receipt.receiverAddress.equals(ownAddress, ignoreCase = true)
}

/**
 * Removes only the five pending-receive keys; the completed-receive keys stay.
 */
fun clearPendingReceiveState(editor: SharedPreferences.Editor): SharedPreferences.Editor {
    return editor.remove(KEY_PENDING_RECEIVE_SESSION)
        .remove(KEY_PENDING_RECEIVE_AMOUNT_WEI)
        .remove(KEY_PENDING_RECEIVE_PAYLOAD)
        .remove(KEY_PENDING_RECEIVE_TS)
        .remove(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD)
}

/**
 * Removes the outgoing, pending-send, signed-transaction, ack and receipt keys, then the
 * pending-receive keys through clearPendingReceiveState. Wallet address, seed, history,
 * completed-receive and pending-export keys are kept.
 */
fun clearTransferState(editor: SharedPreferences.Editor): SharedPreferences.Editor {
    return clearPendingReceiveState(
        editor.remove(KEY_OUTGOING)
            .remove(KEY_PENDING_SEND_SESSION)
            .remove(KEY_PENDING_SEND_AMOUNT_WEI)
            .remove(KEY_PENDING_SEND_AMOUNT_USD_CENTS)
            .remove(KEY_PENDING_SEND_PRICE_MICROS)
            .remove(KEY_PENDING_SERVICE_FEE_WEI)
            .remove(KEY_PENDING_BASE_FEE_WEI)
            .remove(KEY_PENDING_PRIORITY_FEE_WEI)
            .remove(KEY_PENDING_MAX_FEE_WEI)
            .remove(KEY_PENDING_FEE_QUOTE_TS)
            .remove(KEY_SIGNED_PAYMENT_SESSION)
            .remove(KEY_SIGNED_PAYMENT_AMOUNT_WEI)
            .remove(KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS)
            .remove(KEY_SIGNED_SERVICE_AMOUNT_WEI)
            .remove(KEY_SIGNED_PAYMENT_RECEIVER)
            .remove(KEY_SIGNED_PAYMENT_RAW)
            .remove(KEY_SIGNED_PAYMENT_HASH)
            .remove(KEY_SIGNED_SERVICE_RAW)
            .remove(KEY_SIGNED_SERVICE_HASH)
            .remove(KEY_SIGNED_PAYMENT_ACCEPTED)
            .remove(KEY_SIGNED_SERVICE_ACCEPTED)
            .remove(KEY_SIGNED_RECEIPT_READY)
            .remove(KEY_SIGNED_PAYMENT_TS)
            .remove(KEY_ACK_SESSION)
            .remove(KEY_ACK_AMOUNT_WEI)
            .remove(KEY_ACK_RECEIVER)
            .remove(KEY_ACK_TS)
            .remove(KEY_RECEIPT_SESSION)
            .remove(KEY_RECEIPT_AMOUNT_WEI)
            .remove(KEY_RECEIPT_RECEIVER)
            .remove(KEY_RECEIPT_PAYMENT_TX)
            .remove(KEY_RECEIPT_SERVICE_TX)
            .remove(KEY_RECEIPT_TS)
    )
}

@JvmName("editorClearTransferState")
fun SharedPreferences.Editor.clearTransferState(): SharedPreferences.Editor = clearTransferState(this)

/**
 * Narrower than clearTransferState: it drops the outgoing request, pending send quote and ack, but
 * keeps the signed-transaction, receipt and pending-receive keys.
 */
fun clearPendingSendRequest(editor: SharedPreferences.Editor): SharedPreferences.Editor {
    return editor.remove(KEY_OUTGOING)
        .remove(KEY_PENDING_SEND_SESSION)
        .remove(KEY_PENDING_SEND_AMOUNT_WEI)
        .remove(KEY_PENDING_SEND_AMOUNT_USD_CENTS)
        .remove(KEY_PENDING_SEND_PRICE_MICROS)
        .remove(KEY_PENDING_SERVICE_FEE_WEI)
        .remove(KEY_PENDING_BASE_FEE_WEI)
        .remove(KEY_PENDING_PRIORITY_FEE_WEI)
        .remove(KEY_PENDING_MAX_FEE_WEI)
        .remove(KEY_PENDING_FEE_QUOTE_TS)
        .remove(KEY_ACK_SESSION)
        .remove(KEY_ACK_AMOUNT_WEI)
        .remove(KEY_ACK_RECEIVER)
        .remove(KEY_ACK_TS)
}

/**
 * The clear functions above use these keys. Top-level const vals can be referenced before their
 * declaration in the file.
 */
const val KEY_PENDING_SEND_SESSION = "pending_send_session"

const val KEY_PENDING_SEND_AMOUNT_WEI = "pending_send_amount_wei"

const val KEY_PENDING_SEND_AMOUNT_USD_CENTS = "pending_send_amount_usd_cents"

const val KEY_PENDING_SEND_PRICE_MICROS = "pending_send_price_micros"

const val KEY_PENDING_SERVICE_FEE_WEI = "pending_service_fee_wei"

const val KEY_PENDING_BASE_FEE_WEI = "pending_base_fee_wei"

const val KEY_PENDING_PRIORITY_FEE_WEI = "pending_priority_fee_wei"

const val KEY_PENDING_MAX_FEE_WEI = "pending_max_fee_wei"

const val KEY_SIGNED_PAYMENT_SESSION = "signed_payment_session"

const val KEY_SIGNED_PAYMENT_AMOUNT_WEI = "signed_payment_amount_wei"

const val KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS = "signed_payment_amount_usd_cents"

const val KEY_SIGNED_SERVICE_AMOUNT_WEI = "signed_service_amount_wei"

const val KEY_SIGNED_PAYMENT_RECEIVER = "signed_payment_receiver"

const val KEY_SIGNED_PAYMENT_RAW = "signed_payment_raw"

const val KEY_SIGNED_PAYMENT_HASH = "signed_payment_hash"

const val KEY_SIGNED_SERVICE_RAW = "signed_service_raw"

const val KEY_SIGNED_SERVICE_HASH = "signed_service_hash"

const val KEY_SIGNED_PAYMENT_ACCEPTED = "signed_payment_accepted"

const val KEY_SIGNED_SERVICE_ACCEPTED = "signed_service_accepted"

const val KEY_SIGNED_RECEIPT_READY = "signed_receipt_ready"

const val KEY_SIGNED_PAYMENT_TS = "signed_payment_ts"

const val KEY_PENDING_EXPORT_ADDRESS = "pending_export_address"

const val KEY_PENDING_EXPORT_AMOUNT_WEI = "pending_export_amount_wei"

const val KEY_PENDING_EXPORT_BASE_FEE_WEI = "pending_export_base_fee_wei"

const val KEY_PENDING_EXPORT_PRIORITY_FEE_WEI = "pending_export_priority_fee_wei"

const val KEY_PENDING_EXPORT_MAX_FEE_WEI = "pending_export_max_fee_wei"

const val KEY_PENDING_EXPORT_QUOTE_TS = "pending_export_quote_ts"
