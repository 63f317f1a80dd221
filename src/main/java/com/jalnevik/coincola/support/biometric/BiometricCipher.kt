package com.jalnevik.coincola.support.biometric

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * One EC signing key per identifier in the AndroidKeyStore. A key can only be used after a strong
 * biometric check, and enrolling a new fingerprint or face invalidates it.
 */
object BiometricCipher {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALGORITHM = "SHA256withECDSA"

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    fun isAvailable(): Boolean = runCatching { keyStore() }.isSuccess

    fun containsKey(alias: String): Boolean = keyStore().containsAlias(alias)

    fun generateKey(alias: String) {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        generator.generateKeyPair()
    }

    fun deleteKey(alias: String) {
        keyStore().deleteEntry(alias)
    }

    /**
     * Throws KeyPermanentlyInvalidatedException or UnrecoverableKeyException when the key can no
     * longer be used.
     */
    fun validateKey(alias: String) {
        Signature.getInstance(ALGORITHM).initSign(keyStore().getKey(alias, null) as PrivateKey)
    }

    /** The public half of the identifier's key, which the server checks signatures with. */
    fun getPublicKey(alias: String): PublicKey = keyStore().getCertificate(alias).publicKey

    /** data signed with the identifier's private key. */
    fun sign(data: ByteArray, alias: String): ByteArray = Signature.getInstance(ALGORITHM).run {
        initSign(keyStore().getKey(alias, null) as PrivateKey)
        update(data)
        sign()
    }
}
