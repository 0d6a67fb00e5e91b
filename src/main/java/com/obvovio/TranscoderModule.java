/*
 * Exposes a promise-based method that cuts a clip of bounded length from a video file at a random
 * position and transcodes it to a smaller file. Options from JavaScript set the maximum clip
 * length and a total bitrate that is split between video and audio. The source is initialized to
 * read its duration, then the clip window is chosen. The Transcoder library writes the output and
 * reports through a listener. The promise resolves with the output path and clip length in
 * milliseconds, or rejects on cancel, on failure, or on any exception during setup.
 */
package com.obvovio;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.source.ClipDataSource;
import com.otaliastudios.transcoder.source.DataSource;
import com.otaliastudios.transcoder.source.FilePathDataSource;
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.util.concurrent.ThreadLocalRandom;

public class TranscoderModule extends ReactContextBaseJavaModule {
    private static final String TAG = "TranscoderModule";
    public TranscoderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void transcode(String filePath, String outputFilePath, ReadableMap options, final Promise promise) {
        try {
            final long VIDEO_MAX_DURATION_DEFAULT = 8000; //ms (8 seconds)
            final long VIDEO_BITRATE_DEFAULT = 512 * 1024; //bits per second. default = 8 * 64.0Kbps
            // The option is in milliseconds; the default 8000 becomes 8,000,000 microseconds on
            // the next line.
            long videoMaxDuration = options.hasKey("videoDuration") ? options.getInt("videoDuration") : VIDEO_MAX_DURATION_DEFAULT;
            videoMaxDuration *= 1000; //ms to us

            long videoBitRate = options.hasKey("videoBitRate") ? options.getInt("videoBitRate") : VIDEO_BITRATE_DEFAULT;
            // Integer arithmetic splits the total; with the default 524288 bps, audio gets 65536
            // and video gets 458752.
            long audioBitRate = videoBitRate * 1 / 8; //12.5% of bitrate is audio
            videoBitRate = videoBitRate * 7 / 8; //87.5% goes to video

            //get input
            DataSource dataSource = new FilePathDataSource(filePath);
            // The source opens its file here; its duration is unknown before that.
            dataSource.initialize();
            long totalDurationUs = dataSource.getDurationUs();
            // For a 5-second file and an 8-second limit, the clip is the whole file.
            final long desiredClipDurationUs = Math.min(videoMaxDuration, totalDurationUs);
            // nextLong excludes its upper bound, so the +1 makes the file's end reachable and
            // keeps the range non-empty when the clip equals the file. Example: with 20 s total
            // and an 8 s clip, the end falls in 8,000,000..20,000,000 µs and the start stays at or
            // above zero.
            long clipEndUs = ThreadLocalRandom.current().nextLong(desiredClipDurationUs, totalDurationUs + 1); //us
            long clipStartUs = clipEndUs - desiredClipDurationUs; //us
            ClipDataSource clippedVideo = new ClipDataSource(dataSource, clipStartUs, clipEndUs);

            //video strategy
            DefaultVideoStrategy videoStrategy = DefaultVideoStrategy.atMost(320)
            .bitRate(videoBitRate)
            .build();

            //audio strategy
            DefaultAudioStrategy audioStrategy = DefaultAudioStrategy.builder()
            .channels(1)
            .bitRate(audioBitRate)
            .build();

            //transcode
            Transcoder.into(outputFilePath)
            .addDataSource(clippedVideo)
            .setListener(new TranscoderListener() {
                public void onTranscodeProgress(double progress) { }

                public void onTranscodeCompleted(int successCode) {
                    WritableMap result = Arguments.createMap();
                    result.putString("uri", outputFilePath);
                    // The reported duration is the requested clip length (e.g. 8,000,000 µs gives
                    // 8000 ms), not a value measured from the output.
                    result.putInt("duration", (int)(desiredClipDurationUs / 1000)); //us to ms
                    promise.resolve(result);
                }

                public void onTranscodeCanceled() {
                    promise.reject("TRANSCODE_CANCELED", "Transcode canceled.");
                }

                public void onTranscodeFailed(Throwable exception) {
                    // Failures during transcoding arrive here asynchronously, while setup errors
                    // go to the catch below.
                    promise.reject(exception.getClass().getName(), exception.getMessage(), exception);
                }
            })
            .setVideoTrackStrategy(videoStrategy)
            .setAudioTrackStrategy(audioStrategy)
            .transcode();
        } catch (Exception ex) {
            // Setup errors land here, such as a missing option key of the wrong type or a file
            // that fails to initialize; the listener is not yet attached for these.
            promise.reject(ex.getClass().getName(), ex.getMessage(), ex);
        }
    }

    @Override
    public String getName() {
        return "Transcoder";
    }
}
