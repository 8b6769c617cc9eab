/*
 * Exposes the generated res.R styleable arrays under fixed names. Each STATE_FLAG value is the
 * index of stateFlag within its array, for reading TypedArray results.
 */
package widget;

import res.R;

/** The click views' styleable attributes (res/values/attrs.xml). */
public final class Styleable {
    public static final int[] IMAGE_CLICK_VIEW = R.styleable.RyWidgetImageClickView;
    public static final int IMAGE_CLICK_VIEW_STATE_FLAG = R.styleable.RyWidgetImageClickView_stateFlag;
    public static final int[] TEXT_CLICK_VIEW = R.styleable.RyWidgetTextClickView;
    public static final int TEXT_CLICK_VIEW_STATE_FLAG = R.styleable.RyWidgetTextClickView_stateFlag;
}
