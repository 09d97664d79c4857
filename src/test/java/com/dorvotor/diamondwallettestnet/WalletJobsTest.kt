/*
 * Each test calls page methods, approves or fails the biometric prompt, and then checks the last
 * payload the app reported under an event name. A null result means that event was not sent.
 */
package com.dorvotor.diamondwallettestnet

import android.content.Intent
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

class WalletJobsTest : AppTestBase() {
    @Test
    fun importThenRefreshShowsTheNodeBalance() {
        // The address is funded before import. 1.5 ETH at $2000 per ETH is $3000, the 300,000
        // cents checked below.
        fund(ABANDON_ADDRESS, BigInteger("1500000000000000000"))
        importAbandonWallet()
        assertEquals(ABANDON_ADDRESS, lastCall("diamondWalletImported")!!.getString("address"))
        val state = lastCall("diamondWalletState")!!
        assertEquals(ABANDON_ADDRESS, state.getString("address"))
        assertEquals("1.5", state.getString("balanceEth"))
        assertEquals(300_000L, state.getLong("balanceUsdCents"))
    }

    @Test
    fun importFailuresReachThePage() {
        // Three words are not a valid phrase, so the import fails once the prompt is approved.
        page.importWallet("abandon abandon abandon")
        approvePrompt()
        assertEquals("That recovery phrase is not a valid BIP-39 phrase.", lastCall("diamondWalletOperationFailed")!!.getString("message"))
        page.importWallet(ABANDON_PHRASE)
        settle()
        // The prompt error's message reaches the page unchanged, and no import event is sent.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Authentication canceled")
        settle()
        assertEquals("Authentication canceled", lastCall("diamondWalletOperationFailed")!!.getString("message"))
        assertEquals(null, lastCall("diamondWalletImported"))
    }

    @Test
    fun refreshWithoutApiKeySaysSo() {
        importAbandonWallet()
        // With an empty API key, refresh fails with this message and reports the state as not
        // configured.
        activity.ethereumClient = EthereumClient("")
        page.refreshWallet()
        settle()
        assertEquals("Alchemy API key is not configured in this build.", lastCall("diamondWalletOperationFailed")!!.getString("message"))
        assertFalse(lastCall("diamondWalletState")!!.getBoolean("configured"))
    }

    @Test
    fun createRevealAndCreateAgainKeepTheWallet() {
        // Revealing the phrase before any wallet exists is refused.
        page.revealMnemonic()
        approvePrompt()
        assertEquals("Set up the Ethereum wallet first.", lastCall("diamondWalletOperationFailed")!!.getString("message"))
        page.createWallet()
        approvePrompt()
        val created = lastCall("diamondWalletCreated")!!
        assertTrue(created.getBoolean("created"))
        page.revealMnemonic()
        approvePrompt()
        val phrase = lastCall("diamondWalletMnemonic")!!.getString("mnemonic")
        assertEquals(12, phrase.split(" ").size)
        // The revealed twelve words derive the created address. The comparison is in lowercase
        // because derivation returns a lowercase address.
        assertEquals(created.getString("address").lowercase(), WalletVault.credentialsForMnemonic(phrase).address)
        // A second create keeps the existing wallet: created is false and the address is
        // unchanged.
        page.createWallet()
        approvePrompt()
        assertFalse(lastCall("diamondWalletCreated")!!.getBoolean("created"))
        assertEquals(created.getString("address"), lastCall("diamondWalletCreated")!!.getString("address"))
    }

    @Test
    fun faucetOpensInTheBrowser() {
        // The faucet is opened as an ACTION_VIEW intent for SEPOLIA_FAUCET_URL.
        page.openFaucet()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(SEPOLIA_FAUCET_URL, intent.dataString)
    }
}
