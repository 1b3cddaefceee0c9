/*
 * Runs two local accounts, a and b, through the CyroLorSignal module end to end. The flow covers
 * registration, session setup from a server-shaped bundle, encryption both ways, cached outgoing
 * plaintext, identity checks, device-id rotation, recovery codes, password-sealed text backups and
 * attachment encryption. A session needs a registration first. bundleOf rebuilds what the server
 * would hand A from B's registration JSON. Helpers read a resolved value as a JSON string or read
 * a rejection code, so each check stays one line. One test builds a second module instance to show
 * that session state outlives the first.
 */
package com.cyrolor.app

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignalTest : AppTest() {
  /**
   * Random per run, so stored state from other tests never matches these account ids.
   */
  private val a = UUID.randomUUID().toString()
  private val b = UUID.randomUUID().toString()

  private fun signal(method: String, vararg args: Any?) = js.call("CyroLorSignal", method, *args)

  /**
   * Resolved values are JSON strings and are parsed here.
   */
  private fun json(method: String, vararg args: Any?) = JSONObject(signal(method, *args).value as String)

  /**
   * Returns the rejection code, or null when the call resolved, as the recovery-code test relies
   * on.
   */
  private fun error(method: String, vararg args: Any?) = signal(method, *args).code

  /** The server's part: B's registration as the bundle that A fetches. */
  private fun bundleOf(user: String, registration: JSONObject) = JSONObject()
    .put("user_id", user)
    .put("signal_device_id", registration.getInt("signal_device_id"))
    .put("registration_id", registration.getInt("registration_id"))
    .put("identity_public_key", registration.getString("identity_public_key"))
    .put("signed_prekey_id", 1)
    .put("signed_prekey_public", registration.getString("signed_prekey_public"))
    .put("signed_prekey_signature", registration.getString("signed_prekey_signature"))
    .put("one_time_prekey", registration.getJSONArray("one_time_prekeys").getJSONObject(0))
    .put("selected_kyber_prekey", JSONObject().put("key_id", 1)
      .put("public_key", registration.getString("kyber_prekey_public"))
      .put("signature", registration.getString("kyber_prekey_signature")))
    .toString()

  @Test
  fun twoAccountsTalkBothWaysAndRepliesComeFromTheCache() {
    val aDevice = json("prepareRegistration", a).getInt("signal_device_id")
    val bRegistration = json("prepareRegistration", b)
    val bDevice = bRegistration.getInt("signal_device_id")
    // A builds a session from B's bundle without contacting B.
    signal("establishSession", a, b, bundleOf(b, bRegistration))
    assertEquals(true, signal("hasSession", a, b, bDevice).value)

    val first = json("encrypt", a, b, bDevice, "merhaba")
    // A's first message has type 3, and B can decrypt it with no earlier exchange. B's reply then
    // has type 2.
    assertEquals(3, first.getInt("message_type"))
    assertEquals("merhaba", signal("decrypt", b, a, aDevice, 3, first.getString("ciphertext")).value)
    val reply = json("encrypt", b, a, aDevice, "selam")
    assertEquals(2, reply.getInt("message_type"))
    assertEquals("selam", signal("decrypt", a, b, bDevice, 2, reply.getString("ciphertext")).value)

    val id = signal("newMessageId").value as String
    // fromString throws unless the id is a well-formed UUID.
    UUID.fromString(id)
    val sent = json("encrypt", a, b, bDevice, "nasılsın")
    signal("rememberOutgoing", a, id, "nasılsın")
    // A cannot decrypt its own outgoing message, so decryptRecorded for A returns the plaintext
    // stored by rememberOutgoing under the same id.
    assertEquals("nasılsın", signal("decryptRecorded", a, id, b, bDevice, 2, sent.getString("ciphertext")).value)
    assertEquals("nasılsın", signal("decryptRecorded", b, id, a, aDevice, 2, sent.getString("ciphertext")).value)
    // B gets the same text twice from decryptRecorded.
    assertEquals("nasılsın", signal("decryptRecorded", b, id, a, aDevice, 2, sent.getString("ciphertext")).value)
    // A plain decrypt of the same ciphertext now rejects, so the second result above came from the
    // cache.
    assertEquals("SIGNAL_ERROR", error("decrypt", b, a, aDevice, 2, sent.getString("ciphertext")))

    // The store reloads its sealed file in a new module instance.
    val again = JsSide.Outcome()
    // A new module instance over the same context still finds the session, so the store was
    // written out and reloaded.
    CyroLorSignalModule(app.reactHost.reactContext).hasSession(a, b, bDevice, again)
    assertEquals(true, again.value)
  }

  @Test
  fun registrationKeysAreKeptAndTopUpsGetFreshIds() {
    val first = json("prepareRegistration", b)
    val second = json("prepareRegistration", b)
    // Repeating prepareRegistration returns the identical keys instead of new ones.
    assertEquals(first.toString(), second.toString())
    assertEquals(20, first.getJSONArray("one_time_prekeys").length())
    val server = UUID.randomUUID().toString()
    signal("markRegistered", b, server)
    // After markRegistered, the server device id appears in later registrations.
    assertEquals(server, json("prepareRegistration", b).getString("server_device_id"))
    val topUp = json("preparePreKeyTopUp", b, 2, 1)
    val ids = (0 until 2).map { topUp.getJSONArray("one_time_prekeys").getJSONObject(it).getInt("key_id") }
    // One-time prekey ids continue after the 20 issued at registration, giving 21 and 22.
    assertEquals(listOf(21, 22), ids)
    assertEquals(12, topUp.getJSONArray("one_time_kyber_prekeys").getJSONObject(0).getInt("key_id"))
    // A top-up of 0 one-time prekeys rejects.
    assertEquals("SIGNAL_ERROR", error("preparePreKeyTopUp", b, 0, 1))
  }

  @Test
  fun identitiesAreTrustedUntilTheyChangeAndRotationDropsSessions() {
    val registration = json("prepareRegistration", b)
    val device = registration.getInt("signal_device_id")
    signal("establishSession", a, b, bundleOf(b, registration))
    val known = registration.getString("identity_public_key")
    // The identity stored when the session was set up is trusted.
    assertEquals(true, signal("assertTrustedIdentity", a, b, device, known).value)
    val other = json("prepareRegistration", UUID.randomUUID().toString()).getString("identity_public_key")
    // A user never seen before is trusted with any key.
    assertEquals(true, signal("assertTrustedIdentity", a, UUID.randomUUID().toString(), 1, other).value)
    // A different key for a user already known rejects.
    assertEquals("SIGNAL_ERROR", error("assertTrustedIdentity", a, b, device, other))
    val own = json("prepareRegistration", a).getInt("signal_device_id")
    // The new device id always differs from the current one. Rotating it drops the existing
    // session with b.
    signal("rotateDeviceId", a, if (own == 5) 6 else 5)
    assertEquals(false, signal("hasSession", a, b, device).value)
  }

  @Test
  fun badInputRejects() {
    assertEquals("SIGNAL_ERROR", error("hasSession", "not-a-uuid", b, 1))
    // Device ids 0 and 128 both reject, and 1 is accepted.
    assertEquals("SIGNAL_ERROR", error("hasSession", a, b, 0))
    assertEquals("SIGNAL_ERROR", error("hasSession", a, b, 128))
    // Message type 7 is refused before any decryption.
    assertEquals("SIGNAL_ERROR", error("decrypt", a, b, 1, 7, "AAAA"))
    // The bundle carries user a's id but is used as b's, so setup rejects.
    assertEquals("SIGNAL_ERROR", error("establishSession", a, b, bundleOf(a, json("prepareRegistration", b))))
  }

  @Test
  fun recoveryCodeIsShownOnceAndConfirmed() {
    val code = signal("beginRecoveryCode", a).value as String
    // Eight groups of eight upper-case hex digits, 64 digits in all.
    assertTrue(code.matches(Regex("([0-9A-F]{8}-){7}[0-9A-F]{8}")))
    // The code does not count until it is confirmed.
    assertEquals(false, signal("hasRecoveryCode", a).value)
    assertEquals("SIGNAL_ERROR", error("confirmRecoveryCode", a, "0".repeat(64)))
    // Confirmation accepts lower case, with spaces where the dashes were.
    assertEquals(null, error("confirmRecoveryCode", a, code.lowercase().replace("-", " ")))
    assertEquals(true, signal("hasRecoveryCode", a).value)
    // Once confirmed, a second code cannot be started.
    assertEquals("SIGNAL_ERROR", error("beginRecoveryCode", a))
    // A password as short as "kısa" is refused.
    assertEquals("SIGNAL_ERROR", error("setRecoveryPassword", b, "kısa"))
  }

  @Test
  fun textBackupOpensOnlyForItsAccountAndRevision() {
    signal("setRecoveryPassword", a, "uzun bir parola")
    signal("setRecoveryPassword", b, "uzun bir parola")
    val sealed = signal("sealTextBackup", a, 3, "sohbet yedeği").value as String
    assertEquals("sohbet yedeği", signal("openTextBackup", a, JSONObject(sealed).put("revision", 3).toString()).value)
    // The revision is checked on opening, so revision 4 fails for a backup sealed as 3.
    assertEquals("SIGNAL_ERROR", error("openTextBackup", a, JSONObject(sealed).put("revision", 4).toString()))
    // Account b has the same password, yet it cannot open a's backup.
    assertEquals("SIGNAL_ERROR", error("openTextBackup", b, JSONObject(sealed).put("revision", 3).toString()))
  }

  @Test
  fun attachmentsRoundTripAndWrongKeysLeaveNothing() {
    val bytes = ByteArray(1000) { (it * 7).toByte() }
    val file = Uri.fromFile(File(app.cacheDir, "foto.jpg").apply { writeBytes(bytes) }).toString()
    val sealed = json("encryptAttachment", a, file, "IMAGE")
    val encrypted = File(Uri.parse(sealed.getString("encrypted_uri")).path!!)
    // 1000 plaintext bytes give 1016 bytes of ciphertext, sixteen more.
    assertEquals(1016, sealed.getInt("ciphertext_size"))
    val digest = MessageDigest.getInstance("SHA-256").digest(encrypted.readBytes()).joinToString("") { "%02x".format(it) }
    // The reported digest is lower-case hex SHA-256 of the encrypted file.
    assertEquals(digest, sealed.getString("ciphertext_sha256"))
    val key = sealed.getString("key")
    val nonce = sealed.getString("nonce")
    val opened = signal("decryptAttachment", a, encrypted.toURI().toString(), key, nonce, "IMAGE").value as String
    // Decryption returns a file URI whose bytes equal the original.
    assertArrayEquals(bytes, File(Uri.parse(opened).path!!).readBytes())

    shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://other.app/foto"), ByteArrayInputStream(bytes))
    val fromContent = json("encryptAttachment", a, "content://other.app/foto", "VIDEO")
    assertNotEquals(key, fromContent.getString("key"))
    assertEquals(1016, fromContent.getInt("ciphertext_size"))

    val views = { app.cacheDir.list()!!.count { it.startsWith("e2ee-view-") } }
    val before = views()
    assertEquals("SIGNAL_ERROR", error("decryptAttachment", a, encrypted.toURI().toString(), key, nonce, "VIDEO"))
    assertEquals("SIGNAL_ERROR", error("decryptAttachment", a, encrypted.toURI().toString(), fromContent.getString("key"), nonce, "IMAGE"))
    assertEquals("SIGNAL_ERROR", error("encryptAttachment", a, file, "STICKER"))
    // A wrong kind, a wrong key or an unsupported kind rejects and leaves no new "e2ee-view-" file
    // in the cache.
    assertEquals(before, views())
  }
}
