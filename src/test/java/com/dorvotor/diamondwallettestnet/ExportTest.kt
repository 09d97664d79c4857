/*
 * Exports ETH from a funded, imported wallet through the page. The tests check that the receiver
 * gains exactly the quoted amount, that the quote is cleared and the history updated, and that a
 * quote to the wallet's own address fails at confirmation.
 */
package com.dorvotor.diamondwallettestnet

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Test

class ExportTest : AppTestBase() {
    private val receiver = "0x000000000000000000000000000000000000bEEF"

    @Test
    fun exportSendsTheQuotedAmount() {
        fund(ABANDON_ADDRESS, BigInteger.TEN.pow(18))
        importAbandonWallet()
        val before = balance(receiver)
        page.quoteExport(receiver, "0.25")
        settle()
        // The quoted section shows the parsed amount back as "0.25" before anything is sent.
        assertEquals("0.25", lastCall("diamondWalletState")!!.getJSONObject("export").getString("amountEth"))
        page.confirmExport()
        approvePrompt()
        val txHash = lastCall("diamondWalletExported")!!.getString("txHash")
        // 0.25 ETH is 0.25 × 10^18 = 250,000,000,000,000,000 wei; gas is paid by the sender, so
        // the receiver's gain is exact.
        assertEquals(BigInteger("250000000000000000"), balance(receiver) - before)
        val state = lastCall("diamondWalletState")!!
        assertEquals(false, state.has("export"))
        // The export is the only history entry, so it is at index 0 once the export keys are gone
        // from state.
        assertEquals(txHash, state.getJSONArray("history").getJSONObject(0).getString("txHash"))
    }

    @Test
    fun exportToTheWalletItselfIsRefused() {
        fund(ABANDON_ADDRESS, BigInteger.TEN.pow(18))
        importAbandonWallet()
        page.quoteExport(ABANDON_ADDRESS, "0.1")
        settle()
        page.confirmExport()
        approvePrompt()
        // The quote is accepted; the refusal arrives only after the prompt, as the page's failure
        // message.
        assertEquals("The export address is this wallet.", lastCall("diamondWalletOperationFailed")!!.getString("message"))
    }
}
