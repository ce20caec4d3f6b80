/*
 * Wraps a parsed JSON object so the analytics store can read an event's id and write it back as
 * JSON text; parse throws JSONException on text that is not a JSON object.
 */
package com.solroro.aps;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: its JSON object, stored as its JSON text.
 */
final class APSAnalyticsEvent
{
    private final JSONObject json;

    private APSAnalyticsEvent(JSONObject json)
    {
        this.json = json;
    }

    static APSAnalyticsEvent parse(String text) throws JSONException
    {
        return new APSAnalyticsEvent(new JSONObject(text));
    }

    String getId()
    {
        // Gives null when the object has no id.
        return json.optString("id", null);
    }

    @Override
    public String toString()
    {
        return json.toString();
    }
}
