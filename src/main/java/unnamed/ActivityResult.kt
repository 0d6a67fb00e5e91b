/*
 * Minified activity-result API on android.app.Activity: wr0 registers a contract b7 with a
 * callback and gives a launcher j7; results come back through onActivityResult. z15, f7, d7 make
 * the photo picker request and s4 reads the SDK extension version.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ext.SdkExtensions
import android.provider.MediaStore

/** Activity base that starts registered contracts and routes their results to the callbacks. */
open class wr0 : Activity() {
    private val callbacks = mutableListOf<(Int, Intent?) -> Unit>()

    fun <I, O> registerForActivityResult(contract: b7<I, O>, callback: (O) -> Unit): j7<I> {
        val requestCode = REQUEST_BASE + callbacks.size
        callbacks.add { resultCode, data -> callback(contract.parseResult(resultCode, data)) }
        return object : j7<I> {
            override fun a(input: I, options: Bundle?) {
                startActivityForResult(contract.createIntent(input), requestCode, options)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = callbacks.getOrNull(requestCode - REQUEST_BASE)
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    private companion object {
        const val REQUEST_BASE = 0x7100
    }
}

/** Launcher of a registered contract. */
interface j7<I> {
    fun a(input: I, options: Bundle?)
}

/**
 * Contract by kind: 0 gets content of a MIME type, 1 picks a visual medium for a [z15],
 * 3 starts an intent for a [b7.Result].
 */
class b7<I, O>(private val kind: Int) {
    /** Result code and data of a started activity. */
    class Result(val b: Int, val c: Intent?)

    fun createIntent(input: I): Intent =
        when (kind) {
            0 -> Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input as String)
            1 -> {
                val request = input as z15
                if (Build.VERSION.SDK_INT >= 33 || Build.VERSION.SDK_INT >= 30 && s4.a() >= 2) {
                    Intent(MediaStore.ACTION_PICK_IMAGES).setType(request.a)
                        .putExtra(MediaStore.EXTRA_PICK_IMAGES_LAUNCH_TAB, request.d)
                } else {
                    Intent(Intent.ACTION_OPEN_DOCUMENT).setType(request.a)
                }
            }
            3 -> input as Intent
            else -> throw IllegalArgumentException("Unknown contract $kind")
        }

    @Suppress("UNCHECKED_CAST")
    fun parseResult(resultCode: Int, data: Intent?): O =
        when (kind) {
            3 -> Result(resultCode, data)
            else -> data?.takeIf { resultCode == Activity.RESULT_OK }?.let { it.data ?: it.clipData?.getItemAt(0)?.uri }
        } as O
}

/** Photo picker request: media type [a], max items [b], ordered selection [c], default tab [d]. */
class z15 {
    var a: String = f7.a
    var b: Int = 1
    var c: Boolean = false
    var d: Int = d7.c
}

/** Media types of a [z15]. */
object f7 {
    /** Images only. */
    const val a: String = "image/*"
}

/** Default tabs of the photo picker. */
object d7 {
    /** The photos tab. */
    const val c: Int = MediaStore.PICK_IMAGES_TAB_IMAGES
}

/** SDK extension version. */
object s4 {
    fun a(): Int = if (Build.VERSION.SDK_INT >= 30) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) else 0
}
