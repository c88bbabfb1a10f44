/*
 * The in-call screen for one call (extras "call", the call id, and "video"). It first asks for the
 * microphone, and for a video call the camera, which the page's media grant only checks. begin then
 * takes the call audio through PhotoCallAudio (speaker by default for video; losing focus hangs up)
 * and polls the call's media path: the first answer carries the media url and token that
 * PhotoCallWebRoom joins with, shown above the PhotoCallControls buttons (mute, camera, sound output
 * through PhotoCallAudio.choose, a text nudge through PhotoCallInvite.shareCall while the friend's
 * phone still rings, and end). Mute and camera reach the page as ops. The poll repeats every 5 s, so
 * a call the other side rejected or ended, or a poll the server refuses with 401, 404 or 409 (a dead
 * session or an ended call), closes the screen. hangUp tells the server "end" once and releases the
 * room and the audio; leaving the screen, a page failure or lost focus hang up too.
 */
package kr.mirivik.facephoto;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PhotoCallMediaActivity extends Activity {
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable check = this::poll;
    private PhotoCallApi api;
    private String id;
    private boolean video, muted, cameraOff, ended;
    private FrameLayout stage;
    private Button mute, camera, nudge;
    private PhotoCallWebRoom room;
    private PhotoCallAudio audio;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        api = new PhotoCallApi(this);
        id = getIntent().getStringExtra("call");
        video = getIntent().getBooleanExtra("video", false);
        stage = new FrameLayout(this);
        stage.setBackgroundColor(0xff10141a);
        PhotoCallControls controls = new PhotoCallControls(this);
        mute = button(controls, "음소거", v -> {
            muted = !muted;
            mute.setText(muted ? "음소거 해제" : "음소거");
            if (room != null) room.command(muted ? "mute" : "unmute");
        });
        camera = button(controls, "카메라 끄기", v -> {
            cameraOff = !cameraOff;
            camera.setText(cameraOff ? "카메라 켜기" : "카메라 끄기");
            if (room != null) room.command(cameraOff ? "camera-off" : "camera-on");
        });
        camera.setVisibility(video ? View.VISIBLE : View.GONE);
        button(controls, "소리 출력", v -> {
            if (audio != null) audio.choose();
        });
        nudge = button(controls, "문자로 알리기", v -> PhotoCallInvite.shareCall(this, true));
        nudge.setVisibility(View.GONE);
        button(controls, "통화 종료", v -> hangUp());
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(0xff10141a);
        screen.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        screen.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        setContentView(screen);
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : video
                ? new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                : new String[] {Manifest.permission.RECORD_AUDIO}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) begin();
        else requestPermissions(missing.toArray(new String[0]), 1);
    }

    private Button button(PhotoCallControls controls, String label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(click);
        controls.addView(button);
        return button;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Without a permission the page's grant fails and the page reports it.
        begin();
    }

    private void begin() {
        if (ended || audio != null) return;
        try {
            audio = new PhotoCallAudio(this, video, this::hangUp);
        } catch (IllegalStateException e) {
            Toast.makeText(this, "통화 소리를 켤 수 없습니다.", Toast.LENGTH_SHORT).show();
            hangUp();
            return;
        }
        poll();
    }

    private void poll() {
        ui.removeCallbacks(check);
        if (ended) return;
        network.execute(() -> {
            JSONObject media = null;
            int refused = 0;
            try {
                media = api.get(PhotoCallApi.callPath(id, "media"));
            } catch (PhotoCallApi.Failure failure) {
                refused = failure.status;
            } catch (Exception ignored) {
            }
            JSONObject answer = media;
            boolean gone = refused == 401 || refused == 404 || refused == 409;
            ui.post(() -> update(answer, gone));
        });
    }

    private void update(JSONObject media, boolean gone) {
        if (ended) return;
        JSONObject call = media == null ? null : media.optJSONObject("call");
        if (call == null && !gone) {
            ui.postDelayed(check, 12000L);
            return;
        }
        String status = gone ? "ended" : call.optString("status");
        if ("rejected".equals(status) || "ended".equals(status)) {
            Toast.makeText(this, "rejected".equals(status) ? "친구가 전화를 받지 않았습니다."
                    : "통화가 끝났습니다.", Toast.LENGTH_SHORT).show();
            ended = true;
            release();
            finish();
            return;
        }
        nudge.setVisibility("ringing".equals(status) && !call.optBoolean("incoming")
                ? View.VISIBLE : View.GONE);
        if (room == null) {
            try {
                room = new PhotoCallWebRoom(this, media.optString("url"), media.optString("token"),
                        video, muted, this::event);
            } catch (RuntimeException e) {
                event("failure", "join");
                return;
            }
            stage.addView(room.view, new FrameLayout.LayoutParams(-1, -1));
            room.start();
        }
        ui.postDelayed(check, 5000L);
    }

    private void event(String event, String value) {
        if (!"failure".equals(event) || ended) return;
        Toast.makeText(this, "통화 연결이 끊어졌습니다.", Toast.LENGTH_SHORT).show();
        hangUp();
    }

    private void hangUp() {
        if (ended) return;
        ended = true;
        network.execute(() -> {
            try {
                api.post(PhotoCallApi.callPath(id, "end"), null);
            } catch (Exception ignored) {
            }
        });
        release();
        finish();
    }

    private void release() {
        ui.removeCallbacks(check);
        if (room != null) room.close();
        if (audio != null) audio.close();
    }

    @Override
    protected void onDestroy() {
        hangUp();
        network.shutdown();
        super.onDestroy();
    }
}
