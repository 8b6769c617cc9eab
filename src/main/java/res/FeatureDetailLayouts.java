/*
 * Public static int fields that each copy a layout id; the two web layouts are given as
 * translucent and regular, so a caller picks one by field.
 */
package res;

/** Layout ids under the names the code uses. */
public final class FeatureDetailLayouts {
    public static final int mainActivity = R.layout.activity_main;
    public static final int commonLogoutDialog = R.layout.common_logout_dialog;
    public static final int feature_detail = R.layout.feature_detail;
    public static final int translucent = R.layout.activity_web_translucent;
    public static final int regular = R.layout.activity_web;
}
