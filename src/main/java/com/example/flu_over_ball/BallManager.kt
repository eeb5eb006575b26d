/*
 * Keeps one floating window over other apps that shows a time, a value and a unit, and lets the
 * user drag it, dock it to a side or tap it. attach must run first because it stores the context
 * and resources, and registers the lifecycle callbacks that track whether an app activity is
 * resumed. show inflates the ball layout and adds it through WindowManager; onTouch then moves the
 * window by changing its layout params. On release, dockToEdge or onTapped may swap between the
 * ball and edge layouts, and snapToSide animates x. A non-null windowManager means a view is on
 * screen, while atEdge and onRightSide choose which layout and edge arrow appear.
 */
package com.example.flu_over_ball

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

/**
 * Obtained through getInstance, and set as the touch listener of whichever layout is currently
 * added, so one object drives both the ball view and the edge view.
 */
class BallManager: View.OnTouchListener {
    var tag = "BallManager"

    /**
     * Set in attach; onTapped and dockToEdge use it to inflate and start activities, so before
     * attach they throw and the exception is only logged.
     */
    private lateinit var context: Context

    /**
     * Set in attach and dereferenced with !! by dpToPx and both bar-height lookups.
     */
    private var resources: Resources? = null

    /**
     * Non-null only while a view is added; show and destroy clear it, and onTouch and
     * onConfigChanged return early while it is null.
     */
    private var windowManager: WindowManager? = null

    /**
     * Replaced by a freshly inflated ball or edge layout on every swap, so any reference held
     * elsewhere can point at a removed view.
     */
    private lateinit var flutterView: View

    /**
     * Raw screen coordinates of the drag anchor, set on ACTION_DOWN and moved to the current point
     * after every applied move.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * y target read by applyAnimationFrame; dockToEdge sets it to params.y just before snapToSide
     * reads startY from the same field, so y ends where it starts.
     */
    private var lastY = 0

    /**
     * Becomes true once the drag threshold is crossed, and decides on release whether the gesture
     * docks or counts as a tap.
     */
    private var moved = false

    /**
     * Set when a drag is clamped at a side border while moving toward it, and cleared only by
     * onTapped and destroy; it selects the edge layout.
     */
    private var atEdge = false

    private var onRightSide = false // x> 0 , at right side

    /**
     * Kept so destroy can unregister the same instance that attach registered.
     */
    private lateinit var callBack: Application.ActivityLifecycleCallbacks

    /**
     * Fallback, in dp, used when the system navigation-bar dimen is not found.
     */
    private val defaultNavBarHeightDp = 48

    private val defaultStatusBarHeightDp = 25


    /**
     * -1 means not looked up yet; after the first success the value is cached, so later rotations
     * reuse it.
     */
    private var statusBarHeightPx = -1

    private var navBarHeightPx = -1

    companion object {

        /**
         * Held in the companion, so it is shared by every caller; show sets it before adding the
         * view and resets it if show fails.
         */
        private var isShowing : Boolean = false

        /**
         * Written only by LifecycleCallbacks; onTapped skips relaunching the app while it is true.
         */
        private var isResumed : Boolean = false

        fun isResumed() = isResumed

        fun isShowing() = isShowing

        fun setShowing(value: Boolean) {
            isShowing = value
        }

        fun setResumed(value: Boolean) {
            isResumed = value
        }

        // 浮点透明度 (0-1)
        const val dimmedAlpha = 0.8f

        @Volatile private var instance: BallManager? = null

        /**
         * Runs on every tick of the snapToSide animator. For example, startX -100, endX 400 and
         * fraction 0.5 give x = -100 + 250 = 150; y moves from startY toward ball.lastY in the
         * same way.
         */
        private fun applyAnimationFrame(
            params: WindowManager.LayoutParams,
            startX: Int,
            endX: Int,
            startY: Int,
            ball: BallManager,
            animator: ValueAnimator,
        ) {
            // The animator is built with ofFloat, so animatedValue is a Float running from 0 to 1.
            val fraction = animator.animatedValue as Float

            // 平滑插值 X 轴
            params.x = startX + ((endX - startX) * fraction).toInt()
            // Y 轴插值到 lastY
            params.y = startY + ((ball.lastY - startY) * fraction).toInt()
            // 更新窗口布局
            ball.windowManager!!.updateViewLayout(
                ball.flutterView,
                params
            )
        }

        fun getInstance(): BallManager {
            // Second null check inside the lock stops two threads that both saw null from creating
            // two instances.
            return instance ?: synchronized(this) {
                instance ?: BallManager().also { instance = it }
            }
        }
    }

    /**
     * Must run before show or any touch, since context, resources and callBack are only set here.
     */
    fun attach(application: Application) {
        this.context = application
        callBack = LifecycleCallbacks()
        application.registerActivityLifecycleCallbacks(callBack)
        this.resources = application.resources
    }

    /**
     * Removes any view added earlier before inflating a new one, so repeated calls do not stack
     * windows.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun show(context: Context) {
        try {
            windowManager?.apply {
                removeView(flutterView)
                windowManager = null
            }

            // Inflated with a null parent; its window params come only from addView below.
            flutterView = LayoutInflater.from(context).inflate(R.layout.flu_over_ball, null)
            isShowing = true

            flutterView.run {
                fitsSystemWindows = true
                isFocusable = true
                isFocusableInTouchMode = true
            }

            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            this.windowManager = windowManager

            val apiVersion = Build.VERSION.SDK_INT

            // TYPE_APPLICATION_OVERLAY is used from O on, and TYPE_PHONE before; the flags come
            // from OverlayConfig.
            val layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                if (apiVersion >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                },
                OverlayConfig.windowFlags,
                PixelFormat.TRANSLUCENT,
            )

            // Android S 以上使用默认 flags 时降低透明度
            if (apiVersion >= Build.VERSION_CODES.S && OverlayConfig.windowFlags == OverlayConfig.defaultFlags ) {
                // Only applied on S and later, and only while the flags equal
                // OverlayConfig.defaultFlags.
                layoutParams.alpha = dimmedAlpha // 浮点透明度 (0-1)
            }
            flutterView.setOnTouchListener(this)

            val screenW = getScreenWidth()
            val wwidth = OverlayConfig.width

            // The view is not laid out yet, so this width is 0 here and is only logged.
            val fw = flutterView.width

            // Starts at the left border when OverlayConfig.width equals the view width; with
            // screenW 1080 and width 200, x = -440.
            val posX = - (screenW - wwidth) / 2
            Log.d(tag, "open fw=$fw" + " screenW=$screenW wwidth=$wwidth")
            layoutParams.x = posX

            windowManager.addView(flutterView, layoutParams)

            // Runs after addView so the content is filled into the view that is on screen.
            updateContent(context)
        } catch(e: Exception) {
            Log.e(tag, e.toString())
            // The view is not on screen, so the ball is not showing and there is nothing to remove.
            isShowing = false
            windowManager = null
        }
    }

    /**
     * Clears state, removes the view, stops OverlayService and unregisters the callbacks in that
     * order; if an early step throws, the later steps are skipped and the error is only logged.
     */
    fun destroy(application: Application) {
        try {
            setShowing(false)
            isResumed = false
            atEdge = false
            onRightSide = false
            windowManager?.apply {
                removeView(flutterView)
                windowManager = null
            }

            stopOverlayService(application)

            application.unregisterActivityLifecycleCallbacks(callBack)
        } catch(e: Exception) {
            Log.e(tag, e.toString())
        }
    }

    /**
     * At the edge, only the edge background and arrows are refreshed; otherwise the background
     * comes from OverlayConfig, either a drawable resource or a rounded rectangle in the level
     * colour. The arrow, the texts and their colour are applied in both cases.
     */
    fun updateContent(context: Context?) {
        if (context == null) {
            return
        }
        try {
            if (atEdge) {
                updateEdgeViews()
            } else {
                if (OverlayConfig.INSTANCE.isPrimaryBackground) {
                    if (OverlayConfig.INSTANCE.isPartnerPackage) {
                        flutterView.setBackgroundResource(R.drawable.overlayer_primary_cofoe_bg)
                    } else {
                        flutterView.setBackgroundResource(R.drawable.overlayer_primary_bg)
                    }
                } else {
                    val lc =
                        if (OverlayConfig.INSTANCE.isPrimaryBackground) {
                            0
                        } else {
                            ContextCompat.getColor(context, OverlayConfig.INSTANCE.levelColor)
                        }

                    // 圆角背景 + 半透明边框
                    val background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        val edgeRadius = 29
                        // Corner radius 29 dp and stroke 2 dp, converted with the screen density.
                        cornerRadius = dpToPx(edgeRadius).toFloat()
                        setColor(lc)
                        val strokeColor = ColorUtils.setAlphaComponent(lc, 191) // 75% opacity
                        val strokeWidth = 2
                        val strokeWidthPx = dpToPx(strokeWidth)
                        setStroke(strokeWidthPx, strokeColor)
                    }
                    flutterView.background = background
                }
            }

            val ivArrow = flutterView.findViewById<ImageView>(R.id.iv_arrow)
            ivArrow.visibility = if (OverlayConfig.INSTANCE.arrowIcon != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
            OverlayConfig.INSTANCE.arrowIcon?.let { ivArrow.setBackgroundResource(it) }

            // Text is drawn at alpha 127 of 255, about half opacity, only when status equals
            // "disconnectSmall".
            val isDisConnectSmall = ("disconnectSmall" == OverlayConfig.status)

            // 断连时文字为半透明白色
            val color = if(isDisConnectSmall) {
                ColorUtils.setAlphaComponent(Color.WHITE, 127)
            } else {
                Color.WHITE
            }

            // time value
            val tvTime = flutterView.findViewById<TextView>(R.id.tv_time)
            // An empty time string hides the time view instead of showing a blank line.
            tvTime.visibility = if (OverlayConfig.timeText.isEmpty()) View.GONE
            else View.VISIBLE
            tvTime.text = OverlayConfig.timeText
            tvTime.setTextColor(color)

            // value:11.1
            val tvGlucose = flutterView.findViewById<TextView>(R.id.tv_glucose)
            tvGlucose.visibility = if (OverlayConfig.value.isEmpty()) View.GONE
            else View.VISIBLE
            tvGlucose.text =  OverlayConfig.value
            tvGlucose.setTextColor(color)


            val ivOffline = flutterView.findViewById<ImageView>(R.id.iv_offline)
            // The offline icon is always hidden here, even though its drawable is set.
            ivOffline.visibility = View.GONE
            ivOffline.setBackgroundResource(R.drawable.glu_reconnection_opacity)

            val llRight = flutterView.findViewById<View>(R.id.ll_right)
            llRight.visibility = if (OverlayConfig.INSTANCE.isReadingValid) View.VISIBLE
            else View.GONE

            val tvUnit = flutterView.findViewById<TextView>(R.id.tv_unit)
            // Unit visibility follows whether value is empty, not the unit text.
            tvUnit.visibility = if (OverlayConfig.value.isEmpty()) View.GONE
            else View.VISIBLE

            tvUnit.text = OverlayConfig.glucoseUnit
            tvUnit.setTextColor(color)

        } catch(e: Exception) {
            Log.e(tag, e.toString())
        }
    }

    /**
     * On the right side the left arrow shows, and otherwise the right arrow shows; nullable
     * lookups skip arrows missing from the layout.
     */
    private fun updateEdgeViews() {
        try {
            if (atEdge) {
                flutterView.setBackgroundResource(OverlayConfig.INSTANCE.levelBackground)
                val ivEdgeLeftView =
                    flutterView.findViewById<ImageView?>(R.id.iv_edge_left)
                val ivEdgeRightView =
                    flutterView.findViewById<ImageView?>(R.id.iv_edge_right)

                ivEdgeRightView?.visibility = if ( !onRightSide ) View.VISIBLE else View.GONE

                ivEdgeLeftView?.visibility = if ( onRightSide ) View.VISIBLE else View.GONE
            }
        } catch(e: Exception) {
            Log.e(tag, e.toString())
        }

    }


    /**
     * Truncates toward zero; at density 2.75, 29 dp gives 79.75 and so 79 px.
     */
    private fun dpToPx(dp: Int):Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources!!.displayMetrics
        ).toInt()
    }


    // 触摸拖动
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Returning false lets the touch pass on when no view is added or the overlay is disabled.
        if (windowManager == null || !OverlayConfig.INSTANCE.isEnabled) return false

        val lp = flutterView.layoutParams as WindowManager.LayoutParams

        // Read on every event; the bar heights come from the cache after the first lookup.
        val screenW: Int = getScreenWidth()
        val screenH: Int = getScreenHeight()
        val statusBarH: Int = getStatusBarHeight()
        val navBarH: Int = getNavBarHeight()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                moved = false
                downX = event.rawX
                downY = event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                try {
                    val fw = flutterView.width
                    val fh = flutterView.height
                    var dx = (event.rawX - downX)
                    val dy = (event.rawY - downY)

                    // 20f is a squared distance, so the drag starts once the finger is about 4.5 px
                    // from where it went down. Smaller jitter still counts as a tap on ACTION_UP.
                    if (!moved && dx * dx + dy * dy >= 20f) {
                        moved = true
                    }
                    if (moved) {
                        var newX = lp.x + dx.toInt()
                        var newY = lp.y + dy.toInt()

                        // Decided from the unclamped x, so it reflects which half of the screen
                        // the finger pushed toward.
                        onRightSide = newX > 0

                        // 边界限制，只允许拖拽到半隐藏到屏幕边沿
                        val borderRight = (screenW - fw) / 2
                        if (newX >= borderRight) {
                            newX = borderRight
                            // atEdge is set only when the finger moves toward this side, so being
                            // clamped while moving away does not dock to the edge.
                            if (dx > 0) {
                                if (!atEdge) {
                                    atEdge = true
                                }
                            }
                        }
                        val borderLeft = -(screenW - fw) / 2
                        if (newX <= borderLeft) {
                            newX = borderLeft
                            if (dx < 0) {
                                if (!atEdge) {
                                    atEdge = true
                                }
                            }
                        }

                        // With screenH 2400, fh 200, status bar 80 and nav bar 130: maxLimitY =
                        // 1100, and the lowest y is 80 - 1035 = -955.
                        val maxLimitY = (screenH - fh) / 2
                        if (newY >= maxLimitY) newY = maxLimitY
                        val minLimitY = -(screenH - fh - navBarH) / 2
                        if (newY <= statusBarH + minLimitY) newY = statusBarH + minLimitY



                        lp.x = newX
                        lp.y = newY
                        windowManager!!.updateViewLayout(flutterView, lp)

                        // Once dragging, the anchor moves with each event, so dx and dy are
                        // per-event deltas that are added onto lp.x and lp.y.
                        downX = event.rawX
                        downY = event.rawY
                    }
                } catch (e: Exception) {
                    Log.e(tag, e.toString())
                }
            }

            // Release returns dockToEdge, which always returns true, after a drag, and onTapped's
            // result after a tap.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> return if (moved) {
                dockToEdge(lp)
            } else {
                onTapped(lp)
            }
        }
        return false
    }


    // 更新容器大小
    fun onConfigChanged(newConfig: Configuration) {
        if (windowManager == null) return

        try {
            val screenW: Int = getScreenWidth()
            var screenH: Int = getScreenHeight()
            val statusBarH: Int = getStatusBarHeight()
            val navBarH: Int = getNavBarHeight()

            val fw = flutterView.width
            val fh = flutterView.height

            val lp = flutterView.layoutParams as WindowManager.LayoutParams
            var newX = lp.x
            var newY = lp.y

            Log.d("Overlay", "Overlay: fw=$fw screenW=$screenW screenH=$screenH" +
                    " statusBarH=$statusBarH navBarH=$navBarH paramsX=$newX paramsY=$newY")
            when (newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    Log.d("Overlay", "onConfigurationChanged: 横屏")
                    val screenWidth = getScreenWidth()
                    // A non-negative x becomes positive here, so the following negative check
                    // cannot undo it.
                    if (newX >= 0) {
                        newX = (screenWidth - fw) / 2
                    }
                    if (newX < 0) {
                        newX = -(screenWidth - fw) / 2
                    }
                }

                Configuration.ORIENTATION_PORTRAIT -> {
                    Log.d("Overlay", "onConfigurationChanged: 竖屏")
                    val screenWidth = getScreenWidth()
                    screenH = getScreenHeight()
                    if (newX >= 0) {
                        newX = (screenWidth - fw) / 2
                    }
                    if (newX < 0) {
                        newX = -(screenWidth - fw) / 2
                    }
                }

            }

            val maxLimitY = (screenH - fh)/2
            if (newY >= maxLimitY) newY = maxLimitY
            val minLimitY = -(screenH - fh - navBarH)/2
            if (newY <= statusBarH + minLimitY) newY = statusBarH + minLimitY

            lp.x = newX
            lp.y = newY
            windowManager!!.updateViewLayout(flutterView, lp)
        } catch (e: Exception) {
            Log.e(tag, e.toString())
        }
    }

    /**
     * Looks up the system dimen by name once and falls back to 25 dp; if the lookup throws, -1 is
     * returned and the lookup is tried again next time.
     */
    private fun getStatusBarHeight(): Int {
        try {
            if (statusBarHeightPx == -1) {
                val resourceId =
                    resources!!.getIdentifier("status_bar_height", "dimen", "android")
                statusBarHeightPx = if (resourceId > 0) {
                    resources!!.getDimensionPixelSize(resourceId)
                } else {
                    dpToPx(defaultStatusBarHeightDp)
                }
            }
        } catch(e: Exception) {
            Log.e(tag, e.toString())
        }

        return statusBarHeightPx
    }


    /**
     * Same caching as the status bar, with a 48 dp fallback.
     */
    private fun getNavBarHeight(): Int {
        try {
            if (navBarHeightPx == -1) {
                val resourceId =
                    resources!!.getIdentifier("navigation_bar_height", "dimen", "android")
                Log.d(
                    "Overlay",
                    "Overlay navigationBarHeightPx: $resourceId"
                )
                navBarHeightPx = if (resourceId > 0) {
                    resources!!.getDimensionPixelSize(resourceId)
                } else {
                    dpToPx(defaultNavBarHeightDp)
                }
            }
        } catch(e: Exception) {
            Log.e(tag, e.toString())
        }

        return navBarHeightPx
    }

    /**
     * getRealMetrics gives the full display size including system bars, and the !! requires a view
     * to be added.
     */
    private fun getScreenWidth(): Int {
        val display = windowManager!!.defaultDisplay
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics) // true 屏幕物理尺寸
        return metrics.widthPixels
    }

    private fun getScreenHeight(): Int {
        val display = windowManager!!.defaultDisplay
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics) // true 屏幕物理尺寸
        return metrics.heightPixels
    }



    /** 吸附到左/右边，采用动画</p>
     * @param params */
    private fun dockToEdge(params: WindowManager.LayoutParams): Boolean {
        try {
            lastY = params.y

            if (OverlayConfig.positionGravity != "none") {
                if (atEdge) {
                    windowManager!!.removeView(flutterView)
                    flutterView = LayoutInflater.from(context).inflate(R.layout.flu_over_edge, null)
                    flutterView.setOnTouchListener(this@BallManager)
                    // The same params object is kept, so the snap animation keeps mutating the
                    // params used by the re-added view.
                    flutterView.layoutParams = params
                    updateEdgeViews()
                    windowManager!!.addView(flutterView, params)
                }
                snapToSide(params)
            }
            moved = false
        } catch(e: Exception) {
            Log.d(tag, e.toString())
        }

        return true
    }

    /** 点击展开 */
    private fun onTapped(params: WindowManager.LayoutParams): Boolean {
        try {
            if (atEdge) {
                windowManager!!.removeView(flutterView)
                flutterView = LayoutInflater.from(context).inflate(R.layout.flu_over_ball, null)
                flutterView.setOnTouchListener(this@BallManager)
                atEdge = false

                // Content is filled before addView, on the view that was just inflated.
                updateContent(context)
                windowManager!!.addView(flutterView, params)

                return false
            } else {
                if (isResumed) return true
                // app is not in focus, have to bring up
                val it = Intent()
                // bring app to focus
                it.setClassName(OverlayConfig.packageName, OverlayConfig.className)
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Needed because the context is the Application, and starting an activity from a
                // non-activity context requires a new task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
            }

            return false
        } catch(e: Exception) {
            Log.e(tag, e.toString())
        }
        return false

    }

    /** 吸附到左/右边，采用动画</p>
     * @param params */
    private fun snapToSide(params: WindowManager.LayoutParams) {
        try {
            val startX: Int = params.x // 从拖拽结束的位置开始
            val startY: Int = params.y
            val endX: Int = when (OverlayConfig.positionGravity) {

                "auto" -> {
                    val screenW: Int = getScreenWidth()
                    val fw: Int = flutterView.width
                    if (params.x < 0) -(screenW - fw) / 2 else (screenW - fw) / 2
                }

                // x is an offset from the screen centre, as in the drag clamp.
                "left" -> {
                    -(getScreenWidth() - flutterView.width) / 2
                }

                "right" -> {
                    (getScreenWidth() - flutterView.width) / 2
                }

                else -> params.x
            } // 默认使用拖拽的 X

            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = 200

            animator.addUpdateListener { anim ->
                applyAnimationFrame(
                    params = params,
                    startX = startX,
                    endX = endX,
                    startY = startY,
                    ball = this,
                    animator = anim
                )
            }

            animator.start()
        } catch(e: Exception) {
            Log.e(tag, e.toString())
        }

    }

    /**
     * onActivityResumed sets the flag and pausing, creating or starting an activity clears it. An
     * activity that is saved, stopped or destroyed after the next one resumed leaves it set.
     */
    class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        /**
         * For a switch from A to B, A pauses (false), B is created and started (false), and then B
         * resumes (true).
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            setResumed(false)
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
            setResumed(false)
        }

        override fun onActivityResumed(activity: Activity) {
            setResumed(true)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
            setResumed(false)
        }

        override fun onActivityStopped(activity: Activity) {
        }

    }

    private fun stopOverlayService(context: Context?) {
        // A null context makes this a no-op.
        context?.stopService(Intent(context, OverlayService::class.java))
    }
}
