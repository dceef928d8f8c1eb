/*
 * Decodes barcode text from camera preview frames on a background thread. submitFrame wraps the
 * frame bytes and posts them to a Handler on a private HandlerThread. The handler runs
 * decodePreview, which builds a luminance source over the frame or its crop and runs the lazily
 * built reader. It then reports through ScanCallback: onResult for decoded text, onError for any
 * exception, and then onFinished in both cases. As a LifecycleObserver, the task stops its thread
 * on ON_DESTROY.
 */
package com.cb.flutter_plugin_scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.ResultPointCallback

import java.io.ByteArrayOutputStream

class ScanCodeTask(private val callback: ScanCallback) : LifecycleObserver {

    private val handlerThread = HandlerThread("PaymentViewModel")

    /**
     * This init runs before the handler property below is initialized, so the thread's looper
     * already exists when the Handler binds to it.
     */
    init {
        handlerThread.start()
    }

    private val handler = object : Handler(handlerThread.looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_INPUT_FRAME_DATA -> {
                    val dataWrapper = msg.obj as PreviewDataWrapper
                    decodePreview(dataWrapper)
                }
                MSG_DECODE_YUV_FROM_ALBUM_URI -> {
                    val dataWrapper = msg.obj as PreviewDataWrapper
                    dataWrapper.cropRect?.let { cropRect ->
                        decodeYuv(
                            dataWrapper.data,
                            dataWrapper.width,
                            dataWrapper.height,
                            cropRect
                        )
                    }
                }
            }
        }
    }

    /**
     * The reader is built on first use, which happens on the handler thread. The callback's
     * isDecodable is handed to it, and only result points of the checked subtype reach
     * onResultPoint.
     */
    private val qrCodeReader by lazy {
        PreprocessQRCodeReader { callback.isDecodable(it) }.apply {
            setResultPointCallback(object : ResultPointCallback {
                override fun foundPossibleResultPoint(resultPoint: ResultPoint?) {
                    if (resultPoint is com.google.zxing.i.a.d_2) {
                        callback.onResultPoint(resultPoint.a(), resultPoint.b())
                    }
                }
            })
        }
    }

    private fun decodePreview(dataWrapper: PreviewDataWrapper) {
        try {
            val cropRect = dataWrapper.cropRect
            // With a crop, the source covers only that region of the Y plane. A crop that does not
            // fit the frame makes the constructor throw, and that ends up in onError.
            val source = if (cropRect != null) {
                PlanarYUVLuminanceSource(
                    dataWrapper.data,
                    dataWrapper.width,
                    dataWrapper.height,
                    cropRect.left,
                    cropRect.top,
                    cropRect.width(),
                    cropRect.height(),
                    false
                )
            } else {
                PlanarYUVLuminanceSource(
                    dataWrapper.data,
                    dataWrapper.width,
                    dataWrapper.height,
                    0,
                    0,
                    dataWrapper.width,
                    dataWrapper.height,
                    false
                )
            }
            val binaryBmp = BinaryBitmap(com.google.zxing.common.h(source))
            val result = qrCodeReader.decode(binaryBmp)
            val text = result?.text
            if (text != null) {
                callback.onResult(text)
            }
        } catch (e: Exception) {
            callback.onError(e)
        }
        // This runs after both success and failure, so every handled frame ends with it.
        callback.onFinished()
    }

    private fun decodeYuv(
        data: ByteArray,
        width: Int,
        height: Int,
        cropRect: Rect
    ) {
        // 仅仅解析出图片的大小，而并不把它加载到内存当中
        val bfoBitmap = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // Compresses only the crop region of the NV21 frame to a JPEG at quality 100, then decodes
        // that JPEG into an RGB_565 bitmap.
        val yuvImage = YuvImage(data, ImageFormat.NV21, width, height, null)
        val stream = ByteArrayOutputStream()
        yuvImage.compressToJpeg(cropRect, 100, stream)
        val rawImage = stream.toByteArray()

        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
        }

        val bitmap =
            BitmapFactory.decodeByteArray(rawImage, 0, rawImage.size, options)
    }

    /**
     * The array is held by reference until the handler thread decodes it. Overwriting it before
     * onFinished changes what gets decoded.
     */
    fun submitFrame(data: ByteArray, width: Int, height: Int, rect: RectF?) {
        val dataWrapper =
            PreviewDataWrapper(
                data,
                width,
                height,
                null
            )
        handler.obtainMessage(MSG_INPUT_FRAME_DATA, dataWrapper).sendToTarget()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun quit() {
        // Pending frames are dropped first. quitSafely, available from API 18, and quit both stop
        // the looper, and a decode already running finishes.
        handler.removeCallbacksAndMessages(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely()
        } else {
            handlerThread.quit()
        }
    }

    private class PreviewDataWrapper(
        val data: ByteArray,
        val width: Int,
        val height: Int,
        val cropRect: Rect?
    )

    companion object {
        private const val MSG_INPUT_FRAME_DATA = 101
        private const val MSG_DECODE_YUV_FROM_ALBUM_URI = 102
    }

}
