package com.sydadex.fastfield

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.LifecycleCameraController
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.sydadex.fastfield.databinding.ActivityCameraCaptureKtBinding
import com.sydadex.fastfield.fieldmodels.Field
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.ImageUtils
import com.sydadex.fastfield.utility.ImageUtils2
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.MediaActionSound
import com.sydadex.fastfield.utility.Utilities
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

class CameraCaptureKtActivity : AppCompatActivity() {

    // MARK: - private members
    private var mPhotoExtension: String? = null
    private var mPhotoQuality: String? = null // photo quality passed in via the intent extras
    private var mPath: String? = null
    private var mSubFromPickerFieldKey: String? = null // also saved in onSaveInstanceState()
    private var mField: Field? = null // Field being edited/captured
    private var mOriginalExif: ExifInterface? = null
    private var mIsLocationDesired = false
    private var mTargetRotation = 0
    private var mMediaActionSound: MediaActionSound? = null

    // Camera Capture Library
    private var mCameraController: LifecycleCameraController? = null
    private var mCurrentFlashMode = ImageCapture.FLASH_MODE_OFF
    /**
     * -1 means no explicit choice yet; startCamera treats it as the back camera.
     */
    private var mLensFacing = -1 // CameraSelector.LENS_FACING_FRONT or CameraSelector.LENS_FACING_BACK once the user switches cameras

    private val mSharedPrefs = GlobalState.getInstance().sharedPreferences
    private val mCurrentUserId = GlobalState.getInstance().currentUserId
    private var mPhotolist: MutableList<String> = ArrayList<String>()

    // last saved image bytes
    private var mLastPictureBytes: ByteArray = ByteArray(0)

    // Location
    private var mCurrentLocation: Location? = null
    private var mLocationProgress: ProgressBar? = null
    private var txtCalculatingLocation: TextView? = null
    private var imgLocationStatusDot: ImageView? = null

    // number of photos taken in this session, shown in the photo count text view
    private var mCurrentPhotoCount = 0
    private var cameraExecutor: ExecutorService? = null
    private var viewBinding: ActivityCameraCaptureKtBinding? = null

    companion object {
        // class constants (i.e. these do not vary from instance to instance; they're shared across all instances/don't change)

        private const val TAG = "CameraCaptureKtActivity"
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = mutableListOf(Manifest.permission.CAMERA)
        private const val FLASH_MODE_PREF_KEY_SUFFIX = "_lastSelectedFlashMode"
        private const val PHOTO_LIST_KEY = "photoList"
        /**
         * Maximum age of GlobalState's last location update for it to be written into EXIF.
         */
        private const val LOCATION_FRESHNESS_MAX_AGE_MILLIS: Long = 4000

        init {

            // external storage write permission is only requested up to Android 9 (API 28)
            if (Build.VERSION.SDK_INT <= 28){
                // Added once per process when the companion initializes, so on API 28 and below
                // every instance also asks for storage access.
                REQUIRED_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

        }
    }

    // MARK: - Activity Lifecycle Overrides
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws under the system bars, which is why the inset listeners below resize the
        // bars.
        WindowCompat.enableEdgeToEdge(window)

        // Allow all four orientations, following the device sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

        // Get extras
        val extras = intent.extras
        val globalState = GlobalState.getInstance()

        // Load previous photo-flash control setting; will default to current value if nothing is in prefs
        mCurrentFlashMode = mSharedPrefs.getInt(mCurrentUserId.toString() + FLASH_MODE_PREF_KEY_SUFFIX, mCurrentFlashMode)

        // Get the current form
        val currentForm = globalState.currentForm
        if (currentForm == null) {
            // Handle Null Form edge-case through LibraryUtils
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true)
            if (isFinishing) {
                return  // Activity is finishing; stop further execution.
            }
        }

        // check if there is some data in saved Bundle, which should be used to bring the controller back to the same state
        if (savedInstanceState != null) {
            // Restores paths from before recreation so Done still returns photos taken earlier in
            // the session; a missing or unexpected value yields an empty list.
            mPhotolist = savedInstanceState.getStringArrayList(PHOTO_LIST_KEY) as? MutableList<String> ?: ArrayList<String>()
            // An intent extra with the same key replaces this value further down when extras are
            // present.
            mSubFromPickerFieldKey = savedInstanceState.getString("parentFieldKey")
        }

        // Initialize form data
        mPath = globalState.currentForm.mediaDirectory()

        // Get data from intent extras
        if (extras != null ) {

            val fieldKey = extras.getString("fieldKey")

            // Photo Capture Extras
            mPhotoExtension = extras.getString("photoExtension")
            mPhotoQuality = extras.getString("photoQuality")
            mSubFromPickerFieldKey = extras.getString("parentFieldKey")
            // Sub-form fields are looked up through their parent key; without one the field is
            // looked up in the form itself.
            mField = if (mSubFromPickerFieldKey != null) {
                globalState.currentForm.getSubFormField(mSubFromPickerFieldKey!!, fieldKey)
            } else {
                globalState.currentForm.getField(fieldKey)
            }

            // Setup location capture objects if location is required for the field being captured
            mIsLocationDesired = mField?.gpsRequired == true

            viewBinding = ActivityCameraCaptureKtBinding.inflate(layoutInflater)
            setContentView(viewBinding!!.root)

            // init location progress bar, display status text view and status dot image view
            mLocationProgress = findViewById<ProgressBar?>(R.id.activity_camera_capture_progress_bar)
            txtCalculatingLocation = findViewById<TextView?>(R.id.txt_photos_calculating_location)
            imgLocationStatusDot = findViewById<ImageView?>(R.id.photos_location_status_dot)
            REQUIRED_PERMISSIONS.removeAll(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
            if (mIsLocationDesired) { // location capture enabled, ensure location permissions are in list of permissions requested at run-time
                // REQUIRED_PERMISSIONS lives in the companion object, so location entries left by
                // an earlier instance are removed above and added again only when this field
                // needs them. allPermissionsGranted checks every entry.
                REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            // Request camera permissions, and if all permits have been granted, call 'startCamera()'
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS.toTypedArray(), REQUEST_CODE_PERMISSIONS)
            }

            // Assigning Event Listeners
            //
            // Set up the listener for take photo button
            viewBinding!!.btnCameraCapture.setOnClickListener(View.OnClickListener { v -> takePhoto() })
            //
            // flash
            viewBinding!!.btnCameraFlashControl.setOnClickListener(View.OnClickListener { v -> cycleFlashMode() })
            //
            // done
            viewBinding!!.btnCameraDone.setOnClickListener(View.OnClickListener { v -> cleanupAndFinish() })
            //
            // Camera selection (some devices have only one camera, so the selector is enabled only once both cameras are detected)
            val backCameraLensFacing = CameraSelector.LENS_FACING_BACK
            val frontCameraLensFacing = CameraSelector.LENS_FACING_FRONT
            // Enabled only by updateCameraSelectButton once both cameras are confirmed.
            viewBinding!!.btnCameraSelector.isEnabled = false
            viewBinding!!.btnCameraSelector.setOnClickListener(View.OnClickListener { v ->
                mLensFacing = if (mLensFacing == frontCameraLensFacing) backCameraLensFacing else frontCameraLensFacing
                // Each switch builds a new controller in startCamera, which is why flash mode and
                // buttons are reapplied after binding.
                this.startCamera()
            })

            // Hide the status bar
            val windowInsetsControllerCompat = WindowInsetsControllerCompat(
                this.getWindow(), this.getWindow().decorView
            )
            windowInsetsControllerCompat.setAppearanceLightStatusBars(false)
            windowInsetsControllerCompat.setAppearanceLightNavigationBars(false)
            windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.statusBars())
            windowInsetsControllerCompat.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

            // 1. Protect Status Bar/Cutout Area from Camera Preview
            val statusBarProtection = viewBinding!!.cameraCaptureActivityStatusBarProtection
            ViewCompat.setOnApplyWindowInsetsListener(
                statusBarProtection) { v: View, insets: WindowInsetsCompat ->
                // Get insets for cutouts and the status bar
                val cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())

                // Set the height to the max of cutout or status bar height
                val params = v.getLayoutParams()
                // Status bar 63 px and cutout 80 px gives an 80 px band, so the preview never sits
                // under either.
                params.height = max(cutoutInsets.top, statusBarInsets.top)
                v.setLayoutParams(params)

                // Insets are returned unconsumed so the control bar listeners below still receive
                // them.
                insets
            }

            // 2. Ensure Top Control Bar is Below Status Bar/Cutout
            val topControlBar = viewBinding!!.cameraTopControlBar
            ViewCompat.setOnApplyWindowInsetsListener(
                topControlBar) { v: View, windowInsets: WindowInsetsCompat ->
                // Get necessary insets for calculation
                val cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
                val navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())

                // Check if we are in Landscape mode
                val config = getResources().getConfiguration()
                val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

                if (isLandscape) {
                    // Max of cutout left-edge and nav bar left-edge (for landscape margins)
                    val maxHorizontalInset = max(cutoutInsets.left, navBarInsets.left)

                    // Only landscape with a left inset changes this bar; portrait leaves it as
                    // laid out.
                    if (maxHorizontalInset > 0) {
                        // Apply the horizontal margin
                        v.setPadding(
                            maxHorizontalInset, v.getPaddingTop(),
                            v.getPaddingRight(), v.getPaddingBottom()
                        )

                        // Set the control bar width to be wider than the buttons + normal margin
                        val params = v.getLayoutParams()
                        // Example: a 96 px left inset plus a 120 px base width gives a 216 px bar,
                        // with the buttons padded past the inset.
                        params.width = maxHorizontalInset + getResources().getDimensionPixelSize(
                            R.dimen.camera_left_control_bar_width_landscape)
                        v.setLayoutParams(params)
                    }
                }
                windowInsets
            }

            // 3. Ensure Bottom Control Bar is Above Navigation Bar
            val bottomControlBar = viewBinding!!.cameraBottomControlBar
            ViewCompat.setOnApplyWindowInsetsListener(
                bottomControlBar) { v: View, windowInsets: WindowInsetsCompat ->
                // Get Navigation Bar and cutout insets
                val navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())

                // Check if we are in Landscape mode
                val config = getResources().getConfiguration()
                val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

                if (isLandscape) {
                    val maxHorizontalInset = max(navBarInsets.right, cutoutInsets.right)

                    // In landscape the right-side inset widens the control bar; add extra width when there is such an inset
                    val extraWidth = (if (maxHorizontalInset
                        > 0) getResources().getDimensionPixelSize(R.dimen.camera_control_bar_extra_width_button_nav) else 0)


                    // Apply the horizontal margin (right side)
                    v.setPadding(
                        v.getPaddingLeft(), v.getPaddingTop(),
                        maxHorizontalInset + extraWidth, v.getPaddingBottom()
                    )

                    // Set the control bar width to be wider than the buttons + normal margin
                    val params = v.getLayoutParams()
                    params.width = maxHorizontalInset + extraWidth + getResources().getDimensionPixelSize(
                        R.dimen.camera_control_bar_width_landscape)
                    v.setLayoutParams(params)

                    return@setOnApplyWindowInsetsListener windowInsets
                } else {
                    // Max of bottom insets (for nav bar and screen edge/gesture)
                    val maxBottomInset = max(navBarInsets.bottom, cutoutInsets.bottom)

                    // Padding is set even when the inset is 0, which clears padding left from an
                    // earlier landscape pass.
                    v.setPadding(
                        v.getPaddingLeft(), v.getPaddingTop(),
                        v.getPaddingRight(), maxBottomInset
                    )

                    // Height grows only with a nonzero inset: a 48 px inset on a 160 px base gives
                    // 208 px.
                    if (maxBottomInset > 0) {
                        // Add the inset to the default portrait height of the bar
                        val params = v.getLayoutParams()
                        params.height = getResources().getDimensionPixelSize(
                            R.dimen.camera_bottom_control_bar_height_portrait) + maxBottomInset
                        v.setLayoutParams(params)
                    }
                    return@setOnApplyWindowInsetsListener windowInsets
                }
            }

            cameraExecutor = Executors.newSingleThreadExecutor()

        } else {
            // Started without intent extras: report the error and finish.
            Utilities.logError(CameraCaptureKtActivity.TAG, "Intent Extras Null in onCreate")
            // Callers see this code instead of RESULT_OK and get no photo list.
            this.setResult(Constants.RESULT_GLOBAL_STATE_INVALID)
            finish()
        }
    }

    // mainly used to start retrieving the location during this activity
    override fun onResume() {
        super.onResume()

        // setup the media action helper object (play a shutter click when the taking of the photo is complete)
        if (mMediaActionSound == null) {
            mMediaActionSound = MediaActionSound()
            // Index 0 is the sound played after each capture.
            mMediaActionSound!!.load(0) // shutter click
        }

        // Location is required for the field being captured, so attempt to detect it
        if (mIsLocationDesired) {
            // Runs on every resume, so a returning user gets a fresh fetch.
            getDeviceLocation()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Shutdown our background executor
        cameraExecutor?.shutdown()
        mMediaActionSound?.release()
    }


    ////////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------
    // - Camera Lifecycle Methods
    // ---------------------------------------------------------
    ////////////////////////////////////////////////////////////////////////////

    // Bind camera controller (initialize camera-x)
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(Runnable {

            // First, check if any camera is on device, on main-thread
            try {
                // get() rethrows any provider start failure, which lands in the catch below and
                // finishes the activity.
                val cameraProvider = cameraProviderFuture.get()
                val hasBackCameraOnDevice: Boolean = cameraProvider.hasCamera(
                    CameraSelector.DEFAULT_BACK_CAMERA)
                val hasFrontCameraOnDevice: Boolean = cameraProvider.hasCamera(
                    CameraSelector.DEFAULT_FRONT_CAMERA)
                // Needs at least one camera; either one is enough to continue.
                if (!hasBackCameraOnDevice && !hasFrontCameraOnDevice) {
                    val message = getString(R.string.camera_not_detected)
                    Utilities.logInfo(TAG, "startCamera() inner: Camera not detected.")
                    Toast.makeText(this, message, Toast.LENGTH_LONG)
                        .show()
                    finish() // Finish using camera
                    return@Runnable
                }
            } catch (e: Exception) {
                // No camera on device, or some error determining it; notify user and finish using camera
                val message = getString(R.string.no_camera_detected)
                Utilities.logInfo(TAG, "startCamera() outer: Camera not detected, message: " + e.message)
                Toast.makeText(this, message, Toast.LENGTH_LONG)
                    .show()
                finish() // Finish using camera
                return@Runnable
            }

            // Create Camera Controller and init async
            // unbind old instance before replacing it
            mCameraController?.unbind()
            mCameraController = LifecycleCameraController(this.baseContext)
            val future = mCameraController!!.getInitializationFuture()
            // With no initialization future, the controller is never bound and the camera buttons
            // stay as they are.
            if (future != null) {
                future.addListener(Runnable {
                    try {
                        if (mLensFacing == CameraSelector.LENS_FACING_FRONT) {
                            mCameraController?.setCameraSelector(CameraSelector.DEFAULT_FRONT_CAMERA)
                        } else {
                            mCameraController?.setCameraSelector(CameraSelector.DEFAULT_BACK_CAMERA)
                        }

                        // unbind before binding
                        mCameraController?.unbind()

                        // Bind the 'controller' to this Activity's lifecycle-owner
                        mCameraController?.bindToLifecycle(this)

                        // Set the viewfinder (previewView.controller = <camera controller>)
                        viewBinding!!.viewFinder.getPreviewView().setController(mCameraController)

                        // update camera and flash buttons after controller is bound
                        updateCameraSelectButton()
                        updateFlashSelectButton()
                    } catch (e: Exception) {
                        val message = getString(R.string.no_camera_detected)
                        Utilities.logInfo(TAG,
                            "startCamera(): No camera detected, message: " + e.message)
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                            .show()
                        finish() // Finish using camera
                    }
                }, ContextCompat.getMainExecutor(this))
            }

        }, ContextCompat.getMainExecutor(this))
    }

    // ---------------------------------------------------------
    // - Location Methods
    // ---------------------------------------------------------
    private fun getDeviceLocation() {
        if (allPermissionsGranted()) {

            // We are about to start fetching the location: display location progress views.
            txtCalculatingLocation?.visibility = View.VISIBLE
            imgLocationStatusDot?.visibility = View.VISIBLE
            // The same timeout drives both the progress animation and the location request, so the
            // bar ends when the request gives up.
            val locationFetchTimeout = 20000L // 20 seconds

            Utilities.showAndAnimateTimedProgressBar(mLocationProgress, locationFetchTimeout, mLocationProgress?.max ?: 100, 0)

            val lastLocationProcess = GlobalState.getInstance().getCurrentLocation(locationFetchTimeout)
            // Passing the activity scopes the listener to it, so it is removed when the activity
            // stops.
            lastLocationProcess.addOnCompleteListener(this, OnCompleteListener { task ->
                mLocationProgress?.visibility = View.GONE

                if (task.isSuccessful) {
                    txtCalculatingLocation?.visibility = View.GONE
                    imgLocationStatusDot?.visibility = View.GONE
                    mCurrentLocation = task.result

                } else {
                    txtCalculatingLocation?.text = getText(R.string.location_info_not_available)
                    Utilities.logInfo(TAG, "Current location is null. Ignoring location.")
                    Utilities.logError(TAG, "getDeviceLocation - onComplete non-location Reason: " + (task.exception?.message ?: "Unknown"))
                    Snackbar.make(findViewById<View>(android.R.id.content)!!, R.string.location_info_not_available,
                        Snackbar.LENGTH_LONG).show()
                }
            })
        } else {
            txtCalculatingLocation?.text = this.getText(R.string.location_info_not_available)
            Utilities.logInfo(TAG, "getDeviceLocation(): Missing permissions. Won't calculate location.")
        }
    }

    private fun allPermissionsGranted(): Boolean {
        if (REQUIRED_PERMISSIONS.isEmpty()) {
            return true
        }

        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    this.baseContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        } // Loops through list of permissions, will return false on first instance that's denied

        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any denied entry finishes the activity, including a denied location permission when the
        // field requires GPS.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                Toast.makeText(
                    this, getText(R.string.permissions_missing), Toast.LENGTH_SHORT)
                    .show()
                Snackbar.make(
                    findViewById<View>(android.R.id.content)!!, R.string.location_info_not_available,
                    Snackbar.LENGTH_LONG).show()
                finish()
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------
    // - Camera Action Methods
    // ---------------------------------------------------------
    ////////////////////////////////////////////////////////////////////////////
    // UseCase - Image Capture
    private fun takePhoto() {
        // Returns before touching the buttons, so they stay enabled when no controller exists yet.
        val controller = mCameraController ?: // camera controller not created yet; ignore the request
            return

        // disable buttons while capturing frame/image out of live preview / viewfinder
        viewBinding!!.btnCameraCapture.isEnabled = false
        viewBinding!!.btnCameraDone.isEnabled = false

        // Create output stream for the image bytes
        val pictureByteStream = ByteArrayOutputStream()

        // Create output options object which contains the output stream
        val outputOptions: ImageCapture.OutputFileOptions = ImageCapture.OutputFileOptions.Builder(pictureByteStream).build()

        try {
            // Take photo
            controller.takePicture(
                outputOptions, ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
                    // Capture failed
                    override fun onError(exc: ImageCaptureException) {
                        Utilities.logError(TAG, "Photo capture failed: " + exc.message)

                        // if error is encountered, re-enable these guys
                        viewBinding!!.btnCameraCapture.isEnabled = true
                        viewBinding!!.btnCameraDone.isEnabled = true
                    }

                    // take photo is a success: keep the image bytes, extract image metadata and run SaveTask to process the image
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        try {
                            mMediaActionSound!!.playWithStreamVolume(
                                0,
                                this@CameraCaptureKtActivity, 1)
                        } catch (e: Exception) {
                            Utilities.logError(TAG, "Error playing media action sound shutter click: "
                                    + e.message
                            )
                        }

                        // cache the last picture bytes so we don't need to reload them from the file (for thumbnail).
                        mLastPictureBytes = pictureByteStream.toByteArray()

                        // record the exif to add to the new image
                        mOriginalExif = ExifInterface(ByteArrayInputStream(mLastPictureBytes))

                        // check image rotation metadata; flipped images at 90 or 270 degrees need an extra 180 degrees.
                        mTargetRotation = mOriginalExif?.rotationDegrees ?: 0

                        // EXIF rotationDegrees already folds orientation into an angle; for the
                        // flipped 90/270 cases 180 is added, so 90 becomes 270 and 270 becomes
                        // 450, which postRotate treats as 90. Only the rotation is applied later;
                        // no mirroring is done to the bitmap.
                        if (mOriginalExif?.isFlipped == true && (mTargetRotation == 90 || mTargetRotation == 270)) {
                            mTargetRotation = mTargetRotation + 180
                        }

                        // run SaveTask to process the image
                        val saveTask = SaveTask(this@CameraCaptureKtActivity)
                        // savePhoto runs off the main thread; onPostExecute returns to it for the
                        // toast, thumbnail and buttons.
                        saveTask.execute()
                    }
                })
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Camera not initialized, ignoring capture request: " + e.message)
            // If an exception is thrown, we must re-enable buttons so the user can try again
            viewBinding!!.btnCameraCapture.isEnabled = true
            viewBinding!!.btnCameraDone.isEnabled = true
        }
    }

    // override to enable rotations and be able to save camera settings
    override fun onSaveInstanceState(outState: Bundle) {
        val globalState = GlobalState.getInstance()

        // save last session global state to restore
        if (globalState.currentForm != null) {
            // Only written when a form is loaded.
            outState.putString("currentFormInstanceId", globalState.currentForm.submissionId)
        }

        // save photo list and parent field key
        outState.putStringArrayList(PHOTO_LIST_KEY, mPhotolist as ArrayList<String>)
        outState.putString("parentFieldKey", mSubFromPickerFieldKey)

        super.onSaveInstanceState(outState)
    }

    // ---------------------------------------------------------
    // - UI Button Methods
    // ---------------------------------------------------------
    //
    // enable the camera selector button when both cameras are present
    // and be sure to call update after camera controller is bound
    private fun updateCameraSelectButton() {
        try {
            // hasCamera can throw CameraInfoUnavailableException. With only one camera the button
            // is left as is and stays disabled from onCreate.
            if (mCameraController?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) == true
                && mCameraController?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) == true) { // show and enable the button only if the device has both cameras
                viewBinding!!.btnCameraSelector.visibility = View.VISIBLE
                viewBinding!!.btnCameraSelector.isEnabled = true
            }
        } catch (e: CameraInfoUnavailableException) { // hide the button if there is an exception determining the presence of the cameras
            viewBinding!!.btnCameraSelector.visibility = View.INVISIBLE
            viewBinding!!.btnCameraSelector.isEnabled = false
        }
    }

    // enable/disable the flash button based on camera type
    // and be sure to call update after camera controller is bound
    private fun updateFlashSelectButton() {
        // cameraInfo is null until the controller is bound, which hides the flash button; a camera
        // without a flash unit, often the front one, also hides it.
        if (mCameraController != null && mCameraController!!.cameraInfo != null && mCameraController!!.cameraInfo!!
                .hasFlashUnit()
        ) {
            // enable flash button and update flash after binding camera controller

            // user may have exited with previous setting; do not require user to set again.
            when (mCurrentFlashMode) {
                ImageCapture.FLASH_MODE_AUTO -> {
                    mCameraController!!.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_AUTO)
                    viewBinding!!.btnCameraFlashControl.background = ContextCompat.getDrawable(this, R.drawable.flash_auto)
                }

                ImageCapture.FLASH_MODE_ON -> {
                    mCameraController!!.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_ON)
                    viewBinding!!.btnCameraFlashControl.background = ContextCompat.getDrawable(this, R.drawable.flash)
                }

                else -> {
                    mCameraController!!.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_OFF)
                    viewBinding!!.btnCameraFlashControl.background = ContextCompat.getDrawable(this, R.drawable.flash_off)
                }
            }

            viewBinding!!.btnCameraFlashControl.visibility = View.VISIBLE
            viewBinding!!.btnCameraFlashControl.isEnabled = true
        } else {
            // disable flash button
            viewBinding!!.btnCameraFlashControl.visibility = View.INVISIBLE
            viewBinding!!.btnCameraFlashControl.isEnabled = false
        }
    }

    // Cycles flash mode: auto -> on -> off -> auto
    private fun cycleFlashMode() {
        // The controller may be null; the mode is still changed and saved, and
        // updateFlashSelectButton applies it after the next bind.
        val controller = mCameraController

        // change flash mode
        if (mCurrentFlashMode == ImageCapture.FLASH_MODE_AUTO) {
            controller?.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_ON)
            mCurrentFlashMode = ImageCapture.FLASH_MODE_ON
            viewBinding!!.btnCameraFlashControl.background = ContextCompat.getDrawable(this, R.drawable.flash)
        } else if (mCurrentFlashMode == ImageCapture.FLASH_MODE_OFF) {
            controller?.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_AUTO)
            mCurrentFlashMode = ImageCapture.FLASH_MODE_AUTO
            viewBinding!!.btnCameraFlashControl.background = ContextCompat.getDrawable(this, R.drawable.flash_auto)
        } else {
            controller?.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_OFF)
            mCurrentFlashMode = ImageCapture.FLASH_MODE_OFF
            viewBinding!!.btnCameraFlashControl.background = ContextCompat.getDrawable(this, R.drawable.flash_off)
        }

        // save new flash mode setting
        val editor = mSharedPrefs.edit()
        // Key is user id plus suffix, so each user keeps their own flash mode; onCreate reads the
        // same key.
        editor.putInt(mCurrentUserId.toString() + FLASH_MODE_PREF_KEY_SUFFIX, mCurrentFlashMode)
        editor.apply()
    }


    ////////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------
    // - Asynchronous Save Operation
    // ---------------------------------------------------------
    ////////////////////////////////////////////////////////////////////////////
    // save the last picture as a file
    private fun savePhoto() {
        if (mLastPictureBytes.isNotEmpty()) {
            // get dimension of picture: decode bounds only, do not load bitmap.
            val bitmapOptions = BitmapFactory.Options()
            // Bounds-only decode fills outWidth/outHeight without allocating pixels; ImageUtils
            // derives inSampleSize from them for a 1024x1024 target.
            bitmapOptions.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(mLastPictureBytes, 0, mLastPictureBytes.size, bitmapOptions)

            // create bitmap settings for the final image stored: max size of 1024x1024
            bitmapOptions.inSampleSize = ImageUtils.calculateImageInSampleSize(bitmapOptions, 1024, 1024)
            // Must be reset, or the second decode would return null again.
            bitmapOptions.inJustDecodeBounds = false

            // load bitmap with the creation settings
            var image: Bitmap? = BitmapFactory.decodeByteArray(mLastPictureBytes, 0, mLastPictureBytes.size, bitmapOptions)

            // rotate the image by the rotation read from the EXIF
            val originalBitmap: Bitmap = image!!
            // Rotating after sampling keeps the rotated copy small.
            image = rotateBitmap(image, mTargetRotation.toFloat())
            // if new bitmap created, recycle the old to prevent OOM errors.
            if (image != originalBitmap) {
                // rotateBitmap returns the same instance for a zero angle, so recycle only when a
                // new bitmap was created; otherwise the bitmap about to be saved would be
                // recycled.
                originalBitmap.recycle()
            }

            // save rotated photo to file
            val fileName: String = Utilities.createUniqueIdentifier()
            ImageUtils.saveImage(image, 1024, fileName, mPath, mPhotoQuality)
            // The EXIF step opens this path, so it has to name the file saveImage wrote; otherwise
            // ExifInterface throws an IOException, which is logged below.
            val fullPhotoPath: String = mPath + "/" + fileName + mPhotoExtension

            // A gallery copy failure is only logged; the photo still counts as saved.
            if (GlobalState.getInstance().isCopyNewPhotosToGallery) {
                try {
                    ImageUtils2.saveToGallery(image, fileName)
                } catch (ex: Exception) {
                    val errorMsg = "Error saving image to gallery; fileName: " + fileName + "; Error: " + ex.message
                    Utilities.logError(TAG, errorMsg)
                    Utilities.logException(ex, errorMsg)
                }
            }



            // release bitmap resources
            image.recycle()

            // add new photo path to the result list
            mPhotolist.add(fullPhotoPath)

            // copy or add exif from original file to new file (the EXIF is lost when the photo is scaled or rotated)
            try {
                val exif: ExifInterface = ExifInterface(fullPhotoPath)
                if (mOriginalExif != null) {
                    ImageUtils.copyExif(exif, mOriginalExif!!, false)
                } else {
                    Log.i(TAG, "savePhoto: mOriginalExif is null. Will only use newExif")
                }

                // Add location data to EXIF only if the last location update is recent enough
                if (mIsLocationDesired) {
                    val location = GlobalState.getInstance().location
                    val locationAge = GlobalState.getInstance().lastLocationUpdateAgeMillis

                    // A null age counts as Long.MAX_VALUE and is treated as stale. Only an age
                    // strictly under 4000 ms is written: 3500 ms gets GPS tags, 4000 ms does not.
                    // The location and age come from GlobalState, not from mCurrentLocation.
                    if ((locationAge ?: Long.MAX_VALUE) < LOCATION_FRESHNESS_MAX_AGE_MILLIS) {
                        exif.setGpsInfo(location)
                        exif.setAltitude(location?.altitude ?: 0.0)
                        // This is the EXIF date layout, formatted in the device's default time
                        // zone.
                        val exifDateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")

                        var reusableDate: String = exifDateFormat.format(Date())

                        // Only missing date tags are filled, so dates copied from the original
                        // EXIF are kept; all three share one timestamp.
                        if (exif.getAttribute(ExifInterface.TAG_DATETIME) == null) {
                            exif.setAttribute(ExifInterface.TAG_DATETIME, reusableDate)
                        }

                        if (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null) {
                            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, reusableDate)
                        }

                        if (exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED) == null) {
                            exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, reusableDate)
                        }
                    } else {
                        // location missing or too old; log it and skip location data
                        Log.i(TAG, "savePhoto: locationAge too old, not capturing. Age: $locationAge ms")
                    }
                } else {
                    Log.i(TAG, "savePhoto: mIsLocationDesired is false. Not adding loc data.")
                }

                // Writes the copied tags even when no location data was added.
                exif.saveAttributes()
            } catch (ex: IOException) {
                Utilities.logError(TAG, "Error creating/copying EXIF for file: " + fullPhotoPath
                        + ": " + ex.message
                )
            }
        }
    }

    // rotate the bitmap to the Angle specified
    private fun rotateBitmap(sourceBitmap: Bitmap, angle: Float): Bitmap {
        // Callers compare the result with the argument by identity to decide whether to recycle,
        // so the source must be returned unchanged here, not copied.
        if (angle == 0f) {
            // no need to alter angle
            return sourceBitmap
        }

        // alter rotation matrix for bitmap and return newly created rotated bitmap.
        val matrix = Matrix()
        matrix.postRotate(angle)
        // For 90 or 270 degrees the result has width and height swapped; a 1000x750 source becomes
        // 750x1000.
        return Bitmap.createBitmap(
            sourceBitmap, 0, 0, sourceBitmap.width, sourceBitmap.height, matrix, false)
    }

    // display thumbnail of the image
    private fun showThumbNailImage() {
        if (mLastPictureBytes.isNotEmpty()) {
            val bitmapOptions = BitmapFactory.Options()
            // BitmapFactory rounds inSampleSize down to a power of two, so 5 acts as 4: a
            // 4000x3000 capture decodes to a 1000x750 thumbnail.
            bitmapOptions.inSampleSize = 5

            var bitmap: Bitmap? = BitmapFactory.decodeByteArray(
                mLastPictureBytes, 0, mLastPictureBytes.size, bitmapOptions)
            val originalBitmap: Bitmap? = bitmap
            bitmap = rotateBitmap(bitmap!!, mTargetRotation.toFloat())

            // if new bitmap created, recycle the old to prevent OOM errors.
            if (bitmap != originalBitmap && originalBitmap != null) {
                originalBitmap.recycle()
            }

            viewBinding!!.lastPhotoView.setImageBitmap(bitmap)
            // Clearing the bytes frees them and makes a repeated call a no-op until the next
            // capture.
            mLastPictureBytes = ByteArray(0)
        }
    }

    // ---------------------------------------------------------
    // - Nested classes
    // ---------------------------------------------------------
    private class SaveTask internal constructor(activity: CameraCaptureKtActivity) : AsyncTask<Void, Void, Boolean>() {
        /**
         * Weak so a pending save does not keep a destroyed activity alive.
         */
        private val activity: WeakReference<CameraCaptureKtActivity?>

        init {
            this.activity = WeakReference<CameraCaptureKtActivity?>(activity)
        }

        @Deprecated("Deprecated in Java")
        override fun onPreExecute() {}

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg args: Void): Boolean {
            var success = true
            try {
                // When the reference is already cleared, savePhoto is skipped through the safe
                // call and success stays true; onPostExecute then returns early.
                if (activity.get() != null && activity.get()!!.isFinishing) {
                    Utilities.logInfo(TAG, "SaveTask doInBackground activity null or finishing.")
                    success = false
                } else {
                    activity.get()?.savePhoto()
                }
            } catch (e: Exception) { // a failed save is logged and reported to the user in onPostExecute
                success = false
                Utilities.logException(e)
                Utilities.logError(TAG, "SaveTask:doInBackground() : Saving photo failed: " +
                        e.message
                )
            }
            return success
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(success: Boolean) {
            // Nothing is shown or re-enabled once the activity is gone or finishing.
            if (activity.get() == null || activity.get()!!.isFinishing) {
                return
            }

            // if image was successfully saved show a Toast, show the image and update the photo count
            if (success) {
                Toast.makeText(activity.get(), R.string.photo_saved, Toast.LENGTH_SHORT)
                    .show()
                activity.get()?.showThumbNailImage()
                // Adds one to the count; the -1 fallback would produce 0.
                activity.get()?.let { it.mCurrentPhotoCount = (activity.get()?.mCurrentPhotoCount ?: -1) + 1 }
                if (activity.get() != null) {
                    activity.get()!!.viewBinding!!.txtPhotoCount?.text = activity.get()?.mCurrentPhotoCount.toString()
                }
            } else {
                // Error saving image, display an error.
                AlertDialog.Builder(activity.get()!!).setCancelable(false).setTitle(R.string.error_saving_photo)
                    .setMessage(R.string.error_saving_photo_message)
                    .setPositiveButton(R.string.ok) { dialog: DialogInterface?, id: Int -> }.show()
            }
            // re-enable the 'take photo' and 'done' buttons
            if (activity.get() != null) {
                activity.get()!!.viewBinding!!.btnCameraCapture?.isEnabled = true
            }
            if (activity.get() != null) {
                activity.get()!!.viewBinding!!.btnCameraDone?.isEnabled = true
            }
        }
    } // End SaveTask

    @Deprecated("This method has been deprecated in favor of using the\n" +
            "      {@link OnBackPressedDispatcher} via {@link #getOnBackPressedDispatcher()}.\n"
                    + "      The OnBackPressedDispatcher controls how back button events are dispatched\n"
                    + "      to one or more {@link OnBackPressedCallback} objects.")
    override fun onBackPressed() {
        cleanupAndFinish()
    }

    private fun cleanupAndFinish() {
        // go back to field list when done
        try {
            val intent = Intent()
            // Returns every path added this session, restored ones included; an empty list is
            // returned when nothing was saved.
            intent.putStringArrayListExtra("photos", mPhotolist as ArrayList<String>)
            this.setResult(RESULT_OK, intent)
            this.finish()
        } catch (ex: Exception) {
            Utilities.logError(TAG, "exitButton onClick: " + ex.message)
            Utilities.logException(ex)

            // Finishes even if building the result failed, so the user is never left on this
            // screen.
            this.finish()
        }
    }
}
