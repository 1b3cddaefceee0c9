/*
 * Keeps a Signal protocol store for one account in memory and saves it on disk as a single AES-GCM
 * encrypted JSON snapshot under noBackupFilesDir. loadOrCreate decrypts the snapshot or builds a
 * new one, and the constructor replays each saved section into the parent in-memory store. The
 * overridden store and remove methods update the parent and also a map of base64 strings, and
 * persist writes those maps back into the snapshot. The overrides never call persist themselves,
 * so protocol changes reach disk only when persist is called later. A per-account Android Keystore
 * AES key encrypts both the state file and separate cached-message files, and recovery-code state
 * lives in the same snapshot.
 */
package com.cyrolor.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore

/**
 * The constructor is private, so loadOrCreate is the only way to build a store. The parent
 * receives the identity pair and registration id straight from the snapshot, so both keys must be
 * present beforehand. The snapshot object is shared and mutated for the store's lifetime, and
 * persist serializes it whole.
 */
class PersistentSignalStore private constructor(
    private val appContext: Context,
    val accountId: String,
    private val snapshot: JSONObject,
) : InMemorySignalProtocolStore(
    IdentityKeyPair(unbase64(snapshot.getString("identity_pair"))),
    snapshot.getInt("registration_id"),
) {
    /**
     * Read from the snapshot; loadOrCreate and rotateDeviceId keep it in 1..127.
     */
    var signalDeviceId: Int = snapshot.getInt("signal_device_id")
        private set
    /**
     * Null means not registered; persist stores it as an empty string, which init reads back as
     * null.
     */
    var serverDeviceId: String? = null
        private set

    /**
     * Mirror maps from key to base64 serialized record; these are what persist writes. Identity
     * and session keys are "name|deviceId", prekey keys are the decimal id, and sender key keys
     * are "name|deviceId|distributionId".
     */
    private val identities = mutableMapOf<String, String>()
    private val prekeys = mutableMapOf<String, String>()
    private val signedPrekeys = mutableMapOf<String, String>()
    private val kyberPrekeys = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, String>()
    private val senderKeys = mutableMapOf<String, String>()
    /**
     * Entries are "kyberPreKeyId|signedPreKeyId|base64 base key", the same text init parses back.
     */
    private val seenKyberBases = mutableSetOf<String>()

    init {
        // optString yields an empty string when the key is missing, and takeIf turns blank into
        // null.
        serverDeviceId = snapshot.optString("server_device_id").takeIf { it.isNotBlank() }
        // Records are handed to super so only the parent store is filled; restoreMap itself puts
        // the original base64 string into the mirror map without re-serializing.
        restoreMap("identities", identities) { key, value ->
            super.saveIdentity(addressFromKey(key), IdentityKey(unbase64(value)))
        }
        restoreMap("prekeys", prekeys) { key, value ->
            super.storePreKey(key.toInt(), PreKeyRecord(unbase64(value)))
        }
        restoreMap("signed_prekeys", signedPrekeys) { key, value ->
            super.storeSignedPreKey(key.toInt(), SignedPreKeyRecord(unbase64(value)))
        }
        restoreMap("kyber_prekeys", kyberPrekeys) { key, value ->
            super.storeKyberPreKey(key.toInt(), KyberPreKeyRecord(unbase64(value)))
        }
        restoreMap("sessions", sessions) { key, value ->
            super.storeSession(addressFromKey(key), SessionRecord(unbase64(value)))
        }
        restoreMap("sender_keys", senderKeys) { key, value ->
            val parts = key.split('|', limit = 3)
            super.storeSenderKey(
                SignalProtocolAddress(parts[0], parts[1].toInt()),
                java.util.UUID.fromString(parts[2]),
                SenderKeyRecord(unbase64(value)),
            )
        }
        // Used Kyber base keys are replayed into the parent so its record of them carries over
        // from the saved snapshot.
        snapshot.optJSONArray("seen_kyber_bases")?.let { entries ->
            repeat(entries.length()) { index ->
                val entry = entries.getString(index)
                val parts = entry.split('|', limit = 3)
                val kyberPreKeyId = parts[0].toInt()
                val signedPreKeyId = parts[1].toInt()
                val baseKey = ECPublicKey(unbase64(parts[2]))
                super.markKyberPreKeyUsed(kyberPreKeyId, signedPreKeyId, baseKey)
                seenKyberBases += entry
            }
        }
    }

    /**
     * Does nothing when the section is absent. Each entry is decoded by restore before it enters
     * the target map, so an entry that fails to parse throws and stops the whole load.
     */
    private inline fun restoreMap(
        name: String,
        target: MutableMap<String, String>,
        crossinline restore: (String, String) -> Unit,
    ) {
        val saved = snapshot.optJSONObject(name) ?: return
        val keys = saved.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = saved.getString(key)
            restore(key, value)
            target[key] = value
        }
    }

    /**
     * UUID.fromString throws for a malformed id before anything changes; the id is stored as
     * passed, not reformatted.
     */
    fun markRegistered(id: String) {
        java.util.UUID.fromString(id)
        serverDeviceId = id
        persist()
    }

    /**
     * Rejects ids outside 1..127. If the id is unchanged and the device is not registered, there
     * is nothing to reset. Otherwise, for example id 5 with serverDeviceId set, sessions and the
     * sender-key mirror are cleared and registration is dropped.
     */
    fun rotateDeviceId(id: Int) {
        require(id in 1..127) { "Geçersiz şifreleme cihazı numarası" }
        if (id == signalDeviceId && serverDeviceId == null) return
        // Each session is removed from the parent through super, so the mirror map is left alone
        // during the loop and is cleared in one step afterwards.
        sessions.keys.toList().forEach { super.deleteSession(addressFromKey(it)) }
        sessions.clear()
        senderKeys.clear()
        signalDeviceId = id
        serverDeviceId = null
        // persist does not copy signalDeviceId into the snapshot, so it must be written here.
        snapshot.put("signal_device_id", id)
        persist()
    }

    /**
     * The counter lives in the snapshot, with 20 as the default when it is missing, so that case
     * yields 21. It reaches disk only on the next persist.
     */
    fun nextPreKeyId(): Int {
        val next = snapshot.optInt("highest_generated_prekey_id", 20) + 1
        snapshot.put("highest_generated_prekey_id", next)
        return next
    }

    /**
     * Same scheme with a default of 11, so the first id is 12 when the key is missing.
     */
    fun nextKyberPreKeyId(): Int {
        val next = snapshot.optInt("highest_generated_kyber_prekey_id", 11) + 1
        snapshot.put("highest_generated_kyber_prekey_id", next)
        return next
    }

    fun hasConfirmedRecoveryCode(): Boolean = snapshot.optBoolean("recovery_confirmed", false)

    /**
     * Stores whatever validatedPassword returns and marks it confirmed at once, with no display
     * and confirm step.
     */
    fun setRecoveryPassword(value: String) {
        snapshot.put("recovery_code", RecoveryBackupCrypto.validatedPassword(value))
        snapshot.put("recovery_confirmed", true)
        persist()
    }

    /**
     * An existing unconfirmed code is reused, so repeated calls show the same code until it is
     * confirmed. The result is grouped in 8s; a 16-character code comes back as two groups joined
     * by "-".
     */
    fun beginRecoveryCode(): String {
        check(!hasConfirmedRecoveryCode()) { "Kurtarma kodu daha önce onaylandı" }
        val code = snapshot.optString("recovery_code").ifBlank {
            RecoveryBackupCrypto.normalizedCode(RecoveryBackupCrypto.generateCode())
        }
        snapshot.put("recovery_code", code)
        snapshot.put("recovery_confirmed", false)
        persist()
        return code.chunked(8).joinToString("-")
    }

    /**
     * The stored code must already be in normalized form. The input is normalized the same way,
     * then the bytes are compared with MessageDigest.isEqual, which returns false when the lengths
     * differ.
     */
    fun confirmRecoveryCode(value: String) {
        val expected = snapshot.optString("recovery_code")
        check(expected.isNotBlank()) { "Önce kurtarma kodu oluştur" }
        val actual = RecoveryBackupCrypto.normalizedCode(value)
        check(MessageDigest.isEqual(
            expected.toByteArray(Charsets.US_ASCII),
            actual.toByteArray(Charsets.US_ASCII),
        )) { "Kurtarma kodu eşleşmiyor" }
        snapshot.put("recovery_confirmed", true)
        persist()
    }

    /**
     * getString throws if the key is missing, but every path that sets recovery_confirmed to true
     * also writes recovery_code.
     */
    fun codeForBackup(): String {
        check(hasConfirmedRecoveryCode()) { "Kurtarma kodu henüz onaylanmadı" }
        return snapshot.getString("recovery_code")
    }

    fun acceptRestoredRecoveryCode(value: String) {
        // Values shorter than 12 characters are normalized; longer ones are stored unchanged.
        snapshot.put("recovery_code", if (value.length < 12) RecoveryBackupCrypto.normalizedCode(value) else value)
        snapshot.put("recovery_confirmed", true)
        persist()
    }

    /**
     * Returns null when nothing is cached. The layout matches persist: 1 version byte, a 12-byte
     * IV, then ciphertext and a 16-byte tag, so anything of 29 bytes or fewer is rejected. A bad
     * tag or the wrong key throws from doFinal.
     */
    fun cachedMessage(messageId: String): String? {
        val file = messageFile(appContext, accountId, messageId)
        if (!file.exists()) return null
        val encrypted = AtomicFile(file).readFully()
        require(encrypted.size > 29 && encrypted[0] == 1.toByte()) { "Geçersiz yerel mesaj dosyası" }
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, keyFor(appContext, accountId),
                GCMParameterSpec(128, encrypted.copyOfRange(1, 13)))
            // The associated data ties the file to this account and message id, so contents copied
            // under another id fail authentication.
            updateAAD("$accountId:$messageId".toByteArray(Charsets.UTF_8))
            String(doFinal(encrypted.copyOfRange(13, encrypted.size)), Charsets.UTF_8)
        }
    }

    /**
     * The limit counts UTF-8 bytes, not characters. No IV is passed to init, so the cipher
     * generates one, and it is read back through iv after init.
     */
    fun rememberMessage(messageId: String, plaintext: String) {
        val bytes = plaintext.toByteArray(Charsets.UTF_8)
        require(bytes.size <= 16_384) { "Mesaj çok uzun" }
        val file = AtomicFile(messageFile(appContext, accountId, messageId))
        val encrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, keyFor(appContext, accountId))
            updateAAD("$accountId:$messageId".toByteArray(Charsets.UTF_8))
            byteArrayOf(1) + iv + doFinal(bytes)
        }
        // AtomicFile writes to a side file. finishWrite replaces the old file, and failWrite
        // discards the partial write and leaves the previous contents in place.
        val output = file.startWrite()
        try {
            output.write(encrypted)
            file.finishWrite(output)
        } catch (exception: Throwable) {
            file.failWrite(output)
            throw exception
        }
    }

    /**
     * Returns the parent's IdentityChange result; the mirror entry is updated only after the
     * parent accepts the key.
     */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange = super.saveIdentity(address, identityKey).also {
        identities[address.addressKey()] = base64(identityKey.serialize())
    }

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) {
        super.storePreKey(preKeyId, record)
        prekeys[preKeyId.toString()] = base64(record.serialize())
    }

    override fun removePreKey(preKeyId: Int) {
        super.removePreKey(preKeyId)
        prekeys.remove(preKeyId.toString())
    }

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) {
        super.storeSignedPreKey(signedPreKeyId, record)
        signedPrekeys[signedPreKeyId.toString()] = base64(record.serialize())
    }

    override fun removeSignedPreKey(signedPreKeyId: Int) {
        super.removeSignedPreKey(signedPreKeyId)
        signedPrekeys.remove(signedPreKeyId.toString())
    }

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) {
        super.storeKyberPreKey(kyberPreKeyId, record)
        kyberPrekeys[kyberPreKeyId.toString()] = base64(record.serialize())
    }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        super.storeSession(address, record)
        sessions[address.addressKey()] = base64(record.serialize())
    }

    override fun deleteSession(address: SignalProtocolAddress) {
        super.deleteSession(address)
        sessions.remove(address.addressKey())
    }

    /**
     * The prefix includes the separator, so deleting "bob" leaves "bobby|1" untouched.
     */
    override fun deleteAllSessions(name: String) {
        super.deleteAllSessions(name)
        sessions.keys.removeAll { it.startsWith("$name|") }
    }

    override fun storeSenderKey(
        sender: SignalProtocolAddress,
        distributionId: java.util.UUID,
        record: SenderKeyRecord,
    ) {
        super.storeSenderKey(sender, distributionId, record)
        // The key format matches the three-part split in init.
        senderKeys["${sender.addressKey()}|$distributionId"] = base64(record.serialize())
    }

    override fun markKyberPreKeyUsed(
        kyberPreKeyId: Int,
        signedPreKeyId: Int,
        baseKey: ECPublicKey,
    ) {
        super.markKyberPreKeyUsed(kyberPreKeyId, signedPreKeyId, baseKey)
        // The same text format is parsed back in init.
        seenKyberBases += "$kyberPreKeyId|$signedPreKeyId|${base64(baseKey.serialize())}"
    }

    /**
     * Synchronized on the instance, so two persist calls cannot interleave snapshot updates and
     * file writes.
     */
    @Synchronized
    fun persist() {
        snapshot.put("server_device_id", serverDeviceId ?: "")
        // JSONObject(Map) copies the current mirror contents into the snapshot.
        snapshot.put("identities", JSONObject(identities))
        snapshot.put("prekeys", JSONObject(prekeys))
        snapshot.put("signed_prekeys", JSONObject(signedPrekeys))
        snapshot.put("kyber_prekeys", JSONObject(kyberPrekeys))
        snapshot.put("sessions", JSONObject(sessions))
        snapshot.put("sender_keys", JSONObject(senderKeys))
        snapshot.put("seen_kyber_bases", JSONArray(seenKyberBases.toList()))
        // Dosya biçimi: sürüm baytı (1) + 12 baytlık IV + AES-GCM şifreli metin.
        val encrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, keyFor(appContext, accountId))
            // The associated data is the account id alone, so a state file placed under another
            // account's name fails to decrypt.
            updateAAD(accountId.toByteArray(Charsets.UTF_8))
            byteArrayOf(1) + iv + doFinal(snapshot.toString().toByteArray(Charsets.UTF_8))
        }
        // Written atomically, the same way as cached messages.
        val file = AtomicFile(stateFile(appContext, accountId))
        val output = file.startWrite()
        try {
            output.write(encrypted)
            file.finishWrite(output)
        } catch (exception: Throwable) {
            file.failWrite(output)
            throw exception
        }
    }

    companion object {
        /**
         * Shared by all stores for device ids and registration ids.
         */
        private val random = SecureRandom()

        fun base64(value: ByteArray): String = Base64.encodeToString(value, Base64.NO_WRAP)
        fun unbase64(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
        /**
         * For example, address ("alice", 3) becomes "alice|3". addressFromKey splits at the first
         * '|' to reverse this.
         */
        private fun SignalProtocolAddress.addressKey(): String = "$name|$deviceId"
        private fun addressFromKey(value: String): SignalProtocolAddress {
            val parts = value.split('|', limit = 2)
            return SignalProtocolAddress(parts[0], parts[1].toInt())
        }

        /**
         * Lowercase hex SHA-256, 64 characters, so file names and key aliases do not contain the
         * raw account id.
         */
        private fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        private fun stateFile(context: Context, accountId: String): File =
            File(context.noBackupFilesDir, "signal-${hash(accountId)}.bin")

        /**
         * Throws when the message id does not parse as a UUID, before the id becomes part of a
         * file name.
         */
        private fun messageFile(context: Context, accountId: String, messageId: String): File {
            java.util.UUID.fromString(messageId)
            return File(context.noBackupFilesDir, "signal-msg-${hash(accountId)}-$messageId.bin")
        }

        /**
         * The alias is derived from the hashed account id, so each account has its own key. A key
         * is generated only when none exists and no state file is present. It is AES-256 for GCM
         * with no padding, usable for both encryption and decryption.
         */
        private fun keyFor(context: Context, accountId: String): SecretKey {
            val alias = "cyrolor.signal.${hash(accountId)}"
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
            // Durum dosyası varken yeni anahtar üretmek mevcut veriyi okunamaz bırakır.
            check(!stateFile(context, accountId).exists()) { "Cihazın mesaj anahtarı kullanılamıyor; şifreli geçmişi kurtarma koduyla geri yükle." }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build())
            return generator.generateKey()
        }

        /**
         * Throws for an account id that is not a UUID. An existing file is decrypted and checked;
         * otherwise a new identity and ids are generated. Decryption errors and malformed JSON
         * propagate to the caller.
         */
        fun loadOrCreate(context: Context, accountId: String): PersistentSignalStore {
            java.util.UUID.fromString(accountId)
            val file = stateFile(context, accountId)
            var rotate = false
            val snapshot = if (file.exists()) {
                val encrypted = AtomicFile(file).readFully()
                require(encrypted.size > 29 && encrypted[0] == 1.toByte()) {
                    "Geçersiz Signal durum dosyası"
                }
                val plaintext = Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(Cipher.DECRYPT_MODE, keyFor(context, accountId),
                        GCMParameterSpec(128, encrypted.copyOfRange(1, 13)))
                    updateAAD(accountId.toByteArray(Charsets.UTF_8))
                    String(doFinal(encrypted.copyOfRange(13, encrypted.size)),
                        Charsets.UTF_8)
                }
                JSONObject(plaintext).also { state ->
                    val current = state.optInt("signal_device_id")
                    // optInt returns 0 when the key is missing, so a missing id also triggers
                    // rotation. nextInt(127) + 1 picks from 1..127.
                    rotate = current !in 1..127
                    if (rotate) {
                        // Geçersiz cihaz numarası: yeni numara seçilir, kimlik, oturum ve
                        // gönderici anahtarı kayıtları sıfırlanır.
                        state.put("signal_device_id", random.nextInt(127) + 1)
                        state.put("server_device_id", "")
                        state.put("identities", JSONObject())
                        state.put("sessions", JSONObject())
                        state.put("sender_keys", JSONObject())
                        state.put("seen_kyber_bases", JSONArray())
                    }
                }
            } else JSONObject().apply {
                put("identity_pair", base64(IdentityKeyPair.generate().serialize()))
                // nextInt(16_380) + 1 gives a registration id in 1..16380.
                put("registration_id", random.nextInt(16_380) + 1)
                put("signal_device_id", random.nextInt(127) + 1)
                // These starting values make the first generated ids 21 and 12, matching the
                // defaults in nextPreKeyId and nextKyberPreKeyId.
                put("highest_generated_prekey_id", 20)
                put("highest_generated_kyber_prekey_id", 11)
            }
            // The application context is kept, so the store does not hold a shorter-lived context.
            val store = PersistentSignalStore(context.applicationContext, accountId, snapshot)
            // A new or rotated snapshot is written at once. An unchanged loaded file is not
            // rewritten.
            if (!file.exists() || rotate) store.persist()
            return store
        }
    }
}
