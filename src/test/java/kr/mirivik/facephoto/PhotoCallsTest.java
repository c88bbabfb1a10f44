/*
 * Exercises the photo-call feature under Robolectric: an incoming call's answer dialog, a friend
 * invitation sent by SMS link, the in-call screen's exchange with its web page and the audio
 * system, and the layout of the call controls. Each test gets a fresh CallsServer from start(),
 * which stop() closes. PhotoCallApi acts as this phone, while server.answer lets a test act
 * directly as a second user. The helpers build on each other: friend() makes the friendship, and
 * ringing() and join() start from it. until() idles the main looper on every poll, so replies that
 * arrive on other threads reach the UI before anything is asserted.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The call jobs against the calls server stand-in, reached through the JVM's proxy and trust setting.
 * Conscrypt stays out, so the JDK's own TLS carries PhotoCallApi's https requests.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PhotoCallsTest {
    /**
     * Media server URL given to CallsServer; the join test expects the page to receive exactly
     * this value as "url".
     */
    private static final String MEDIA = "wss://media.calls.example";
    private CallsServer server;
    private Application app;
    private PhotoCallApi api;
    /**
     * Set by ringing() or join() and read back through server.status(callId) to see what the app
     * told the server.
     */
    private String callId;
    /**
     * The activity whose buttons and started intents a test inspects: a plain Activity in
     * ringing(), the in-call screen in join().
     */
    private Activity screen;
    /**
     * The page's end of the WebView's first message channel: join() posts the page's events
     * through it, and its received messages are the app's commands in order, with index 0 the join
     * and index 1 the next one.
     */
    private RoboWebMessagePort page;

    @Before
    public void start() throws Exception {
        // Built on the app's own API base, so PhotoCallApi's requests land on this server once it
        // is installed.
        server = new CallsServer(BuildConfig.CALL_API_BASE, MEDIA);
        // Must run before any api call below, or the requests would not reach this server.
        server.install();
        app = RuntimeEnvironment.getApplication();
        api = new PhotoCallApi(app);
    }

    @After
    public void stop() throws Exception {
        // Closing after every test means the next start() begins with an empty server: no
        // sessions, friends or calls.
        server.close();
    }

    /** Signs this phone in, makes a friend of another user and returns that user's session. */
    private String friend() throws Exception {
        // This phone signs in through the app's API; the other user is made directly on the
        // server, so only this phone's side goes through app code.
        api.signIn("나");
        String other = server.answer("POST", "/sessions", null, new JSONObject().put("name", "민지"))
                .getString("session");
        // The other user creates the invite and this phone accepts it, which leaves each as the
        // other's friend.
        String code = server.answer("POST", "/invites", other, null).getString("code");
        api.post("/invites/" + code + "/accept", null);
        return other;
    }

    /**
     * Takes the first entry of the session's friend list; after friend() that is this phone's
     * user, the only friendship made.
     */
    private String id(String session) throws Exception {
        return server.answer("GET", "/friends", session, null).getJSONArray("friends")
                .getJSONObject(0).getString("id");
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper before each probe so
     * callbacks posted from background threads run. A value counts as found when it is non-null
     * and not Boolean.FALSE, so the same helper waits for a view, an intent or a true condition.
     */
    private static <T> T until(Callable<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            // The deadline is checked after the probe, so a probe that succeeds on its last chance
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /**
     * Depth-first search for the first view of the type. With a label, a match is cast to Button
     * to compare its text, so a label may only be given together with Button or a subclass of it.
     */
    private static <T extends View> T find(View root, Class<T> type, String label) {
        if (type.isInstance(root) && (label == null || label.equals(((Button) root).getText().toString())))
            return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(Activity activity, String label) throws Exception {
        // Waits for the button first, because many buttons appear only after a server reply has
        // been handled.
        until(() -> find(activity.getWindow().getDecorView(), Button.class, label)).performClick();
    }

    /** A friend's video call rings over an ordinary screen: its answer dialog shows. */
    private AlertDialog ringing() throws Exception {
        // The other user places a video call to this phone, using this phone's user id as the
        // peer.
        String other = friend();
        callId = server.answer("POST", "/calls", other, new JSONObject().put("peer", id(other))
                .put("video", true)).getJSONObject("call").getString("id");
        // A plain Activity that belongs to none of the app's own screens is opened; the answer
        // dialog is expected to appear over it.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        // getLatestDialog returns a plain Dialog, so the cast is needed; until keeps polling while
        // it is still null.
        AlertDialog dialog = until(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("영상통화가 왔습니다", shadowOf(dialog).getTitle().toString());
        // The message is the caller's name, "민지", given in friend().
        assertEquals("민지", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void incomingCallIsAnsweredAndOpensTheHub() throws Exception {
        // The positive button answers the call.
        ringing().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent opened = until(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(PhotoCallsActivity.class.getName(), opened.getComponent().getClassName());
        // Checked only after the hub was started, by which point the answer has already reached
        // the server.
        assertEquals("accepted", server.status(callId));
        // The hub takes the accepted call to the in-call screen.
        PhotoCallsActivity hub = Robolectric.buildActivity(PhotoCallsActivity.class, opened).setup().get();
        // The hub, given the intent it was opened with, goes straight on to the in-call screen for
        // that call.
        Intent call = until(() -> shadowOf(hub).getNextStartedActivity());
        assertEquals(PhotoCallMediaActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(callId, call.getStringExtra("call"));
    }

    @Test
    public void rejectingTellsTheServer() throws Exception {
        // The negative button rejects the call; the status is polled because the report to the
        // server happens asynchronously.
        ringing().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> "rejected".equals(server.status(callId)));
    }

    @Test
    public void inviteGoesBySmsAndItsLinkIsKeptUntilUsed() throws Exception {
        api.signIn("나");
        // Kept so that the inviter's friend list can still be read after this phone signs in again
        // as "민지".
        String inviter = api.sessionMarker();
        PhotoCallsActivity hub = Robolectric.buildActivity(PhotoCallsActivity.class).setup().get();
        click(hub, "문자로 친구 초대");
        Intent sms = until(() -> shadowOf(hub).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String text = sms.getStringExtra("sms_body");
        // The link runs from the invite base to the end of the SMS body.
        String link = text.substring(text.indexOf(BuildConfig.CALL_INVITE_BASE));

        // The friend's phone: the link opens the hub, which keeps the invitation until it is used.
        api.signIn("민지");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Confirms that the app's manifest routes such links to the hub.
        assertEquals(PhotoCallsActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The class is set explicitly so that buildActivity launches the hub with the link as its
        // data.
        PhotoCallsActivity opened = Robolectric.buildActivity(PhotoCallsActivity.class,
                view.setClass(app, PhotoCallsActivity.class)).setup().get();
        SharedPreferences invitation = app.getSharedPreferences("photo-call-invitation", 0);
        // The stored code is the link with the invite base removed.
        assertEquals(link.substring(BuildConfig.CALL_INVITE_BASE.length()), invitation.getString("code", null));
        click(opened, "친구 요청 보내기");
        // The code is cleared only once the friend request has been handled, which is the signal
        // to go on.
        until(() -> invitation.getString("code", null) == null);
        // The inviter now sees "민지" as a friend.
        assertEquals("민지", server.answer("GET", "/friends", inviter, null).getJSONArray("friends")
                .getJSONObject(0).getString("displayName"));
    }

    /** Opens the in-call screen of a call to the friend and plays the page's part up to the join. */
    private JSONObject join(boolean video) throws Exception {
        friend();
        // The peer id comes from this phone's own friend list, so this phone places the call.
        String peer = api.get("/friends").getJSONArray("friends").getJSONObject(0).getString("id");
        callId = api.post("/calls", new JSONObject().put("peer", peer).put("video", video))
                .getJSONObject("call").getString("id");
        // Both permissions are granted before the launch, so the screen can go straight to the
        // page.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        screen = Robolectric.buildActivity(PhotoCallMediaActivity.class, new Intent(app, PhotoCallMediaActivity.class)
                .putExtra("call", callId).putExtra("video", video)).setup().get();
        WebView web = until(() -> find(screen.getWindow().getDecorView(), WebView.class, null));
        // Robolectric loads no page, so the page-finished callback is run by hand; the app opens
        // its message channel from there.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // Index 1 of the created port pair is the page's side; the app keeps index 0.
        page = shadowOf(web).getCreatedPorts().get(0)[1];
        // The page reports that its channel is ready, and the app answers with the join as its
        // first message.
        page.postMessage(new WebMessage("{\"event\":\"channel\"}"));
        return new JSONObject(page.getReceivedMessages().get(0));
    }

    @Test
    public void inCallScreenJoinsThePageAndEndsTheCall() throws Exception {
        JSONObject join = join(true);
        assertEquals("join", join.getString("op"));
        assertEquals(MEDIA, join.getString("url"));
        // The token handed to the page must be the same one the call's media path returns.
        assertEquals(api.get(PhotoCallApi.callPath(callId, "media")).getString("token"), join.getString("token"));
        assertTrue(join.getBoolean("video") && join.getBoolean("micEnabled"));
        click(screen, "통화 종료");
        until(() -> "ended".equals(server.status(callId)));
        assertTrue(screen.isFinishing());
        // The stop follows the join as the app's second message to the page.
        assertEquals("{\"op\":\"stop\"}", page.getReceivedMessages().get(1));
    }

    @Test
    public void inCallScreenClosesWhenTheServerRefusesThePoll() throws Exception {
        join(false);
        // Clearing the current session makes the server refuse the screen's next poll.
        api.clearIfCurrent(api.sessionMarker());
        // Advances the main looper's clock by five seconds, so a poll scheduled in that window
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until(screen::isFinishing);
    }

    @Test
    public void muteAndSpeakerReachThePageAndTheAudioManager() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Offers an earpiece and a speaker, so the output dialog has two devices to choose from.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        join(false);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        click(screen, "음소거");
        assertEquals("{\"op\":\"mute\"}", page.getReceivedMessages().get(1));
        // Muting sets no communication device.
        assertNull(audio.getCommunicationDevice());
        click(screen, "소리 출력");
        // Item 1 of the output dialog is expected to be the speaker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    }

    @Test
    public void aButtonShownLaterInTwoColumnsGetsAWidth() {
        PhotoCallControls controls = new PhotoCallControls(app);
        // After the loop this holds the last button added, "통화 종료".
        Button later = null;
        for (String label : new String[] {"음소거", "소리 출력", "문자로 알리기", "통화 종료"}) {
            later = new Button(app);
            later.setText(label);
            controls.addView(later);
        }
        // Hidden during the first layout and then shown, so the second layout has to give it a
        // cell it did not have before.
        later.setVisibility(View.GONE);
        lay(controls, 120);
        later.setVisibility(View.VISIBLE);
        lay(controls, 120);
        assertTrue(later.getWidth() > 0);
        // A hidden button before the last ("문자로 알리기" once answered) takes no cell: the others
        // share the width, in one row and in two columns.
        controls.getChildAt(2).setVisibility(View.GONE);
        // 822 px fits the buttons in one row; 120 px forces two columns.
        for (int width : new int[] {822, 120}) {
            lay(controls, width);
            for (int i = 0; i < 4; i++)
                assertTrue(i == 2 || controls.getChildAt(i).getWidth() > 0 && controls.getChildAt(i).getRight() <= width);
        }
    }

    /**
     * Fixes the width exactly, lets the height follow the content, then lays the view out at the
     * height it measured.
     */
    private static void lay(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
    }
}
