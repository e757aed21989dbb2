package jp.garrerix.sorceryjokers;

import android.content.Context;

/**
 * Analytics calls that do nothing; TAnalyticsFirebase overrides both event methods, so callers use
 * one type either way.
 */
public class TAnalyticsBase {
    TAnalyticsBase( Context context) {
    }
    public void eventSelectContent(Context context, String ContentID, String ContentName ){
    }
    public void event( Context context, String eventname, String valueName ){
    }

}
