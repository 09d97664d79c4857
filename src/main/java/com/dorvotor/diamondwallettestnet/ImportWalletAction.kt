/*
 * Imports a wallet from a mnemonic on the activity's worker executor and refuses while a signed
 * payment is pending. On success it drops the cached snapshot, sends the new address to the page,
 * pushes state and refreshes the wallet. Any exception, including a failed check, reaches the page
 * as diamondWalletOperationFailed.
 */
package com.dorvotor.diamondwallettestnet

import android.content.SharedPreferences
import org.json.JSONObject

class ImportWalletAction(
    private val activity: MainActivity,
    private val preferences: SharedPreferences,
    private val mnemonic: String
) : () -> Unit {
    override fun invoke() {
        activity.worker.execute {
            try {
                check(activity.pendingSignedPayment(preferences) == null) {
                    "Finish the pending Ethereum settlement before replacing this wallet."
                }
                val record = activity.walletVault.importWallet(mnemonic)
                activity.lastSnapshot = null
                activity.callJs(
                    "diamondWalletImported",
                    JSONObject().put("address", record.address)
                )
                activity.pushState()
                activity.refreshWallet(true)
            } catch (error: Exception) {
                activity.callJs(
                    "diamondWalletOperationFailed",
                    MainActivity.errorJson(error)
                )
            }
        }
    }
}
