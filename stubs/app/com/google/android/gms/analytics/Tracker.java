// Stand-in for Google Analytics' Tracker: each hit sent is kept in memory with the current screen; nothing leaves the app.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker(String trackingId)
    {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit)
    {
        Map<String, String> kept = new HashMap<>(hit);
        kept.put("tid", trackingId);
        kept.put("screen", screenName);
        hits.add(kept);
    }

    public synchronized List<Map<String, String>> getHits()
    {
        return new ArrayList<>(hits);
    }
}
