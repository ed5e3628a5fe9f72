// Jobs C1-C4 of snUtsCrypto through its ByJs exports over utilcodex.
package jobs

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.blankj.utilcode.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import uts.sdk.modules.snUtsCrypto.*
import java.security.MessageDigest

/**
 * Each test calls a snUtsCrypto ByJs export and checks the result against digests computed here
 * with MessageDigest.
 */
class CryptoJobTest : JobHost() {
	/**
	 * Runs before each test, so utilcodex's Utils holds the application before any export is
	 * called.
	 */
	@Before
	fun utils() = Utils.init(activity.application)

	/**
	 * Lowercase two-digit hex for each byte, so 0x0a becomes "0a", and an MD5 digest gives 32
	 * characters.
	 */
	private fun hex(algorithm: String, bytes: ByteArray) =
		MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

	@Test
	fun appSignatureDigests() {
		val certificate = "test signing certificate".toByteArray()
		val pm = activity.packageManager
		val info = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
		// signingInfo and the deprecated signatures carry the same certificate, so the expected
		// values hold whichever field the exports read.
		info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
			Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate)))
		}
		@Suppress("DEPRECATION")
		info.signatures = arrayOf(Signature(certificate))
		// The edited info is installed again, so the package manager reports these signatures.
		shadowOf(pm).installPackage(info)
		// Uppercase hex pairs joined by colons; for example, "0a1b" gives "0A:1B".
		fun colons(algorithm: String) = hex(algorithm, certificate).uppercase().chunked(2).joinToString(":")
		assertEquals(colons("SHA-1"), getAppSignatureSHA1ByJs())
		assertEquals(colons("SHA-256"), getAppSignatureSHA256ByJs())
		assertEquals(colons("MD5"), getAppSignatureMD5ByJs())
	}

	@Test
	fun stringDigests() {
		val md5 = Calls()
		val sha1 = Calls()
		val sha256 = Calls()
		encryptMD5StringByJs("abc", md5)
		encryptSHA1ToStringByJs("abc", sha1)
		encryptSHA256ToStringByJs("abc", sha256)
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.first)
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1.first)
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256.first)
	}

	@Test
	fun fileDigests() {
		// Byte i is i×31 cut to a byte, so the pattern repeats every 256 bytes; for example, byte
		// 9 is 279−256 = 23.
		val bytes = ByteArray(70_000) { (it * 31).toByte() }
		val data = file("crypto/data.bin").apply { writeBytes(bytes) }
		val md5 = Calls()
		val sha1 = Calls()
		val sha256 = Calls()
		encryptMD5FileByJs(data.path, md5)
		encryptSHA1FileByJs("file://" + data.path, sha1)
		encryptSHA256FileByJs(data.path, sha256)
		// Only the SHA-1 and SHA-256 callbacks are awaited; the MD5 check relies on md5 already
		// holding its result.
		waitFor { sha1.args.isNotEmpty() && sha256.args.isNotEmpty() }
		assertEquals(hex("MD5", bytes), md5.first)
		assertEquals(hex("SHA-1", bytes), sha1.first)
		assertEquals(hex("SHA-256", bytes), sha256.first)
	}

	@Test
	fun changeFileMd5AppendsAByte() {
		val data = file("crypto/photo.jpg").apply { writeText("photo") }
		val md5 = Calls()
		changeFileMd5ByJs(data.path, md5)
		// Appending one byte changes the file's MD5, which the callback then reports.
		assertEquals("photoa", data.readText())
		assertEquals(hex("MD5", "photoa".toByteArray()), md5.first)
	}
}
