/*
 * Tests the receiving side of an NFC payment. The app puts the adapter in reader mode, and
 * PayingPhoneCard, a Robolectric shadow of IsoDep, answers its commands as the paying phone. Each
 * tap stores the payload to serve in the shadow's shared state and then dispatches a mock tag.
 * receiveRequest must run first in each test: it enables NFC, imports the wallet, starts receiving
 * and checks the single ack. A later receipt tap is then either accepted, refused or left pending.
 */
package com.dorvotor.diamondwallettestnet

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/** The paying phone's card, as this phone's reader meets it through IsoDep. */
@Implements(android.nfc.tech.IsoDep::class)
class PayingPhoneCard : ShadowIsoDep() {
    /**
     * These fields are shared by every shadow instance and every test. payload is replaced by each
     * tap. acks is cleared only in receiveRequest.
     */
    companion object {
        var payload = ""
        val acks = mutableListOf<String>()
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        // data[1] is the instruction byte of the command APDU, and masking it with 0xFF lets it
        // match 0xA4 (SELECT). Any other instruction is recorded as an ack whose text is the data
        // after the 5-byte header.
        val answer = when (data[1].toInt() and 0xFF) {
            0xA4 -> HCE_GREETING.toByteArray()
            INS_GET_PAYLOAD -> payload.toByteArray()
            else -> ByteArray(0).also { acks += String(data, 5, data.size - 5) }
        }
        // Every answer, even the empty one to an ack, ends with 90 00, the ISO 7816 success
        // status.
        return answer + byteArrayOf(0x90.toByte(), 0)
    }
}

@Config(shadows = [PayingPhoneCard::class])
class NfcReceiveTest : AppTestBase() {
    private val payer = WalletVault.credentialsForMnemonic(
        "legal winner thank year wave sausage worth useful legal winner thank yellow",
    )
    private val client = EthereumClient(BuildConfig.ALCHEMY_API_KEY)
    /**
     * The amount equals usdCentsToWei(1000, 2_000_000_000): $10 at $2000 per ETH is 0.005 ETH,
     * which is 5×10^15 wei.
     */
    private val request = DiamondPaymentRequest(
        "SESSION-RECEIVE-1",
        BigInteger("5000000000000000"),
        1000,
        payer.address,
        2_000_000_000,
        System.currentTimeMillis(),
    )

    private fun tap(payload: String) {
        // The payload is set before dispatch so the card already holds it when the app reads.
        PayingPhoneCard.payload = payload
        val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(3), arrayOf(Bundle()), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag)
        settle()
    }

    /**
     * Builds a receipt that matches the request: same session and amount, this wallet as receiver,
     * and the hash in both hash fields. changed can alter one field before encoding.
     */
    private fun receipt(paymentTxHash: String, changed: (DiamondPaymentReceipt) -> DiamondPaymentReceipt = { it }): String {
        val receipt = DiamondPaymentReceipt(request.sessionId, request.amountWei, ABANDON_ADDRESS, paymentTxHash, paymentTxHash, 1)
        return encodePaymentReceipt(changed(receipt))
    }

    private fun receiveRequest() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        importAbandonWallet()
        // acks is cleared so that single() below sees only this request's ack. single() throws if
        // none or several were sent.
        PayingPhoneCard.acks.clear()
        page.receivePayment()
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode)
        tap(encodePaymentRequest(request))
        val ack = parsePaymentAck(PayingPhoneCard.acks.single())!!
        assertEquals(ABANDON_ADDRESS, ack.receiverAddress)
        assertEquals(request.amountWei, ack.amountWei)
    }

    @Test
    fun receiveAckThenConfirmTheReceiptOnChain() {
        receiveRequest()
        fund(payer.address, BigInteger.TEN.pow(18))
        val fee = EthereumClient.usdCentsToWei(SERVICE_FEE_USD_CENTS, request.usdMicrosPerEth)
        val prepared = client.prepareNfcPayment(payer, ABANDON_ADDRESS, request.amountWei, fee, client.gasQuote(2))
        val sent = client.broadcastPreparedNfcPayment(prepared)
        tap(receipt(sent.paymentTxHash))
        assertEquals(sent.paymentTxHash, lastCall("diamondWalletPaymentReceived")!!.getString("txHash"))
        assertEquals(sent.paymentTxHash, activity.preferences.getString(KEY_COMPLETED_RECEIVE_PAYMENT_TX, null))
        val other = request.amountWei + BigInteger.ONE
        // The same transaction checked against one wei more gives FAILED, so the status check
        // holds the exact amount.
        assertEquals(TransferStatus.FAILED, client.transferStatus(sent.paymentTxHash, payer.address, ABANDON_ADDRESS, other))
        val state = lastCall("diamondWalletState")!!
        assertEquals(false, state.has("incoming"))
        assertEquals("received", state.getJSONArray("history").getJSONObject(0).getString("kind"))
    }

    @Test
    fun mismatchedReceiptsAreRefusedAndUnminedOnesStayPending() {
        receiveRequest()
        // This hash is well formed but was never broadcast, so no mined transaction carries it.
        val hash = "0x" + "ab".repeat(32)
        // Each variant changes one field that is compared with the pending request: session,
        // amount or receiver.
        for (changed in listOf<(DiamondPaymentReceipt) -> DiamondPaymentReceipt>(
            { it.copy(sessionId = "SESSION-OTHER-2") },
            { it.copy(amountWei = BigInteger.ONE) },
            { it.copy(receiverAddress = payer.address) },
        )) {
            tap(receipt(hash, changed))
            assertEquals("The receipt does not match the pending payment.", lastCall("diamondWalletOperationFailed")!!.getString("message"))
        }
        // The unchanged receipt matches, but its transaction is unmined, so the payment stays
        // incoming with receiptPending and no received event is sent.
        tap(receipt(hash))
        assertTrue(lastCall("diamondWalletState")!!.getJSONObject("incoming").getBoolean("receiptPending"))
        assertEquals(null, lastCall("diamondWalletPaymentReceived"))
    }
}
