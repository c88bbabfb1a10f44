/*
 * Pauses the export job named by the broadcast's "job" extra, but only when that job is the one
 * currently active.
 */
package kr.mirivik.facephoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BatchPauseReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("job");
        if (id != null && id.equals(BatchExport.active(context))) BatchExport.pause(context, id);
    }
}
