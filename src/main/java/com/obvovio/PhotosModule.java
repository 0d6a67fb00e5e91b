/*
 * Exposes a promise-based JavaScript method that lists photos or videos from the device's external
 * media store, newest first by date taken. Each call runs a content-resolver query on the
 * AsyncTask thread pool and walks the cursor up to a fixed cap. It skips paths that contain a
 * hidden segment. The promise resolves with an array of maps holding id, type, uri and, for
 * videos, duration. Any exception rejects the promise with the exception's class name, and the
 * cursor is closed in every case.
 */
package com.obvovio;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class PhotosModule extends ReactContextBaseJavaModule {
    private static final String MEDIA_TYPE_PHOTO = "photo";
    private static final String MEDIA_TYPE_VIDEO = "video";

    public PhotosModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void fetchAssets(final String mediaType, final Promise promise) {
        // The thread pool executor lets several fetches run in parallel instead of queuing behind
        // one another on AsyncTask's serial executor.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            Cursor imagecursor = null;
            try {
                Uri uri = null;
                String[] projection = null;
                // Any mediaType other than the two constants leaves uri and projection null, and
                // the exception that follows reaches the catch and rejects the promise.
                if (mediaType.equals(MEDIA_TYPE_PHOTO)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                } else if (mediaType.equals(MEDIA_TYPE_VIDEO)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
                }

                imagecursor = getReactApplicationContext().getContentResolver().query(
                  uri,
                  projection,
                  null,
                  null,
                  MediaStore.Images.Media.DATE_TAKEN + " DESC"
                );


                // Column indices are resolved once by projection name and reused for every row.
                int idColumn = imagecursor.getColumnIndex(projection[0]);
                int dataColumn = imagecursor.getColumnIndex(projection[1]);
                int durationColumn = -1;
                if (mediaType.equals(MEDIA_TYPE_VIDEO)) {
                    durationColumn = imagecursor.getColumnIndex(projection[2]);
                }
                WritableArray response = Arguments.createArray();
                // The counter also advances on skipped hidden rows, so hidden files count against
                // this cap of 10000 rows.
                int max = 10000; //Max photo count
                // On an empty result the cursor is already after the last row, so the loop never
                // runs and an empty array is resolved.
                imagecursor.moveToFirst();
                for(int i=0; i<max && !imagecursor.isAfterLast(); i++) {
                    String id = imagecursor.getString(idColumn);
                    String file = imagecursor.getString(dataColumn);
                    // The row id plus the path's hash gives ids such as "42@" followed by the hash
                    // value.
                    String imageId = id + "@" + file.hashCode();
                    String fileUri = "file://" + file;

                    // Don't include files in folders starting with a .
                    if (fileUri.contains("/.")) {
                        // The cursor must move before continue; otherwise every remaining
                        // iteration would re-read and skip this same row.
                        imagecursor.moveToNext();
                        continue;
                    }

                    WritableMap asset = Arguments.createMap();
                    asset.putString("id", imageId);
                    asset.putString("type", mediaType);
                    asset.putString("uri", fileUri);
                    if (mediaType.equals(MEDIA_TYPE_VIDEO)) {
                        // MediaStore durations are in milliseconds and are read as int before
                        // being stored as a double.
                        asset.putDouble("duration", imagecursor.getInt(durationColumn));
                    }
                    response.pushMap(asset);
                    imagecursor.moveToNext();
                }

                promise.resolve(response);
            } catch (Exception ex) {
                promise.reject(ex.getClass().getName(), ex.getMessage(), ex);
            } finally {
                if (imagecursor != null) imagecursor.close();
            }
            return null;
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String getName() {
        return "Photos";
    }
}
