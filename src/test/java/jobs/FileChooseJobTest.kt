// Job F1 of srFileChoose: the system file picker's document comes back with its name, size and uri;
// a cancel comes back through fail and complete.
package jobs

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import uts.sdk.modules.srFileChoose.ChooseFileFail
import uts.sdk.modules.srFileChoose.ChooseFileOptionsJSONObject
import uts.sdk.modules.srFileChoose.ChooseFileResult
import uts.sdk.modules.srFileChoose.chooseFileFromModuleByJs

class FileChooseJobTest : PickerHost() {
	@Test
	fun chooseFileGivesNameSizeAndUri() {
		val report = file("choose/report.pdf").apply { writeBytes(ByteArray(2500) { 1 }) }
		val success = Calls()
		val complete = Calls()
		// Only success and complete are given, so a successful pick calls both of them.
		chooseFileFromModuleByJs(ChooseFileOptionsJSONObject().apply { this.success = success; this.complete = complete })
		// The chooser uses ACTION_GET_CONTENT under request code 100.
		assertEquals(Intent.ACTION_GET_CONTENT, answer(100, Intent().setData(doc(report))).action)
		val result = success.first as ChooseFileResult
		// The size is the 2500 bytes written, and the path is the document's content uri as a
		// string, not a file path.
		assertEquals(listOf("report.pdf", 2500, doc(report).toString()), listOf(result.name, result.size?.toInt(), result.path))
		// complete receives the same result object as success.
		assertEquals(result, complete.first)
		val fail = Calls()
		val cancelled = Calls()
		chooseFileFromModuleByJs(ChooseFileOptionsJSONObject().apply { this.fail = fail; this.complete = cancelled })
		// A cancel carries no data and RESULT_CANCELED.
		answer(100, null, Activity.RESULT_CANCELED)
		// Cancelling gives error code 9010001, and complete receives the same fail object.
		assertEquals(9010001, (fail.first as ChooseFileFail).errCode)
		assertEquals(fail.first, cancelled.first)
	}
}
