/*
 * Text view with press-and-release touch handling that tints a drawable rather than the view
 * itself. onTouchEvent updates pressed on each event, and on UP it clicks only when the touch is
 * still inside, the view is enabled and the 400 ms cooldown has passed. The cooldown is skipped
 * when stateFlag, read from XML in the two-argument constructor, is true. After every event
 * updateDrawableColor applies the pressed or transparent filter.
 */
package com.telnotra.rypeilian.ryWidgetView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import widget.Styleable;

/**
 * 带背景色的 TextView 按下
 */
public class RyWidgetTextClickView extends AppCompatTextView {
    private Context context = null;

    private final int pressedColor = Color.parseColor("#40000000"); // 按下时的颜色
    private final int normalColor = Color.parseColor("#00000000");  // 默认颜色

    private boolean pressed  = false; // 按下状态
    /**
     * Set at construction, so a release within 400 ms of creation is refused unless stateFlag is
     * true.
     */
    private long    lastClickTime = System.currentTimeMillis(); // 上次点击时间
    private final long   clickInterval = 400;  // 点击冷却时间
    private boolean stateFlag = false; // 为 true 时跳过冷却时间

    public RyWidgetTextClickView(Context context) {
        super(context);
        initView(context);
    }

    public RyWidgetTextClickView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 加载自定义属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.TEXT_CLICK_VIEW);
        // Only this constructor reads the attribute; views built in code keep stateFlag false and
        // always use the cooldown.
        stateFlag = typedArray.getBoolean(Styleable.TEXT_CLICK_VIEW_STATE_FLAG, stateFlag);

        // 释放资源
        typedArray.recycle();

        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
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

        // Stored even when the click is refused, so taps every 300 ms keep being refused until a
        // gap over 400 ms occurs.
        lastClickTime = currentTime;
        return allowed;
    }

    /**
     * Tints only the first non-null compound drawable, taken in left, top, right, bottom order.
     * The background is tinted only when all four are null. SRC_ATOP keeps the tint within the
     * drawable's opaque pixels. Example: with only a right drawable, index 2 gets the filter and
     * the background is left alone.
     */
    private void updateDrawableColor(boolean isPressed) {
        if (getCompoundDrawables() != null) {
            for (int i = 0; i < getCompoundDrawables().length; i++) {
                if (getCompoundDrawables()[i] != null) {
                    getCompoundDrawables()[i].setColorFilter(isPressed ? pressedColor : normalColor, PorterDuff.Mode.SRC_ATOP);
                    // Returning here is what keeps the background untinted whenever any compound
                    // drawable exists.
                    return;
                }
            }

            // 尝试设置背景色
            if (getBackground() != null) {
                getBackground().setColorFilter(isPressed ? pressedColor : normalColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // 检查触摸点是否在组件范围内
                final boolean isInTextView = event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight();
                // Leaving the bounds clears pressed, so a lift outside the view does not click.
                pressed = isInTextView;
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

            // Other actions, such as ACTION_CANCEL, drop the press without clicking.
            default:
                pressed = false;
                break;
        }

        // 根据按下状态更新颜色滤镜
        updateDrawableColor(pressed);

        // 返回 true 以消费掉事件
        return true;
    }
}
