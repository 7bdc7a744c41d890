package com.mirivex.indoor.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Subclass this to receive positions and notification results that the service sends as local
 * broadcasts on KEY_INTENT.
 */
public abstract class IndoorLocationBroadcast extends BroadcastReceiver {
    public static final String KEY_INTENT = "OYM_INTENT_INDOORLOCATIONBROADCAST";
    static final String KEY_TYPE = "OYM_KEY_JSON_TYPE";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing type extra makes the switch throw. That, and any parsing error, is logged
            // and the intent is dropped. Unknown types are ignored.
            switch (intent.getStringExtra(KEY_TYPE)) {
                case IndoorLocation.JSON_TYPE:
                    IndoorLocation il = IndoorLocation.fromIntent(intent);
                    onReceive(il);
                    break;
                case NotificationResult.JSON_TYPE:
                    NotificationResult nr = NotificationResult.fromIntent(intent);
                    onReceive(nr);
                    break;
            }
        } catch (Exception ex) {
            Log.e("ILB", "Problem", ex);
        }
    }

    /**
     * Called when a new position is available from the indoor service
     * @param il Received position
     */
    public abstract void onReceive(IndoorLocation il);
    /**
     * Called when a NotificationResult is available from the indoor service
     * @param nr Received NotificationResult
     */
    public abstract void onReceive(NotificationResult nr);
}
