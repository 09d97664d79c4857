/*
 * Forwards an error message to the page's JavaScript as a diamondWalletOperationFailed call with
 * error JSON.
 */
package com.dorvotor.diamondwallettestnet

class AuthenticateErrorCallback(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.callJs("diamondWalletOperationFailed", MainActivity.errorJson(message))
    }
}
