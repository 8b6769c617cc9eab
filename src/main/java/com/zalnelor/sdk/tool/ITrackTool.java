/*
 * Records a named event with string key-value properties, using the given Android Context.
 */
package com.zalnelor.sdk.tool;

import android.content.Context;

import java.util.Map;

public interface ITrackTool {
    void track(Context context, String eventName, Map<String, String> properties);
}
