/*
 * Plays the payee's phone by sending command APDUs straight to DiamondHceService while the payer's
 * page is driven as usual. The helper funds and imports the payer, requests 10.00 USD, starts the
 * service, selects it and reads back the served request. The tests then cover a full payment with
 * the receipt read from the same service, refusal of stale or mismatched acks and of unknown
 * instructions, and rebroadcast of a kept signed pair.
 */
package com.dorvotor.diamondwallettestnet

import java.math.BigInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.web3j.utils.Numeric

class NfcPayTest : AppTestBase() {
    private val receiver = "0x000000000000000000000000000000000000cafE"
    private val feeAddress = "0x838886dB9c2048BC96afa3F042Fd05eb6176e29E"
    private val ok = byteArrayOf(0x90.toByte(), 0)
    private val refused = byteArrayOf(0x69, 0x85.toByte())
    private lateinit var service: DiamondHceService

    private fun send(instruction: Int, data: String = "", p1: Int = 0): ByteArray {
        return service.processCommandApdu(MainActivity.commandApdu(instruction, data.toByteArray(), p1), null)
    }

    /** Reads the served payload as the receiving phone's reader does, chunk by chunk. */
    private fun readPayload(): String {
        val payload = StringBuilder()
        do {
            // Asks for the chunk at the length read so far divided by HCE_CHUNK_SIZE and keeps
            // reading while SW1 is 61.
            val chunk = send(INS_GET_PAYLOAD, p1 = payload.length / HCE_CHUNK_SIZE)
            payload.append(String(chunk, 0, chunk.size - 2))
        } while (chunk[chunk.size - 2] == 0x61.toByte())
        return payload.toString()
    }

    private fun requestPayment(): DiamondPaymentRequest {
        // 10^19 wei (10 ETH) covers the payment and both gas costs.
        fund(ABANDON_ADDRESS, BigInteger.TEN.pow(19))
        importAbandonWallet()
        page.requestPayment("1000")
        settle()
        service = Robolectric.setupService(DiamondHceService::class.java)
        val select = MainActivity.commandApdu(0xA4, Numeric.hexStringToByteArray(AID_HEX), 4)
        // The select must answer with exactly the greeting bytes followed by 90 00.
        assertArrayEquals(HCE_GREETING.toByteArray() + ok, service.processCommandApdu(select, null))
        return parsePaymentRequest(readPayload())!!
    }

    @Test
    fun payThroughTheHceServiceAndHandOverTheReceipt() {
        val request = requestPayment()
        // The amount must equal 1000 cents converted at the price 2_000_000_000 the test expects
        // the client to report.
        assertEquals(EthereumClient.usdCentsToWei(1000, 2_000_000_000), request.amountWei)
        val receiverBefore = balance(receiver)
        val feeBefore = balance(feeAddress)
        val ack = DiamondPaymentAck(request.sessionId, request.amountWei, receiver, System.currentTimeMillis())
        // The ack repeats the request's session and amount and names the cafE address as payee, so
        // the service accepts it with 90 00.
        assertArrayEquals(ok, send(INS_ACK_SEND, encodePaymentAck(ack)))
        page.confirmPayment()
        approvePrompt()
        val txHash = lastCall("diamondWalletPaymentSent")!!.getString("txHash")
        assertEquals(request.amountWei, balance(receiver) - receiverBefore)
        // The fee address must gain the service fee converted at the same price as the amount.
        assertEquals(EthereumClient.usdCentsToWei(SERVICE_FEE_USD_CENTS, 2_000_000_000), balance(feeAddress) - feeBefore)
        // After settlement the service serves the receipt instead of the request, through the same
        // chunked reads.
        val receipt = parsePaymentReceipt(readPayload())!!
        assertEquals(txHash, receipt.paymentTxHash)
        assertEquals(true, matchesIncomingReceipt(request, receipt, receiver))
        // Both transactions are marked accepted, so no signed pair is pending any more.
        assertEquals(null, activity.pendingSignedPayment(activity.preferences))
    }

    @Test
    fun acksThatDoNotMatchTheRequestAreRefused() {
        val request = requestPayment()
        val now = System.currentTimeMillis()
        val otherSession = request.copy(sessionId = "OTHER-SESSION-1")
        // A different session and an amount one wei higher are each refused with 69 85.
        for (wrong in listOf(otherSession, request.copy(amountWei = request.amountWei + BigInteger.ONE))) {
            assertArrayEquals(refused, send(INS_ACK_SEND, encodePaymentAck(DiamondPaymentAck(wrong.sessionId, wrong.amountWei, receiver, now))))
        }
        // The stored request is backdated one millisecond past PAYMENT_REQUEST_TTL_MS, so even a
        // matching ack is refused.
        val late = request.copy(timestamp = now - PAYMENT_REQUEST_TTL_MS - 1)
        activity.preferences.edit().putString(KEY_OUTGOING, encodePaymentRequest(late)).commit()
        assertArrayEquals(refused, send(INS_ACK_SEND, encodePaymentAck(DiamondPaymentAck(late.sessionId, late.amountWei, receiver, now))))
        // None of the refused acks left an ack stored.
        assertEquals(false, activity.preferences.contains(KEY_ACK_SESSION))
        // An instruction the service does not know gets 6D 00.
        assertArrayEquals(byteArrayOf(0x6D, 0), send(0x42))
    }

    @Test
    fun aKeptSignedPairIsSentAgainNotSignedAgainAndBlocksImport() {
        val request = requestPayment()
        val client = activity.ethereumClient
        val payer = WalletVault.credentialsForMnemonic(ABANDON_PHRASE)
        // Signs a pair with a 1-wei fee outside the app and stores only its raw transactions and
        // hashes. With the accepted flags unset, pendingSignedPayment treats it as a pending pair.
        val prepared = client.prepareNfcPayment(payer, receiver, request.amountWei, BigInteger.ONE, client.gasQuote(2))
        activity.preferences.edit()
            .putString(KEY_SIGNED_PAYMENT_RAW, prepared.paymentRawTransaction)
            .putString(KEY_SIGNED_PAYMENT_HASH, prepared.paymentTxHash)
            .putString(KEY_SIGNED_SERVICE_RAW, prepared.serviceRawTransaction)
            .putString(KEY_SIGNED_SERVICE_HASH, prepared.serviceTxHash)
            .commit()
        importAbandonWallet()
        val failure = lastCall("diamondWalletOperationFailed")!!.getString("message")
        // Replacing the wallet is refused while that pair waits to be broadcast.
        assertEquals("Finish the pending Ethereum settlement before replacing this wallet.", failure)
        page.confirmPayment()
        approvePrompt()
        // confirmPayment broadcasts the kept pair instead of signing a new one, so the reported
        // hash is the kept payment hash.
        assertEquals(prepared.paymentTxHash, lastCall("diamondWalletPaymentSent")!!.getString("txHash"))
    }
}
