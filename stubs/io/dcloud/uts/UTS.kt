// Stand-in for the uni-app host and runtime, which no registry serves.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import kotlinx.coroutines.future.asDeferred
import java.io.File
import java.util.concurrent.CompletableFuture

class UTSArray<T>(items: List<T>) : ArrayList<T>(items) {
	fun includes(item: Any?) = contains(item)
}

fun <T> _uA(vararg items: T) = UTSArray(items.asList())

@Suppress("UNCHECKED_CAST")
class Map<K, V>(entries: List<List<*>>) : LinkedHashMap<K, V>() {
	init { entries.forEach { put(it[0] as K, it[1] as V) } }
}

fun numberEquals(a: Number, b: Number) = a.toDouble() == b.toDouble()

fun String.substring(start: Number) = drop(start.toInt())

abstract class UTSCallback {
	abstract fun invoke(vararg args: Any?)
}

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val result = CompletableFuture<T>()

	init { executor({ result.complete(it) }, { result.completeExceptionally(Exception("$it")) }) }

	/**
	 * In this stub, then takes only a fulfilment handler and returns the CompletableFuture. A UTS
	 * promise's then also accepts a rejection handler and returns a new promise.
	 */
	fun then(onFulfilled: (T) -> Unit) = result.thenAccept(onFulfilled)
}

fun <T> UTSPromise<T>.toDeferred() = result.asDeferred()

open class UniActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.activity = this
	}

	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.resultCallbacks.toList().forEach { it(requestCode, resultCode, data) }
	}
}

object UTSAndroid {
	internal var activity: Activity? = null
	internal val resultCallbacks = mutableListOf<(Int, Int, Intent?) -> Unit>()

	fun getUniActivity() = activity

	fun getAppContext() = activity?.applicationContext

	fun convert2AbsFullPath(path: String) =
		if (path.startsWith("/")) path else File(getAppContext()!!.filesDir, path.substringAfter("://")).path

	fun getFileProviderUri(file: File): Uri =
		Uri.Builder().scheme("content").authority(getAppContext()!!.packageName + ".fileprovider").path(file.path).build()

	fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) = resultCallbacks.add(callback)

	fun offAppActivityResult(callback: (Int, Int, Intent?) -> Unit) = resultCallbacks.remove(callback)
}
