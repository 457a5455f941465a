package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance, which is not served here. It holds the page's
 * Context and keeps the events that the page's components fire, in order, for the page to read.
 */
public class UniSDKInstance {

    private final Context mContext;
    private final List<Map.Entry<String, Map<String, Object>>> mEvents = new ArrayList<>();

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mEvents.add(new AbstractMap.SimpleEntry<>(type, params));
    }

    /** The events fired so far, oldest first: each a type and its params. */
    public List<Map.Entry<String, Map<String, Object>>> getEvents() {
        return mEvents;
    }
}
