// Job X1: the WeChat callback activities as WeChat starts them.
package jobs

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ralrenor.imgcompress.wxapi.WXEntryActivity
import ralrenor.imgcompress.wxapi.WXPayEntryActivity

class WeChatJobTest : JobHost() {
	@Test
	fun signInPassesOnAndPayAnswersUnpaid() {
		// The sign-in intent carries only the auth-response token extra.
		val signIn = Intent(activity, WXEntryActivity::class.java).putExtra("_wxapi_sendauth_resp_token", "code-1")
		// setup() takes the activity through create, start and resume, so its launch handling has
		// run before the checks.
		val entry = Robolectric.buildActivity(WXEntryActivity::class.java, signIn).setup().get()
		assertTrue(entry.isFinishing)
		// Sign-in finishes with RESULT_OK and returns the same token extra in its result intent.
		assertEquals(Activity.RESULT_OK, shadowOf(entry).resultCode)
		assertEquals("code-1", shadowOf(entry).resultIntent.getStringExtra("_wxapi_sendauth_resp_token"))

		// The payment intent carries only a prepay id extra.
		val pay = Intent(activity, WXPayEntryActivity::class.java).putExtra("_wxapi_payresp_prepayid", "order-1")
		val payEntry = Robolectric.buildActivity(WXPayEntryActivity::class.java, pay).setup().get()
		assertTrue(payEntry.isFinishing)
		// Payment finishes with RESULT_CANCELED, not RESULT_OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payEntry).resultCode)
		val answer = shadowOf(payEntry).resultIntent
		// The answer holds errCode -2 and errStr "unpaid", and it echoes the prepay id it was
		// given.
		assertEquals(-2, answer.getIntExtra("errCode", 0))
		assertEquals("unpaid", answer.getStringExtra("errStr"))
		assertEquals("order-1", answer.getStringExtra("_wxapi_payresp_prepayid"))
	}
}
