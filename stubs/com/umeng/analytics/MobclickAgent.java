package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Umeng's MobclickAgent (analytics service, not rebuilt): keeps each event it is given. */
public final class MobclickAgent {
    public enum PageMode { AUTO }

    public static PageMode pageMode;
    /** Each event as its id, then its attributes when it has some. */
    public static final List<Object[]> events = new ArrayList<>();

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void onEvent(Context context, String eventId) {
        events.add(new Object[]{eventId});
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        events.add(new Object[]{eventId, map});
    }
}
