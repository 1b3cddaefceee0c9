/*
 * Stand-in for the device's AndroidKeyStore: a JCA provider named "AndroidKeyStore" with a
 * KeyStore and an AES KeyGenerator that honours KeyGenParameterSpec's alias and key size. Keys
 * are held for the life of the process. The start and the tests install it, as Android does.
 */
package com.cyrolor.device

import android.security.keystore.KeyGenParameterSpec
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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Device key store stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      keys[alias] = key as SecretKey
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }

    override fun engineAliases() = Collections.enumeration(keys.keys.toList())

    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)

    override fun engineSize() = keys.size

    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    /**
     * Storing does nothing here, where Android's AndroidKeyStore throws
     * UnsupportedOperationException.
     */
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
      random?.let { this.random = it }
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "Not initialised" }
      val bits = if (spec.keySize > 0) spec.keySize else 256
      // The key is a SecretKeySpec whose getEncoded returns the raw bytes, unlike AndroidKeyStore
      // keys, whose material cannot be exported.
      val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
      keys[spec.keystoreAlias] = key
      return key
    }
  }

  companion object {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
