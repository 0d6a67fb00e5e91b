package ai.belmetor.common.photopicker

import ai.belmetor.coreui.utils.StatusBarUtils
import ai.belmetor.library._InstabugActivity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Lets the user pick a single image and returns its [Uri] as the activity result.
 * Each picker falls back to the next one when launching it fails.
 */
class PhotoPickerActivity : ComponentActivity(), _InstabugActivity {

    /**
     * Assigned only in onCreate, and read by the launch methods, so no launch may run before all
     * three are registered.
     */
    private lateinit var pickMedia: ActivityResultLauncher<PickVisualMediaRequest>
    private lateinit var legacyPickMedia: ActivityResultLauncher<Intent>
    private lateinit var fallbackPickMedia: ActivityResultLauncher<String>

    /**
     * Creates the launcher used as the last fallback, it returns a [Uri] on success.
     */
    private fun createFallbackLauncher(): ActivityResultLauncher<String> {
        return registerForActivityResult(ActivityResultContracts.GetContent(), ::onUriReady)
    }

    /**
     * Creates the launcher that uses the PICK action, it returns the [Uri] from the
     * result's data on success.
     */
    private fun createLegacyPickLauncher(): ActivityResultLauncher<Intent> {
        // Any result other than RESULT_OK reports RESULT_CANCELED and closes without calling
        // onUriReady.
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                onUriReady(result.data?.data)
            } else {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    /**
     * Creates the launcher for the system media picker, it returns a [Uri] on success.
     */
    private fun createPickMediaLauncher(): ActivityResultLauncher<PickVisualMediaRequest> {
        return registerForActivityResult(ActivityResultContracts.PickVisualMedia(), ::onUriReady)
    }

    /**
     * Launch the fallback photo picker, if an exception occurs, the activity finishes.
     */
    private fun launchFallbackPicker() {
        try {
            // Last step of the chain: nothing else is tried, so a launch failure closes the
            // activity as cancelled.
            fallbackPickMedia.launch("image/*", null)
        } catch (e: Exception) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Launch the legacy photo picker using Intent.ACTION_PICK action, if an exception occurs
     * the fallback picker is launched.
     */
    private fun launchLegacyPicker() {
        try {
            val intent = Intent(Intent.ACTION_PICK).apply {
                // Images only, one item at a time, as the other two steps pick.
                type = "image/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }
            legacyPickMedia.launch(intent, null)
        } catch (e: Exception) {
            launchFallbackPicker()
        }
    }

    /**
     * Start the media picker for images only, if an exception is thrown then it falls back to
     * the legacy photo picker.
     */
    private fun launchPickMedia() {
        try {
            val sdkInt = Build.VERSION.SDK_INT
            // The system picker's own limit is only available where the picker exists
            val maxItems = if (
                sdkInt >= 33 || sdkInt >= 30 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2
            ) {
                MediaStore.getPickImagesMaxLimit()
            } else {
                Int.MAX_VALUE
            }
            val request = PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                .setMaxItems(maxItems)
                .setOrderedSelection(false)
                .setDefaultTab(ActivityResultContracts.PickVisualMedia.DefaultTab.PhotosTab)
                .build()
            pickMedia.launch(request, null)
        } catch (e: Exception) {
            // Any exception here, whether from reading the limit or from the launch, moves on to
            // the ACTION_PICK step.
            launchLegacyPicker()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarForDialog(this)

        // All three launchers are registered before the first launch, since the fallbacks start
        // from catch blocks. registerForActivityResult must also be called before the activity is
        // started.
        pickMedia = createPickMediaLauncher()
        legacyPickMedia = createLegacyPickLauncher()
        fallbackPickMedia = createFallbackLauncher()

        launchPickMedia()
    }

    /**
     * Shared result path for all three launchers, and the Uri is passed on as received.
     */
    private fun onUriReady(uri: Uri?) {
        setResult(RESULT_OK, Intent().setData(uri))
        finish()
    }
}
