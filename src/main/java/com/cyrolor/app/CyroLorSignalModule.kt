/*
 * Bridges a React Native app to libsignal-based end-to-end encryption and to AES-GCM encryption of
 * media files. Each signal call looks up a per-account PersistentSignalStore, works on it while
 * holding one shared lock, and for session-changing calls calls persist() before returning.
 * Attachment calls work only on streams and the cache directory; they check that accountId parses
 * as a UUID but never open a store. Every bridge method goes through guarded, so any thrown error
 * reaches JavaScript as a promise rejection with code SIGNAL_ERROR. A new peer needs
 * establishSession, or an incoming prekey message, before encrypt can use a session.
 */
package com.cyrolor.app

import android.content.ContentResolver
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * One instance serves every account; the account store objects live in the accounts map for as
 * long as the module does.
 */
class CyroLorSignalModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(
    context,
) {
    /**
     * JavaScript looks up the module's methods under this name.
     */
    override fun getName(): String = "CyroLorSignal"

    /**
     * Single monitor for all accounts; every call to store() in this class is made inside
     * synchronized(lock), which also keeps the plain mutable map below from being changed by two
     * bridge threads at once.
     */
    private val lock = Any()
    /**
     * Loaded store objects keyed by accountId; entries are added lazily and never removed.
     */
    private val accounts = mutableMapOf<String, PersistentSignalStore>()

    /**
     * loadOrCreate runs only on the first request for an accountId; later calls get the same
     * object, so unpersisted changes stay visible to later calls in this process.
     */
    private fun store(accountId: String): PersistentSignalStore =
        accounts.getOrPut(accountId) { PersistentSignalStore.loadOrCreate(context, accountId) }

    /**
     * The UUID parse result is discarded; it only makes a malformed userId throw before a
     * SignalProtocolAddress is built. Device ids 0 or 128 fail the range check.
     */
    private fun address(userId: String, deviceId: Int): SignalProtocolAddress {
        UUID.fromString(userId)
        require(deviceId in 1..127) { "Geçersiz şifreleme cihaz numarası" }
        return SignalProtocolAddress(userId, deviceId)
    }

    /**
     * A body that returns null resolves the promise with null; Errors are caught as well as
     * Exceptions, and a throwable without a message gets the fixed Turkish text.
     */
    private fun guarded(promise: Promise, body: () -> Any?) {
        try {
            promise.resolve(body())
        } catch (error: Throwable) {
            promise.reject("SIGNAL_ERROR", error.message ?: "Şifreleme hatası", error)
        }
    }

    @ReactMethod
    fun newMessageId(promise: Promise) {
        // Random version-4 UUID rendered as its 36-character string.
        guarded(promise) { UUID.randomUUID().toString() }
    }

    private fun inputFor(uriText: String): InputStream {
        val uri = Uri.parse(uriText)
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            return context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("Medya açılamadı")
        }
        return FileInputStream(File(uri.path ?: uriText.removePrefix("file://")))
    }

    @ReactMethod
    fun encryptAttachment(accountId: String, sourceUri: String, mediaType: String, promise: Promise) = guarded(promise) {
        // Only a format check; the account's store is not read.
        UUID.fromString(accountId)
        require(mediaType in setOf("IMAGE", "VIDEO", "AUDIO", "DOCUMENT")) { "Geçersiz medya türü" }
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        // Random file name in cacheDir so parallel uploads never share an output file.
        val output = File(context.cacheDir, "e2ee-upload-${UUID.randomUUID()}.bin")
        val digest = MessageDigest.getInstance("SHA-256")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD("cyrolor-media-v1:$mediaType".toByteArray(Charsets.UTF_8))
        }
        // Bytes flow input → cipher → digest → file, so the SHA-256 covers exactly the stored
        // ciphertext. Closing the inner CipherOutputStream first calls doFinal, which writes the
        // 16-byte GCM tag through the digest before the file closes.
        inputFor(sourceUri).use { input ->
            output.outputStream().use { fileOutput ->
                DigestOutputStream(fileOutput, digest).use { hashed ->
                    CipherOutputStream(hashed, cipher).use { encrypted ->
                        input.copyTo(encrypted, bufferSize = 1_048_576)
                    }
                }
            }
        }
        // Built only after every stream is closed, so the length includes the tag (a 1,000-byte
        // source gives 1,016) and the digest is final: 32 bytes become 64 lowercase hex
        // characters.
        JSONObject()
            .put("encrypted_uri", Uri.fromFile(output).toString())
            .put("key", PersistentSignalStore.base64(key))
            .put("nonce", PersistentSignalStore.base64(nonce))
            .put("ciphertext_size", output.length())
            .put("ciphertext_sha256", digest.digest().joinToString(separator = "") { "%02x".format(it) })
            .put("media_type", mediaType)
            .toString()
    }

    @ReactMethod
    fun decryptAttachment(
        accountId: String,
        encryptedUri: String,
        encodedKey: String,
        encodedNonce: String,
        mediaType: String,
        promise: Promise,
    ) = guarded(promise) {
        // Only a format check; no store is opened.
        UUID.fromString(accountId)
        require(mediaType in setOf("IMAGE", "VIDEO", "AUDIO", "DOCUMENT")) { "Geçersiz medya türü" }
        val key = PersistentSignalStore.unbase64(encodedKey)
        val nonce = PersistentSignalStore.unbase64(encodedNonce)
        // Rejects wrong lengths before Cipher.init, for example a 16-byte key or an 8-byte nonce.
        require(key.size == 32 && nonce.size == 12) { "Medya anahtarı geçersiz" }
        // The extension only names the output file; DOCUMENT and any other accepted type get
        // "bin".
        val extension = when (mediaType) {
            "IMAGE" -> "jpg"
            "VIDEO" -> "mp4"
            "AUDIO" -> "m4a"
            else -> "bin"
        }
        val output = File(context.cacheDir, "e2ee-view-${UUID.randomUUID()}.$extension")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD("cyrolor-media-v1:$mediaType".toByteArray(Charsets.UTF_8))
        }
        // Any failure in either branch deletes the partly written output and rethrows, so guarded
        // rejects and no plaintext file is left behind.
        try {
            val source = File(Uri.parse(encryptedUri).path ?: encryptedUri.removePrefix("file://"))
            // Local files up to 64 MiB are decrypted in memory, so nothing is written before the tag is verified.
            if (source.isFile && source.length() in 1..(64L * 1024L * 1024L)) {
                // The whole ciphertext is held in memory so doFinal can check the tag before any
                // byte is written.
                val encrypted = source.readBytes()
                val cleartext = try {
                    // A wrong key, nonce, media type or altered data makes doFinal throw, and the
                    // outer catch removes the still-empty output file.
                    cipher.doFinal(encrypted)
                } finally {
                    // Runs whether or not decryption succeeded, wiping the in-memory ciphertext
                    // copy.
                    encrypted.fill(0)
                }
                try {
                    output.outputStream().use { cleartextOutput ->
                        cleartextOutput.write(cleartext)
                        // Forces the plaintext to storage before the URI is returned.
                        cleartextOutput.fd.sync()
                    }
                } finally {
                    // Clears the plaintext buffer even if writing or syncing failed.
                    cleartext.fill(0)
                }
            } else {
                // Used for empty or larger-than-64-MiB files and for content URIs. Plaintext is
                // written as the stream yields it, and an exception from the stream leads to the
                // outer catch deleting the file.
                CipherInputStream(inputFor(encryptedUri), cipher).use { decrypted ->
                    output.outputStream().buffered(1_048_576).use { cleartext ->
                        decrypted.copyTo(cleartext, bufferSize = 1_048_576)
                    }
                }
            }
        } catch (error: Throwable) {
            output.delete()
            throw error
        }
        Uri.fromFile(output).toString()
    }

    /**
     * Resolves with the store's answer for whether a recovery code was confirmed.
     */
    @ReactMethod
    fun hasRecoveryCode(accountId: String, promise: Promise) = guarded(promise) {
        synchronized(lock) { store(accountId).hasConfirmedRecoveryCode() }
    }

    @ReactMethod
    fun beginRecoveryCode(accountId: String, promise: Promise) = guarded(promise) {
        synchronized(lock) { store(accountId).beginRecoveryCode() }
    }

    @ReactMethod
    fun confirmRecoveryCode(accountId: String, code: String, promise: Promise) = guarded(promise) {
        synchronized(lock) { store(accountId).confirmRecoveryCode(code) }
        // Resolves with null once the store accepted the code; a store exception rejects instead.
        null
    }

    @ReactMethod
    fun setRecoveryPassword(accountId: String, password: String, promise: Promise) = guarded(promise) {
        synchronized(lock) { store(accountId).setRecoveryPassword(password) }
        // Resolves with null on success.
        null
    }

    @ReactMethod
    fun sealTextBackup(accountId: String, revision: Int, plaintextArchive: String, promise: Promise) = guarded(promise) {
        synchronized(lock) {
            val account = store(accountId)
            RecoveryBackupCrypto.seal(accountId, revision, account.codeForBackup(), plaintextArchive).toString()
        }
    }

    @ReactMethod
    fun openTextBackup(accountId: String, backupJson: String, promise: Promise) = guarded(promise) {
        synchronized(lock) {
            val envelope = JSONObject(backupJson)
            val account = store(accountId)
            RecoveryBackupCrypto.open(accountId, envelope.getInt("revision"), account.codeForBackup(), envelope)
        }
    }

    /**
     * Resolves true when the supplied identity key matches the one stored for this address, or
     * when none is stored yet. An unknown peer's key is not saved here. A different stored key
     * throws, so the send is refused.
     */
    @ReactMethod
    fun assertTrustedIdentity(
        accountId: String,
        remoteUserId: String,
        signalDeviceId: Int,
        encodedIdentity: String,
        promise: Promise,
    ) = guarded(promise) {
        synchronized(lock) {
            val existing = store(accountId).getIdentity(address(remoteUserId, signalDeviceId))
            // The IdentityKey constructor throws on bytes that are not a valid serialized public
            // key.
            val supplied = IdentityKey(PersistentSignalStore.unbase64(encodedIdentity))
            if (existing != null && existing != supplied) {
                throw IllegalStateException("Bu kişinin şifreleme anahtarı değişti. Güvenlik kodunu doğrulamadan mesaj gönderilemez.")
            }
            true
        }
    }

    @ReactMethod
    fun prepareRegistration(accountId: String, promise: Promise) = guarded(promise) {
        synchronized(lock) {
            val account = store(accountId)
            if (!account.containsSignedPreKey(1)) {
                val identity = account.identityKeyPair
                val signedPreKey = ECKeyPair.generate()
                account.storeSignedPreKey(
                    1,
                    SignedPreKeyRecord(
                        1,
                        System.currentTimeMillis(),
                        signedPreKey,
                        identity.privateKey.calculateSignature(signedPreKey.publicKey.serialize()),
                    ),
                )
                // One-time EC prekeys are unsigned, unlike the signed and Kyber prekeys.
                for (keyId in 1..20) account.storePreKey(keyId, PreKeyRecord(keyId, ECKeyPair.generate()))
                for (keyId in 1..11) {
                    val pair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
                    account.storeKyberPreKey(
                        keyId,
                        KyberPreKeyRecord(
                            keyId,
                            System.currentTimeMillis(),
                            pair,
                            identity.privateKey.calculateSignature(pair.publicKey.serialize()),
                        ),
                    )
                }
                account.persist()
            }
            val signedPreKey = account.loadSignedPreKey(1)
            val kyberPreKey = account.loadKyberPreKey(1)
            val preKeys = JSONArray()
            // Ids no longer in the store are left out, so the array can hold fewer than 20
            // entries.
            for (keyId in 1..20) {
                if (account.containsPreKey(keyId)) {
                    val key = account.loadPreKey(keyId)
                    preKeys.put(
                        JSONObject()
                            .put("key_id", keyId)
                            .put("public_key", PersistentSignalStore.base64(key.keyPair.publicKey.serialize())),
                    )
                }
            }
            val kyberPreKeys = JSONArray()
            // Starts at 2 because Kyber prekey 1 is published separately in the kyber_prekey_*
            // fields.
            for (keyId in 2..11) {
                if (account.containsKyberPreKey(keyId)) {
                    val key = account.loadKyberPreKey(keyId)
                    kyberPreKeys.put(
                        JSONObject()
                            .put("key_id", keyId)
                            .put("public_key", PersistentSignalStore.base64(key.keyPair.publicKey.serialize()))
                            .put("signature", PersistentSignalStore.base64(key.signature)),
                    )
                }
            }
            // server_device_id stays JSON null until markRegistered has stored one.
            JSONObject()
                .put("signal_device_id", account.signalDeviceId)
                .put("registration_id", account.getLocalRegistrationId())
                .put("identity_public_key", PersistentSignalStore.base64(account.identityKeyPair.publicKey.serialize()))
                .put("signed_prekey_id", 1)
                .put("signed_prekey_public", PersistentSignalStore.base64(signedPreKey.keyPair.publicKey.serialize()))
                .put("signed_prekey_signature", PersistentSignalStore.base64(signedPreKey.signature))
                .put("kyber_prekey_id", 1)
                .put("kyber_prekey_public", PersistentSignalStore.base64(kyberPreKey.keyPair.publicKey.serialize()))
                .put("kyber_prekey_signature", PersistentSignalStore.base64(kyberPreKey.signature))
                .put("one_time_prekeys", preKeys)
                .put("one_time_kyber_prekeys", kyberPreKeys)
                .put("server_device_id", account.serverDeviceId ?: JSONObject.NULL)
                .toString()
        }
    }

    @ReactMethod
    fun markRegistered(accountId: String, serverDeviceId: String, promise: Promise) = guarded(promise) {
        synchronized(lock) { store(accountId).markRegistered(serverDeviceId) }
        null
    }

    @ReactMethod
    fun rotateDeviceId(accountId: String, signalDeviceId: Int, promise: Promise) = guarded(promise) {
        // Resolves null; checking the new Signal device id is left to the store.
        synchronized(lock) { store(accountId).rotateDeviceId(signalDeviceId) }
        null
    }

    @ReactMethod
    fun preparePreKeyTopUp(accountId: String, ecCount: Int, kyberCount: Int, promise: Promise) = guarded(promise) {
        synchronized(lock) {
            require(ecCount in 1..100 && kyberCount in 1..50) { "Geçersiz ön anahtar sayısı" }
            val account = store(accountId)
            val preKeys = JSONArray()
            repeat(ecCount) {
                val keyId = account.nextPreKeyId()
                val prekey = PreKeyRecord(keyId, ECKeyPair.generate())
                account.storePreKey(keyId, prekey)
                preKeys.put(
                    JSONObject()
                        .put("key_id", keyId)
                        .put("public_key", PersistentSignalStore.base64(prekey.keyPair.publicKey.serialize())),
                )
            }
            val kyberPreKeys = JSONArray()
            repeat(kyberCount) {
                val keyId = account.nextKyberPreKeyId()
                val pair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
                val prekey = KyberPreKeyRecord(
                    keyId,
                    System.currentTimeMillis(),
                    pair,
                    account.identityKeyPair.privateKey.calculateSignature(pair.publicKey.serialize()),
                )
                account.storeKyberPreKey(keyId, prekey)
                kyberPreKeys.put(
                    JSONObject()
                        .put("key_id", keyId)
                        .put("public_key", PersistentSignalStore.base64(prekey.keyPair.publicKey.serialize()))
                        .put("signature", PersistentSignalStore.base64(prekey.signature)),
                )
            }
            account.persist()
            JSONObject().put("one_time_prekeys", preKeys).put("one_time_kyber_prekeys", kyberPreKeys).toString()
        }
    }

    @ReactMethod
    fun hasSession(accountId: String, remoteUserId: String, signalDeviceId: Int, promise: Promise) = guarded(promise) {
        synchronized(lock) { store(accountId).containsSession(address(remoteUserId, signalDeviceId)) }
    }

    @ReactMethod
    fun establishSession(accountId: String, remoteUserId: String, bundleJson: String, promise: Promise) = guarded(promise) {
        synchronized(lock) {
            val account = store(accountId)
            val bundle = JSONObject(bundleJson)
            require(bundle.getString("user_id") == remoteUserId) { "Ön anahtar yanlış kullanıcıya ait" }
            val remote = address(remoteUserId, bundle.getInt("signal_device_id"))
            val oneTimePreKey = bundle.optJSONObject("one_time_prekey")
            val kyber = bundle.getJSONObject("selected_kyber_prekey")
            val prekeyBundle = PreKeyBundle(
                bundle.getInt("registration_id"),
                bundle.getInt("signal_device_id"),
                oneTimePreKey?.getInt("key_id") ?: -1,
                oneTimePreKey?.let { ECPublicKey(PersistentSignalStore.unbase64(it.getString("public_key"))) },
                bundle.getInt("signed_prekey_id"),
                ECPublicKey(PersistentSignalStore.unbase64(bundle.getString("signed_prekey_public"))),
                PersistentSignalStore.unbase64(bundle.getString("signed_prekey_signature")),
                IdentityKey(PersistentSignalStore.unbase64(bundle.getString("identity_public_key"))),
                kyber.getInt("key_id"),
                KEMPublicKey(PersistentSignalStore.unbase64(kyber.getString("public_key"))),
                PersistentSignalStore.unbase64(kyber.getString("signature")),
            )
            SessionBuilder(account, remote).process(prekeyBundle)
            account.persist()
        }
        null
    }

    @ReactMethod
    fun encrypt(accountId: String, remoteUserId: String, signalDeviceId: Int, plaintext: String, promise: Promise) = guarded(promise) {
        synchronized(lock) {
            val account = store(accountId)
            val cipher = SessionCipher(account, address(remoteUserId, signalDeviceId))
            val message = cipher.encrypt(plaintext.toByteArray(Charsets.UTF_8))
            val type = when (message.type) {
                CiphertextMessage.PREKEY_TYPE -> 3
                CiphertextMessage.WHISPER_TYPE -> 2
                else -> throw IllegalArgumentException("Beklenmeyen Signal mesaj türü")
            }
            account.persist()
            JSONObject().put("message_type", type).put("ciphertext", PersistentSignalStore.base64(message.serialize())).toString()
        }
    }

    @ReactMethod
    fun decrypt(accountId: String, senderUserId: String, signalDeviceId: Int, messageType: Int, ciphertext: String, promise: Promise) =
        guarded(promise) {
            synchronized(lock) {
                val account = store(accountId)
                val cipher = SessionCipher(account, address(senderUserId, signalDeviceId))
                val serialized = PersistentSignalStore.unbase64(ciphertext)
                val plaintext = when (messageType) {
                    3 -> cipher.decrypt(PreKeySignalMessage(serialized))
                    2 -> cipher.decrypt(SignalMessage(serialized))
                    else -> throw IllegalArgumentException("Desteklenmeyen Signal mesaj türü")
                }
                account.persist()
                String(plaintext, Charsets.UTF_8)
            }
        }

    @ReactMethod
    fun rememberOutgoing(accountId: String, messageId: String, plaintext: String, promise: Promise) = guarded(promise) {
        synchronized(lock) { store(accountId).rememberMessage(messageId, plaintext) }
        null
    }

    @ReactMethod
    fun decryptRecorded(
        accountId: String,
        messageId: String,
        senderUserId: String,
        signalDeviceId: Int,
        messageType: Int,
        ciphertext: String,
        promise: Promise,
    ) = guarded(promise) {
        synchronized(lock) {
            val account = store(accountId)
            account.cachedMessage(messageId) ?: run {
                val cipher = SessionCipher(account, address(senderUserId, signalDeviceId))
                val serialized = PersistentSignalStore.unbase64(ciphertext)
                val plaintext = when (messageType) {
                    3 -> cipher.decrypt(PreKeySignalMessage(serialized))
                    2 -> cipher.decrypt(SignalMessage(serialized))
                    else -> throw IllegalArgumentException("Desteklenmeyen Signal mesaj türü")
                }
                String(plaintext, Charsets.UTF_8).also {
                    account.rememberMessage(messageId, it)
                    account.persist()
                }
            }
        }
    }
}
