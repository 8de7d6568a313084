/*
 * Hosts a dialogue stage page in a transparent WebView: a speaking avatar with captions, assembled
 * from bundled scripts and styles. Java methods send commands to the page's stage object, and the
 * page reports drags and chat expansion back through StageHost to the Gestures callback. Commands
 * issued before the page finishes loading are queued in pending and replayed in order. After
 * dispose, all commands and callbacks are dropped. The face state is kept on the Java side, so
 * repeated setFace calls are skipped and the page receives the current face once it has loaded.
 */
package studio.valroto.senses;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.json.JSONObject;

// WebView со сценой диалога: говорящий аватар и субтитры.
final class SpeakingFace extends WebView {
    /**
     * Both callbacks are delivered on the UI thread through post, and only while the view is not
     * disposed.
     */
    interface Gestures {
        void drag(boolean locked);

        void expanded(boolean open);
    }

    // Скрипты, поступившие до окончания загрузки страницы.
    private final ArrayList<String> pending = new ArrayList<>();
    /**
     * ready is set once by onPageFinished and closed by dispose; both are read on the UI thread,
     * where run and the posted callbacks execute.
     */
    private boolean ready;
    private boolean closed;

    private String emotion = "neutral";
    private String phase = "idle";
    private boolean chatExpanded;

    /**
     * JSONObject.quote produces a quoted, escaped string literal, so He said "hi" becomes "He said
     * \"hi\"" and cannot break the script.
     */
    private static String quote(String text) {
        return JSONObject.quote(text);
    }

    /**
     * Single gate for every command: dropped after dispose, executed at once when loaded,
     * otherwise queued.
     */
    private void run(String script) {
        if (closed) {
            return;
        }
        if (ready) {
            evaluateJavascript(script, null);
        } else {
            pending.add(script);
        }
    }

    SpeakingFace(LessonActivity host, Gestures gestures) {
        super(host);
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setBlockNetworkLoads(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface public void drag(boolean down) {
                // Bridge calls arrive off the UI thread; post moves them to the view's thread, and
                // closed is checked there because dispose may run in between.
                post(() -> {
                    if (!closed) {
                        gestures.drag(down);
                    }
                });
            }

            @JavascriptInterface public void expand(boolean open) {
                post(() -> {
                    if (closed) {
                        return;
                    }
                    // Cached here so onTouchEvent knows whether to keep the gesture away from the
                    // parent.
                    chatExpanded = open;
                    gestures.expanded(open);
                });
            }
        }, "StageHost");
        setWebViewClient(new WebViewClient() {
            // Every navigation is refused, so the stage page stays loaded.
            @Override public boolean shouldOverrideUrlLoading(WebView web, String url) {
                return true;
            }

            @Override public void onPageFinished(WebView web, String url) {
                if (closed) {
                    return;
                }
                ready = true;
                // Queued commands replay in arrival order before the face command below.
                for (String script : pending) {
                    evaluateJavascript(script, null);
                }
                pending.clear();
                // Передаём странице текущее выражение лица.
                run("stage.face(" + quote(emotion) + "," + quote(phase) + ")");
            }
        });
        // The theme class and motion flag go on the html element; the asset base URL lets the
        // relative stylesheet and script links resolve.
        String theme = host.colors.dark ? "ds-dark" : "";
        loadDataWithBaseURL("file:///android_asset/", "<!doctype html><html class='" +
                theme + "' data-motion='" + (FoxFeedback.motion(host) ? "on" : "off") +
                "'><meta name='viewport' content='width=device-width,initial-scale=1'>" +
                "<link rel='stylesheet' href='speaking-avatar.css'>" +
                "<link rel='stylesheet' href='dialogue-stage.css'>" +
                "<style>html,body{margin:0;height:100%;overflow:hidden}</style>" +
                "<body><script src='speaking-avatar.js'></script>" +
                "<script src='dialogue-stage.js'></script>" +
                "<script>const stage=DialogueStage.create(SpeakingAvatar.create()," +
                "{drag:v=>StageHost.drag(v),expanded:v=>StageHost.expand(v)});" +
                "document.body.appendChild(stage.el)</script></body></html>",
                "text/html", "UTF-8", null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // В развёрнутом чате родитель не перехватывает жест до отпускания пальца.
        if (chatExpanded && getParent() != null &&
                action == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = super.onTouchEvent(event);
        // Released on UP or CANCEL even when the chat is not expanded, so the parent's
        // interception is never left disabled.
        if (getParent() != null &&
                (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return handled;
    }

    void live(boolean listening) {
        run("stage.setLive(" + listening + ")");
    }

    void monologue(boolean on) {
        run("stage.monologue(" + on + ")");
    }

    void resetTranscript() {
        run("stage.reset()");
    }

    void fold() {
        run("stage.expand(false)");
    }

    void caption(String text, double duration) {
        // duration is appended as Java double text: caption("Hi", 1.5) sends
        // stage.speak("Hi",1.5).
        run("stage.speak(" + quote(text) + "," + duration + ")");
    }

    void commit(String text) {
        run("stage.commit(" + quote(text) + ")");
    }

    void append(String text, String partial) {
        run("stage.append(" + quote(text) + "," + quote(partial) + ")");
    }

    void userDraft(String text, boolean committed) {
        run("stage.userDraft(" + quote(text) + "," + committed + ")");
    }

    void clearCaption() {
        run("stage.clear()");
    }

    void setFace(String emotion, String phase) {
        // Повторная установка того же выражения пропускается.
        if (emotion.equals(this.emotion) && phase.equals(this.phase)) {
            return;
        }
        this.emotion = emotion;
        this.phase = phase;
        run("stage.face(" + quote(emotion) + "," + quote(phase) + ")");
    }

    void dispose() {
        // closed is set first so posted bridge callbacks and later run calls are ignored; the
        // interface and client are then removed before the view is detached and destroyed, and it
        // must not be used afterwards.
        closed = true;
        pending.clear();
        removeJavascriptInterface("StageHost");
        setWebViewClient(null);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
