/*
 * Registers an in-memory JCA provider named AndroidKeyStore, so code that opens that key store and
 * makes EC keys from a KeyGenParameterSpec can run under Robolectric. The provider maps the
 * KeyStore and EC KeyPairGenerator services to Keys and Generator, which share the keys map.
 * Generator puts each new pair under the spec's alias, and Keys reads it back. Calls must happen
 * inside use, which registers the provider before the test and afterwards removes it and clears
 * the map, even if the test throws.
 */
package com.jalnevik.coincola.support.biometric

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * The device key store that the biometric checks open (the device supplies it; Robolectric does
 * not): kept in memory, its EC generator makes a key under the KeyGenParameterSpec's alias, as the
 * device's does, and a key's certificate carries its public half.
 */
object DeviceKeyStore {

    /** The keys in the store, by alias. */
    val keys = ConcurrentHashMap<String, KeyPair>()

    /**
     * Makes a 256-bit EC pair through the ordinary getInstance lookup, with no provider named.
     * Generator calls this to make the pair it stores.
     */
    fun ecKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** Runs test with the store registered under AndroidKeyStore, and empties it after. */
    fun use(test: () -> Unit) {
        // addProvider appends the provider at the lowest priority. Only lookups naming
        // AndroidKeyStore, or services no earlier provider offers, reach it.
        Security.addProvider(Store())
        try {
            test()
        } finally {
            // Removal is by name, the one Store passes to Provider, so no instance is needed here.
            Security.removeProvider("AndroidKeyStore")
            keys.clear()
        }
    }

    private class Store : Provider("AndroidKeyStore", "1.0", "an in-memory device key store") {
        init {
            // These entries tell JCA which class to create for the AndroidKeyStore KeyStore and
            // the EC KeyPairGenerator of this provider. JCA creates them reflectively by class
            // name, so Keys and Generator need public no-argument constructors.
            put("KeyStore.AndroidKeyStore", Keys::class.java.name)
            put("KeyPairGenerator.EC", Generator::class.java.name)
        }
    }

    /**
     * A certificate that only carries a public key. Its encoding is the key's own encoding, and
     * both verify methods return without throwing.
     */
    private class PublicHalf(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "the certificate of $key"
        override fun getPublicKey() = key
    }

    class Keys : KeyStoreSpi() {
        /**
         * Only the private half is returned, and the password is ignored.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        /**
         * A chain of one certificate, the key's PublicHalf, or null when the alias is unknown.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { PublicHalf(it.public) }
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Keys from outside cannot be stored, so every entry comes from Generator.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = error("not kept")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = error("not kept")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = error("not kept")
        /**
         * The store holds key entries only, never certificate entries.
         */
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) {}
        /**
         * The cast requires a KeyGenParameterSpec, and any other spec throws ClassCastException.
         * The alias is kept for the next generateKeyPair.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        /**
         * The new pair goes under the alias from the last initialize call and replaces any pair
         * already there.
         */
        override fun generateKeyPair(): KeyPair = ecKey().also { keys[alias] = it }
    }
}
