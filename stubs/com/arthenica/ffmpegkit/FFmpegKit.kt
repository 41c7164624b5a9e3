// Stand-in for FFmpegKit, which no registry serves: it runs ffmpeg and ffprobe.
package com.arthenica.ffmpegkit

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class FFmpegSession(internal val process: Process) {
	var returnCode: Int? = null

	fun getSessionId() = process.pid()
}

class MediaInformationSession(private val information: JSONObject?) {
	fun getMediaInformation() = information
}

object FFmpegKit {
	private val running = ConcurrentHashMap<Long, FFmpegSession>()

	/**
	 * Starts an external ffmpeg on the PATH, unlike FFmpegKit, which runs ffmpeg in-process
	 * through its native library; session ids here are process ids, and statistics arrive as raw
	 * key-value maps rather than Statistics objects.
	 */
	fun executeAsync(command: String?, completeCallback: (FFmpegSession) -> Unit): FFmpegSession {
		val args = Regex("""(?:[^\s"']|"[^"]*"|'[^']*')+""").findAll(command.orEmpty())
			.map { arg -> arg.value.replace(Regex(""""([^"]*)"|'([^']*)'""")) { it.groupValues[1] + it.groupValues[2] } }
		val process = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-progress", "pipe:1") + args)
			.redirectError(ProcessBuilder.Redirect.DISCARD).start()
		val session = FFmpegSession(process)
		running[session.getSessionId()] = session
		thread {
			val block = mutableMapOf<String, String>()
			process.inputStream.bufferedReader().forEachLine {
				block[it.substringBefore('=')] = it.substringAfter('=')
				if (it.startsWith("progress=")) FFmpegKitConfig.statisticsCallback?.invoke(block.toMap()).also { block.clear() }
			}
			session.returnCode = process.waitFor()
			running.remove(session.getSessionId())
			completeCallback(session)
		}
		return session
	}

	fun cancel(sessionId: Long) {
		running[sessionId]?.process?.toHandle()?.destroy()
	}
}

object FFmpegKitConfig {
	@Volatile internal var statisticsCallback: ((Map<String, String>) -> Unit)? = null

	fun enableStatisticsCallback(callback: (Map<String, String>) -> Unit) {
		statisticsCallback = callback
	}
}

object FFprobeKit {
	fun getMediaInformationAsync(path: String, callback: (MediaInformationSession) -> Unit) = thread {
		val process = ProcessBuilder("ffprobe", "-v", "quiet", "-of", "json", "-show_format", "-show_streams", path).start()
		val output = process.inputStream.bufferedReader().readText()
		callback(MediaInformationSession(if (process.waitFor() == 0) JSONObject(output) else null))
	}
}
