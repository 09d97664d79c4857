/*
 * Base for Robolectric tests that start MainActivity through its normal lifecycle and drive it as
 * the user would. Tests call the page bridge, approve the biometric prompt, and pump the worker
 * and main looper until both are idle. Every script the app evaluates is recorded so the last call
 * of each name can be read. A JSON-RPC helper funds accounts and reads balances on the node the
 * app's client talks to.
 */
package com.dorvotor.diamondwallettestnet

import android.os.Looper
import java.math.BigInteger
import java.net.URL
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The tests import this phrase and expect the wallet to live at ABANDON_ADDRESS, which they fund
 * beforehand.
 */
const val ABANDON_PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
const val ABANDON_ADDRESS = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"

/** Starts the app as its launcher does and plays the user at its page and at the prompt. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var activity: MainActivity
    lateinit var page: MainActivity.PageBridge
    private val calls = mutableListOf<String>()

    @Before
    fun startApp() {
        // The provider is added only if none is registered under that name, so repeated setups in
        // one JVM do not add it twice.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        // setup() runs create, start and resume, so the WebView and its bridge exist afterwards.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fetches the same PageBridge object the page would reach as window.DiamondWallet.
        page = shadowOf(activity.webView).getJavascriptInterface("DiamondWallet") as MainActivity.PageBridge
    }

    /** Lets the worker and the main thread run dry, keeping each call the app makes into the page. */
    fun settle() {
        record()
        // Five rounds cover work that hops threads, such as bridge to UI thread, then prompt, then
        // worker, then runOnUiThread. Each round waits out the single worker by submitting an
        // empty task, then drains the main looper one task at a time.
        repeat(5) {
            activity.worker.submit {}.get()
            val looper = shadowOf(Looper.getMainLooper())
            while (!looper.isIdle) {
                looper.runOneTask()
                // The shadow keeps only the last evaluated script, so it is sampled after every
                // task to miss none.
                record()
            }
        }
    }

    private fun record() {
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        // The identity check skips the same script object seen twice in a row; two calls with
        // equal text are still both kept.
        if (script != null && calls.lastOrNull() !== script) calls += script
    }

    fun approvePrompt() {
        // Settling first lets the prompt be shown before it is approved; settling again runs the
        // work the approval started.
        settle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
    }

    fun lastCall(name: String): JSONObject? {
        // Strips "name(" and the closing ")" and parses the rest. For
        // "diamondWalletExported({\"txHash\":\"0xab\"})" this gives {"txHash":"0xab"}.
        return calls.lastOrNull { it.startsWith("$name(") }?.let { JSONObject(it.substring(name.length + 1, it.length - 1)) }
    }

    fun importAbandonWallet() {
        page.importWallet(ABANDON_PHRASE)
        approvePrompt()
    }

    /** JSON-RPC through the Alchemy stand-in, as the app's own client reaches it. */
    fun rpc(method: String, vararg params: Any): Any {
        // Posts a JSON-RPC 2.0 request and returns its "result". A reply with no result makes get
        // throw JSONException, failing the test.
        val connection = URL("https://eth-sepolia.g.alchemy.com/v2/${BuildConfig.ALCHEMY_API_KEY}").openConnection() as HttpsURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val request = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", JSONArray(params))
        connection.outputStream.use { it.write(request.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText()).get("result")
    }

    fun fund(address: String, wei: BigInteger) {
        // The balance goes as a hex quantity: 10^18 wei is sent as "0xde0b6b3a7640000".
        rpc("anvil_setBalance", address, "0x" + wei.toString(16))
    }

    /**
     * Strips the "0x" prefix and parses the rest as base 16.
     */
    fun balance(address: String): BigInteger = BigInteger((rpc("eth_getBalance", address, "latest") as String).substring(2), 16)
}
