/*
 * Public static int fields, each copying the view id of the same name, so callers find every view
 * through this one class. They hold plain ints and are not tied to any one layout.
 */
package res;

/** View ids under the names the code uses. */
public final class ViewIds {
    public static final int toolbar = R.id.toolbar;
    public static final int webView = R.id.webView;
    public static final int actionbarTitle = R.id.actionbarTitle;
    public static final int progress = R.id.progress;
    public static final int footer_text = R.id.footer_text;
    public static final int caption_text = R.id.caption_text;
    public static final int scroll_view = R.id.scroll_view;
    public static final int title_text = R.id.title_text;
    public static final int bottom_divider = R.id.bottom_divider;
    public static final int start_button = R.id.start_button;
    public static final int action_button = R.id.action_button;
    public static final int divider = R.id.divider;
    public static final int container = R.id.container;
    public static final int icon = R.id.icon;
    /**
     * icon and first_icon are distinct ids, so a lookup with one never finds a view tagged with
     * the other.
     */
    public static final int first_icon = R.id.first_icon;
    public static final int right_frame = R.id.right_frame;
    public static final int image_view = R.id.image_view;
    public static final int left_frame = R.id.left_frame;
}
