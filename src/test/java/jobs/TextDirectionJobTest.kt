// Job T1 of imgcompressTextDirection: text drawn upright scores highest at rotation 0.
package jobs

import android.graphics.Color
import android.graphics.Paint
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uts.sdk.modules.imgcompressTextDirection.*

class TextDirectionJobTest : JobHost() {
	// The page is 900 by 420 pixels with three lines of black 64-pixel text, whose baselines are
	// 110 + 120·i, giving 110, 230 and 350.
	@Test
	fun uprightTextScoresHighestAtZero() {
		val page = png("text/page.png", 900, 420) { canvas ->
			canvas.drawColor(Color.WHITE)
			val paint = Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true }
			listOf("HELLO WORLD 2024", "QUICK BROWN FOX", "JUMPS OVER DOGS").forEachIndexed { i, line ->
				canvas.drawText(line, 40f, 110f + 120f * i, paint)
			}
		}
		val success = Calls()
		val fail = Calls()
		detectTextDirectionByJs(DetectTextDirectionOptionsJSONObject().apply {
			inputPath = page.path; this.success = success; this.fail = fail
		})
		// Detection answers through a callback, so this waits until either the success or the fail
		// callback has been called.
		waitFor { success.args.size + fail.args.size > 0 }
		assertEquals(emptyList<Any>(), fail.args)
		val scores = JSONArray(success.first as String)
		// The scores come ordered by rotation, so index 0 is the upright one.
		assertEquals(listOf(0, 90, 180, 270), (0 until scores.length()).map { scores.getJSONObject(it).getInt("rotation") })
		val upright = scores.getJSONObject(0)
		assertTrue(upright.getInt("characters") >= 20)
		// Each of rotations 90, 180 and 270 must score strictly below rotation 0, and the whole
		// array is the failure message.
		for (i in 1..3) assertTrue(scores.toString(), upright.getDouble("score") > scores.getJSONObject(i).getDouble("score"))
	}
}
