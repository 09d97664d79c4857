/*
 * Acts as a card for another phone's NFC reader. A select of AID_HEX returns HCE_GREETING.
 * INS_GET_PAYLOAD returns the stored payload in chunks, and INS_ACK_SEND checks and keeps the
 * other phone's ack. Nothing is held in memory between commands: each command reads the PREFS
 * preferences that MainActivity writes, so the served payload switches from the request in
 * KEY_OUTGOING to the receipt once KEY_SIGNED_RECEIPT_READY is set.
 */
package com.dorvotor.diamondwallettestnet

import android.content.SharedPreferences
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.math.BigInteger
import org.web3j.utils.Numeric

/** Serves this phone's payment request, then its receipt, to the receiving phone's reader. */
class DiamondHceService : HostApduService() {
    companion object {
        private val STATUS_OK = byteArrayOf(0x90.toByte(), 0x00)
        private val STATUS_MORE_DATA = byteArrayOf(0x61, 0x00)
        private val STATUS_WRONG_LENGTH = byteArrayOf(0x67, 0x00)
        private val STATUS_CONDITIONS_NOT_SATISFIED = byteArrayOf(0x69, 0x85.toByte())
        private val STATUS_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val STATUS_INS_NOT_SUPPORTED = byteArrayOf(0x6D, 0x00)
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        // A command shorter than the four header bytes is refused before any byte past them is
        // read.
        if (commandApdu.size < 4) return STATUS_WRONG_LENGTH
        val preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
        // Lc at offset 4 gives the data length, clamped to what arrived. A 9-byte command with Lc
        // 7 yields the 4 bytes at offsets 5 to 8, and a 5-byte command yields no data.
        val data = if (commandApdu.size > 5) {
            commandApdu.copyOfRange(5, minOf(commandApdu.size, 5 + (commandApdu[4].toInt() and 0xFF)))
        } else {
            ByteArray(0)
        }
        return when (commandApdu[1].toInt() and 0xFF) {
            0xA4 -> if (Numeric.toHexStringNoPrefix(data).equals(AID_HEX, ignoreCase = true)) {
                HCE_GREETING.toByteArray() + STATUS_OK
            } else {
                STATUS_NOT_FOUND
            }
            // P1 is read unsigned as the zero-based chunk index.
            INS_GET_PAYLOAD -> payloadChunk(preferences, commandApdu[2].toInt() and 0xFF)
            INS_ACK_SEND -> keepAck(preferences, String(data))
            else -> STATUS_INS_NOT_SUPPORTED
        }
    }

    override fun onDeactivated(reason: Int) = Unit

    private fun payloadChunk(preferences: SharedPreferences, index: Int): ByteArray {
        // The receipt is rebuilt from its stored fields on every read. A missing amount counts as
        // zero and other missing fields as empty strings.
        val payload = if (preferences.getBoolean(KEY_SIGNED_RECEIPT_READY, false)) {
            encodePaymentReceipt(
                DiamondPaymentReceipt(
                    preferences.getString(KEY_RECEIPT_SESSION, "").orEmpty(),
                    BigInteger(preferences.getString(KEY_RECEIPT_AMOUNT_WEI, null) ?: "0"),
                    preferences.getString(KEY_RECEIPT_RECEIVER, "").orEmpty(),
                    preferences.getString(KEY_RECEIPT_PAYMENT_TX, "").orEmpty(),
                    preferences.getString(KEY_RECEIPT_SERVICE_TX, "").orEmpty(),
                    preferences.getLong(KEY_RECEIPT_TS, 0L),
                ),
            )
        } else {
            preferences.getString(KEY_OUTGOING, "").orEmpty()
        }.toByteArray()
        // Take a chunk size of 200 and a 450-byte payload. Index 0 returns bytes 0 to 199 plus 61
        // 00, index 2 returns bytes 400 to 449 plus 90 00, and index 3 returns 6A 82. An empty
        // payload gives 6A 82 even at index 0.
        val start = index * HCE_CHUNK_SIZE
        if (start >= payload.size) return STATUS_NOT_FOUND
        val end = minOf(start + HCE_CHUNK_SIZE, payload.size)
        return payload.copyOfRange(start, end) + if (end < payload.size) STATUS_MORE_DATA else STATUS_OK
    }

    private fun keepAck(preferences: SharedPreferences, payload: String): ByteArray {
        // The ack is kept only if it names the session and amount of the request now in
        // KEY_OUTGOING and that request is within PAYMENT_REQUEST_TTL_MS; otherwise nothing is
        // written. commit() stores the fields before 90 00 goes back, and the write to KEY_ACK_TS
        // is what MainActivity's listener reacts to.
        val ack = parsePaymentAck(payload)
        val request = parsePaymentRequest(preferences.getString(KEY_OUTGOING, "").orEmpty())
        if (ack == null || request == null || ack.sessionId != request.sessionId || ack.amountWei != request.amountWei ||
            System.currentTimeMillis() - request.timestamp > PAYMENT_REQUEST_TTL_MS
        ) return STATUS_CONDITIONS_NOT_SATISFIED
        preferences.edit()
            .putString(KEY_ACK_SESSION, ack.sessionId)
            .putString(KEY_ACK_AMOUNT_WEI, ack.amountWei.toString())
            .putString(KEY_ACK_RECEIVER, ack.receiverAddress)
            .putLong(KEY_ACK_TS, ack.timestamp)
            .commit()
        return STATUS_OK
    }
}
