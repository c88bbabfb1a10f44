/*
 * Hosts a page served from the app's bundled assets inside a WebView and links it to a media
 * server through a message channel. The constructor checks the wss endpoint and locks down the
 * WebView. It serves four asset paths under a strict content security policy and refuses network
 * requests to any host but the endpoint's. When the page finishes loading, the page gets one end
 * of a channel: its first "channel" event gets a single join message carrying the token, and later
 * events go to the Listener. start must be called to load the page, command sends ops after that,
 * and close tears everything down once.
 */
package kr.mirivik.facephoto;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class PhotoCallWebRoom
{
    /**
     * Origin whose query-free GET requests shouldInterceptRequest answers from the app's assets;
     * permission requests and postWebMessage are both tied to it.
     */
    private static final String LOCAL = "https://appassets.androidplatform.net";
    private static final String PAGE = LOCAL + "/photo-call/index.html";
    final WebView view;
    private final Activity host;
    private final Listener listener;
    private final String roomUrl, authority;
    /**
     * Set to null once it is put into the join message or on close, so the page can receive it at
     * most once.
     */
    private String roomToken;
    private final boolean video;
    /**
     * Set once in onPageFinished and cleared by close; command and close copy it to a local before
     * using it.
     */
    private WebMessagePort port;
    /**
     * closed turns every callback into a no-op after close; rendererGone makes close skip port and
     * loading calls that need a live renderer.
     */
    private boolean closed, rendererGone;

    static String serverAuthority (String url)
    {
        try {
            URI u = new URI (url);
            if ("wss".equals (u.getScheme ()) && u.getHost () != null &&
                u.getRawUserInfo () == null && u.getRawQuery () == null &&
                u.getRawFragment () == null && u.getPort () != 0 && u.getPort () <= 65535 &&
                !u.getRawAuthority ().endsWith (":") &&
                !u.getRawAuthority ().contains ("%")) return u.getRawAuthority ();
        } catch (Exception ignored) {}
        throw new IllegalArgumentException ("Invalid secure media endpoint");
    }

    /**
     * Receives each page event name with its "value" field, plus "failure" with reason "join",
     * "renderer" or "disconnected" raised by this class.
     */
    interface Listener { void event (String event, String reason); }

    /**
     * muted only sets micEnabled in the join message; an invalid url throws before any WebView is
     * created.
     */
    PhotoCallWebRoom (Activity host, String url, String token, boolean video,
                      boolean muted, Listener listener)
    {
        this.host = host;
        this.listener = listener;
        this.video = video;
        authority = serverAuthority (url);
        roomUrl = url;
        roomToken = token;
        view = new WebView (host);
        view.setBackgroundColor (0xff10141a);
        WebSettings s = view.getSettings ();
        s.setJavaScriptEnabled (true);
        s.setAllowFileAccess (false);
        s.setAllowContentAccess (false);
        s.setDomStorageEnabled (false);
        s.setCacheMode (WebSettings.LOAD_NO_CACHE);
        s.setMixedContentMode (WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets page media start without a user tap.
        s.setMediaPlaybackRequiresUserGesture (false);
        s.setJavaScriptCanOpenWindowsAutomatically (false);
        view.setWebChromeClient (new WebChromeClient () {
            // Returning false refuses every new window the page asks for.
            @Override public boolean onCreateWindow (WebView parent, boolean dialog,
                                                     boolean user, Message resultMsg)
            { return false; }
            // Grants only while open, for a request from LOCAL (with or without a trailing slash),
            // and only while the view still shows PAGE. The grant is all-or-nothing: audio needs
            // RECORD_AUDIO, and video needs both the video flag and CAMERA. If any requested
            // resource fails, or none were requested, the whole request is denied; e.g. a voice
            // call asked for audio and video grants 1 of 2 and is denied.
            @Override public void onPermissionRequest (PermissionRequest request)
            {
                String origin = request.getOrigin ().toString ();
                if (closed || !(LOCAL.equals (origin) || (LOCAL + "/").equals (origin)) ||
                    !PAGE.equals (view.getUrl ())) { request.deny (); return; }
                ArrayList<String> grant = new ArrayList<> ();
                for (String r : request.getResources ())
                {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals (r) &&
                        granted (Manifest.permission.RECORD_AUDIO)) grant.add (r);
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals (r) &&
                        video && granted (Manifest.permission.CAMERA)) grant.add (r);
                }
                if (grant.size () == request.getResources ().length && !grant.isEmpty ())
                    request.grant (grant.toArray (new String [0]));
                else request.deny ();
            }
            // Returning true marks every page console message as handled.
            @Override public boolean onConsoleMessage (ConsoleMessage message) { return true; }
        });
        view.setWebViewClient (new WebViewClient () {
            // Returning true stops every navigation the page starts.
            @Override public boolean shouldOverrideUrlLoading (WebView web,
                                                               WebResourceRequest request)
            { return true; }
            // Query-free GETs to LOCAL are answered from assets. Main-frame loads, non-https
            // requests and requests to any host other than the media authority (compared ignoring
            // case) get an empty 403. A POST to LOCAL also ends there, because its authority
            // differs. Returning null lets only https subresource requests to the media server
            // reach the network.
            @Override public WebResourceResponse shouldInterceptRequest
                (WebView web, WebResourceRequest request)
            {
                Uri uri = request.getUrl ();
                if ("https".equals (uri.getScheme ()) &&
                    "appassets.androidplatform.net".equals (uri.getEncodedAuthority ()) &&
                    "GET".equals (request.getMethod ()) && uri.getQuery () == null)
                    return asset (uri.getEncodedPath ());
                if (request.isForMainFrame () || !"https".equals (uri.getScheme ()) ||
                    !authority.equalsIgnoreCase (uri.getEncodedAuthority ())) return denied ();
                return null;
            }
            @Override public void onPageFinished (WebView web, String loaded)
            {
                // Sets up the channel once (port still null), and only when PAGE itself finished
                // loading and is still the current URL.
                if (closed || port != null || !PAGE.equals (loaded) ||
                    !PAGE.equals (view.getUrl ())) return;
                WebMessagePort [] ports = view.createWebMessageChannel ();
                port = ports [0];
                port.setWebMessageCallback (new WebMessagePort.WebMessageCallback () {
                    @Override public void onMessage (WebMessagePort channel,
                                                     WebMessage message)
                    {
                        // Port is assigned before this callback exists, so null here only means
                        // close has run.
                        if (closed || PhotoCallWebRoom.this.port == null) return;
                        try {
                            JSONObject body = new JSONObject (message.getData ());
                            String event = body.optString ("event");
                            // Only the first "channel" event while a token remains triggers the
                            // join; any later "channel" event goes to the listener like other
                            // events.
                            if ("channel".equals (event) && roomToken != null)
                            {
                                JSONObject join = new JSONObject ()
                                    .put ("op", "join")
                                    .put ("url", roomUrl)
                                    .put ("token", roomToken)
                                    .put ("video", video)
                                    .put ("micEnabled", !muted);
                                // Cleared before posting, so even a failed post cannot leave the
                                // token for a second join.
                                roomToken = null;
                                PhotoCallWebRoom.this.port.postMessage (new WebMessage (join.toString ()));
                            }
                            else listener.event (event, body.optString ("value"));
                        } catch (JSONException | IllegalStateException ignored) {
                            // Malformed JSON from the page or a closed port is always reported as
                            // ("failure", "join"), whatever event was being handled.
                            listener.event ("failure", "join");
                        }
                    }
                });
                // Port 0 stays with this class; port 1 is transferred to the page in a
                // "photo-call" message with LOCAL as the target origin.
                view.postWebMessage (new WebMessage ("photo-call", new WebMessagePort [] {ports [1]}),
                                     Uri.parse (LOCAL));
            }
            // Records the lost renderer so close skips port and loading calls, and reports failure
            // on the UI thread unless already closed. Returning true tells WebView the loss was
            // handled.
            @Override public boolean onRenderProcessGone (WebView web, RenderProcessGoneDetail d)
            {
                rendererGone = true;
                if (!closed) host.runOnUiThread (() -> listener.event ("failure", "renderer"));
                return true;
            }
        });
    }

    private boolean granted (String permission) {
        return host.checkSelfPermission (permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps an allow-list of four paths to MIME types, and any other path gets 403. The path minus
     * its leading slash is opened from assets, so "/photo-call/room.js" opens
     * "photo-call/room.js". Headers forbid caching, referrers and type sniffing. The policy limits
     * scripts and styles to the page's origin and connections to wss and https on the media
     * authority; a missing asset also yields 403.
     */
    private WebResourceResponse asset (String path)
    {
        String type;
        switch (path)
        {
            case "/photo-call/index.html": type = "text/html"; break;
            case "/photo-call/room.css": type = "text/css"; break;
            case "/photo-call/room.js":
            case "/photo-call/livekit-client.umd.js": type = "application/javascript"; break;
            default: return denied ();
        }
        Map<String, String> h = new HashMap<> ();
        h.put ("Cache-Control", "no-store");
        h.put ("Referrer-Policy", "no-referrer");
        h.put ("X-Content-Type-Options", "nosniff");
        h.put ("Content-Security-Policy", "default-src 'none'; " +
            "script-src 'self'; style-src 'self'; media-src 'self' blob:; " +
            "connect-src wss://" + authority + " https://" + authority + "; " +
            "frame-src 'none'; frame-ancestors 'none'; object-src 'none'; " +
            "base-uri 'none'; form-action 'none'");
        try {
            return new WebResourceResponse (type, "utf-8", 200, "OK", h,
                host.getAssets ().open (path.substring (1)));
        } catch (IOException e) { return denied (); }
    }

    private static WebResourceResponse denied () {
        return new WebResourceResponse ("text/plain", "utf-8", 403, "Forbidden",
                                        null, new ByteArrayInputStream (new byte [0]));
    }

    /**
     * Must be called once after construction; the load ends in onPageFinished, which attaches the
     * channel.
     */
    void start () { view.loadUrl (PAGE); }

    /**
     * Sends {"op": op}. Before the channel exists or after close it does nothing; a port that
     * throws reports ("failure", "disconnected").
     */
    void command (String op)
    {
        WebMessagePort current = port;
        if (current == null || closed) return;
        try { current.postMessage (new WebMessage (new JSONObject ().put ("op", op).toString ())); }
        catch (JSONException | IllegalStateException ignored) { listener.event ("failure", "disconnected"); }
    }

    /**
     * Repeat calls return at once. The stop op is sent and the port closed only while the renderer
     * is alive. The WebView is removed from its parent and destroyed, so the instance cannot be
     * started again.
     */
    void close()
    {
        if (closed) return;
        closed = true;
        roomToken = null; // Closing before the page attaches must still scrub the credential.
        WebMessagePort current = port;
        if (current != null && !rendererGone) try {
            current.postMessage (new WebMessage ("{\"op\":\"stop\"}"));
            current.close ();
        } catch (IllegalStateException ignored) {}
        port = null;
        if (!rendererGone) view.stopLoading ();
        if (view.getParent () instanceof ViewGroup)
            ((ViewGroup) view.getParent ()).removeView (view);
        view.destroy ();
    }
}
