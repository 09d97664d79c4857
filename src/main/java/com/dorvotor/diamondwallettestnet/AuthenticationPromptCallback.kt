/*
 * Adapts biometric prompt results to plain callbacks, clearing the activity's
 * authenticationRunning flag before onSuccess or onError runs.
 */
package com.dorvotor.diamondwallettestnet

import androidx.biometric.BiometricPrompt

class AuthenticationPromptCallback(
    private val activity: MainActivity,
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        activity.authenticationRunning = false
        onSuccess()
    }

    /**
     * The flag is cleared first, so a callback that starts another prompt sees it already reset.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        activity.authenticationRunning = false
        onError(errString.toString())
    }
}
