/*
 * Runs a video transcode described by a JavaScript options map. transcode starts a Transcoder
 * builder on the dataSink path, adds data sources built recursively by createDataSource, and adds
 * video and audio strategies when those maps are present. It then attaches a listener bound to the
 * promise and starts the job. The promise settles later in the listener callbacks; the catch block
 * rejects only errors raised while the builder is being set up.
 */
package com.obvovio.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.resize.AspectRatioResizer
import com.otaliastudios.transcoder.resize.AtMostResizer
import com.otaliastudios.transcoder.resize.FractionResizer
import com.otaliastudios.transcoder.resize.Resizer
import com.otaliastudios.transcoder.source.ClipDataSource
import com.otaliastudios.transcoder.source.DataSource
import com.otaliastudios.transcoder.source.FilePathDataSource
import com.otaliastudios.transcoder.source.TrimDataSource
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy

class TranscoderModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "Transcoder"
  }

  @ReactMethod
  fun transcode(options: ReadableMap, promise: Promise) {
    try {
      // A missing dataSink makes the !! throw NullPointerException, which the catch below turns
      // into a rejection.
      val builder = Transcoder.into(options.getString("dataSink")!!)
      // Sources are added in array order, and a missing array adds none.
      options.getMapArray("dataSources")?.forEach { builder.addDataSource(createDataSource(it)) }
      options.getMap("videoTrackStrategy")?.let { builder.setVideoTrackStrategy(createVideoStrategy(it)) }
      options.getMap("audioTrackStrategy")?.let { builder.setAudioTrackStrategy(createAudioStrategy(it)) }
      // The listener must be set before transcode() starts, because it is the only thing that
      // settles the promise once the job runs.
      builder.setListener(createTranscoderListener(promise))
      builder.transcode()
    } catch (e: Exception) {
      promise.reject(e::class.java.name, e.message, e)
    }
  }

  /**
   * Recursive: a Clip or Trim source wraps the source built from its "source" map, so {type:
   * "TrimDataSource", source: {type: "FilePathDataSource", path: ...}} gives a trim around a file.
   */
  private fun createDataSource(options: ReadableMap): DataSource {
    // Clip and trim times are microseconds read as JavaScript numbers, so they are not capped at
    // the 32-bit int range.
    when (val type = options.getString("type")) {
      "FilePathDataSource" -> return FilePathDataSource(options.getString("path")!!)
      "ClipDataSource" -> return ClipDataSource(
        createDataSource(options.getMap("source")!!),
        options.getDouble("clipStartUs").toLong(),
        options.getDouble("clipEndUs").toLong()
      )
      "TrimDataSource" -> return TrimDataSource(
        createDataSource(options.getMap("source")!!),
        options.getDouble("trimStartUs").toLong(),
        options.getDouble("trimEndUs").toLong()
      )
      else -> throw IllegalArgumentException("Unknown data source type: $type")
    }
  }

  /**
   * Every key is optional, so an absent key keeps the builder's default. Resizers are added in
   * array order, bitRate is read as an int and widened to the Long the builder takes, and
   * keyFrameInterval is narrowed to a float.
   */
  private fun createVideoStrategy(options: ReadableMap) =
    DefaultVideoStrategy.Builder().apply {
      options.getMapArray("resizers")?.forEach { addResizer(createResizer(it)) }
      options.getNullableInt("frameRate")?.let { frameRate(it) }
      options.getNullableInt("bitRate")?.let { bitRate(it.toLong()) }
      options.getNullableDouble("keyFrameInterval")?.let { keyFrameInterval(it.toFloat()) }
    }.build()

  /**
   * The type string picks the resizer class; AtMostResizer takes the minor size first and the
   * major size second.
   */
  private fun createResizer(options: ReadableMap): Resizer {
    when (val type = options.getString("type")) {
      "AtMostResizer" -> return AtMostResizer(
        options.getInt("atMostMinor"),
        options.getInt("atMostMajor")
      )
      "AspectRatioResizer" -> return AspectRatioResizer(
        options.getDouble("aspectRatio").toFloat()
      )
      "FractionResizer" -> return FractionResizer(
        options.getDouble("fraction").toFloat()
      )
      else -> throw IllegalArgumentException("Unknown resizer type: $type")
    }
  }

  /**
   * Builds the audio strategy the same way, with channels and bitRate each optional.
   */
  private fun createAudioStrategy(options: ReadableMap) =
    DefaultAudioStrategy.Builder().apply {
      options.getNullableInt("channels")?.let { channels(it) }
      options.getNullableInt("bitRate")?.let { bitRate(it.toLong()) }
    }.build()

  /**
   * Settles the promise exactly as the catch in transcode does, with the exception class name as
   * the code, except that a cancel uses the fixed code TRANSCODE_CANCELED.
   */
  private fun createTranscoderListener(promise: Promise) =
    object : TranscoderListener {
      // Progress updates are dropped and never reach JavaScript.
      override fun onTranscodeProgress(progress: Double) {}

      override fun onTranscodeCompleted(successCode: Int) {
        // Resolves with the library's success code as the promise value.
        promise.resolve(successCode)
      }

      override fun onTranscodeCanceled() {
        promise.reject("TRANSCODE_CANCELED", "Transcode canceled.")
      }

      override fun onTranscodeFailed(exception: Throwable) {
        promise.reject(exception::class.java.name, exception.message, exception)
      }
    }
}
