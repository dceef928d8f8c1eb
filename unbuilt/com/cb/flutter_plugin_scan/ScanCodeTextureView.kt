/*
 * A TextureView that opens the back-facing camera through the old Camera API, shows its preview on
 * this view's SurfaceTexture, and hands single preview frames to a callback while sampling their
 * brightness. The surface listener records the view size and aspect ratio, and the orientation
 * listener tracks display rotation; both feed configureParameters, which picks a preview size and
 * focus mode and reapplies the parameters. startPreview sets previewing before openCamera, because
 * requestPreviewFrame inside openCamera does nothing otherwise; stopPreview clears the flag and
 * releases the camera. Frames arrive through a one-shot callback, so each further frame needs
 * another requestPreviewFrame call.
 */
package com.cb.flutter_plugin_scan

import android.Manifest
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import androidx.annotation.RequiresPermission
import androidx.core.view.ViewCompat
import java.util.SortedSet
import kotlin.math.abs

class ScanCodeTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr) {

    private var camera: Camera? = null
    /**
     * Cached copy that setTorch, requestPreviewFrame and configureParameters change and reapply;
     * toggleZoom reads fresh parameters from the camera instead.
     */
    private var parameters: Camera.Parameters? = null
    private var display: Display? = null
    /**
     * Display rotation in degrees (0, 90, 180 or 270), taken from the orientations table.
     */
    private var displayOrientation = 0
    private var viewWidth = 0
    private var viewHeight = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var previewCallback: ((data: ByteArray, width: Int, height: Int) -> Unit)? = null
    private var brightnessCallback: ((isDark: Boolean) -> Unit)? = null
    private var previewing = false
    /**
     * Ring index into brightnessSamples; it is wrapped before each write.
     */
    private var sampleIndex = 0
    private val cameraInfo = Camera.CameraInfo()
    private val orientationListener = OrientationListener(context)
    private val previewSizes = PreviewSizeList()
    private var aspectRatio = AspectRatio.DEFAULT_ASPECT_RATIO
    /**
     * The last four averaged luma values. They start at 255, so darkness is reported only after
     * four samples in a row are at or below 80.
     */
    private val brightnessSamples = longArrayOf(255, 255, 255, 255)
    /**
     * Throttles brightness sampling to at most one frame per 150 ms.
     */
    private var lastSampleTime = System.currentTimeMillis()

    companion object {
        private val orientations = SparseIntArray().apply {
            put(Surface.ROTATION_0, 0)
            put(Surface.ROTATION_90, 90)
            put(Surface.ROTATION_180, 180)
            put(Surface.ROTATION_270, 270)
        }

    }

    init {
        surfaceTextureListener = SurfaceListener()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The parent must be a ViewGroup that has a display; the orientation listener reads its
        // rotation.
        display = ViewCompat.getDisplay(parent as ViewGroup)!!
        orientationListener.enable()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        orientationListener.disable()
    }

    private inner class SurfaceListener : SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            // Reuses the size-change path to record size and ratio, then attaches the texture if a
            // camera is already open.
            onSurfaceTextureSizeChanged(surfaceTexture, width, height)
            camera?.setPreviewTexture(surfaceTexture)
        }

        override fun onSurfaceTextureSizeChanged(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            viewWidth = width
            viewHeight = height
            this@ScanCodeTextureView.surfaceTexture = surfaceTexture
            if (width > 0 && height > 0) {
                // The ratio is always built longer side first, so a 1080x1920 portrait surface
                // gives AspectRatio.of(1920, 1080).
                if (width > height) {
                    aspectRatio = AspectRatio.of(width, height)
                } else {
                    aspectRatio = AspectRatio.of(height, width)
                }
            }
            configureParameters()
        }

        /**
         * Zeroing the size makes startPreview skip setPreviewTexture until a new surface arrives;
         * returning true lets the view release the texture.
         */
        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture?): Boolean {
            viewWidth = 0
            viewHeight = 0
            this@ScanCodeTextureView.surfaceTexture = null
            return true
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture?) {

        }
    }

    // Orientation
    private inner class OrientationListener(context: Context) :
        OrientationEventListener(context) {
        private var lastRotation = -1
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return
            }
            if (display != null) {
                val rotation = display!!.rotation

                // Sensor events fire often, so the parameters are reconfigured only when the
                // display rotation actually changes.
                if (lastRotation != rotation) {
                    lastRotation = rotation
                    setDisplayOrientation(orientations[lastRotation])
                }
            }
        }

    }

    private fun setDisplayOrientation(degrees: Int) {
        if (displayOrientation == degrees) return
        displayOrientation = degrees
        configureParameters()
        camera?.setDisplayOrientation(computeDisplayRotation(displayOrientation))
    }

    /**
     * Returns the first size, in the set's order, that covers the view in both dimensions, or else
     * the last size iterated; the view dimensions are swapped at 90 or 270 degrees. The set must
     * not be empty.
     */
    private fun chooseSize(sizes: SortedSet<PreviewSize>): PreviewSize {
        if (viewWidth > 0 && viewHeight > 0) {
            var width = viewWidth
            var height = viewHeight
            if (isQuarterTurn(displayOrientation)) {
                width = viewHeight
                height = viewWidth
            }
            var result: PreviewSize? = null
            for (size in sizes) {
                result = size
                if (width <= size.width && height <= size.height) {
                    break
                }
            }
            return result!!
        }
        return sizes.first()
    }

    private fun computeDisplayRotation(deviceOrientation: Int): Int {
        // Example: a sensor orientation of 90 with the display at 90 gives (90 - 90 + 360) % 360 =
        // 0; with the display at 0 it gives 90.
        return (cameraInfo.orientation - deviceOrientation + 360) % 360
    }

    private fun computeRotation(deviceOrientation: Int): Int {
        // Example: a sensor orientation of 90 with the device at 90 gives (90 + 90 + 180) % 360 =
        // 0; with the device at 0 it gives 90.
        val offset = if (isQuarterTurn(deviceOrientation)) 180 else 0
        return (cameraInfo.orientation + deviceOrientation + offset) % 360
    }


    private fun isQuarterTurn(deviceOrientation: Int): Boolean {
        return deviceOrientation == 90 || deviceOrientation == 270
    }


    private fun configureParameters() {
        // Returns early until openCamera has set both camera and parameters.
        val camera = camera ?: return
        val parameters = parameters ?: return
        var previewSizes = previewSizes.sizes(aspectRatio)
        // If no preview size matches the view's ratio, it falls back to the default ratio or
        // another supported one.
        if (previewSizes == null) {
            aspectRatio = findDefaultAspectRatio()
            previewSizes = this.previewSizes.sizes(aspectRatio)
        }
        var previewSize = chooseSize(previewSizes)

        parameters.setPreviewSize(previewSize.width, previewSize.height)
        parameters.setRotation(computeRotation(displayOrientation))
        val modes = parameters.supportedFocusModes
        if (modes.isNotEmpty()) {
            // Continuous-picture focus is preferred; otherwise the first listed mode is used.
            parameters.focusMode = if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            } else {
                modes[0]
            }
        }
        // A running preview is stopped while its size changes, as many devices refuse it otherwise.
        if (previewing) camera.stopPreview()
        camera.parameters = parameters
        if (previewing) camera.startPreview()
    }

    private fun analyzeBrightness(data: ByteArray, camera: Camera) {
        val current = System.currentTimeMillis()
        if (current - lastSampleTime < 150) return
        lastSampleTime = current

        val cameraParameters = camera.getParameters()

        val width = cameraParameters.getPreviewSize().width

        val height = cameraParameters.getPreviewSize().height
        // Only YUV (NV21) frames, 1.5 bytes per pixel, are sampled
        if (abs(data.size - width * height * 1.5f) < 0.00001f) {
            var brightness = 0L
            val deltaX = 30

            // Reads every 30th byte of the first width*height bytes, which hold luma in NV21;
            // 640x480 gives 10240 samples, averaged by integer division.
            for (y in 0 until width*height step deltaX) {
                brightness += data[y].toLong() and 0xFF
            }
            brightness /= (width * height / deltaX)
            sampleIndex %= brightnessSamples.size
            brightnessSamples[sampleIndex++] = brightness
            brightnessCallback?.let {
                // Reports dark only when none of the four stored samples is above 80.
                var isLowBrightness = true
                for (i in brightnessSamples) {
                    if (i > 80) {
                        isLowBrightness = false
                        break
                    }
                }
                it.invoke(isLowBrightness)
            }
        }

    }

    /**
     * Returns the default ratio if the camera supports it, or else the last ratio iterated; at
     * least one ratio must exist.
     */
    private fun findDefaultAspectRatio(): AspectRatio {
        var result: AspectRatio? = null
        for (ratio in previewSizes.ratios()) {
            result = ratio
            if (ratio == AspectRatio.DEFAULT_ASPECT_RATIO) {
                break
            }
        }
        return result!!
    }

    /**
     * Fills cameraInfo as a side effect, so the rotation math uses the back camera's sensor
     * orientation; -1 means no back camera.
     */
    private fun findBackCameraId(): Int {
        val count = Camera.getNumberOfCameras()
        for (i in 0 until count) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i
            }
        }
        return -1
    }

    private fun openCamera() {
        releaseCamera()
        val backCameraId = findBackCameraId()
        if (backCameraId == -1) return
        // Refills previewSizes from the new camera's supported sizes before configureParameters
        // picks one of them.
        val camera = Camera.open(backCameraId)
        val parameters = camera.parameters
        previewSizes.clear()
        for (size in parameters.supportedPreviewSizes) {
            previewSizes.add(PreviewSize(size.width, size.height))
        }

        // Both fields must be set before configureParameters, which returns early while either is
        // null.
        this.parameters = parameters
        this.camera = camera
        configureParameters()
        requestPreviewFrame()
        camera.setDisplayOrientation(computeDisplayRotation(displayOrientation))
    }

    private fun releaseCamera() {
        val camera = camera ?: return
        // The torch is turned off while camera is still set, since setTorch returns false once it
        // is null.
        setTorch(false)
        camera.stopPreview()
        camera.setPreviewCallback(null)
        camera.unlock()
        camera.release()
        this.camera = null
    }

    // zoom ...
    fun toggleZoom(): Boolean {
        // Example: with maxZoom 60, the zoom moves to 7 (60 / 8) and, on the next call, to 15 (60
        // / 4).
        val camera = camera ?: return false
        val parameters = camera.parameters
        val maxZoom = parameters.maxZoom
        if (!parameters.isZoomSupported) return false
        val currentZoom = parameters.zoom
        // Toggles between two levels: an eighth of the maximum goes to a quarter, and any other
        // zoom goes to an eighth.
        parameters.zoom = if (currentZoom == maxZoom / 8) maxZoom / 4 else maxZoom / 8
        camera.parameters = parameters
        return true
    }

    /**
     * Returns false if there is no camera, the mode is already set, or the mode is unsupported;
     * writing to the cached parameters keeps the mode when configureParameters runs later.
     */
    fun setTorch(torch: Boolean): Boolean {
        val camera = camera ?: return false
        val parameters = this.parameters ?: return false
        val flashMode =
            if (torch) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        if (parameters.flashMode == flashMode || parameters.supportedFlashModes?.contains(flashMode) != true)
            return false
        parameters.flashMode = flashMode
        camera.parameters = parameters
        return true
    }

    val isPreviewing: Boolean get() = previewing

    fun requestPreviewFrame() {
        if (!previewing) return
        val camera = this.camera ?: return
        val parameters = this.parameters ?: return
        // Delivers only the next frame, with the preview size taken from the cached parameters.
        camera.setOneShotPreviewCallback { data, camera ->
            val previewSize = parameters.previewSize
            analyzeBrightness(data, camera)
            previewCallback?.invoke(data, previewSize.width, previewSize.height)
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    fun startPreview() {
        // Set first so that requestPreviewFrame, called inside openCamera, registers its callback.
        previewing = true
        openCamera()
        if (viewWidth > 0 && viewHeight > 0) {
            // With a zero-sized or absent surface, onSurfaceTextureAvailable attaches the texture
            // later.
            surfaceTexture?.run { camera?.setPreviewTexture(this) }
        }
        println("scanCodeView--startPreview")
        camera?.startPreview()
    }
/**
 * Clearing the flag stops requestPreviewFrame from registering further callbacks.
 */
fun stopPreview() {
    previewing = false
    releaseCamera()
}

    /**
     * 当设置 Callback 时会自动计算环境亮度，当在黑暗环境时调用 Callback 返回：true，光线充足时返回：false
     *
     */
    fun setBrightnessCallback(callback: (isDark: Boolean) -> Unit) {
        brightnessCallback = callback
    }

    /**
     * Passing null removes the callback; brightness sampling still runs on each requested frame.
     */
    fun setPreviewCallback(callback: ((data: ByteArray, width: Int, height: Int) -> Unit)?) {
        previewCallback = callback
    }
}
