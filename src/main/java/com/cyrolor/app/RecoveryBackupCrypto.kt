/*
 * Encrypts and decrypts account backups as JSON archives with AES-GCM, using a fresh random salt
 * for each backup. seal always writes format 2, with the key derived from a password by PBKDF2.
 * open also reads format 1, whose key comes from a recovery code through two HMAC-SHA256 passes.
 * Both bind the account id, revision and format version as associated data, so an archive opens
 * only with the same three values.
 */
package com.cyrolor.app

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object RecoveryBackupCrypto {
    private const val VERSION = 2
    private val random = SecureRandom()

    fun generateCode(): String {
        // The 32 random bytes become 64 uppercase hex digits in eight dash-joined groups of eight;
        // normalizedCode strips that formatting again.
        val bytes = ByteArray(32).also(random::nextBytes)
        return bytes.joinToString("") { "%02X".format(it) }.chunked(8).joinToString("-")
    }

    /**
     * Accepts any case and strips dashes and spaces; any result that is not exactly 64 hex digits
     * throws IllegalArgumentException.
     */
    fun normalizedCode(value: String): String =
        value.uppercase().replace("-", "").replace(" ", "").also {
            require(it.matches(Regex("[0-9A-F]{64}"))) { "Kurtarma kodu 64 onaltılık karakter olmalı" }
        }

    /**
     * Returns the password unchanged if it is 8 to 128 characters long and has no ISO control
     * characters, and throws otherwise.
     */
    fun validatedPassword(value: String): String {
        require(value.length in 8..128) { "Hesap şifresi en az 8, en fazla 128 karakter olmalı" }
        require(value.none(Char::isISOControl)) { "Hesap şifresi kontrol karakteri içeremez" }
        return value
    }

    /**
     * Each hex pair becomes one byte, giving 32 bytes; toByte wraps large values, so F0 (240)
     * becomes -16.
     */
    private fun codeBytes(value: String) = normalizedCode(value).chunked(2)
        .map { it.toInt(16).toByte() }.toByteArray()

    // Key derivation for format version 1 backups, which are keyed by a recovery code.
    // New backups never use this derivation.
    private fun deriveLegacy(accountId: String, code: String, salt: ByteArray): SecretKeySpec {
        // The parsed UUID is discarded, so this only checks the id's format and throws on a
        // malformed one.
        java.util.UUID.fromString(accountId)
        require(salt.size == 16) { "Geçersiz yedek salt değeri" }
        // The salt keys an HMAC over the code bytes, and that 32-byte output keys a second HMAC
        // over the account label followed by byte 1, giving a 256-bit AES key.
        val inner = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(salt, "HmacSHA256"))
        }.doFinal(codeBytes(code))
        val backupKey = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(inner, "HmacSHA256"))
        }.doFinal("cyrolor/e2ee/backup/v1/$accountId".toByteArray(StandardCharsets.UTF_8) + byteArrayOf(1))
        return SecretKeySpec(backupKey, "AES")
    }

    private fun derivePassword(accountId: String, password: String, salt: ByteArray): SecretKeySpec {
        java.util.UUID.fromString(accountId)
        require(salt.size == 16) { "Geçersiz yedek salt değeri" }
        // PBKDF2 runs 210,000 iterations and yields 256 bits, so the AES key is 32 bytes.
        val spec = PBEKeySpec(validatedPassword(password).toCharArray(), salt, 210_000, 256)
        return try {
            val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
            SecretKeySpec(encoded, "AES")
        } finally {
            // The spec's copy of the password characters is cleared even when derivation throws.
            spec.clearPassword()
        }
    }

    private fun aad(accountId: String, revision: Int, version: Int): ByteArray {
        require(revision >= 1) { "Geçersiz yedek sürümü" }
        // For example, version 2 and revision 3 give cyrolor/e2ee/backup/v2/<accountId>/3, and any
        // mismatch makes tag verification fail in open.
        return "cyrolor/e2ee/backup/v$version/$accountId/$revision".toByteArray(StandardCharsets.UTF_8)
    }

    fun seal(accountId: String, revision: Int, password: String, plaintext: String): JSONObject {
        val plainBytes = plaintext.toByteArray(StandardCharsets.UTF_8)
        // The limit is 8 MiB of UTF-8 bytes.
        require(plainBytes.size <= 8_388_608) { "Yedek çok büyük" }
        // A fresh salt and nonce on each call give every seal a new key, so no nonce is reused
        // under a key.
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, derivePassword(accountId, password, salt), GCMParameterSpec(128, nonce))
            updateAAD(aad(accountId, revision, VERSION))
        }
        return JSONObject()
            .put("format_version", VERSION)
            .put("kdf_salt", Base64.getEncoder().encodeToString(salt))
            .put("nonce", Base64.getEncoder().encodeToString(nonce))
            .put("ciphertext", Base64.getEncoder().encodeToString(cipher.doFinal(plainBytes)))
    }

    fun open(
        accountId: String,
        revision: Int,
        password: String,
        archive: JSONObject,
    ): String {
        val version = archive.getInt("format_version")
        // Missing keys throw JSONException, and bad Base64 throws IllegalArgumentException.
        require(version == 1 || version == 2) { "Desteklenmeyen şifreli yedek biçimi" }
        val salt = Base64.getDecoder().decode(archive.getString("kdf_salt"))
        val nonce = Base64.getDecoder().decode(archive.getString("nonce"))
        val ciphertext = Base64.getDecoder().decode(archive.getString("ciphertext"))
        // The salt length is checked in the key derivation, and the 10 MiB upper bound leaves room
        // for seal's 8 MiB limit plus the tag.
        require(nonce.size == 12 && ciphertext.size in 16..10_485_760) {
            "Geçersiz şifreli yedek"
        }
        // For version 1, the password argument is read as a recovery code, so it must normalize to
        // 64 hex digits.
        val key = if (version == 1) deriveLegacy(accountId, password, salt)
        else derivePassword(accountId, password, salt)
        val plainBytes = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
            updateAAD(aad(accountId, revision, version))
        }.doFinal(ciphertext)
        return String(plainBytes, StandardCharsets.UTF_8)
    }
}
