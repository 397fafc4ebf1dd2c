// Stand-in for the device's "AndroidKeyStore" security provider, for runs and tests under
// Robolectric only, which has none. It keeps AES keys, made by KeyGenerator with a
// KeyGenParameterSpec, in memory under their alias, so the app's session token can be encrypted
// and read back within one JVM run; the JDK's own AES/GCM cipher does the encryption.
package de.lanveria.photocompanion.standin

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object DeviceKeyStoreStandIn {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Once per JVM; a provider already registered under the name stays. */
    fun install() {
        synchronized(Security::class.java) {
            if (Security.getProvider(NAME) != null) return
            Security.addProvider(object : Provider(NAME, "1.0", "Stand-in for the device key store") {
                init {
                    putService(object : Service(this, "KeyStore", NAME, KeyStoreStandIn::class.java.name, null, null) {
                        override fun newInstance(constructorParameter: Any?): Any = KeyStoreStandIn()
                    })
                    putService(object : Service(this, "KeyGenerator", "AES", AesKeyGeneratorStandIn::class.java.name, null, null) {
                        override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorStandIn()
                    })
                }
            })
        }
    }

    private const val NAME = "AndroidKeyStore"

    private class KeyStoreStandIn : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Any SecretKey is stored with its raw bytes, unlike AndroidKeyStore, whose keys are
            // never extractable.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * Loading does nothing, and keys live only in this JVM's memory; on a device they survive
         * restarts.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Makes a JDK AES key and keeps it under the spec's key store alias. */
    private class AesKeyGeneratorStandIn : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // android.security.keystore.KeyGenParameterSpec, read by name: it comes from the
            // Robolectric sandbox that installed this provider first.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }

        /**
         * The spec's key size, purposes and block modes are ignored, so every key is a plain
         * 256-bit JDK AES key.
         */
        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey()
            alias?.let { keys[it] = key }
            return key
        }
    }
}
