/*
 * Shows a score view full screen, stacked over a slowly pulsing background image and under a
 * transparent overlay that holds a Flutter control page. The companion object keeps a weak
 * reference to the live instance, so its static calls reach that instance or do nothing. Touches
 * reach the score view by two routes: the overlay copies gestures it does not hand to its
 * children, and dispatchTouch builds events from action names and coordinates. Closing runs
 * through finish and onDestroy, and both remove the Flutter container and send the closed event at
 * most once. One image-pick request at a time is held until onActivityResult or onDestroy answers
 * it.
 */
package com.telnotra.rypeilian.ryActivity

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView

import b.v_2

import cj.j_2

import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.android.TransparencyMode

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * 独立谱子播放Activity
 *
 * 布局：
 * - FrameLayout (sheetContainer, 白色背景)
 *   ├── ImageView (背景图，呼吸缩放动画)
 *   ├── 谱子视图
 *   └── SheetOverlayView (触摸拦截层，承载 Flutter 控制面板)
 */
class NativeSheetPlayerActivity : g.b_2() {

    companion object {
        /**
         * Matched in onActivityResult so the picker's answer goes to pendingPickResult and other
         * request codes go to super.
         */
        private const val REQUEST_PICK_IMAGE = 61001

        /**
         * Set in onCreate and cleared in onDestroy only while it still points at the instance
         * being destroyed, so destroying an older instance never unregisters a newer one.
         */
        private var sheet: WeakReference<NativeSheetPlayerActivity>? = null

        fun start(context: Context, contentJson: String, from: String) {
            val intent = Intent(context, NativeSheetPlayerActivity::class.java)
            intent.putExtra("contentJson", contentJson)
            intent.putExtra("from", from)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, and
            // only an Activity can override its transition.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // 入场动画：无过渡（直接显示）
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }

        fun setSheetBackgroundColor(color: Int) {
            sheet?.get()?.setSheetBackgroundColor(color)
        }

        fun setBackgroundImage(path: String) {
            sheet?.get()?.setBackgroundImage(path)
        }

        fun setTouchEnabled(enabled: Boolean) {
            sheet?.get()?.setTouchEnabled(enabled)
        }

        fun finishSheet() {
            sheet?.get()?.finish()
        }

        fun pickImage(result: j_2.d_2): Boolean {
            // With no live instance this returns false and leaves result unanswered, so the caller
            // must answer it; true means the instance now owns the answer.
            val instance = sheet?.get() ?: return false
            instance.pickImage(result)
            return true
        }

        fun dispatchTouch(action: String, x: Float, y: Float) {
            sheet?.get()?.dispatchTouch(action, x, y)
        }

        fun setHasTopPadding(hasTopPadding: Boolean) {
            sheet?.get()?.setHasTopPadding(hasTopPadding)
        }
    }

    private var sheetController: SheetPlayerHost? = null
    private var backgroundView: ImageView? = null
    private var sheetOverlay: SheetOverlayView? = null
    private var flutterContainer: com.idlefish.flutterboost.containers.a_2? = null
    /**
     * Set by releaseSheetRuntime so the closed event goes out once even though finish and
     * onDestroy both call it.
     */
    private var destroyed = false
    /**
     * Null until the first color arrives, so any first color passes the equality check in
     * setSheetBackgroundColor.
     */
    private var backgroundColor: Int? = null
    /**
     * Down time shared by all events built by dispatchTouch for one gesture; 0 means no gesture is
     * in progress.
     */
    private var lastDownTime = 0L
    /**
     * Non-null from pickImage until the request is answered; it blocks a second pick meanwhile.
     */
    private var pendingPickResult: j_2.d_2? = null

    private var scaleXAnimator: ObjectAnimator? = null
    private var scaleYAnimator: ObjectAnimator? = null
    /**
     * Last accepted image path, used to skip loading the same image twice.
     */
    private var currentImage: String = ""
    /**
     * True while the Flutter side gives the score its own top padding (setScorePadding); the
     * padding for the visible area's top is then 0.
     */
    private var hasTopPadding = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the screen rotate freely while the score shows; onDestroy switches back to
        // portrait.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        // 设置白色背景
        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.WHITE))
        window.decorView.setBackgroundColor(android.graphics.Color.WHITE)

        // Registered before any view exists, so static calls that arrive now find backgroundView
        // or sheetController still null and return early or apply nothing.
        sheet = WeakReference(this)
        registerBackCallback()

        // 堆叠布局：背景图 + 谱子视图 + 触摸拦截层（Flutter 控制面板）
        val sheetContainer = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.WHITE)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        backgroundView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(android.graphics.Color.WHITE)
        }
        sheetContainer.addView(
            backgroundView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Goes through the same trim and duplicate check as later calls, so currentImage starts as
        // this default name.
        setBackgroundImage("opern_default_color_2.png")

        startPulseAnimation(backgroundView!!)

        sheetController = SheetPlayerHost(this)
        val sheetContentView = sheetController!!.view
        sheetContainer.addView(
            sheetContentView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // 根据窗口可见区域调整谱子视图的顶部内边距
        attachInsetListeners(sheetContainer, sheetContentView)

        val flutterContainerId = View.generateViewId()

        // 触摸拦截层：同时作为 Flutter 控制面板的容器，未被处理的触摸转发给谱子视图
        sheetOverlay = SheetOverlayView(this, { sheetController?.view })
            .apply {
                id = flutterContainerId
                setBackgroundColor(Color.TRANSPARENT)
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // Added last, so the overlay sits on top and receives touches before the score
                // view.
                sheetContainer.addView(this)
            }

        setContentView(sheetContainer)

        val arguments = hashMapOf<String, Any>().apply {
            // Missing extras become an empty content string and "course".
            put("contentJson", intent.getStringExtra("contentJson") ?: "")
            put("from", intent.getStringExtra("from") ?: "course")
        }

        flutterContainer = com.idlefish.flutterboost.containers.a_2.a_3()
            .g("NativeSheetPlayerControlPage")
            .h(arguments)
            .f("NativeSheetPlayerControlPage_${System.currentTimeMillis()}")
            .c(false)
            .d(RenderMode.texture)
            .e(TransparencyMode.transparent)
            .a()

        // flutterContainer is paired here with flutterContainerId, the overlay's id.
        c0().n()
            .m(flutterContainerId, flutterContainer!!)
            .i()
    }

    private fun attachInsetListeners(
        rootContainer: FrameLayout,
        sheetContent: View
    ) {
        // 顶部内边距 = 可见区域顶部与谱子视图屏幕位置之差（不小于 0）
        fun applyTopPadding() {
            val decorView = window.decorView
            val visible = Rect()
            decorView.getWindowVisibleDisplayFrame(visible)
            val location = IntArray(2)
            sheetContent.getLocationOnScreen(location)
            val sourceTop = location[1]
            // Example: visible.top 80 with the score view at screen y 0 gives padding 80; at y 120
            // the difference is -40 and is clamped to 0; with hasTopPadding set it is always 0.
            val topInset = if (hasTopPadding) 0 else (visible.top - sourceTop).coerceAtLeast(0)
            // setPadding causes a new layout, which fires the layout listener below; comparing
            // first stops that from looping.
            if (sheetContent.paddingTop != topInset) {
                sheetContent.setPadding(
                    sheetContent.paddingLeft,
                    topInset,
                    sheetContent.paddingRight,
                    sheetContent.paddingBottom
                )
            }
        }

        rootContainer.setOnApplyWindowInsetsListener { _, insets ->
            applyTopPadding()
            // Insets are returned unchanged so child views still receive them.
            insets
        }

        // 布局发生变化时重新计算一次
        sheetContent.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            applyTopPadding()
        }

        // Posted so it runs after the first layout, when the screen location is known;
        // requestApplyInsets then triggers the insets listener as well.
        rootContainer.post {
            applyTopPadding()
            rootContainer.requestApplyInsets()
        }
    }

    private fun registerBackCallback() {
        // The callback is enabled and its d() does nothing; together with dispatchKeyEvent and
        // onBackPressed this keeps the back key from closing the sheet, so it closes only through
        // finish.
        B().h(this, object : v_2(true) {
            override fun d() {}
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both the down and the up of the back key are consumed before normal dispatch.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {}

    private fun removeFlutterContainer() {
        val container = flutterContainer ?: return
        // Cleared before removal, so the second call (finish, then onDestroy) returns at once.
        flutterContainer = null
        if (container.K0() && !c0().H0()) {
            c0().n().l(container).i()
        }
    }

    private fun releaseSheetRuntime() {
        if (destroyed) return
        destroyed = true
        SheetPlayerBridge.NativeEventSender.sendSheetPlayerClosed()
    }

    override fun finish() {
        // The Flutter container is removed before super.finish, and the closed event is sent here
        // rather than waiting for onDestroy.
        removeFlutterContainer()
        releaseSheetRuntime()
        super.finish()
        // 离场动画：无过渡（直接关闭）
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // 恢复竖屏
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // An outstanding pick is answered with null so the Flutter caller is not left waiting.
        pendingPickResult?.success(null)
        pendingPickResult = null
        cancelPulseAnimation()
        removeFlutterContainer()
        sheetOverlay = null
        sheetController?.release()
        sheetController = null
        if (sheet?.get() === this) sheet = null
        super.onDestroy()
        // Does nothing when finish already ran; it covers destruction that did not pass through
        // finish.
        releaseSheetRuntime()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_PICK_IMAGE) {
            val result = pendingPickResult
            // Taken and cleared first, so a late or repeated result finds nothing and is ignored.
            pendingPickResult = null
            if (result == null) return

            val imageUri = data?.data
            // A cancelled pick or a result without a URI counts as success with null, not as an
            // error.
            if (resultCode != Activity.RESULT_OK || imageUri == null) {
                result.success(null)
                return
            }

            try {
                // Copy or open failures become a "pick_image_failed" error carrying the exception
                // message.
                val copiedFile = copyImageToCache(imageUri)
                result.success(mapOf("path" to copiedFile.absolutePath))
            } catch (e: Exception) {
                result.error("pick_image_failed", e.message ?: "pick image failed", null)
            }
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun setSheetBackgroundColor(color: Int) {
        if (backgroundColor == color) return
        backgroundColor = color
        backgroundView?.setBackgroundColor(color)
    }

    fun setBackgroundImage(path: String) {
        val view = backgroundView ?: return
        val normalized = path.trim()
        if (normalized.isEmpty() || normalized == currentImage) return
        currentImage = normalized
        val assetUri = if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            normalized
        } else {
            "file:///android_asset/flutter_assets/assets/images/imgs/$normalized"
        }
        com.bumptech.glide.b_2.u(this)
            .s(assetUri)
            .c()
            .q0(view)
    }

    fun setTouchEnabled(enabled: Boolean) {
        sheetOverlay?.setTouchEnabled(enabled)
    }

    fun setHasTopPadding(hasTopPadding: Boolean) {
        this.hasTopPadding = hasTopPadding
        // The next layout runs applyTopPadding again.
        sheetController?.view?.requestLayout()
    }

    fun pickImage(result: j_2.d_2) {
        // The second caller gets "already_active" while the first request stays pending.
        if (pendingPickResult != null) {
            result.error("already_active", "image picker is already active", null)
            return
        }

        pendingPickResult = result
        val intent = if (Build.VERSION.SDK_INT >= 33) {
            Intent(MediaStore.ACTION_PICK_IMAGES)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
            }
        }.apply {
            type = "image/*"
        }

        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGE)
        } catch (e: Exception) {
            // If no activity can handle the intent, the pending request is cleared so a later pick
            // is allowed.
            pendingPickResult = null
            result.error("pick_image_failed", e.message ?: "pick image failed", null)
        }
    }

    /**
     * x and y are used as given, in the score view's own coordinates. Unknown action names return
     * without sending an event.
     */
    fun dispatchTouch(action: String, x: Float, y: Float) {
        val sheetView = sheetController?.view ?: return
        val eventTime = SystemClock.uptimeMillis()
        val metaState = 0
        val pointerAction = when (action) {
            "down" -> MotionEvent.ACTION_DOWN
            "move" -> MotionEvent.ACTION_MOVE
            "up" -> MotionEvent.ACTION_UP
            "cancel" -> MotionEvent.ACTION_CANCEL
            else -> return
        }

        // Example: a down at time 1000 sets 1000, moves at 1016 and 1032 reuse 1000, and an up
        // resets it to 0; a move with no earlier down starts the gesture at its own time.
        if (pointerAction == MotionEvent.ACTION_DOWN || lastDownTime == 0L) {
            lastDownTime = eventTime
        }

        val motionEvent = MotionEvent.obtain(
            lastDownTime,
            eventTime,
            pointerAction,
            x,
            y,
            metaState
        )
        sheetView.dispatchTouchEvent(motionEvent)
        // The event comes from the shared pool, so it is returned once it has been dispatched.
        motionEvent.recycle()

        if (pointerAction == MotionEvent.ACTION_UP || pointerAction == MotionEvent.ACTION_CANCEL) {
            lastDownTime = 0L
        }
    }

    private fun startPulseAnimation(target: View) {
        // Cancelling first keeps a second call from leaving an old pair of animators running.
        cancelPulseAnimation()
        target.scaleX = 1f
        target.scaleY = 1f

        // Each axis scales 1.00 to 1.04 over 3000 ms and reverses forever, a 6 second cycle; both
        // axes match, so the image grows evenly.
        scaleXAnimator = ObjectAnimator.ofFloat(target, View.SCALE_X, 1.00f, 1.04f).apply {
            duration = 3000
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        scaleYAnimator = ObjectAnimator.ofFloat(target, View.SCALE_Y, 1.00f, 1.04f).apply {
            duration = 3000
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun cancelPulseAnimation() {
        scaleXAnimator?.cancel()
        scaleYAnimator?.cancel()
        scaleXAnimator = null
        scaleYAnimator = null
        backgroundView?.scaleX = 1f
        backgroundView?.scaleY = 1f
    }

    private fun copyImageToCache(uri: Uri): File {
        val mimeType = contentResolver.getType(uri)
        // The extension comes from the MIME type, so image/png gives png; an unknown or blank type
        // falls back to jpg.
        val extension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mimeType)
            ?.takeIf { it.isNotBlank() }
            ?: "jpg"
        // The cacheDir inside File() is still the Activity's cache directory, because the local
        // value is not in scope in its own initializer.
        val cacheDir = File(cacheDir, "background_upload").apply {
            if (!exists()) mkdirs()
        }
        // The millisecond timestamp gives each copy a new name, so a later pick does not overwrite
        // an earlier file.
        val targetFile = File(cacheDir, "background_${System.currentTimeMillis()}.$extension")
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(targetFile).use { output ->
                input.copyTo(output)
            }
        } ?: throw IllegalStateException("open image failed")
        return targetFile
    }

}
