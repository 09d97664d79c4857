/*
 * Robolectric checks, without the activity, of rules the app applies before acting. They cover
 * rounding-down price conversion, checks on a saved signed transaction, phrase normalization,
 * strict payload parsing, and the clearing of bad outgoing state at start.
 */
package com.dorvotor.diamondwallettestnet

import android.content.Context
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val sender = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
    private val request = DiamondPaymentRequest("SESSION-RULES-1", BigInteger.TEN, 100, sender, 2_000_000_000, 1)

    @Test
    fun amountsConvertRoundingDown() {
        // $10 at $2000 per ETH is 0.005 ETH, or 5×10^15 wei. At $3000 it is
        // 3,333,333,333,333,333.3 wei, which is cut to a whole wei.
        assertEquals(BigInteger("5000000000000000"), EthereumClient.usdCentsToWei(1000, 2_000_000_000))
        assertEquals(BigInteger("3333333333333333"), EthereumClient.usdCentsToWei(1000, 3_000_000_000))
        // 4,999,999,999,999,999 wei at $2000 is 999.99… cents, which is kept as 999. Zero wei
        // gives zero cents, but converting zero cents throws.
        assertEquals(999L, EthereumClient.weiToUsdCents(BigInteger("4999999999999999"), 2_000_000_000))
        assertEquals(0L, EthereumClient.weiToUsdCents(BigInteger.ZERO, 2_000_000_000))
        assertThrows(IllegalArgumentException::class.java) { EthereumClient.usdCentsToWei(0, 2_000_000_000) }
    }

    @Test
    fun savedTransactionsAreCheckedBeforeSending() {
        // A value with the 0x prefix and whole bytes is accepted. An odd digit count (0x02a) or a
        // missing prefix (02ab) is refused.
        assertTrue(EthereumClient.isSignedTransaction("0x02ab"))
        assertFalse(EthereumClient.isSignedTransaction("0x02a"))
        assertFalse(EthereumClient.isSignedTransaction("02ab"))
        // The hash check fails before anything is sent, so the key "unused" never reaches a node.
        // The given hash is not that of 0x02ab.
        val error = assertThrows(IllegalArgumentException::class.java) {
            EthereumClient("unused").submitRawTransaction("0x02ab", "0x" + "00".repeat(32))
        }
        assertEquals("The saved signed transaction does not match its hash.", error.message)
    }

    @Test
    fun phrasesAreNormalizedBeforeDerivation() {
        assertEquals("abandon ability", WalletVault.normalizeMnemonic(" Abandon\tABILITY "))
        // Uppercase letters and doubled spaces still derive the known address, which comes back
        // lowercase.
        val phrase = ABANDON_PHRASE.uppercase().replace(" ", "  ")
        assertEquals(ABANDON_ADDRESS.lowercase(), WalletVault.credentialsForMnemonic(phrase).address)
    }

    @Test
    fun protocolPayloadsParseOnlyWhenWhole() {
        assertEquals(request, parsePaymentRequest(encodePaymentRequest(request)))
        // Each wrong request still encodes, but parsing refuses a short session id, a zero amount
        // and a short address.
        for (wrong in listOf(
            request.copy(sessionId = "short"),
            request.copy(amountWei = BigInteger.ZERO),
            request.copy(senderAddress = "0x1234"),
        )) assertNull(parsePaymentRequest(encodePaymentRequest(wrong)))
        // A payload under another prefix is refused, and an ack payload never parses as a receipt.
        assertNull(parsePaymentRequest(encodePaymentRequest(request).replace(PAYMENT_REQUEST_PREFIX, "DWSEP2")))
        val ack = DiamondPaymentAck(request.sessionId, request.amountWei, sender, 1)
        assertEquals(ack, parsePaymentAck(encodePaymentAck(ack)))
        assertNull(parsePaymentReceipt(encodePaymentAck(ack)))
    }

    @Test
    fun startClearsAnOutgoingValueThatIsNoRequest() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // When the outgoing value is a valid request, the ack session is kept. When it only starts
        // like one and does not parse, both the outgoing value and the ack session are removed.
        preferences.edit().putString(KEY_OUTGOING, encodePaymentRequest(request)).putString(KEY_ACK_SESSION, "A").commit()
        initializeDiamondStorage(preferences)
        assertTrue(preferences.contains(KEY_ACK_SESSION))
        preferences.edit().putString(KEY_OUTGOING, "DWSEP1|broken").commit()
        initializeDiamondStorage(preferences)
        assertFalse(preferences.contains(KEY_OUTGOING))
        assertFalse(preferences.contains(KEY_ACK_SESSION))
    }
}
