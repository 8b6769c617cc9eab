/*
 * Image view that tints itself while pressed and fires a click only on release, throttled by a
 * cooldown. onTouchEvent tracks pressed through DOWN, MOVE and UP and reapplies the color filter
 * after every event. On UP it calls performClick only if the touch ended inside the view, the view
 * is enabled and isClickAllowed passes. The XML attribute read in the two-argument constructor
 * sets stateFlag, which skips the cooldown.
 */
package com.telnotra.rypeilian.ryWidgetView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import widget.Styleable;

/**
 * 带背景色的 ImageView 按下
 */
public class RyWidgetImageClickView extends AppCompatImageView {
    private Context context = null;

    private final int pressedColor = Color.parseColor("#40000000"); // 按下时的颜色
    private final int normalColor = Color.parseColor("#00000000");  // 默认颜色

    private boolean pressed  = false; // 按下状态
    /**
     * Set at construction, so a release within 400 ms of creating the view is rejected while the
     * cooldown applies.
     */
    private long    lastClickTime = System.currentTimeMillis(); // 上次点击时间
    private final long   clickInterval = 400;  // 点击冷却时间
    private boolean stateFlag = false; // 为 true 时跳过冷却时间

    public RyWidgetImageClickView(Context context) {
        super(context);
        initView(context);
    }

    public RyWidgetImageClickView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 加载自定义属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.IMAGE_CLICK_VIEW);
        stateFlag = typedArray.getBoolean(Styleable.IMAGE_CLICK_VIEW_STATE_FLAG, stateFlag);

        // 释放资源
        typedArray.recycle();

        initView(context);
    }

    private void initView(Context context) {
        // 设置 ImageView 可点击
        setClickable(true);
    }

    /**
     * 检查是否允许点击（基于 stateFlag 和时间间隔）
     * 如果 stateFlag 为 true 则直接返回 true
     * 如果 stateFlag 为 false，检查距上次点击的时间间隔，并记录本次时间
     */
    private boolean isClickAllowed() {
        // 如果状态标志为 true (跳过冷却时间)，直接返回可点击
        if (stateFlag) {
            return true;
        }

        // 否则检查时间间隔
        long currentTime = System.currentTimeMillis();
        boolean allowed = currentTime - lastClickTime > clickInterval;

        // Updated even when the click is refused, so each gap is measured from the previous
        // release rather than the last accepted one: with an accepted click at 0 ms, releases at
        // 300 and 600 ms are both refused, since each gap is 300, not over 400.
        lastClickTime = currentTime;
        return allowed;
    }

    /**
     * 改变图已填充颜色
     */
    private void updateColorFilter(boolean isPressed) {
        setColorFilter(isPressed ? pressedColor : normalColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // 检查触摸点是否在组件范围内
                final boolean isInImageView = event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight();
                // Sliding out clears pressed, so lifting outside does not click; sliding back in
                // sets it again.
                pressed = isInImageView;
                break;

            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;

            case MotionEvent.ACTION_UP:
                // 检查是否允许点击（状态和冷却时间）
                if (pressed && isEnabled() && isClickAllowed()) {
                    performClick();
                }
                pressed = false;
                break;

            // Any other action, such as ACTION_CANCEL, drops the press without clicking and clears
            // the tint.
            default:
                pressed = false;
                break;
        }

        // 根据按下状态更新颜色滤镜
        updateColorFilter(pressed);

        // 返回 true 以消费掉事件
        return true;
    }
}
