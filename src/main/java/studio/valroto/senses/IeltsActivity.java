/*
 * Runs an IELTS speaking practice inside a WebView whose page is assembled in memory from intent
 * extras and stored preferences. Every request to the fixed origin is intercepted: the page itself
 * is served from a string, a fixed list of scripts, styles and fonts comes from the app assets,
 * and everything else gets an empty 404. The page talks back through the Device bridge to score
 * recordings, reserve and settle a daily budget of speech time, record progress and close the
 * screen. The Chrome client grants microphone capture to the origin only, relaying to the runtime
 * permission dialog when needed.
 */
package studio.valroto.senses;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IeltsActivity extends Activity {
    private static final int MIC = 705;
    private static final String ORIGIN = "https://ielts.foxcue.invalid";

    private WebView web;
    private PermissionRequest permission;
    private CompanionSpeech voice;
    private SharedPreferences prefs;
    private String page;
    private int reserved;
    private int ticket;
    private String reservedKey;
    private long opened;
    private boolean closed;
    private boolean paid;
    private boolean monologue;

    @Override protected void onCreate(Bundle saved) {
        FoxPalette palette = FoxPalette.load(this);
        palette.apply(this);
        super.onCreate(saved);
        FoxPalette.fitSystemBars(this);

        String account = new FoxAccount(this).scope();
        // Lesson preferences are kept per account scope. An empty scope uses the plain "lesson"
        // file.
        prefs = getSharedPreferences("lesson" + (account.isEmpty() ? "" : "." + account), MODE_PRIVATE);
        String given = getIntent().getStringExtra("mode");
        // The mode is forced to one of three literals, and the format to "monologue" or
        // "dialogue". That is why both can be spliced into the script below without quoting.
        String mode = "exam".equals(given) || getIntent().getBooleanExtra("exam", false)
                ? "exam" : "free".equals(given) ? "free" : "drill";
        monologue = "monologue".equals(getIntent().getStringExtra("format"));
        paid = getIntent().getBooleanExtra("paid", false);
        // The known-word list and interface language are wrapped with JSONObject.quote, so they
        // reach the page as JavaScript string literals. The known words are then parsed as JSON in
        // the page. Volume is stored as a percentage, so 80 becomes 0.8 for playback.
        page = "<!doctype html><html lang='ru' data-theme='"
                + (palette.dark ? "dark" : "light") + "'><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>IELTS Speaking</title><link rel='stylesheet' href='ielts.css'>"
                + "<link rel='stylesheet' href='theme.css'>"
                + "<link rel='stylesheet' href='speaking-avatar.css'>"
                + "<style>@font-face{font-family:Montserrat;src:url(regular.ttf)}"
                + "@font-face{font-family:Montserrat;font-weight:600 900;src:url(bold.ttf)}"
                + "body{margin:0;padding:14px 20px 26px}</style><main id='root'></main>"
                + "<script src='adaptive-catalog.js'></script><script src='adaptive-language.js'></script>"
                + "<script src='dialogue-stage.js'></script>"
                + "<script src='assistant-voice.js'></script><script>RimaLanguage.setup(RimaCatalog,"
                + "JSON.parse(" + JSONObject.quote(
                        getIntent().getStringExtra("knownWords") == null
                                ? "[]" : getIntent().getStringExtra("knownWords"))
                + ")," + JSONObject.quote(prefs.getString(AdaptiveLanguage.SETTING, "adaptive")) + ")"
                + ";RimaLanguage.watch()</script><script src='ielts-questions.js'></script>"
                + "<script src='ielts-audio.js'></script><script src='speaking-avatar.js'></script>"
                + "<script src='ielts-practice.js'></script><script>const page=IeltsPractice.mount(document.querySelector('main'),{"
                + "dialogueEnglish:" + "en".equals(prefs.getString("speaking.partnerLanguage", "ru")) + ","
                + "ledger:{reserve(ms){return JSON.parse(Device.reserve(ms))},"
                + "settle(g,u){Device.settle(g.id,u)}},"
                + "process:ieltsDeviceSpeech.process,"
                + "practiceCompleted:()=>Device.practiceCompleted(),"
                + "read:t=>RimaVoice.play(t," + (prefs.getInt("voiceVolume", 100) / 100f) + ","
                    + "()=>window.dispatchEvent(new CustomEvent('foxcue-ielts-voice',{detail:true}))"
                    + ",()=>window.dispatchEvent(new CustomEvent('foxcue-ielts-voice',{detail:false}))),"
                + "stopVoice:()=>RimaVoice.stop(),"
                + "exit:()=>Device.exit()},'" + mode
                + "','" + (monologue ? "monologue" : "dialogue") + "');</script></html>";

        web = new WebView(this);
        web.setBackgroundColor(palette.canvas);
        setContentView(web);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // File and content URLs are turned off, so the page can only load what the interceptor
        // serves. Autoplay without a gesture lets the voice start from script.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        voice = new CompanionSpeech(web);
        web.addJavascriptInterface(voice, "CompanionAudio");
        web.addJavascriptInterface(new Device(), "Device");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl(); String path = uri.getPath();
                // Only HTTPS requests to the page's own host are answered from memory or the
                // assets.
                if ("https".equals(uri.getScheme()) && "ielts.foxcue.invalid".equals(uri.getHost()) && path != null) {
                    if (path.equals("/index.html")) return new WebResourceResponse("text/html", "UTF-8",
                            new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
                    String name = path.substring(1);
                    try {
                        if (name.equals("regular.ttf") || name.equals("bold.ttf")) return new WebResourceResponse("font/ttf", null,
                                getAssets().open(name.equals("regular.ttf") ? "Montserrat-Regular.ttf" : "Montserrat-SemiBold.ttf"));
                        if (name.equals("theme.css") || name.matches("adaptive-(catalog|language)\\.js|assistant-(voice|engine)\\.js") || name.equals("dialogue-stage.js")
                                || name.equals("ielts.css") || name.equals("ielts-questions.js")
                                || name.equals("ielts-audio.js") || name.equals("ielts-practice.js")
                                || name.equals("speaking-avatar.js") || name.equals("speaking-avatar.css")) {
                            return new WebResourceResponse(name.endsWith(".css") ? "text/css" : "application/javascript", "UTF-8",
                                    getAssets().open(name));
                        }
                    } catch (IOException ignored) {}
                }
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", null,
                        new ByteArrayInputStream(new byte[0]));
            }
            // Returning true means a followed link never navigates the WebView away from the
            // practice page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // The origin may carry a trailing slash, which is stripped before comparing. Any
                // other origin, or a request without audio capture, is denied.
                boolean own = ORIGIN.equals(request.getOrigin().toString().replaceAll("/$", ""));
                if (own && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    else { permission = request; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC); }
                } else request.deny();
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (permission == request) permission = null;
            }
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(IeltsActivity.this).setMessage(message)
                        .setNegativeButton(getIntent().hasExtra("cancelLabel") ? getIntent().getStringExtra("cancelLabel") : "Отмена", (d,w)->result.cancel())
                        .setPositiveButton(getIntent().hasExtra("continueLabel") ? getIntent().getStringExtra("continueLabel") : "Продолжить", (d,w)->result.confirm())
                        .setOnCancelListener(d->result.cancel()).show(); return true;
            }
        });
        web.loadUrl(ORIGIN + "/index.html");
    }

    /**
     * The page calls these methods on a WebView background thread, not the UI thread. That is why
     * exit and quiet post to the UI thread, and why the time-budget methods are synchronized.
     */
    private final class Device {
        @JavascriptInterface public boolean pcmRequired() { return PracticeApi.cloudSpeech(); }

        @JavascriptInterface public void process(int caller, String encoded, String transcript, String metricsText) {
            PracticeApi.async(() -> {
                // Oversized or missing input is rejected before decoding. The error goes to the
                // callback and reaches the page as an error string.
                if (encoded == null || encoded.length() > 5600000
                        || transcript == null || transcript.length() > 16000) {
                    throw new IOException("Запись слишком большая.");
                }
                byte[] pcm = Base64.decode(encoded, Base64.DEFAULT);
                return PracticeApi.speech(new ByteArrayInputStream(pcm),
                        new JSONArray(transcript), paid, true, monologue,
                        metricsText == null || metricsText.length() > 12000
                                || metricsText.isEmpty() ? null : new JSONObject(metricsText),
                        monologue);
            }, (value, error) -> {
                // Once the activity is closed, results are dropped and never evaluated in a
                // destroyed WebView. The result is inserted as a JSON literal, and the error as a
                // quoted string.
                if (!closed) web.evaluateJavascript("ieltsDeviceSpeech.finish(" + caller + ","
                        + (value == null ? "null" : value.toString()) + ","
                        + JSONObject.quote(error == null ? "" : error) + ")", null);
            });
        }

        @JavascriptInterface public String reserve(int requested) { return reserveTime(requested); }
        @JavascriptInterface public void settle(int id, int used) { settleTime(id, used); }
        @JavascriptInterface public void quiet() { runOnUiThread(() -> stopVoice()); }
        @JavascriptInterface public void practiceCompleted() { StudyStreak.practiceAnswer(prefs); }
        @JavascriptInterface public void exit() { runOnUiThread(() -> finish()); }
    }

    private void stopVoice() {
        if (web != null) web.evaluateJavascript("typeof RimaVoice!=='undefined'&&RimaVoice.stop()", null);
    }

    private synchronized String reserveTime(int requested) {
        // Only one reservation may be outstanding, and none after close. Both cases return zero
        // milliseconds and no id.
        if (reserved != 0 || closed) return "{\"ms\":0}";
        long today = StudyTools.day(prefs);
        String key = "ai.speech.ms." + today;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today); calendar.add(Calendar.DAY_OF_YEAR, 1);
        // The grant is the smallest of three limits: the request capped at 120000 ms, what is left
        // of the 1800000 ms daily total, and the time until the next day starts. For example, a
        // request of 90000 with 1780000 already used gets 20000.
        int left = (int) Math.max(0L, Math.min(Math.min(requested, 120_000),
                Math.min(1_800_000 - prefs.getInt(key, 0),
                        calendar.getTimeInMillis() - System.currentTimeMillis())));
        if (left > 0) {
            reserved = left; reservedKey = key; opened = SystemClock.elapsedRealtime();
            // A new ticket makes any settle call from an older reservation a no-op.
            ticket++;
            // The full grant is charged up front. settleTime later refunds whatever was not used.
            prefs.edit().putInt(key, prefs.getInt(key, 0) + left).apply();
        }
        return "{\"ms\":" + left + ",\"id\":" + ticket + "}";
    }

    private synchronized void settleTime(int id, int used) {
        if (id != ticket || reserved == 0) return;
        // This is the unused remainder of the grant. With 50000 reserved and 30000 used, 20000 is
        // refunded. A negative usage refunds everything, and usage above the grant refunds
        // nothing.
        int consumed = reserved - Math.min(reserved, Math.max(0, used));
        prefs.edit().putInt(reservedKey, Math.max(0, prefs.getInt(reservedKey, 0) - consumed)).apply();
        // Clearing the reservation allows the next reserveTime call to succeed.
        reserved = 0;
    }

    @Override public void onRequestPermissionsResult(int code, String[] values, int[] results) {
        super.onRequestPermissionsResult(code, values, results);
        if (code != MIC || permission == null) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) permission.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        else permission.deny(); permission = null;
    }

    /**
     * Back is routed through the page's own back control when one exists, so the page can handle
     * it. Otherwise the activity closes.
     */
    @Override public void onBackPressed() { web.evaluateJavascript("var back=document.querySelector('.ix-back');if(back)back.click();else Device.exit()", null); }
    /**
     * The page is not paused while a microphone request is pending, because the system permission
     * dialog itself pauses the activity.
     */
    @Override protected void onPause() { if (permission == null && web != null) web.evaluateJavascript("if(typeof page!=='undefined')page.pause()", null); stopVoice(); super.onPause(); }
    /**
     * closed is set first so no new reservation or result evaluation starts. Any open reservation
     * is then settled with the elapsed time capped at 120000 ms, and the bridges are removed
     * before the WebView is destroyed.
     */
    @Override protected void onDestroy() { closed=true; settleTime(ticket,(int)Math.min(120_000,SystemClock.elapsedRealtime()-opened)); if (voice != null) voice.close(); if (web != null) { web.removeJavascriptInterface("CompanionAudio"); web.removeJavascriptInterface("Device"); web.destroy(); } super.onDestroy(); }
}
