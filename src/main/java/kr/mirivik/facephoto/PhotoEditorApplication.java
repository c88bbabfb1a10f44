/*
 * Watches for incoming calls while an ordinary activity is in front and shows an answer or reject
 * dialog on it. Lifecycle callbacks record the resumed activity and post poll on the main handler.
 * poll fetches "/incoming" on a single background thread and reschedules itself. Results and
 * replies are checked against the session marker taken when the request began, so a response from
 * a replaced session is dropped. visible, prompt, shown and inFlight are read and written only on
 * the main thread.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PhotoEditorApplication extends Application
    implements Application.ActivityLifecycleCallbacks
{
    private final Handler ui = new Handler (Looper.getMainLooper ());
    /**
     * One thread, so polls and answer requests run one at a time in the order they were submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor ();
    private PhotoCallApi api;
    private Activity visible;
    private AlertDialog prompt;
    private String shown;
    /**
     * True from the moment a poll is queued until its result is handled, so polls never overlap.
     */
    private boolean inFlight;
    /**
     * Kept in a field so removeCallbacks cancels the same Runnable that was posted.
     */
    private final Runnable check = this::poll;

    @Override public void onCreate ()
    {
        super.onCreate ();
        api = new PhotoCallApi (this);
        registerActivityLifecycleCallbacks (this);
    }

    @Override public void onActivityResumed (Activity activity)
    {
        // Call screens never become visible, so no prompt is shown over them and polling stays
        // stopped while they are in front.
        if (activity instanceof PhotoCallsActivity ||
            activity instanceof PhotoCallMediaActivity) return;
        visible = activity;
        if (api.hasSession ())
        {
            // Removing first keeps at most one pending check.
            ui.removeCallbacks (check);
            ui.post (check);
        }
    }

    @Override public void onActivityPaused (Activity activity)
    {
        if (visible == activity)
        {
            visible = null;
            ui.removeCallbacks (check);
            // Clearing shown when a dialog was open lets the same call be prompted again on the
            // next resumed activity.
            if (prompt != null && prompt.isShowing ()) shown = null;
            dismiss ();
        }
    }

    @Override public void onActivityCreated (Activity activity, Bundle state) {}
    @Override public void onActivityStarted (Activity activity) {}
    @Override public void onActivityStopped (Activity activity) {}
    @Override public void onActivitySaveInstanceState (Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed (Activity activity) {}

    private void poll ()
    {
        Activity watched = visible;
        if (watched == null || inFlight || !api.hasSession ()) return;
        inFlight = true;
        String requestMarker = api.sessionMarker ();
        network.execute (() -> {
            JSONObject result = null;
            try { result = api.get ("/incoming"); }
            catch (PhotoCallApi.Failure failure)
            {
                // A 401 clears the session only if clearIfCurrent accepts the marker this request
                // used. The main-thread step then drops the dialog and push state only if no new
                // session has appeared.
                if (failure.status == 401 && api.clearIfCurrent (requestMarker))
                {
                    ReleasePush.syncCallTokenPolicy (this);
                    ui.post (() -> {
                        if (!api.hasSession ())
                        {
                            dismiss ();
                            shown = null;
                            PhotoCallPush.clear (this);
                        }
                    });
                }
            }
            catch (Exception ignored) {}
            JSONObject finalResult = result;
            // Other errors leave result null.
            ui.post (() -> {
                // Reset before the early return, so a later resume can poll again.
                inFlight = false;
                if (visible == null || !api.hasSession ()) return;
                // A result is shown only if the session has not changed since the request.
                if (finalResult != null && requestMarker.equals (api.sessionMarker ()))
                    present (finalResult.optJSONObject ("call"));
                ui.removeCallbacks (check);
                // After a successful poll the next check comes in 5 s; after a failure it comes in
                // 12 s.
                ui.postDelayed (check, finalResult == null ? 12000L : 5000L);
            });
        });
    }

    /**
     * If the call is not ringing, any prompt for an earlier call is removed. A ringing call is
     * skipped if its id is empty, it is already shown, or the activity is finishing or destroyed.
     * Otherwise it replaces the old dialog with one titled incoming video or voice call. The
     * dialog's answer and reject buttons are bound to the activity it was built on.
     */
    private void present (JSONObject call)
    {
        if (!PhotoCallPush.ringing (call))
        {
            if (shown != null)
            {
                dismiss ();
                PhotoCallPush.clear (this);
                shown = null;
            }
            return;
        }
        String id = call.optString ("id");
        if (id.isEmpty () || id.equals (shown) || visible.isFinishing () || visible.isDestroyed ()) return;
        dismiss ();
        shown = id;
        Activity target = visible;
        prompt = new AlertDialog.Builder (target)
            .setTitle (call.optBoolean ("video") ? "영상통화가 왔습니다" : "음성통화가 왔습니다")
            .setMessage (PhotoCallPush.caller (call))
            .setPositiveButton ("전화 받기", (d, w) -> answer (target, id, true))
            .setNegativeButton ("거절", (d, w) -> answer (target, id, false))
            .show ();
    }

    /**
     * Posts accept or reject only if the captured marker is non-empty and still current. After an
     * accept, PhotoCallsActivity is opened from the visible activity; if no usable activity is
     * left, "end" is posted so the call does not stay open. On failure, and only while this call
     * is still shown in the same session, shown is cleared. On the same activity a toast then says
     * the call already ended (404 or 409) or that the reply failed to send, and a poll runs at
     * once.
     */
    private void answer (Activity target, String id, boolean accept)
    {
        String requestMarker = api.sessionMarker ();
        network.execute (() -> {
            try {
                if (requestMarker.isEmpty () || !requestMarker.equals (api.sessionMarker ())) return;
                api.post (PhotoCallApi.callPath (id, accept ? "accept" : "reject"), null);
                ui.post (() -> {
                    PhotoCallPush.clear (this);
                    if (accept && requestMarker.equals (api.sessionMarker ()))
                    {
                        if (visible == null || visible.isFinishing () || visible.isDestroyed ())
                        {
                            network.execute (() -> {
                                try {
                                    if (requestMarker.equals (api.sessionMarker ()))
                                        api.post (PhotoCallApi.callPath (id, "end"), null);
                                } catch (Exception ignored) {}
                            });
                        }
                        else visible.startActivity (new Intent (visible, PhotoCallsActivity.class));
                    }
                });
            } catch (Exception failure) {
                ui.post (() -> {
                    if (!id.equals (shown) || !requestMarker.equals (api.sessionMarker ())) return;
                    shown = null;
                    if (visible == target)
                    {
                        String message = failure instanceof PhotoCallApi.Failure &&
                            (((PhotoCallApi.Failure) failure).status == 404 ||
                             ((PhotoCallApi.Failure) failure).status == 409) ?
                            "이미 종료된 전화입니다." : "응답을 보내지 못했습니다. 연결을 확인해 주세요.";
                        Toast.makeText (target, message, Toast.LENGTH_SHORT).show ();
                        ui.removeCallbacks (check);
                        ui.post (check);
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a dialog; it leaves shown unchanged.
     */
    private void dismiss ()
    {
        if (prompt != null)
        {
            prompt.dismiss ();
            prompt = null;
        }
    }
}
