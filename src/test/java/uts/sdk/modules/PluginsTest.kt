/*
 * Robolectric tests drive the plugins' JS entry points against a UniActivity host. Sharing is
 * checked through the chooser intent the shadowed activity records, the battery plugin through the
 * shadowed PowerManager and delivered activity results, and the ffmpeg entry points by running
 * real commands through FFmpegKit. The helpers gather what the plugins report into calls,
 * statistics or a CompletableFuture, so each test can assert on the callbacks' arguments. JUnit
 * builds a new instance per test, so the activity is fresh each time, but calls collects across
 * cases within one test and is cleared by hand where a test loops.
 */
package uts.sdk.modules

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import com.arthenica.ffmpegkit.FFmpegSession
import io.dcloud.uts.*
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.limeShare.*
import uts.sdk.modules.qdBatteryOptimize.*
import uts.sdk.modules.rmuuFfmpeg.*
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class PluginsTest {
	/**
	 * Setting up the activity here runs onCreate, which registers it as the UTSAndroid host before
	 * each test body runs.
	 */
	private val activity = Robolectric.buildActivity(UniActivity::class.java).setup().get()
	private val calls = mutableListOf<Any?>()
	private var statistics = 0

	private fun callback(onCall: (Any?) -> Unit) = object : UTSCallback() {
		override fun invoke(vararg args: Any?) = onCall(args[0])
	}

	/**
	 * One callback serves as success, fail and complete, so calls receives every outcome in order.
	 * Returns the intent wrapped in the chooser, or null when no activity was started, after
	 * checking that the chooser title falls back to 分享到 when no title is given.
	 */
	private fun share(type: String, path: String? = null, summary: String? = null, imageUrl: String? = null, title: String? = null): Intent? {
		val callback = callback { calls += it }
		shareWithSystemByJs(ShareOptionJSONObject(type, title, summary, path, imageUrl, callback, callback, callback))
		val chooser = shadowOf(activity).nextStartedActivity ?: return null
		assertEquals(title ?: "分享到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
		return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
	}

	@Test
	fun sharesText() {
		val sent = share("text", summary = "hi")!!
		assertEquals(listOf("text/plain", "hi"), listOf(sent.type, sent.getStringExtra(Intent.EXTRA_TEXT)))
		// success and complete each deliver the same message, and fail is not called.
		assertEquals(listOf("分享成功", "分享成功"), calls)
	}

	@Test
	fun sharesFiles() {
		val file = File(activity.filesDir, "a.png").apply { writeText("x") }
		for ((mime, sent) in listOf("image/*" to share("image", file.path, title = "to"), "video/*" to share("video", "file://$file"),
				"*/*" to share("file", imageUrl = "unifile://a.png")))
			assertEquals(listOf(mime, UTSAndroid.getFileProviderUri(file)), listOf(sent!!.type, sent.extras!!.get(Intent.EXTRA_STREAM)))
	}

	@Test
	fun reportsShareErrorsToFailThenComplete() {
		// Each case pairs an error code with the input expected to raise it: an unsupported type,
		// empty text, an image without a path, a remote path and a missing file.
		for ((code, type, path) in listOf(Triple(9010001, "audio", "a"), Triple(9010004, "text", null), Triple(9010002, "image", null),
				Triple(9010003, "image", "http://a"), Triple(9010003, "video", "/none"))) {
			calls.clear()
			assertNull(share(type, path, summary = ""))
			val fail = calls[0] as ShareFail
			// fail and then complete receive the same ShareFail object, and success is not called.
			assertEquals(listOf(fail, fail), calls)
			assertEquals(listOf(code, MyAPIErrors[code]), listOf(fail.errCode, fail.errMsg))
		}
	}

	@Test
	fun resolvesPaths() {
		assertEquals("/a.png", getResourcePathByJs("file:///a.png"))
		// Inline SVG and data URIs give null rather than a path.
		for (path in listOf("<svg/>", "data:image/png,A")) assertNull(getResourcePathByJs(path))
	}

	/**
	 * Marks this package as exempt in the shadowed PowerManager, which turns
	 * checkBatteryOptimizeStatusByJs to true, as checksBatteryOptimizeStatus asserts.
	 */
	private fun exempt() = shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)

	@Test
	fun checksBatteryOptimizeStatus() = runBlocking {
		assertFalse(checkBatteryOptimizeStatusByJs().await())
		exempt()
		assertTrue(checkBatteryOptimizeStatusByJs().await())
	}

	@Test
	fun requestsExemptionAndChecksAgainOnItsResult() = runBlocking {
		val status = requestIgnoreBatteryOptimizationByJs()
		val started = shadowOf(activity).nextStartedActivityForResult
		assertEquals(listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:" + activity.packageName),
			listOf(started.intent.action, started.intent.dataString))
		exempt()
		// A result delivered under request code 1 leaves status pending; only the result for the
		// started intent completes it.
		shadowOf(activity).callOnActivityResult(1, RESULT_OK, null)
		assertFalse(status.isCompleted)
		shadowOf(activity).receiveResult(started.intent, RESULT_OK, null)
		assertTrue(status.await())
		// Once answered, the plugin must have removed its activity-result listener.
		assertEquals(0, UTSAndroid.resultCallbacks.size)
	}

	/**
	 * Renders a lavfi test pattern lasting the given seconds into the cache directory; the future
	 * completes with the session's return code, and each statistics call increments statistics.
	 */
	private fun ffmpeg(name: String, seconds: Int) = CompletableFuture<Any?>().also { done ->
		val cmd = "-y -f lavfi -i testsrc=duration=$seconds '${File(activity.cacheDir, name)}'"
		FFmpegAsyncByJs(IParamsJSONObject(cmd, callback { done.complete((it as FFmpegSession).returnCode) }, callback { statistics++ }))
	}

	/**
	 * Completes with the media information on success, or with "err " plus the failure value, and
	 * blocks for up to 10 seconds.
	 */
	private fun information(name: String) = CompletableFuture<Any?>().also {
		getMediaInformationByJs(File(activity.cacheDir, name).path, callback(it::complete), callback { err -> it.complete("err $err") })
	}.get(10, SECONDS)

	@Test
	fun runsFfmpegCommand() {
		// The space in the name checks that the quoted path stays one argument; a return code of 0
		// means ffmpeg succeeded.
		assertEquals(0, ffmpeg("out put.mp4", 1).get(30, SECONDS))
		assertTrue(File(activity.cacheDir, "out put.mp4").length() > 0 && statistics > 0)
	}

	@Test
	fun newFfmpegCommandCancelsThePreviousOne() {
		// At 900 seconds the first run is still going when the second command starts, and it must
		// then end with a non-zero return code.
		val first = ffmpeg("long.mp4", 900)
		assertEquals(0, ffmpeg("short.mp4", 1).get(30, SECONDS))
		assertNotEquals(0, first.get(1, SECONDS))
	}

	@Test
	fun readsMediaInformation() {
		ffmpeg("in.mp4", 2).get(30, SECONDS)
		val format = (information("in.mp4") as JSONObject).getJSONObject("format")
		// ffprobe reports the 2-second test pattern's duration as the string 2.000000.
		assertEquals("2.000000", format.getString("duration"))
		// A missing file reaches the fail callback with 获取失败.
		assertEquals("err 获取失败", information("none.mp4"))
	}
}
