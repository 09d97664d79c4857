/*
 * Hosts the wallet page in a WebView and carries its calls, through PageBridge, to the wallet
 * vault, the Ethereum client and NFC reader mode; results go back as JavaScript calls through
 * callJs. All durable state sits in the PREFS preferences, shared with DiamondHceService. The
 * payer's requestPayment stores the request the service serves, and the payee's onTagDiscovered
 * reads it and sends an ack. The payer's confirmPayment then signs, broadcasts and stores a
 * receipt. A second tap hands that receipt over, and checkIncomingReceipt waits for the transfer
 * to confirm. Slow work runs on one worker thread, and each task ends with pushState.
 */
package com.dorvotor.diamondwallettestnet

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.utils.Numeric

class MainActivity : FragmentActivity(), NfcAdapter.ReaderCallback {
    companion object {
        /**
         * Both lists must stay in base, priority, max order, because keptQuote and putQuote read
         * and write them by position 0, 1 and 2.
         */
        private val EXPORT_QUOTE_KEYS =
            listOf(KEY_PENDING_EXPORT_BASE_FEE_WEI, KEY_PENDING_EXPORT_PRIORITY_FEE_WEI, KEY_PENDING_EXPORT_MAX_FEE_WEI)
        private val SEND_QUOTE_KEYS = listOf(KEY_PENDING_BASE_FEE_WEI, KEY_PENDING_PRIORITY_FEE_WEI, KEY_PENDING_MAX_FEE_WEI)

        fun errorJson(message: String): JSONObject = JSONObject().put("message", message)

        /**
         * Falls back to the exception's toString when it carries no message, so the page always
         * gets a non-null "message".
         */
        fun errorJson(error: Exception): JSONObject = errorJson(error.message ?: error.toString())

        /** An ISO 7816-4 command with a one-byte Lc; P1 carries the chunk index of INS_GET_PAYLOAD. */
        fun commandApdu(instruction: Int, data: ByteArray = ByteArray(0), p1: Int = 0): ByteArray {
            // CLA and P2 are zero, and Lc is data.size in one byte. A select with an n-byte AID is
            // 00 A4 04 00 n followed by the AID; a call with no data is the bare 5-byte header
            // with Lc 0.
            return byteArrayOf(0, instruction.toByte(), p1.toByte(), 0, data.size.toByte()) + data
        }
    }

    /**
     * A single thread runs background tasks one at a time in submission order, so a task's stored
     * writes are committed before the next task reads them.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    lateinit var walletVault: WalletVault
    lateinit var preferences: SharedPreferences
    lateinit var webView: WebView
    var ethereumClient = EthereumClient(BuildConfig.ALCHEMY_API_KEY)

    /**
     * Written on the worker and read by pushState from the worker, the NFC callback thread and the
     * preference listener. Null also tells refreshWallet that no snapshot has been fetched yet.
     */
    @Volatile
    var lastSnapshot: EthereumSnapshot? = null
    /**
     * Touched only inside runOnUiThread. While it is true, authenticate drops further requests and
     * their onSuccess never runs.
     */
    var authenticationRunning = false

    // The HCE service keeps the other phone's ack; the page is shown it as it arrives.
    private val ackListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == KEY_ACK_TS) pushState()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Storage is prepared and the listener registered before the page loads, so the first
        // pushState sees initialized keys.
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
        initializeDiamondStorage(preferences)
        preferences.registerOnSharedPreferenceChangeListener(ackListener)
        walletVault = WalletVault(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The bridge is added before loadUrl so the page can reach window.DiamondWallet from its
        // first script.
        webView.addJavascriptInterface(PageBridge(), "DiamondWallet")
        webView.loadUrl("file:///android_asset/index.html")
        setContentView(webView)
    }

    fun callJs(name: String, payload: JSONObject) {
        // payload.toString() is JSON and is spliced in as the argument literal, so the page
        // receives an object. Posting to the UI thread lets any thread call this.
        runOnUiThread { webView.evaluateJavascript("$name($payload)", null) }
    }

    fun pendingSignedPayment(preferences: SharedPreferences): PreparedNfcPayment? {
        // Once both broadcasts are marked accepted, no pair is pending. Otherwise the pair counts
        // only if all four strings are stored: each elvis returns null from the method as soon as
        // one is missing.
        if (preferences.getBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false) &&
            preferences.getBoolean(KEY_SIGNED_SERVICE_ACCEPTED, false)
        ) return null
        return PreparedNfcPayment(
            preferences.getString(KEY_SIGNED_PAYMENT_RAW, null) ?: return null,
            preferences.getString(KEY_SIGNED_PAYMENT_HASH, null) ?: return null,
            preferences.getString(KEY_SIGNED_SERVICE_RAW, null) ?: return null,
            preferences.getString(KEY_SIGNED_SERVICE_HASH, null) ?: return null,
        )
    }

    fun refreshWallet(force: Boolean) {
        background {
            // Without force, the network is reached only while no snapshot exists. Each fetch also
            // rechecks a pending incoming receipt, so a PENDING transfer is retried on the next
            // refresh.
            if (walletVault.hasWallet() && (force || lastSnapshot == null)) {
                lastSnapshot = ethereumClient.snapshot(walletVault.address())
                checkIncomingReceipt()
            }
        }
    }

    fun pushState() {
        // Builds the whole state each time rather than a diff. A missing history is sent as an
        // empty array.
        val state = JSONObject()
            .put("configured", ethereumClient.configured)
            .put("address", walletVault.address())
            .put("receiptReady", preferences.getBoolean(KEY_SIGNED_RECEIPT_READY, false))
            .put("history", JSONArray(preferences.getString(KEY_TX_HISTORY, null) ?: "[]"))
        lastSnapshot?.let {
            state.put("balanceEth", EthereumClient.weiToEthString(it.balanceWei))
                .put("balanceUsdCents", EthereumClient.weiToUsdCents(it.balanceWei, it.price.usdMicrosPerEth))
                .put("usdMicrosPerEth", it.price.usdMicrosPerEth)
        }
        // Present only while an export quote is kept. The gas figure is the kept quote's worst
        // case for one transaction.
        preferences.getString(KEY_PENDING_EXPORT_ADDRESS, null)?.let {
            state.put(
                "export",
                JSONObject().put("address", it)
                    .put("amountEth", EthereumClient.weiToEthString(wei(KEY_PENDING_EXPORT_AMOUNT_WEI)))
                    .put("maximumGasEth", EthereumClient.weiToEthString(keptQuote(EXPORT_QUOTE_KEYS, 1).maximumTotalWei, 9)),
            )
        }
        // "receiver" comes from the ack. Until one arrives, put with a null value leaves the key
        // out, and that absence tells the page no payee has tapped yet.
        parsePaymentRequest(preferences.getString(KEY_OUTGOING, "").orEmpty())?.let {
            state.put(
                "outgoing",
                JSONObject().put("amountUsdCents", it.amountUsdCents)
                    .put("amountEth", EthereumClient.weiToEthString(it.amountWei, 9))
                    .put("serviceFeeEth", EthereumClient.weiToEthString(wei(KEY_PENDING_SERVICE_FEE_WEI), 9))
                    .put("receiver", preferences.getString(KEY_ACK_RECEIVER, null)),
            )
        }
        // receiptPending turns true once acceptReceipt has stored the payer's receipt, before the
        // chain has confirmed it.
        parsePaymentRequest(preferences.getString(KEY_PENDING_RECEIVE_PAYLOAD, "").orEmpty())?.let {
            state.put(
                "incoming",
                JSONObject().put("amountUsdCents", it.amountUsdCents)
                    .put("amountEth", EthereumClient.weiToEthString(it.amountWei, 9))
                    .put("sender", it.senderAddress)
                    .put("receiptPending", preferences.contains(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD)),
            )
        }
        callJs("diamondWalletState", state)
    }

    override fun onTagDiscovered(tag: Tag) {
        // Runs on the reader-mode callback thread, not the UI thread. Any failure, from a refused
        // status word to a mismatched receipt, ends here and is reported to the page.
        try {
            IsoDep.get(tag).use { isoDep ->
                isoDep.connect()
                val greeting = exchange(isoDep, commandApdu(0xA4, Numeric.hexStringToByteArray(AID_HEX), 4))
                // The last two bytes are the status word; exchange has already required it to be
                // 90 or 61.
                check(String(greeting, 0, greeting.size - 2) == HCE_GREETING) { "The other phone is not a Diamond wallet." }
                val chunks = StringBuilder()
                do {
                    // Every chunk but the last is HCE_CHUNK_SIZE long, so the length read so far
                    // divided by it is the next index: after 2 full chunks of 200, P1 is 2.
                    val chunk = exchange(isoDep, commandApdu(INS_GET_PAYLOAD, p1 = chunks.length / HCE_CHUNK_SIZE))
                    chunks.append(String(chunk, 0, chunk.size - 2))
                } while (chunk[chunk.size - 2] == 0x61.toByte())
                val payload = chunks.toString()
                val receipt = parsePaymentReceipt(payload)
                // The receipt is tried first, and a receipt ends the tap without an ack; only a
                // request leads to the ack below.
                if (receipt != null) return acceptReceipt(receipt, payload)
                val request = parsePaymentRequest(payload) ?: error("The other phone sent no payment request.")
                val now = System.currentTimeMillis()
                // The ack repeats the request's session and amount unchanged, since the service
                // compares both against its KEY_OUTGOING request.
                val ack = DiamondPaymentAck(request.sessionId, request.amountWei, walletVault.address(), now)
                // The ack goes out before anything is stored. If the other phone answers 69 85,
                // exchange throws and no pending receive is recorded.
                exchange(isoDep, commandApdu(INS_ACK_SEND, encodePaymentAck(ack).toByteArray()))
                // Earlier incoming state is cleared in the same commit that stores the new
                // request, so stale receipt fields cannot attach to it.
                clearPendingReceiveState(preferences.edit())
                    .putString(KEY_PENDING_RECEIVE_SESSION, request.sessionId)
                    .putString(KEY_PENDING_RECEIVE_AMOUNT_WEI, request.amountWei.toString())
                    .putString(KEY_PENDING_RECEIVE_PAYLOAD, payload)
                    .putLong(KEY_PENDING_RECEIVE_TS, now)
                    .commit()
                callJs("diamondWalletPaymentRequested", JSONObject().put("amountUsdCents", request.amountUsdCents))
                pushState()
            }
        } catch (error: Exception) {
            callJs("diamondWalletOperationFailed", errorJson(error))
        }
    }

    private fun exchange(isoDep: IsoDep, command: ByteArray): ByteArray {
        val answer = isoDep.transceive(command)
        // Only SW1 is compared, so any 61 xx or 90 xx passes. For example, 69 85 or 6D 00 throws
        // with the refusal message.
        check(answer.size >= 2 && answer[answer.size - 2] in byteArrayOf(0x90.toByte(), 0x61)) {
            "The other phone refused the NFC exchange."
        }
        return answer
    }

    private fun acceptReceipt(receipt: DiamondPaymentReceipt, payload: String) {
        // The receipt must fit the request stored at the first tap and this wallet's address. It
        // is kept before the chain is checked, so a PENDING transfer can be rechecked later from
        // refreshWallet.
        val request = parsePaymentRequest(preferences.getString(KEY_PENDING_RECEIVE_PAYLOAD, "").orEmpty())
        check(request != null && matchesIncomingReceipt(request, receipt, walletVault.address())) {
            "The receipt does not match the pending payment."
        }
        preferences.edit().putString(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD, payload).commit()
        background { checkIncomingReceipt() }
    }

    private fun checkIncomingReceipt() {
        // Returns quietly unless both a kept receipt and a kept request parse. This happens on
        // every refresh with nothing pending.
        val receipt = parsePaymentReceipt(preferences.getString(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD, "").orEmpty()) ?: return
        val request = parsePaymentRequest(preferences.getString(KEY_PENDING_RECEIVE_PAYLOAD, "").orEmpty()) ?: return
        val status = ethereumClient.transferStatus(
            receipt.paymentTxHash,
            request.senderAddress,
            walletVault.address(),
            request.amountWei,
        )
        // FAILED throws into background, which reports it. PENDING changes nothing, leaving both
        // payloads kept for the next check.
        if (status == TransferStatus.FAILED) error("The Ethereum payment failed.")
        if (status == TransferStatus.CONFIRMED) {
            // On CONFIRMED, clearing the pending receive, marking the completed session and
            // appending history share one commit.
            val editor = clearPendingReceiveState(preferences.edit())
                .putString(KEY_COMPLETED_RECEIVE_SESSION, receipt.sessionId)
                .putString(KEY_COMPLETED_RECEIVE_PAYMENT_TX, receipt.paymentTxHash)
            addHistory(editor, "received", request.amountWei, request.senderAddress, receipt.paymentTxHash).commit()
            callJs("diamondWalletPaymentReceived", JSONObject().put("txHash", receipt.paymentTxHash))
        }
    }

    private fun settlePayment() {
        // A signed pair not yet marked accepted is broadcast again instead of re-signing, so a
        // retry after a failed broadcast reuses the same transactions and hashes.
        val prepared = pendingSignedPayment(preferences) ?: signPayment()
        // If broadcast throws, the accepted flags stay false and nothing below runs; the next
        // confirmPayment sends the same pair.
        ethereumClient.broadcastPreparedNfcPayment(prepared)
        // The receipt is built from the KEY_SIGNED_* fields, which signPayment stored, because the
        // pending send keys are cleared in the commit below.
        val receipt = DiamondPaymentReceipt(
            preferences.getString(KEY_SIGNED_PAYMENT_SESSION, "").orEmpty(),
            wei(KEY_SIGNED_PAYMENT_AMOUNT_WEI),
            preferences.getString(KEY_SIGNED_PAYMENT_RECEIVER, "").orEmpty(),
            prepared.paymentTxHash,
            prepared.serviceTxHash,
            System.currentTimeMillis(),
        )
        // One commit clears the pending request, marks both transactions accepted, stores the
        // receipt and sets KEY_SIGNED_RECEIPT_READY. From then on the HCE service serves the
        // receipt instead of the request.
        val editor = clearPendingSendRequest(preferences.edit())
            .putBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, true)
            .putBoolean(KEY_SIGNED_SERVICE_ACCEPTED, true)
            .putString(KEY_RECEIPT_SESSION, receipt.sessionId)
            .putString(KEY_RECEIPT_AMOUNT_WEI, receipt.amountWei.toString())
            .putString(KEY_RECEIPT_RECEIVER, receipt.receiverAddress)
            .putString(KEY_RECEIPT_PAYMENT_TX, receipt.paymentTxHash)
            .putString(KEY_RECEIPT_SERVICE_TX, receipt.serviceTxHash)
            .putLong(KEY_RECEIPT_TS, receipt.timestamp)
            .putBoolean(KEY_SIGNED_RECEIPT_READY, true)
        addHistory(editor, "paid", receipt.amountWei, receipt.receiverAddress, receipt.paymentTxHash).commit()
        callJs("diamondWalletPaymentSent", JSONObject().put("txHash", receipt.paymentTxHash))
        refreshWallet(true)
    }

    private fun signPayment(): PreparedNfcPayment {
        // The payee's address is taken from the kept ack; the amount and fee come from what
        // requestPayment stored.
        val receiver = preferences.getString(KEY_ACK_RECEIVER, "").orEmpty()
        val amount = wei(KEY_PENDING_SEND_AMOUNT_WEI)
        val fee = wei(KEY_PENDING_SERVICE_FEE_WEI)
        // Signs two transactions, the payment and the service fee, against the fee quote kept at
        // request time for 2 transactions.
        val prepared = ethereumClient.prepareNfcPayment(
            walletVault.credentials(),
            receiver,
            amount,
            fee,
            keptQuote(SEND_QUOTE_KEYS, 2),
        )
        // The signed pair and its context are committed before being returned with both accepted
        // flags false. A later failed broadcast can then be retried with this pair, and
        // requestPayment is refused until it is accepted.
        preferences.edit()
            .putString(KEY_SIGNED_PAYMENT_SESSION, preferences.getString(KEY_PENDING_SEND_SESSION, ""))
            .putString(KEY_SIGNED_PAYMENT_AMOUNT_WEI, amount.toString())
            .putLong(KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS, preferences.getLong(KEY_PENDING_SEND_AMOUNT_USD_CENTS, 0L))
            .putString(KEY_SIGNED_SERVICE_AMOUNT_WEI, fee.toString())
            .putString(KEY_SIGNED_PAYMENT_RECEIVER, receiver)
            .putString(KEY_SIGNED_PAYMENT_RAW, prepared.paymentRawTransaction)
            .putString(KEY_SIGNED_PAYMENT_HASH, prepared.paymentTxHash)
            .putString(KEY_SIGNED_SERVICE_RAW, prepared.serviceRawTransaction)
            .putString(KEY_SIGNED_SERVICE_HASH, prepared.serviceTxHash)
            .putBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false)
            .putBoolean(KEY_SIGNED_SERVICE_ACCEPTED, false)
            .putLong(KEY_SIGNED_PAYMENT_TS, System.currentTimeMillis())
            .commit()
        return prepared
    }

    private fun addHistory(
        editor: SharedPreferences.Editor,
        kind: String,
        amountWei: BigInteger,
        counterparty: String,
        txHash: String,
    ): SharedPreferences.Editor {
        // Reads the committed history, not the caller's uncommitted editor, appends one entry, and
        // returns the editor so the entry is committed together with the caller's other changes.
        val history = JSONArray(preferences.getString(KEY_TX_HISTORY, null) ?: "[]").put(
            JSONObject().put("kind", kind)
                .put("amountEth", EthereumClient.weiToEthString(amountWei, 9))
                .put("counterparty", counterparty)
                .put("txHash", txHash)
                .put("timestamp", System.currentTimeMillis()),
        )
        return editor.putString(KEY_TX_HISTORY, history.toString())
    }

    /**
     * A missing key reads as zero wei; a stored non-numeric string throws NumberFormatException.
     */
    private fun wei(key: String): BigInteger = BigInteger(preferences.getString(key, null) ?: "0")

    private fun keptQuote(keys: List<String>, transactionCount: Int): GasQuote {
        // Rebuilds the quote kept at quote time, so a confirm spends the fees the user was shown,
        // not fresh ones.
        return GasQuote(wei(keys[0]), wei(keys[1]), wei(keys[2]), transactionCount)
    }

    private fun SharedPreferences.Editor.putQuote(keys: List<String>, quote: GasQuote): SharedPreferences.Editor {
        return putString(keys[0], quote.baseFeePerGas.toString())
            .putString(keys[1], quote.priorityFeePerGas.toString())
            .putString(keys[2], quote.maxFeePerGas.toString())
    }

    private fun background(work: () -> Unit) {
        // pushState runs after success and after failure, so the page always sees current state.
        // On failure the error call follows the state.
        worker.execute {
            try {
                work()
                pushState()
            } catch (error: Exception) {
                pushState()
                callJs("diamondWalletOperationFailed", errorJson(error))
            }
        }
    }

    private fun authenticate(onSuccess: () -> Unit) {
        // BiometricPrompt is built and shown on the UI thread. Strong biometrics or the device
        // credential both satisfy it, and onSuccess is handed to AuthenticationPromptCallback.
        runOnUiThread {
            if (!authenticationRunning) {
                authenticationRunning = true
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.prompt_title))
                    .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL)
                    .build()
                BiometricPrompt(
                    this,
                    ContextCompat.getMainExecutor(this),
                    AuthenticationPromptCallback(this, onSuccess, AuthenticateErrorCallback(this)),
                ).authenticate(promptInfo)
            }
        }
    }

    /**
     * The page calls these on the WebView's JavaScript thread. Each one passes its work on to
     * authenticate, the worker or the UI thread and returns at once, so results reach the page
     * only through callJs.
     */
    inner class PageBridge {
        @JavascriptInterface
        fun refreshWallet() = refreshWallet(true)

        @JavascriptInterface
        fun createWallet() = authenticate {
            background {
                val wallet = walletVault.createWallet()
                callJs("diamondWalletCreated", JSONObject().put("address", wallet.address).put("created", wallet.created))
                refreshWallet(true)
            }
        }

        @JavascriptInterface
        fun importWallet(mnemonic: String) = authenticate(ImportWalletAction(this@MainActivity, preferences, mnemonic))

        @JavascriptInterface
        fun revealMnemonic() = authenticate {
            // The mnemonic is read only after the prompt succeeds, and runs on the worker.
            background { callJs("diamondWalletMnemonic", JSONObject().put("mnemonic", walletVault.revealMnemonic())) }
        }

        @JavascriptInterface
        fun openFaucet() = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SEPOLIA_FAUCET_URL)))

        @JavascriptInterface
        fun quoteExport(address: String, amountEth: String) = background {
            val amountWei = BigDecimal(amountEth.trim()).movePointRight(18).toBigInteger()
            // A one-transaction quote is kept with the address and amount, and confirmExport
            // spends exactly these.
            val quote = ethereumClient.gasQuote(1)
            preferences.edit()
                .putString(KEY_PENDING_EXPORT_ADDRESS, address.trim())
                .putString(KEY_PENDING_EXPORT_AMOUNT_WEI, amountWei.toString())
                .putQuote(EXPORT_QUOTE_KEYS, quote)
                .putLong(KEY_PENDING_EXPORT_QUOTE_TS, System.currentTimeMillis())
                .commit()
        }

        @JavascriptInterface
        fun confirmExport() = authenticate {
            background {
                val address = preferences.getString(KEY_PENDING_EXPORT_ADDRESS, "").orEmpty()
                val amountWei = wei(KEY_PENDING_EXPORT_AMOUNT_WEI)
                // Sends the amount quoted earlier to the kept address, using the kept
                // one-transaction fee quote.
                val sent = ethereumClient.broadcastExport(
                    walletVault.credentials(),
                    address,
                    amountWei,
                    keptQuote(EXPORT_QUOTE_KEYS, 1),
                )
                // All export keys are removed in the same commit as the history entry, so the
                // page's "export" section disappears once the broadcast has returned.
                val editor = preferences.edit()
                    .remove(KEY_PENDING_EXPORT_ADDRESS)
                    .remove(KEY_PENDING_EXPORT_AMOUNT_WEI)
                    .remove(KEY_PENDING_EXPORT_BASE_FEE_WEI)
                    .remove(KEY_PENDING_EXPORT_PRIORITY_FEE_WEI)
                    .remove(KEY_PENDING_EXPORT_MAX_FEE_WEI)
                    .remove(KEY_PENDING_EXPORT_QUOTE_TS)
                addHistory(editor, "export", amountWei, address, sent.txHash).commit()
                callJs("diamondWalletExported", JSONObject().put("txHash", sent.txHash))
                refreshWallet(true)
            }
        }

        @JavascriptInterface
        fun requestPayment(amountUsdCents: String) = background {
            // A new request is refused while a signed pair still awaits broadcast, since it would
            // clear the pending send this pair belongs to.
            check(pendingSignedPayment(preferences) == null) { "Finish the pending Ethereum settlement first." }
            // The argument is whole US cents, so "1000" is 10.00 USD. Text that is not a number
            // throws and is reported.
            val cents = amountUsdCents.trim().toLong()
            val price = ethereumClient.fetchEthUsdPrice().usdMicrosPerEth
            // The quote covers 2 transactions, the payment and the service fee, and signPayment
            // later uses it unchanged.
            val quote = ethereumClient.gasQuote(2)
            val request = DiamondPaymentRequest(
                UUID.randomUUID().toString().uppercase(Locale.US),
                EthereumClient.usdCentsToWei(cents, price),
                cents,
                walletVault.address(),
                price,
                System.currentTimeMillis(),
            )
            val payload = encodePaymentRequest(request)
            // The encoded request must not exceed MAX_OUTGOING_CHARS before it is stored for the
            // HCE service to serve.
            check(payload.length <= MAX_OUTGOING_CHARS) { "The payment request is too long." }
            // Removing KEY_SIGNED_RECEIPT_READY makes the service serve this new request instead
            // of an earlier receipt. The service fee is converted at the same price as the amount.
            clearPendingSendRequest(preferences.edit())
                .remove(KEY_SIGNED_RECEIPT_READY)
                .putString(KEY_OUTGOING, payload)
                .putString(KEY_PENDING_SEND_SESSION, request.sessionId)
                .putString(KEY_PENDING_SEND_AMOUNT_WEI, request.amountWei.toString())
                .putLong(KEY_PENDING_SEND_AMOUNT_USD_CENTS, cents)
                .putLong(KEY_PENDING_SEND_PRICE_MICROS, price)
                .putString(KEY_PENDING_SERVICE_FEE_WEI, EthereumClient.usdCentsToWei(SERVICE_FEE_USD_CENTS, price).toString())
                .putQuote(SEND_QUOTE_KEYS, quote)
                .putLong(KEY_PENDING_FEE_QUOTE_TS, request.timestamp)
                .commit()
        }

        @JavascriptInterface
        fun confirmPayment() = authenticate { background { settlePayment() } }

        @JavascriptInterface
        fun cancelPayment() = background { clearPendingSendRequest(preferences.edit()).commit() }

        @JavascriptInterface
        fun receivePayment() = runOnUiThread {
            // Reader mode polls NFC-A only and skips the NDEF check, so onTagDiscovered gets the
            // raw IsoDep tag. The elvis fires only when the device has no adapter.
            NfcAdapter.getDefaultAdapter(this@MainActivity)?.enableReaderMode(
                this@MainActivity,
                this@MainActivity,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null,
            ) ?: callJs("diamondWalletOperationFailed", errorJson("This phone has no NFC."))
        }

        @JavascriptInterface
        fun cancelReceive() = runOnUiThread {
            NfcAdapter.getDefaultAdapter(this@MainActivity)?.disableReaderMode(this@MainActivity)
            // Reader mode is turned off on the UI thread before the worker clears any
            // half-finished incoming payment.
            background { clearPendingReceiveState(preferences.edit()).commit() }
        }
    }
}
