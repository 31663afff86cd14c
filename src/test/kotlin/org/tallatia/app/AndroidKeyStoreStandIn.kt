/*
 * Stand-in for the device's Android KeyStore, which Robolectric does not have: an in-memory
 * "AndroidKeyStore" provider whose EC key pair generator takes the alias from the
 * KeyGenParameterSpec, so CatalogSecurity enrols and signs as on a device. Installed by the test
 * harness (App.launch).
 */
package org.tallatia.app

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * An in-memory provider under the name "AndroidKeyStore", so code that asks for that keystore and
 * for EC key generation works under Robolectric.
 */
class AndroidKeyStoreStandIn : java.security.Provider("AndroidKeyStore", "1.0", "device key store stand-in") {
    init {
        // The JCA creates these classes by reflection from their names, so Store and Generator
        // stay public with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    /**
     * Carries only the public key, so callers that read a certificate's public key get the
     * generated key; verify accepts anything.
     */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "stand-in certificate"
        override fun getPublicKey() = key
    }

    class Store : KeyStoreSpi() {
        /**
         * Keys are looked up by alias only; the password is ignored.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.public?.let(::KeyCertificate)
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String) = Date()
        /**
         * Setting entries does nothing; only Generator adds keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = Unit
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
        /**
         * Deleting lets the next generation under that alias make a new pair.
         */
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * A copied key list, so later changes do not affect an enumeration in use.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyPairGeneratorSpi() {
        /**
         * Set by initialize(params); the keysize form leaves it as it is.
         */
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec throws ClassCastException.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Key generation is passed to a provider named "BC" on curve secp256r1, which must be
         * registered, and the pair is stored under the alias.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC", "BC")
            .apply { initialize(java.security.spec.ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().also { entries[alias] = it }
    }

    companion object {
        /**
         * Shared by every Store and Generator in the JVM, so a key generated earlier is found by
         * any keystore loaded later, across tests.
         */
        private val entries = HashMap<String, KeyPair>()

        fun install() {
            // Install happens once per JVM; addProvider puts it last, and lookups by the name
            // "AndroidKeyStore" still find it.
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
