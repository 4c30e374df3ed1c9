/*
 * Handles a broadcast by only logging that the custom push handler ran. The intent and its extras
 * are never read.
 */
package co.velroria.velroria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VelroRiaReceiver extends BroadcastReceiver {

    private static final String TAG = "VelroRiaReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(TAG, "Executou o push customizado");
        } catch (Exception e) {
            Log.d(TAG, "JSONException: " + e.getMessage());
        }
    }
}
