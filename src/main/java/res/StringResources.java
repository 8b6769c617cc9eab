/*
 * Three public static int fields that copy the feature detail title, subtitle and description
 * string ids for callers to pass on.
 */
package res;

/** String ids under the names the code uses. */
public final class StringResources {
    public static final int feature_detail_title = R.string.feature_detail_title;
    public static final int feature_detail_subtitle = R.string.feature_detail_subtitle;
    public static final int feature_detail_description = R.string.feature_detail_description;
}
