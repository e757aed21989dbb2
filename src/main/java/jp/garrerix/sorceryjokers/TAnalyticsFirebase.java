/*
 * Sends game events to Firebase Analytics. The constructor gets the Firebase instance and then
 * reads a name prefix from the app's manifest meta-data. Custom events and their parameters carry
 * that prefix; content selections are logged with no prefix.
 */
package jp.garrerix.sorceryjokers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class TAnalyticsFirebase extends TAnalyticsBase {
    private FirebaseAnalytics firebaseAnalytics = null;
    private String prefix = "basic_";







    TAnalyticsFirebase( Context context) {
        super(context);
        create( context);
        // getPrefix returns null when the package lookup fails or the key is absent, and then the
        // default "basic_" stays.
        String str=getPrefix(context);
        if ( str != null ) {
            prefix = str;
        }
    }



    private void create( Context context) {
        //Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);


    }

    private String getPrefix( Context context ) {
        final String key = "avg.app_name";

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA );
            Bundle bundle = app.metaData;
            return bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }



    @Override
    public void eventSelectContent(Context context, String ContentID, String ContentName ){
        if ( firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            // Uses the predefined SELECT_CONTENT event, with the ID and name placed in the
            // standard item-id and content-type parameters.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ContentID);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ContentName);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    @Override
    public void event( Context context, String eventname, String valueName ){
        String eventcombi, valcombi;
        // With prefix "basic_", event(ctx, "start", "ch1") logs an event named "basic_start" with
        // the int parameter "basic_ch1" set to 1.
        eventcombi = prefix + eventname;
        valcombi =  prefix + valueName;
        if ( firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(valcombi, 1);
            firebaseAnalytics.logEvent(eventcombi, bundle);
        }
    }

}
