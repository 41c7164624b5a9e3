// Plays the host, as the JS side would.
import android.app.Activity.RESULT_OK
import android.content.Intent
import io.dcloud.uts.*
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.limeShare.*
import uts.sdk.modules.qdBatteryOptimize.*
import uts.sdk.modules.rmuuFfmpeg.*
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class Example {
	/**
	 * Counts down once for the media-information answer and once for the ffmpeg success answer, so
	 * run waits until both asynchronous results have printed before it moves on to the battery
	 * steps.
	 */
	private val answered = CountDownLatch(2)

	/**
	 * Builds a callback that prints its first argument under name; with answers set, each call
	 * also counts down answered.
	 */
	private fun print(name: String, answers: Boolean = false) = object : UTSCallback() {
		override fun invoke(vararg args: Any?) = println("$name: ${args[0]}").also { if (answers) answered.countDown() }
	}

	@Test
	fun run() = runBlocking {
		val media = File(System.getProperty("media")).absoluteFile
		// setup() runs onCreate, which makes this activity the UTSAndroid host the plugins use;
		// the shadow then records the activities they start.
		val host = shadowOf(Robolectric.buildActivity(UniActivity::class.java).setup().get())
		println("getResourcePathByJs: " + getResourcePathByJs("file://$media"))
		for (options in listOf(ShareOptionJSONObject("text", summary = "Hello"), ShareOptionJSONObject("video", path = media.path))) {
			// fail reuses the success callback, so either outcome prints under the same label.
			shareWithSystemByJs(options.apply { success = print("share $type"); fail = success })
			// The shared intent sits inside the chooser as its EXTRA_INTENT; this is null when
			// nothing was started.
			val sent = host.nextStartedActivity?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
			println("  in the chooser: $sent ${sent?.extras}")
		}
		val information = print("media information", true)
		getMediaInformationByJs(media.path, information, information)
		// Single quotes keep paths with spaces as one argument, and -t 1 keeps only the first
		// second, written next to the input.
		val cmd = "-y -i '$media' -t 1 '${media.parent}/first-second-${media.name}'"
		FFmpegAsyncByJs(IParamsJSONObject(cmd, print("ffmpeg success", true), print("ffmpeg statistics")))
		answered.await()
		println("checkBatteryOptimizeStatusByJs: " + checkBatteryOptimizeStatusByJs().await())
		val status = requestIgnoreBatteryOptimizationByJs()
		val started = host.nextStartedActivityForResult
		println("  the request starts ${started.intent} ${started.intent.data} for request ${started.requestCode}")
		// Only a result for the started intent completes status; until then the await below would
		// wait.
		host.receiveResult(started.intent, RESULT_OK, null)
		println("requestIgnoreBatteryOptimizationByJs: " + status.await())
	}
}
