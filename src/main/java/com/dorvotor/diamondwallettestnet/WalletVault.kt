/*
 * Keeps one Ethereum wallet's recovery phrase encrypted with an AES-GCM key held in the Android
 * keystore, storing the checksum address and the Base64 IV and ciphertext in private shared
 * preferences. Creating or importing a phrase normalizes and validates it, derives the first
 * account on m/44'/60'/0'/0/0, encrypts the phrase, then commits all values in one edit. Revealing
 * the phrase or building signing credentials decrypts it again. The key requires user
 * authentication, so encryption and decryption work only within 90 seconds after the user
 * authenticates.
 */
package com.dorvotor.diamondwallettestnet

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils

class WalletVault(private val context: Context) {
    companion object {
        private const val KEY_ALIAS = "diamond_wallet_testnet_seed_key_v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val AUTH_WINDOW_SECONDS = 90

        // m/44'/60'/0'/0/0
        private val ETH_DERIVATION_PATH = intArrayOf(
            44 or Bip32ECKeyPair.HARDENED_BIT,
            60 or Bip32ECKeyPair.HARDENED_BIT,
            0 or Bip32ECKeyPair.HARDENED_BIT,
            0,
            0,
        )

        fun normalizeMnemonic(rawMnemonic: String): String {
            // NFKD is the form BIP-39 uses for phrases; for example "  Abandon\tABILITY  " becomes
            // "abandon ability", and an all-blank input becomes "" because the empty token is
            // filtered out.
            return Normalizer.normalize(rawMnemonic, Normalizer.Form.NFKD)
                .trim()
                .lowercase(Locale.US)
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() }
                .joinToString(" ")
        }

        fun credentialsForMnemonic(rawMnemonic: String): Credentials {
            val mnemonic = normalizeMnemonic(rawMnemonic)
            // The passphrase is empty, so the same phrase always yields the same seed and the same
            // address.
            val seed = MnemonicUtils.generateSeed(mnemonic, "")
            val masterKeyPair = Bip32ECKeyPair.generateKeyPair(seed)
            val accountKeyPair = Bip32ECKeyPair.deriveKeyPair(masterKeyPair, ETH_DERIVATION_PATH)
            // The seed is zeroed once the account key pair is derived; only the key pair is kept.
            seed.fill(0)
            return Credentials.create(accountKeyPair)
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * All three stored values must be non-blank, so a partly written state counts as no wallet.
     */
    fun hasWallet(): Boolean {
        return walletAddress(prefs).isNotBlank() &&
            prefs.getString(KEY_SEED_IV, "").orEmpty().isNotBlank() &&
            prefs.getString(KEY_SEED_CIPHERTEXT, "").orEmpty().isNotBlank()
    }

    fun address(): String {
        return walletAddress(prefs)
    }

    fun createWallet(): WalletInfo {
        // createWallet never overwrites an existing wallet; importWallet does.
        if (hasWallet()) return WalletInfo(address(), created = false)
        // 16 bytes of entropy (128 bits) produce a 12-word phrase.
        val entropy = ByteArray(16)
        SecureRandom().nextBytes(entropy)
        val mnemonic = MnemonicUtils.generateMnemonic(entropy)
        return replaceWallet(mnemonic, created = true)
    }

    fun importWallet(rawMnemonic: String): WalletInfo {
        val mnemonic = normalizeMnemonic(rawMnemonic)
        // An invalid phrase fails with IllegalArgumentException before anything is derived or
        // stored.
        require(MnemonicUtils.validateMnemonic(mnemonic)) {
            "That recovery phrase is not a valid BIP-39 phrase."
        }
        return replaceWallet(mnemonic, created = false)
    }

    fun revealMnemonic(): String {
        return decryptMnemonic()
    }

    fun credentials(): Credentials {
        return credentialsForMnemonic(decryptMnemonic())
    }

    fun ensureAuthenticationKey() {
        getOrCreateSecretKey()
    }

    private fun replaceWallet(rawMnemonic: String, created: Boolean): WalletInfo {
        val mnemonic = normalizeMnemonic(rawMnemonic)
        // Normalizing an already normalized phrase leaves it unchanged, so both callers' phrases
        // pass through unaltered.
        require(MnemonicUtils.validateMnemonic(mnemonic)) { "Unable to create a valid recovery phrase." }
        // The address is derived before encryption, so a derivation failure leaves the stored
        // wallet untouched.
        val address = Keys.toChecksumAddress(credentialsForMnemonic(mnemonic).address)
        val cipher = encryptionCipher()
        val ciphertext = cipher.doFinal(mnemonic.toByteArray(StandardCharsets.UTF_8))
        // One editor applies the new wallet and removes the old per-wallet entries together;
        // commit writes synchronously and returns false on failure.
        val saved = prefs.edit()
            .clearTransferState()
            .putString(KEY_WALLET_ADDRESS, address)
            .putString(KEY_SEED_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(KEY_SEED_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .remove(KEY_COMPLETED_RECEIVE_SESSION)
            .remove(KEY_COMPLETED_RECEIVE_PAYMENT_TX)
            .remove(KEY_TX_HISTORY)
            .commit()
        if (!saved) {
            throw IllegalStateException("Unable to save the encrypted Ethereum wallet.")
        }
        return WalletInfo(address, created)
    }

    private fun decryptMnemonic(): String {
        // Fails with IllegalStateException when no complete wallet is stored.
        check(hasWallet()) { "Set up the Ethereum wallet first." }
        val iv = Base64.decode(prefs.getString(KEY_SEED_IV, ""), Base64.NO_WRAP)
        val ciphertext = Base64.decode(prefs.getString(KEY_SEED_CIPHERTEXT, ""), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            // The IV must be the one saved with this ciphertext; a wrong IV or altered ciphertext
            // makes doFinal fail the 128-bit GCM tag check.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(128, iv))
        } catch (e: KeyPermanentlyInvalidatedException) {
            // An invalidated key can no longer decrypt the stored ciphertext, so only re-importing
            // the phrase restores the wallet.
            throw IllegalStateException(
                "The device security key changed. Import the recovery phrase to restore this wallet.",
                e,
            )
        }
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, StandardCharsets.UTF_8)
    }

    private fun encryptionCipher(): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            // No IV is supplied, so the cipher generates a fresh random one, which replaceWallet
            // reads back through cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Drop the invalidated key and encrypt with a freshly generated one.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // Once the alias is deleted, getOrCreateSecretKey generates a new key; ciphertext
            // under the old key becomes unreadable, and replaceWallet then overwrites it.
            keyStore.deleteEntry(KEY_ALIAS)
            return Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
            }
        }
        return cipher
    }

    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Returns null when the alias does not exist yet, which leads to generating a new key.
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) {
            return existingKey
        }

        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            setKeySize(256)
            setUserAuthenticationRequired(true)
            // Enrolling new biometrics does not invalidate the key, so the stored phrase stays
            // decryptable.
            setInvalidatedByBiometricEnrollment(false)
            // On API 30 and above, either a strong biometric or the device credential authorizes
            // the key; older versions set only the validity window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setUserAuthenticationParameters(
                    AUTH_WINDOW_SECONDS,
                    KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                )
            } else {
                @Suppress("DEPRECATION")
                setUserAuthenticationValidityDurationSeconds(AUTH_WINDOW_SECONDS)
            }
        }.build()

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(spec)
        // The generated key is stored under KEY_ALIAS, and later calls return it instead of
        // creating another.
        return keyGenerator.generateKey()
    }
}
