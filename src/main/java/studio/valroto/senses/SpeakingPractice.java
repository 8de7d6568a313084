/*
 * Runs one spoken-practice screen in two formats: a dialogue, in which each recorded turn is
 * uploaded and the partner's reply is checked, possibly requested again, then voiced; and a
 * monologue, in which recorded speech is only transcribed into lines. show builds the views; begin
 * checks the account, microphone permission and partner language; listen records one bounded turn
 * while partial streams preview captions. send, adaptReply and finishTurn or finishMonologueLine
 * then turn the audio into text, and play or voiceDone hand control back to listen. Shared
 * counters (generation for requests, voiceId for narration) let late callbacks from an ended call
 * or a replaced voice be ignored, and endCall is the single reset path.
 */
package studio.valroto.senses;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns one speaking session: recording, upload, safe backend fallback, and reply playback. */
final class SpeakingPractice {
    /**
     * Request code passed to requestPermissions for the microphone; the host is expected to route
     * the matching result back into permission().
     */
    static final int MIC = 704;
    /**
     * Upper bound for one recorded turn, in the same unit as the daily budget; a monologue turn
     * always gets the full amount.
     */
    private static final int TURN_MS = 60000;
    /**
     * Daily dialogue budget (30 minutes' worth); debit clamps the stored total to it, so
     * remaining() falls to zero and never goes negative.
     */
    private static final int DAY_MS = 30 * 60 * 1000;
    /**
     * Shown as the dialog message and also spoken aloud by chooseLanguage while the dialog is
     * open.
     */
    private static final String OFFER = "Теперь я могу говорить с вами по-английски и использовать только знакомые вам слова. Перейдём на английский?";

    private static final String GOAL_EN = "What would you like to do in English?";
    private static final String STYLE_EN = "How should I talk to you: like a friend, a teacher, or a loud coach who can swear?";
    /**
     * Preference keys: GOAL and STYLE hold the learner's first two setup answers, and their
     * absence drives both greeting() and the first-turn setup flow in send.
     */
    private static final String GOAL = "speaking.goal244";
    private static final String STYLE = "speaking.style244";
    /**
     * Stores "en" or "ru"; when it is absent and English is allowed, begin asks before the first
     * dialogue starts.
     */
    private static final String CHOICE = "speaking.partnerLanguage";
    private final LessonActivity host;
    private final SharedPreferences prefs;
    private final ArrayList<Turn> turns = new ArrayList<>();
    /**
     * live means a session is running, busy means a recognition or reply request is in flight,
     * held means the face is being dragged (which pauses recording and voice), and voicing or
     * voiceStarted track narration before and after its first audible chunk.
     */
    private boolean english, busy, live, held, voicing, voiceStarted, permissionPending;
    /**
     * layoutLive records which room layout was last applied, so update() starts transitionRoom
     * only when live actually changes.
     */
    private boolean transcriptOpen, expanded, heard, layoutLive;
    /**
     * Set while the last monologue recording is still being transcribed; it disables the record
     * button and the format row.
     */
    private boolean finishingMonologue;
    /**
     * Practice mode to open once the current monologue has fully finished, chosen from the format
     * row during a live monologue.
     */
    private String nextMonologueMode;
    private JSONObject learnerPolicy;
    /**
     * generation is bumped by every begin and endCall so stale network callbacks drop out; voiceId
     * is bumped by stopVoice so stale narration events drop out.
     */
    private int generation, voiceId;
    private DialogueInput input;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private LinearLayout panel, feedback, monologueFormats, room, head;
    private ImageButton backButton;
    private Button record, transcript, dialogueTab, monologueTab;
    private TextView status, headline, prompt;
    private ScrollView chat;
    private PartnerVoice narrator;
    private SpeakingFace face;
    private LocalCaptions captions;
    private float roomProgress;
    private int headHeight, titleHeight, idleSize, formatRowHeight;
    private ValueAnimator roomAnimator;
    /**
     * deferred holds a reply that arrived while the face was held; it is played once the drag
     * ends.
     */
    private String emotion = "neutral", reply = "", noticeText = "", deferred = "";
    private CompanionHelp companionHelp;
    /**
     * setupDeferred stops later turns from counting as setup answers once the learner asked a
     * question instead; wasMoved is reported with the next request after a drag.
     */
    private boolean setupDeferred, wasMoved;
    private Draft activeDraft;
    /**
     * playingChunk and committed record narration progress, so voiceDone can commit only the
     * unspoken rest of a reply if playback fails.
     */
    private String playingChunk = "", committed = "";
    private String format = "dialogue";
    private final ArrayList<String> monologueLines = new ArrayList<>();

    SpeakingPractice(LessonActivity host, SharedPreferences prefs) {
        this.host = host;
        this.prefs = prefs;
    }

    void bindBack(ImageButton action) {
        backButton = action;
        action.setVisibility(live ? View.VISIBLE : View.GONE);
        action.setOnClickListener(view -> back());
    }

    /**
     * Uses the English wording only in English mode and only when every word of it is covered by
     * the learner's known vocabulary; otherwise the guide-language text is used.
     */
    private String organize(String learning, String guide) {
        return english && host.language.covers(learning) ? learning : guide;
    }

    /**
     * Asks for the goal first, then the style, then a daily opener; each step depends on which
     * preference keys already exist, so saving an answer moves the greeting on.
     */
    private String greeting() {
        if (!prefs.contains(GOAL)) return organize(GOAL_EN,
                "Для чего вам нужен английский? Расскажите, чего хотите добиться.");
        if (!prefs.contains(STYLE)) return organize(STYLE_EN,
                "Как со мной комфортнее заниматься? Могу общаться как друг, объяснять как учитель или быть громким тренером. Крепкие выражения — если сами этого хотите.");
        return organize("What would you like to practise today?",
                "О чём хотите поговорить сегодня?");
    }

    /**
     * The key changes with StudyTools.day, so each day's spoken time starts again from zero.
     */
    private String today() { return "ai.speech.ms." + StudyTools.day(prefs); }
    /**
     * For example, 1,795,000 already used leaves 5,000, and 1,900,000 used would leave 0 because
     * of the max.
     */
    private int remaining() { return Math.max(0, DAY_MS - prefs.getInt(today(), 0)); }
    /**
     * Formats as minutes:seconds with integer division, so 125,000 ms becomes "2:05" and negative
     * input becomes "0:00".
     */
    private String duration(long ms) { ms = Math.max(0, ms) / 1000; return String.format(Locale.ROOT, "%d:%02d", ms / 60, ms % 60); }
    private int dp(float value) { return Math.round(value * host.getResources().getDisplayMetrics().density); }
    private GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }
    private LinearLayout column() { LinearLayout value = new LinearLayout(host); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private void add(LinearLayout parent, View child, int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(top); parent.addView(child, params); }
    private TextView text(String value, int size, int color, boolean strong) {
        TextView view = new TextView(host); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(strong ? host.semibold : host.regular); view.setIncludeFontPadding(false); return view;
    }
    private Button control(String label, int fill, int textColor, Runnable action) {
        Button button = new Button(host, null, android.R.attr.borderlessButtonStyle); button.setTypeface(host.semibold); button.setTextSize(15);
        button.setTextColor(textColor); button.setAllCaps(false); button.setText(label); button.setMinimumHeight(dp(48)); button.setPadding(dp(16), dp(9), dp(16), dp(9));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22888888), surface(fill, 16), null));
        button.setOnClickListener(view -> action.run()); return button;
    }
    /**
     * The text is kept even before the views exist, so show() can restore it later through
     * notice(noticeText).
     */
    private void notice(String value) {
        noticeText = value;
        if (status == null) return;
        status.setText(value); status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds every view into parent from the current state; it can be called again on a rebuild
     * because the old face is disposed and turns, reply and notice are restored from fields.
     */
    void show(LinearLayout parent) {
        if (face != null) { face.dispose(); face = null; }
        // The partner language is re-read only between sessions, so a running call keeps the
        // language it started with.
        if (!live) {
            english = "en".equals(prefs.getString(CHOICE, "ru")) && host.language.eligible(host.language.vocabulary());
        }
        // Free accounts are forced into monologue, since dialogue is a subscriber feature (see
        // select and begin).
        if (!host.paidAccount()) format = "monologue";
        panel = column();
        // The panel is at most 540dp wide and never wider than the parent's content width.
        int panelWidth = Math.min(dp(540), host.getResources().getDisplayMetrics().widthPixels
                - parent.getPaddingLeft() - parent.getPaddingRight());
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(panel, panelParams);

        boolean dialogue = format.equals("dialogue");
        head = new LinearLayout(host); head.setGravity(Gravity.CENTER_VERTICAL); add(panel, head, 0);
        head.addView(new Space(host), new LinearLayout.LayoutParams(0, 1, 1));
        LinearLayout tabs = new LinearLayout(host); tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        tabs.setBackground(surface(host.colors.soft, 24)); head.addView(tabs);
        dialogueTab = modeTab(tabs, "Диалог", "dialogue"); monologueTab = modeTab(tabs, "Монолог", "monologue");
        FrameLayout menuSlot = new FrameLayout(host); head.addView(menuSlot, new LinearLayout.LayoutParams(0, dp(44), 1));
        // The empty action is replaced just below, because the menu needs a reference to its own
        // button as the anchor.
        Button menu = control("•••", Color.TRANSPARENT, host.colors.muted, () -> {});
        menu.setTextSize(17); menu.setPadding(0, 0, 0, 0); menu.setContentDescription("Параметры практики");
        menuSlot.addView(menu, new FrameLayout.LayoutParams(dp(40), dp(44), Gravity.END));
        menu.setOnClickListener(anchor -> {
            CatalogMenu options = new CatalogMenu(host, menu);
            if (format.equals("dialogue")) options.timeRemaining("Осталось сегодня", duration(remaining()));
            // Practice destinations are enabled only when no session is live; the language choice
            // appears only for dialogue and only when the vocabulary qualifies for English.
            options.destination("Вопрос по уровню", R.drawable.ic_progress, !live,
                    () -> openPractice("drill"));
            options.destination("Пробный IELTS", R.drawable.ic_rules, !live, () -> openPractice("exam"));
            if (format.equals("dialogue") && !live && host.language.eligible(host.language.vocabulary()))
                options.destination("Язык собеседника", R.drawable.ic_speaking_mic, true, () -> chooseLanguage(false));
            options.show();
        });

        monologueFormats = new LinearLayout(host); monologueFormats.setVisibility(View.GONE);
        add(panel, monologueFormats, 0);
        addMonologueFormat("Пробный IELTS", "exam");
        addMonologueFormat("Вопрос по уровню", "drill");

        room = column(); room.setGravity(Gravity.CENTER);
        // The room background is a vertical gradient whose two colors are chosen by
        // host.colors.pick.
        GradientDrawable game = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {host.colors.pick(0xFFFFF6E9, 0xFF382C24),
                        host.colors.pick(0xFFFBEFE3, 0xFF2A2421)});
        game.setCornerRadius(dp(28)); room.setBackground(game);
        room.setPadding(dp(12), dp(14), dp(12), dp(20)); add(panel, room, 14);
        int screenHeight = host.getResources().getDisplayMetrics().heightPixels;
        int topLimit = dp(294);
        // Face height when idle: about 36% of the screen height, but at least 156dp, at most 294dp
        // and at most the panel width minus 32dp. With density 2, a 2000px screen and a 1000px
        // panel, 720 is capped to 588.
        idleSize = Math.min(panelWidth - dp(32), Math.min(topLimit,
                Math.max(dp(156), Math.round(screenHeight * 0.36f))));
        // Starting from the idle layout means update() will call transitionRoom if a session is
        // already live after a rebuild.
        layoutLive = false; expanded = false; roomProgress = 0f;
        if (roomAnimator != null) roomAnimator.cancel();

        // The face reports drag and expansion gestures; the back button's accessibility label
        // follows whether the transcript is expanded.
        face = new SpeakingFace(host, new SpeakingFace.Gestures() {
            @Override public void drag(boolean held) { dragged(held); }
            @Override public void expanded(boolean value) {
                expanded = value;
                if (backButton != null) backButton.setContentDescription(value
                        ? "Свернуть переписку" : "Вернуться к выбору режима");
            }
        });
        room.addView(face, ViewGroup.LayoutParams.MATCH_PARENT, idleSize);
        headline = text(dialogue ? (reply.isEmpty() ? greeting() : reply) : "Свободная тема", 22, host.colors.ink, true);
        headline.setGravity(Gravity.CENTER); headline.setMaxLines(3); headline.setEllipsize(TextUtils.TruncateAt.END);
        add(room, headline, 2);
        prompt = text("", 13, host.colors.muted, false); prompt.setGravity(Gravity.CENTER); add(room, prompt, 6);

        // The same button starts a session or ends it; ending a monologue goes through
        // stopMonologue so the last recording is still transcribed.
        record = control(dialogue ? "Начать разговор" : "Начать монолог", host.colors.primary, host.colors.onPrimary,
                () -> {
            if (live) {
                if (format.equals("monologue")) stopMonologue();
                else endCall("Разговор завершён.");
            } else begin();
        });
        add(panel, record, 14);
        status = text("", 13, host.colors.muted, false); status.setGravity(Gravity.CENTER);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(panel, status, 6);
        transcript = control("Переписка", Color.TRANSPARENT, host.colors.accent, () -> {
            transcriptOpen = !transcriptOpen; update();
        });
        add(panel, transcript, 4);

        feedback = column();
        // Caps the chat height at 360dp or half the screen, whichever is smaller, while letting it
        // shrink to its content.
        chat = new ScrollView(host) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        Math.min(dp(360), screenHeight / 2), MeasureSpec.AT_MOST));
            }
        };
        chat.addView(feedback); add(panel, chat, 0);
        // While the chat can scroll, the parent is asked not to intercept the gesture until the
        // finger lifts or the gesture is cancelled, so inner scrolling wins over the outer layout.
        chat.setOnTouchListener((view, event) -> {
            if (view.canScrollVertically(1) || view.canScrollVertically(-1)) view.getParent().
                    requestDisallowInterceptTouchEvent(event.getActionMasked()
                            != MotionEvent.ACTION_UP && event.getActionMasked()
                            != MotionEvent.ACTION_CANCEL);
            return false;
        });
        // Turns are rendered in dialogue format as well as monologue; select() clears and redraws
        // them when the format changes.
        for (Turn turn : turns) renderTurn(turn, false);
        fillTranscript(); notice(noticeText); update();
    }

    /**
     * The initial style is set here; select() restyles both tabs through styleTab when the format
     * changes.
     */
    private Button modeTab(LinearLayout parent, String label, String target) {
        boolean current = format.equals(target);
        Button button = control(label, current ? host.colors.canvas : Color.TRANSPARENT,
                current ? host.colors.ink : host.colors.muted, () -> select(target));
        button.setPadding(dp(12), 0, dp(12), 0); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setTextSize(14); styleTab(button, current);
        // On a free account the dialogue tab stays tappable but is marked, and select() then shows
        // the benefits screen instead of switching.
        if (target.equals("dialogue") && !host.paidAccount()) SubscriptionGuide.markSubscriberFeature(host, button);
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)));
        return button;
    }

    private void styleTab(Button button, boolean current) {
        button.setSelected(current);
        button.setTextColor(current ? host.colors.ink : host.colors.muted);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22888888),
                surface(current ? host.colors.canvas : Color.TRANSPARENT, 20), null));
    }

    /**
     * The option is equal-width (weight 1), and options after the first get a start margin.
     */
    private void addMonologueFormat(String label, String target) {
        Button option = control(host.language.display(label), host.colors.soft, host.colors.ink, () -> {
            // Only acts during a live monologue that is not already finishing; the mode is opened
            // after the current recording has been transcribed.
            if (live && format.equals("monologue") && !finishingMonologue) {
                nextMonologueMode = target; stopMonologue();
            }
        });
        option.setTextSize(14); option.setMinWidth(0); option.setMinimumWidth(0);
        option.setPadding(dp(8), dp(6), dp(8), dp(6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (monologueFormats.getChildCount() > 0) params.setMarginStart(dp(8));
        monologueFormats.addView(option, params);
    }

    private void completeMonologue(String notice) {
        // Captured before endCall, because endCall resets nextMonologueMode to null.
        String nextMode = nextMonologueMode;
        transcriptOpen = true;
        endCall(notice);
        if (nextMode != null) openPractice(nextMode);
    }

    /**
     * Opens the separate practice screen, passing the current format, localized button labels, the
     * known words as JSON text and the account type.
     */
    private void openPractice(String mode) {
        host.startActivity(new Intent(host, IeltsActivity.class)
                .putExtra("mode", mode).putExtra("format", format)
                .putExtra("cancelLabel", host.language.display("Отмена"))
                .putExtra("continueLabel", host.language.display("Продолжить"))
                .putExtra("knownWords", host.language.vocabulary().toString())
                .putExtra("paid", host.paidAccount()));
    }

    /**
     * Ignored while a session is live or when the format is unchanged; switching ends any idle
     * state, closes the transcript and redraws the chat for the new format.
     */
    private void select(String value) {
        if (value.equals("dialogue") && !host.paidAccount()) {
            host.showBenefits("dialogue"); return;
        }
        if (live || format.equals(value)) return;
        endCall(""); permissionPending = false; transcriptOpen = false; format = value;
        feedback.removeAllViews();
        if (value.equals("dialogue")) for (Turn turn : turns) renderTurn(turn, false);
        fillTranscript(); styleTab(dialogueTab, value.equals("dialogue"));
        styleTab(monologueTab, value.equals("monologue")); update();
    }

    /**
     * Rebuilds the face's transcript from the saved data: monologue lines as learner text, or each
     * turn's transcript and reply as a learner and partner pair.
     */
    private void fillTranscript() {
        face.resetTranscript();
        if (format.equals("monologue")) for (String line : monologueLines) face.append("user", line);
        else for (Turn turn : turns) {
            face.append("user", turn.answer.optString("transcript"));
            face.append("assistant", turn.answer.optString("reply"));
        }
    }

    /**
     * Ending a monologue waits for the current recording only when there is something to
     * transcribe.
     */
    private void stopMonologue() {
        if (finishingMonologue) return;
        // Nothing in flight and no speech heard yet, so there is no audio worth sending and the
        // monologue completes at once.
        if (!busy && (input == null || !heard)) { completeMonologue("Монолог завершён."); return; }
        // Otherwise the input is told to finish; its finished callback leads to
        // finishMonologueLine, which sees finishingMonologue and completes the monologue.
        finishingMonologue = true;
        if (input != null) input.finish();
        update();
    }

    /**
     * Returns true when the back press was consumed: first fold an expanded dialogue, then end a
     * live session, then close an open transcript.
     */
    boolean back() {
        if (live && expanded && format.equals("dialogue")) { face.fold(); return true; }
        if (live) { endCall(""); return true; } // also stops monologue and releases the microphone
        if (transcriptOpen) { transcriptOpen = false; update(); return true; }
        return false;
    }

    /**
     * Switches the room between the idle and live layouts, recording the starting heights so
     * applyRoom can collapse the header and title in proportion.
     */
    private void transitionRoom(boolean live) {
        layoutLive = live;
        if (roomAnimator != null) roomAnimator.cancel();
        // Heights are captured only from the fully idle layout; mid-animation they would already
        // be shrunk.
        if (roomProgress == 0f) { headHeight = head.getHeight(); titleHeight = headline.getHeight(); }
        int titleWidth = Math.max(dp(100), panel.getWidth() - dp(24));
        if (headHeight <= 0) headHeight = dp(44);
        if (titleHeight <= 0) {
            headline.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            titleHeight = headline.getMeasuredHeight();
        }
        // The available height is taken from the panel's grandparent, falling back to the screen
        // height minus 64dp before layout.
        int panelHeight = ((View) panel.getParent().getParent()).getHeight();
        if (panelHeight <= 0) panelHeight = host.getResources().getDisplayMetrics().heightPixels - dp(64);
        boolean monologue = format.equals("monologue");
        // The format row is measured at full width while visible, because applyRoom grows it from
        // 0 to formatRowHeight.
        if (live && monologue) {
            int width = panel.getWidth() > 0 ? panel.getWidth() : panel.getLayoutParams().width;
            monologueFormats.setVisibility(View.VISIBLE);
            monologueFormats.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            formatRowHeight = monologueFormats.getMeasuredHeight();
        }
        int rowsHeight = (monologue ? formatRowHeight + dp(6) : 0);
        // The live face height is never below 170dp. For example, 1600px available minus 300px and
        // an 80px row (density 2) gives 1220px.
        int liveHeight = Math.max(dp(170), panelHeight - dp(150) - rowsHeight);
        head.setVisibility(View.VISIBLE); headline.setVisibility(View.VISIBLE);
        if (backButton != null) {
            backButton.setVisibility(live ? View.VISIBLE : View.GONE);
            backButton.setContentDescription("Вернуться к выбору режима");
        }
        face.monologue(live && format.equals("monologue"));
        face.live(live);
        // Without motion, or before the panel has been laid out, the end state is applied at once.
        if (!FoxFeedback.motion(host) || !panel.isLaidOut()) { applyRoom(live ? 1f : 0f, liveHeight); return; }
        roomAnimator = ValueAnimator.ofFloat(roomProgress, live ? 1f : 0f);
        roomAnimator.setInterpolator(new PathInterpolator(.22f, .72f, .24f, 1f));
        // The duration is in proportion to the distance left: from 0.5 to 1 it is 190ms, and very
        // short moves are raised to 90ms.
        roomAnimator.setDuration(Math.max(90, Math.round(380
                * Math.abs((live ? 1f : 0f) - roomProgress))));
        roomAnimator.addUpdateListener(value -> applyRoom((Float) value.getAnimatedValue(), liveHeight));
        roomAnimator.start();
    }

    /**
     * Interpolates the layout: at progress p the header and title keep (1-p) of their heights,
     * padding and margins shrink, and the face grows from idleSize toward liveHeight.
     */
    private void applyRoom(float progress, int liveHeight) {
        roomProgress = progress;
        float included = 1f - progress;
        LinearLayout.LayoutParams headParams = (LinearLayout.LayoutParams) head.getLayoutParams();
        // At progress 0 the views return to WRAP_CONTENT, so content changes while idle still
        // resize them.
        headParams.height = progress == 0f ? LinearLayout.LayoutParams.WRAP_CONTENT
                : Math.round(headHeight * included); head.setLayoutParams(headParams);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) headline.getLayoutParams();
        titleParams.height = progress == 0f ? LinearLayout.LayoutParams.WRAP_CONTENT
                : Math.round(titleHeight * included); headline.setLayoutParams(titleParams);
        // The text fades twice as fast as it collapses; at progress 0.5 it is already fully
        // transparent.
        float textAlpha = Math.max(0f, 1f - progress * 2f); head.setAlpha(textAlpha); headline.setAlpha(textAlpha);
        head.setVisibility(progress == 1f ? View.GONE : View.VISIBLE);
        headline.setVisibility(progress == 1f ? View.GONE : View.VISIBLE);
        room.setPadding(dp(4 + 8 * included), dp(4 + 10 * included), dp(4 + 8 * included),
                dp(4 + 16 * included));
        LinearLayout.LayoutParams roomParams = (LinearLayout.LayoutParams) room.getLayoutParams();
        // The monologue format row is shown only while some part of the live layout is applied.
        boolean shown = format.equals("monologue") && progress > 0f;
        monologueFormats.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) monologueFormats.getLayoutParams();
            rowParams.height = progress == 1f ? LinearLayout.LayoutParams.WRAP_CONTENT
                    : Math.round(formatRowHeight * progress); monologueFormats.setLayoutParams(rowParams);
            monologueFormats.setAlpha(progress);
        }
        // For example, at progress 0.5 in a monologue the top margin is 7dp plus 3dp.
        roomParams.topMargin = dp(14 * included + (shown ? 6 * progress : 0)); room.setLayoutParams(roomParams);
        LinearLayout.LayoutParams faceParams = (LinearLayout.LayoutParams) face.getLayoutParams();
        // With idleSize 588 and liveHeight 1220, progress 0.5 gives a face height of 904.
        faceParams.height = Math.round(idleSize + progress * (liveHeight - idleSize));
        face.setLayoutParams(faceParams);
    }

    /**
     * Refreshes every visible control from state; it is safe before show() because it returns
     * until the panel and record button exist.
     */
    private void update() {
        if (panel == null || record == null) return;
        boolean dialogue = format.equals("dialogue"); dialogueTab.setEnabled(!live || dialogue);
        monologueTab.setEnabled(!live || !dialogue);
        for (int index = 0; index < monologueFormats.getChildCount(); index++)
            monologueFormats.getChildAt(index).setEnabled(live && !finishingMonologue);
        // The room animation is started only when the live state differs from the applied layout.
        if (layoutLive != live) transitionRoom(live);
        // In a dialogue the start button depends on the daily budget; a monologue always has a
        // full turn.
        int left = dialogue ? remaining() : TURN_MS;
        // Finalization must remain visible, but tapping it twice is meaningless.
        String label = finishingMonologue ? "Завершаю запись…" : live
                ? (dialogue ? "Завершить разговор" : "Завершить монолог")
                : (!dialogue || left >= 1000 ? (dialogue ? "Начать разговор" : "Начать монолог")
                        : "Время на сегодня вышло");
        // Starting needs at least one second of budget; ending is always allowed, except while a
        // monologue is finishing.
        record.setEnabled(!finishingMonologue && (live || left >= 1000));
        int icon = live ? R.drawable.ic_speaking_stop
                : R.drawable.ic_speaking_mic;
        // The icon is mutated and sized, then placed over the first character of the label through
        // an ImageSpan.
        Drawable drawable = host.getDrawable(icon).mutate(); drawable.setBounds(0, 0, dp(18), dp(18));
        SpannableString content = new SpannableString("·  " + label);
        content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        record.setText(content); record.setContentDescription(host.language.display(label));
        // The order sets priority: monologue recognition, then pause, speaking, preparing a reply,
        // thinking, and finally listening or hearing.
        String hint = "";
        if (!dialogue && busy) hint = "Распознаём речь…";
        else if (held) hint = "На паузе";
        else if (voiceStarted) hint = "RimaFox говорит";
        else if (voicing) hint = "Готовлюсь ответить…";
        else if (busy) hint = "Обдумываю ответ…";
        else if (live) hint = heard ? "Слышу вас" : "Слушаю вас";
        prompt.setText(hint); prompt.setVisibility(hint.isEmpty() ? View.GONE : View.VISIBLE);
        // Emotion applies only in dialogue; the face state follows narration first, then pending
        // work, then recording.
        face.setFace(dialogue ? emotion : "neutral", voiceStarted ? "speaking"
                : dialogue && (busy || voicing) ? "thinking" : live ? "listening" : "idle");
        headline.setText(dialogue ? (reply.isEmpty() ? greeting() : reply) : "Свободная тема");
        transcript.setText(transcriptOpen ? "Скрыть переписку"
                : dialogue ? "Переписка" : "Текст монолога");
        // The transcript toggle is hidden during a session and when there is nothing to show in
        // the current format.
        transcript.setVisibility(live || (dialogue ? turns.isEmpty() : monologueLines.isEmpty())
                ? View.GONE : View.VISIBLE);
        chat.setVisibility(live || !transcriptOpen ? View.GONE : View.VISIBLE);
        // The monologue transcript is rebuilt on each update while it is open and no session is
        // live, since it is not stored as turns.
        if (!live && transcriptOpen && !dialogue) {
            feedback.removeAllViews();
            for (String line : monologueLines) {
                LinearLayout userBubble = bubble("Вы", host.colors.soft, true);
                add(userBubble, text(line, 16, host.colors.ink, false), 5);
            }
        }
        status.setText(noticeText); status.setVisibility(noticeText.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Resumes begin() only if this object asked for the permission; a denial leaves a notice
     * telling the user to grant access in settings.
     */
    void permission(int[] results) {
        if (!permissionPending) return; permissionPending = false;
        if (panel == null) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) begin();
        else notice("Разрешите доступ к микрофону в настройках Android, чтобы начать разговор.");
    }

    private void begin() {
        // Does nothing when already live, or when a dialogue has less than one second of budget
        // left.
        if (live || (format.equals("dialogue") && remaining() < 1000)) return;
        if (format.equals("dialogue") && !host.paidAccount()) { host.showBenefits("dialogue"); return; }
        // The permission request is asynchronous: begin returns, and permission() calls it again
        // after the result.
        if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionPending = true;
            host.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MIC);
            return;
        }
        // A monologue needs no partner language or policy; it clears the previous lines and starts
        // recording at once.
        if (format.equals("monologue")) {
            stopVoice(); generation += 1; live = true; finishingMonologue = false;
            monologueLines.clear(); fillTranscript(); notice(""); update(); listen(); return;
        }
        JSONArray known = host.language.vocabulary();
        boolean canChoose = host.language.eligible(known);
        // The language question is asked once; saveLanguage calls begin again with the answer
        // stored.
        if (canChoose && !prefs.contains(CHOICE)) { chooseLanguage(true); return; }
        english = canChoose && "en".equals(prefs.getString(CHOICE, "ru"));
        // The policy is built from the language and known words, then enriched with vocabulary and
        // grammar; send copies it for each request.
        learnerPolicy = host.language.policy(english, known);
        try { learnerPolicy.put("vocabulary", host.speakingVocabulary())
                .put("grammar", host.speakingGrammar()); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        setupDeferred = false; wasMoved = false; held = false; deferred = "";
        if (companionHelp == null) companionHelp = new CompanionHelp(host.getAssets());
        stopVoice(); generation += 1; live = true; notice(""); update();
        // The partner speaks first when there is no history or setup is unfinished; voiceDone then
        // starts listening.
        if (turns.isEmpty() || !prefs.contains(STYLE)) play(greeting(), "neutral"); else listen();
    }

    /**
     * Shows the language question and speaks it at the same time; continueSession decides whether
     * a session starts after the answer.
     */
    private void chooseLanguage(boolean continueSession) {
        // A one-element array, because the lambdas cannot assign a local boolean; it tells the
        // dismiss listener whether a button was pressed.
        final boolean[] answered = {false};
        AlertDialog dialog = host.language.alert().setTitle("Язык собеседника")
                .setMessage(OFFER).setPositiveButton("На английском",
                (ignored, which) -> { answered[0] = true; saveLanguage(true, continueSession); })
                .setNegativeButton("На русском", (ignored, which) -> {
                    answered[0] = true; saveLanguage(false, continueSession); }).create();
        // Dismissing the question without an answer silences the spoken offer.
        dialog.setOnDismissListener(ignored -> { if (!answered[0]) stopVoice(); });
        dialog.show();
        // Called after show(), so the spoken offer starts while the dialog is visible.
        play(OFFER, "joy");
    }
    /**
     * Clearing reply makes the headline show greeting() again in the new language.
     */
    private void saveLanguage(boolean value, boolean continueSession) {
        stopVoice();
        prefs.edit().putString(CHOICE, value ? "en" : "ru").apply();
        english = value; reply = ""; update();
        if (continueSession) begin();
    }

    /**
     * Closes only the on-device caption turn of the current draft; the draft itself stays active.
     */
    private void closeLocalDraft() {
        if (activeDraft != null && activeDraft.local != null) activeDraft.local.close();
    }

    /**
     * Also drops the shared on-device caption model; listen creates a new one on the next turn
     * that needs it.
     */
    private void releaseCaptions() {
        closeLocalDraft();
        if (captions == null) return;
        captions.close(); captions = null;
    }

    /**
     * Sends preview captions for audio recorded since the last confirmed preview, one request at a
     * time per draft.
     */
    private void partial(Draft draft, byte[] audio, boolean performSwitch) {
        // Server captions are requested only for audio recorded since the last accepted preview.
        if (activeDraft != draft || draft.finalizing || draft.legacy
                || draft.soniox != null && draft.soniox.available()) return;
        // While a request is in flight, only the newest audio is kept; older queued audio is
        // replaced, not appended.
        if (draft.pending) { draft.queued = audio; draft.queuedTentative = performSwitch; return; }
        // draft.bytes marks how much of the recording earlier previews already covered, so only
        // the new tail is wrapped and sent.
        int newBytes = audio.length - draft.bytes;
        if (newBytes <= 0) return;
        byte[] increment = DialogueInput.Gate.wav(
                audio, draft.bytes, newBytes);
        // The monologue flag is passed as inv; it also decides below whether preview time is
        // billed.
        draft.pending = true;
        JSONObject meta = new JSONObject();
        try { meta.put("language", format.equals("monologue") || english ? "en" : "ru")
                .put("words", new JSONArray()).put("caption", true); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        boolean paid = host.paidAccount(); boolean inv = format.equals("monologue");
        PracticeApi.async(() -> PracticeApi.speech(new ByteArrayInputStream(increment),
                new JSONArray(), paid, false, true, meta, inv), (result, error) -> {
            // Cleared before the staleness check, so the flag never stays set after a response.
            draft.pending = false;
            if (activeDraft == draft && live) {
                // An error other than unrecognized speech disables further previews for this
                // draft; unrecognized speech leaves previews enabled.
                if (error != null) draft.legacy = !error.toLowerCase(Locale.ROOT)
                        .contains("не удалось разобрать речь");
                else {
                    String caption = result.optString("transcript").trim();
                    if (!caption.isEmpty()) {
                        // Server captions are appended to the confirmed text, and shown only if no
                        // streaming caption is active and the on-device model has not already
                        // shown more words.
                        String joined = (draft.text + " " + caption).trim();
                        int words = joined.split("\\s+").length;
                        if ((draft.soniox == null || !draft.soniox.available()) && (draft.local == null
                                || words >= draft.visibleWords)) {
                            draft.visibleWords = words;
                            face.userDraft(joined, false);
                        }
                        // Only a non-empty server response proves that caption parts exist.
                        draft.legacy = !result.optBoolean("captionParts");
                        // A tentative preview leaves draft.text and draft.bytes unchanged, so the
                        // same audio is sent again later.
                        if (!performSwitch && !draft.finalizing) {
                            // Tentative previews only update the caption; confirmed ones also
                            // advance the draft and bill the spoken time.
                            draft.text = joined; draft.bytes = audio.length;
                            if (!inv) {
                                // The byte length divided by 32 is billed, minus what this draft
                                // already billed; for example 64,000 bytes with 1,000 debited adds
                                // 1,000.
                                int spoken = audio.length / 32;
                                debit(spoken - draft.debited); draft.debited = spoken;
                            }
                        }
                    }
                }
                // After each response, the newest queued audio is sent, so previews keep up
                // without running in parallel.
                byte[] pending = draft.queued; draft.queued = null;
                if (pending != null) partial(draft, pending, draft.queuedTentative);
            }
        });
    }
    /**
     * Negative amounts add nothing, and the stored total is clamped to DAY_MS.
     */
    private void debit(int ms) {
        String key = today();
        int used = prefs.getInt(key, 0);
        // apply() writes in the background; the next getInt in this process already sees the new
        // value.
        prefs.edit().putInt(key, Math.min(DAY_MS, used + Math.max(0, ms))).apply();
    }

    /** Starts recording one bounded turn. */
    private void listen() {
        // Guards against a second concurrent recording and against recording while paused,
        // thinking or speaking.
        if (!live || held || busy || voicing || input != null) return;
        boolean monologue = format.equals("monologue");
        // A dialogue turn is also bounded by the daily budget; with 5,000 left, the turn is capped
        // at 5,000 instead of TURN_MS.
        int left = monologue ? TURN_MS : Math.min(TURN_MS, remaining());
        // Below one second the call ends with a notice instead of recording a turn too short to
        // use.
        if (left < 1000) { endCall("Время разговорной практики на сегодня закончилось."); return; }
        // Each turn gets a new Draft; callbacks compare against activeDraft, so those of an older
        // turn do nothing.
        Draft draft = new Draft(); activeDraft = draft;
        DialogueInput next = new DialogueInput(); input = next; heard = false; update();
        // Streaming captions start for every turn; the English language flag is passed in
        // monologue or English mode.
        draft.soniox = LiveCaptions.start(monologue, monologue || english, text -> {
            if (activeDraft == draft && live && face != null) { draft.sonioxText = true; face.userDraft(text, false); }
        });
        // On-device captions run only for English speech.
        if (monologue || english) {
            if (captions == null) captions = new LocalCaptions(host.getAssets());
            draft.local = captions.new Turn(text -> {
                if (activeDraft == draft && live && face != null) {
                    int words = text.split("\\s+").length;
                    // The draft bubble must never regress because an optional model lagged behind.
                    if (!draft.sonioxText && words >= draft.visibleWords) {
                        draft.visibleWords = words;
                        face.userDraft(text, false);
                    }
                }
            });
        }
        // The input receives the turn limit and feeds raw audio to both caption sources.
        next.start(left, new DialogueInput.Listener() {
            @Override public boolean streamsCaptions() { return draft.local != null || draft.soniox != null; }
            @Override public void audio(byte[] pcm) {
                if (draft.soniox != null) draft.soniox.audio(pcm);
                if (draft.local != null) draft.local.accept(pcm);
            }
            // The input == next check ignores callbacks from a recorder already replaced or
            // closed.
            @Override public void speaking() {
                if (input == next) { heard = true; notice(""); update(); }
            }
            @Override public void preview(byte[] audio, boolean performSwitch) { partial(draft, audio, performSwitch); }
            // Ends the turn: it stops previews and sends the audio through sendRecordedTurn,
            // unless a monologue line can come from the streaming captions.
            @Override public void finished(byte[] audio, int speechMillis) {
                if (input != next) return;
                closeLocalDraft();
                input = null; heard = false;
                // finalizing stops partial() from issuing new previews, and dropping queued audio
                // avoids a late preview after the final request.
                draft.finalizing = true; draft.queued = null;
                // With live captions, a monologue line is taken from their final text.
                if (draft.soniox != null && draft.soniox.available()) {
                    if (monologue) {
                        // busy stays set until the streaming captions deliver their final text,
                        // which keeps listen() from starting a new turn.
                        busy = true; update();
                        draft.soniox.finish(text -> {
                            if (activeDraft != draft || !live) return;
                            if (!text.isEmpty()) { finishMonologueLine(text); return; }
                            // No accepted streaming transcript is not enough evidence to discard audio.
                            sendRecordedTurn(draft, audio, speechMillis, true);
                        });
                        return;
                    }
                    // In a dialogue the final streaming text only updates the draft bubble; the
                    // audio is still sent below for the real reply.
                    draft.soniox.finish(text -> {
                        if (activeDraft == draft && live && !text.isEmpty())
                            face.userDraft(text, false);
                    });
                }
                sendRecordedTurn(draft, audio, speechMillis, monologue);
            }
            // A microphone failure ends the whole call, not just the turn.
            @Override public void failed() { if (input == next)
                endCall("Не удалось открыть микрофон. Проверьте устройство ввода и начните разговор ещё раз."); }
        });
    }
    /**
     * Bills the turn, then sends either the whole recording or only the part not yet covered by
     * confirmed previews.
     */
    private void sendRecordedTurn(Draft draft, byte[] audio, int speechMillis, boolean monologue) {
        // The recording's length without the 44-byte WAV header at its start.
        int fullSpeech = audio.length - 44;
        // Dialogue time is billed for the whole turn minus what previews already billed; monologue
        // time is never billed.
        if (!monologue) debit(fullSpeech / 32 - draft.debited);
        // A monologue line already fully captioned needs no further request.
        if (monologue && !draft.legacy && draft.bytes > 0
                && (draft.bytes >= speechMillis)) {
            finishMonologueLine(draft.text);
            return;
        }
        // Only the tail is sent when previews confirmed part of the speech and not all of it. For
        // example, 40,000 confirmed of 100,000 sends the last 60,000 bytes plus the confirmed text
        // as the prefix.
        boolean suffix = draft.bytes > 0 && !draft.legacy && draft.bytes < fullSpeech;
        send(suffix ? DialogueInput.Gate.wav(
                audio, 44 + draft.bytes, fullSpeech - draft.bytes) : audio, suffix ? draft.text : "");
    }

    /**
     * Detaching activeDraft first makes all later callbacks of that draft do nothing, then the
     * recorder and streaming captions are closed.
     */
    private void closeInput() {
        closeLocalDraft();
        Draft current = activeDraft; activeDraft = null; if (input != null) { input.close(); input = null; }
        if (current != null && current.soniox != null) current.soniox.close(); heard = false;
    }
    /**
     * The single reset path: bumping generation drops in-flight responses, and the timer is
     * cleared so no delayed listen or watchdog fires after the call.
     */
    private void endCall(String message) {
        // nextMonologueMode is cleared here, which is why completeMonologue reads it first.
        nextMonologueMode = null; generation += 1; finishingMonologue = false; live = false; busy = false;
        expanded = false; held = false; deferred = ""; timer.removeCallbacksAndMessages(null);
        closeInput(); releaseCaptions(); stopVoice(); notice(message); update();
    }

    /**
     * Records one transcribed monologue line and either finishes the monologue or records the next
     * turn.
     */
    private void finishMonologueLine(String transcript) {
        activeDraft = null; busy = false;
        face.userDraft(transcript, true);
        // Empty transcripts are committed to the face but neither saved nor counted as practice.
        if (!transcript.isEmpty()) { monologueLines.add(transcript); StudyStreak.practiceAnswer(prefs); }
        if (finishingMonologue) completeMonologue("Монолог завершён."); else listen();
    }

    /**
     * The request generation is captured, so a reply that arrives after the call ended or
     * restarted is ignored.
     */
    private void send(byte[] wav, String prefix) {
        int requestGeneration = generation;
        if (format.equals("monologue")) {
            JSONObject audio = new JSONObject();
            // Monologue recognition is always in English, with no word list, and the confirmed
            // preview text as the prefix.
            try { audio.put("language", "en").put("words", new JSONArray()).put("prefix", prefix); }
            catch (JSONException impossible) { throw new IllegalStateException(impossible); }
            busy = true; update();
            PracticeApi.async(() -> PracticeApi.speech(new ByteArrayInputStream(wav), new JSONArray(),
                    host.paidAccount(), false, true, audio, true), (result, error) -> {
                // Stale or post-call responses are dropped before busy is cleared, so a new
                // session's state is left alone.
                if (requestGeneration != generation || !live) return;
                busy = false;
                if (error != null) { if (finishingMonologue) completeMonologue(error); else turnFailed(error); return; }
                finishMonologueLine(result.optString("transcript").trim());
            });
            return;
        }
        // History holds the greeting when there are no turns, otherwise up to the last four turns
        // as user and assistant pairs; for six turns, indices 2 to 5 give eight messages.
        JSONArray history = new JSONArray();
        try {
            if (turns.isEmpty()) history.put(new JSONObject()
                    .put("role", "assistant").put("content", greeting()));
            for (int index = Math.max(0, turns.size() - 4); index < turns.size(); index += 1) {
                JSONObject item = turns.get(index).answer;
                history.put(new JSONObject().put("role", "user").put("content", item.optString("transcript")));
                history.put(new JSONObject().put("role", "assistant").put("content", item.optString("reply")));
            }
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        boolean paid = host.paidAccount();
        // A turn counts as a setup answer while the style is unset and the learner has not asked a
        // question during setup.
        boolean firstTurn = !prefs.contains(STYLE) && !setupDeferred;
        JSONObject audio;
        try {
            // A new copy of the policy per request, so the language changes made by adaptReply
            // never reach learnerPolicy.
            audio = new JSONObject(learnerPolicy.toString()).put("prefix", prefix)
                    .put("goal", prefs.getString(GOAL, ""))
                    .put("style", prefs.getString(STYLE, ""))
                    .put("moved", wasMoved);
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        // The drag flag is reported once and then reset.
        wasMoved = false;

        busy = true; notice(""); update();
        PracticeApi.async(() -> PracticeApi.speech(new ByteArrayInputStream(wav), history, paid, false,
                        firstTurn, audio), (result, error) -> {
            // Every callback checks the generation and that the call is still live before touching
            // state.
            if (requestGeneration != generation || !live) return;
            if (error != null) { turnFailed(error); return; }
            String spoken = result.optString("transcript").trim();
            // An empty transcript is treated as unrecognized speech, which turnFailed answers by
            // listening again.
            if (spoken.isEmpty()) { turnFailed("Не удалось разобрать речь"); return; }
            activeDraft = null;
            face.userDraft(spoken, false);
            // The previous turn's help topic lets the local help answer follow up on the same
            // subject.
            String topic = turns.isEmpty() ? "" : turns.get(turns.size() - 1).answer.optString("helpTopic");
            // A local help answer, when found, replaces the server reply and skips the language
            // checks in adaptReply.
            CompanionHelp.Answer aside = companionHelp.find(spoken, topic, english, host.language);
            boolean question = companionHelp.isQuestion(spoken);
            // A question or help request during setup moves setup aside, so later turns are normal
            // turns.
            if (firstTurn && (question || aside != null)) setupDeferred = true;
            try {
                if (aside != null) {
                    result.put("reply", aside.reply).put("helpTopic", aside.topic)
                            .put("emotion", "app".equals(aside.topic) ? "joy"
                                    : "opinion".equals(aside.topic) ? "love" : "neutral");
                    finishTurn(result, paid); return;
                }
                // A setup answer is saved as the goal, or as the style once the goal exists, cut
                // to 280 characters; the reply is then the next greeting question.
                if (firstTurn && !question) {
                    prefs.edit().putString(prefs.contains(GOAL) ? STYLE : GOAL,
                            spoken.substring(0, Math.min(280, spoken.length()))).apply();
                    result.put("reply", greeting()).put("emotion", "joy");
                    finishTurn(result, paid); return;
                }
            } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
            // A first-turn question without a local help answer is sent again without the setup
            // flag; the original transcript is kept on the new response.
            if (firstTurn) {
                // Repeat the request without the setup flag to get a regular reply.
                PracticeApi.async(() -> PracticeApi.speech(new ByteArrayInputStream(wav), history, paid,
                        false, false, audio), (aligned, alignError) -> {
                    // The repeated request is checked against the same generation, because the
                    // call may have ended while it ran.
                    if (requestGeneration != generation || !live) return;
                    if (alignError != null) { turnFailed(alignError); return; }
                    try { aligned.put("transcript", spoken); }
                    catch (JSONException impossible) { throw new IllegalStateException(impossible); }
                    adaptReply(aligned, wav, history, audio, requestGeneration, paid);
                });
            } else adaptReply(result, wav, history, audio, requestGeneration, paid);
        });
    }

    /** Keeps a reply that suits the partner language, otherwise asks again for a Russian one. */
    private void adaptReply(JSONObject aligned, byte[] wav, JSONArray history,
                            JSONObject audio, int generation, boolean paid) {
        // A reply is kept only if it does not deflect and matches the mode: in English, no
        // Cyrillic and every word known (with the two listed names removed); otherwise Cyrillic is
        // accepted unless English mode was not marked organizational.
        String answer = aligned.optString("reply").trim();
        // The (?s) flag lets the pattern match across line breaks, so one Cyrillic letter anywhere
        // counts.
        boolean inventedRussian = answer.matches("(?s).*[А-Яа-яЁё].*");
        boolean deflects = companionHelp.deflects(aligned.optString("transcript"), answer);
        if (!deflects && (english && !inventedRussian && host.language.covers(
                answer.replaceAll("(?i)\\b(?:rima\\s?fox|ielts)\\b", ""))
                || (inventedRussian && (!english || aligned.optBoolean("organizational")))))
            { finishTurn(aligned, paid); return; }
        // The retry is forced to Russian with no word limits, on the copy made in send.
        try { audio.put("language", "ru").put("words", new JSONArray()); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        PracticeApi.async(() -> PracticeApi.speech(new ByteArrayInputStream(wav), history, paid, false,
                false, audio), (safe, error) -> {
            if (generation != this.generation || !live) return;
            if (error != null) { turnFailed(error); return; }
            String safeAnswer = safe.optString("reply");
            // The retry must contain Cyrillic and not deflect; otherwise the call ends with a
            // failure notice.
            if (!safeAnswer.matches("(?s).*[А-Яа-яЁё].*")
                    || companionHelp.deflects(aligned.optString("transcript"), safeAnswer)) {
                turnFailed("Не удалось озвучить понятный ответ на эту реплику.");
                return;
            }
            // Only the reply and its emotion are taken from the retry; the transcript and analysis
            // of the first response are kept.
            try { aligned.put("reply", safe.getString("reply"))
                    .put("emotion", safe.optString("emotion", "neutral")); }
            catch (JSONException impossible) { throw new IllegalStateException(impossible); }
            finishTurn(aligned, paid);
        });
    }

    /** Asks again after unrecognized speech; any other error ends the call. */
    private void turnFailed(String error) {
        // Clearing the draft bubble and busy first lets listen() start the next turn.
        activeDraft = null; busy = false; face.userDraft("", true);
        // Matched in lower case against the same text that send uses for an empty transcript.
        if (error.toLowerCase(Locale.ROOT).contains("не удалось разобрать речь")) {
            notice("Не расслышал. Повторите, пожалуйста.");
            listen();
            return;
        }
        endCall(error);
    }
    /**
     * Saves the turn, draws it in the chat, and voices the reply; while the face is held the reply
     * waits in deferred.
     */
    private void finishTurn(JSONObject response, boolean paid) {
        busy = false; reply = response.optString("reply"); emotion = response.optString("emotion", "neutral");
        if (!response.optString("transcript").trim().isEmpty()) StudyStreak.practiceAnswer(prefs);
        // A turn is shown with analysis only on a paid account and when the response includes
        // issues.
        Turn turn = new Turn(response, paid && response.has("issues"));
        turns.add(turn);
        // Follow the newest turn only when the list was already scrolled to its end.
        boolean followLatest = !chat.canScrollVertically(1);
        renderTurn(turn, true);
        face.userDraft(response.optString("transcript"), true);
        // The current chat is captured, so the posted scroll does nothing if show() has rebuilt
        // the views since.
        ScrollView list = chat;
        if (followLatest) list.post(() -> { if (chat == list) {
            // Scrolls to the last pixel, feedback height minus viewport height, after layout has
            // measured the new bubble.
            int target = Math.max(0, feedback.getHeight() - list.getHeight());
            if (FoxFeedback.motion(host)) list.smoothScrollTo(0, target); else list.scrollTo(0, target);
        } });
        // The reply waits in deferred during a drag; dragged(false) plays it.
        if (held) deferred = reply; else play(reply, emotion);
    }

    /**
     * Adds a turn to the chat: the learner's text (or its analysis report) and, when present, a
     * reply bubble with a button that replays it.
     */
    private LinearLayout renderTurn(Turn turn, boolean entering) {
        JSONObject response = turn.answer;
        String learnerText = response.optString("transcript"), answer = response.optString("reply");
        LinearLayout bubble = bubble("Вы", host.colors.soft, true);
        if (entering) FoxFeedback.enter(bubble, 0, 5);
        // Analysed turns are drawn by StudyTools.report, which receives the whole response.
        if (turn.analysed) StudyTools.report(host, bubble, learnerText, response);
        else add(bubble, text(learnerText, 16, host.colors.ink, false), 5);
        if (!answer.isEmpty()) {
            LinearLayout reply = bubble("RimaFox", host.colors.warm, false);
            if (entering) FoxFeedback.enter(reply, 45, 5);
            add(reply, text(answer, 18, host.colors.ink, true), 5);
            Button listen = control("Послушать ответ", Color.TRANSPARENT, host.colors.ink,
                    () -> play(answer, response.optString("emotion", "neutral")));
            listen.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            listen.setPadding(0, 0, 0, 0);
            add(reply, listen, 2);
        }
        return bubble;
    }
    /**
     * Learner bubbles use the given fill and are indented from the left; reply bubbles use the
     * canvas color and are indented from the right.
     */
    private LinearLayout bubble(String label, int fill, boolean me) {
        LinearLayout box = column(); box.setBackground(surface(me ? fill : host.colors.canvas, 14));
        box.setPadding(dp(14), dp(10), dp(14), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(me ? dp(18) : 0, dp(8), me ? 0 : dp(10), 0); feedback.addView(box, params);
        add(box, text(label, 12, host.colors.muted, true), 0); return box;
    }

    /**
     * A drag acts only during a live session and only when the held state actually changes.
     */
    private void dragged(boolean value) {
        if (!live || held == value) return; held = value;
        if (value) {
            // Holding discards the recording in progress and pauses narration; pending timer work
            // is cleared so no listen starts mid-hold.
            wasMoved = true;
            if (input != null) face.userDraft("", true);
            closeInput();
            timer.removeCallbacksAndMessages(null); if (narrator != null) narrator.hold(true);
        } else {
            if (narrator != null) narrator.hold(false);
            // On release, a deferred reply wins over listening; listening resumes only if nothing
            // is pending.
            if (!deferred.isEmpty()) { String pending = deferred; deferred = ""; play(pending, emotion); }
            else if (!busy && !voicing) listen();
        }
        update();
    }

    /**
     * Raising voiceId makes every narration event and watchdog for the previous reply do nothing.
     */
    private void stopVoice() {
        voiceId += 1; voicing = false; voiceStarted = false;
        pendingVoice = "";
        if (narrator != null) narrator.stop();
    }
    private String pendingVoice = "";
    /**
     * Voices a reply: recording stops first, and a 120-second watchdog forces voiceDone if the
     * narrator never ends.
     */
    private void play(String value, String nextEmotion) {
        // Nothing plays while a request is in flight or the text is empty.
        if (face == null || busy || value.isEmpty()) return;
        // The new voiceId is read after stopVoice, so only events for this playback match.
        closeInput(); stopVoice(); timer.removeCallbacksAndMessages(null); int current = voiceId;
        voicing = true; emotion = nextEmotion; pendingVoice = value; committed = ""; playingChunk = "";
        update();
        // A selected or unexpectedly silent audio route must not permanently block recording.
        timer.postDelayed(() -> { if (voicing && voiceId == current) voiceDone(current, false); }, 120000);
        // Events are checked against voiceId, since the narrator is created once and reused for
        // later replies.
        if (narrator == null) narrator = new PartnerVoice(host, new PartnerVoice.Events() {
            @Override public void started(int sequence, String spoken, double seconds) {
                // Captions are shown only during a live session; update() runs anyway so the hint
                // switches to speaking.
                if (voicing && sequence == voiceId) {
                    voiceStarted = true; playingChunk = spoken;
                    if (live) face.caption(spoken, seconds); update();
                }
            }
            @Override public void chunkDone(int sequence, String chunk) {
                if (voicing && sequence == voiceId && live) {
                    // committed accumulates spoken chunks so a failure can find the rest of the
                    // text.
                    face.commit(chunk); committed += chunk; playingChunk = "";
                }
            }
            @Override public void ended(int sequence, boolean completed) { voiceDone(sequence, completed); }
        });
        // The volume preference is stored as a percentage, so 100 becomes 1.0.
        narrator.play(value, prefs.getInt("voiceVolume", 100) / 100f, current);
    }
    /**
     * After any end of narration, the next turn starts 250ms later if the session is live; a
     * failure first commits the unspoken rest of the reply.
     */
    private void voiceDone(int sequence, boolean ok) {
        // Ended events from an older playback are ignored.
        if (sequence != voiceId) return;
        if (!ok && live && face != null) {
            String all = pendingVoice.replaceAll("\\s+", " ").trim();
            // The rest starts at the chunk that was playing, or after the committed length. For
            // "Hello there. How are you?" with "Hello there." committed and nothing playing, it
            // starts at 12 and commits "How are you?".
            int start = committed.isEmpty() ? 0 : playingChunk.isEmpty()
                    ? Math.min(all.length(), committed.length())
                    : Math.max(0, all.indexOf(playingChunk));
            face.commit(all.substring(start).trim());
        }
        stopVoice();
        if (!ok) notice("Не удалось озвучить ответ. Текст доступен в чате.");
        update();
        // The delay runs through timer, so endCall or a drag can cancel it.
        if (live) timer.postDelayed(this::listen, 250);
    }

    /** Ends a running session or playback when the screen is paused. */
    void pause() {
        // A session or a reply still playing ends, leaving a paused notice.
        if (live || voicing) endCall("Разговор на паузе.");
    }

    /**
     * Refreshes labels such as the remaining daily time when the screen returns.
     */
    void resume() { update(); }

    /** Stops the session and clears its views and state. */
    void leave() {
        // Released before endCall, and the narrator is closed, so no caption or voice callback
        // outlives the screen.
        releaseCaptions();
        if (narrator != null) { narrator.close(); narrator = null; }
        // Without views, only the generation is bumped so in-flight responses are still dropped.
        if (status != null) endCall(""); else generation += 1;
        if (roomAnimator != null) { roomAnimator.cancel(); roomAnimator = null; }
        if (face != null) { face.dispose(); face = null; }
        backButton = null; permissionPending = false;
        // The format returns to dialogue; show() switches free accounts back to monologue.
        panel = null; chat = null; record = null; status = null; format = "dialogue";
        transcriptOpen = false; reply = ""; emotion = "neutral"; turns.clear();
        monologueLines.clear(); noticeText = "";
    }
    /**
     * leave() also clears all views and state, and the timer is cleared once more after it.
     */
    void release() { leave(); timer.removeCallbacksAndMessages(null); if (narrator != null) narrator.close(); }

    /** One answered turn and whether it carries an analysis of the learner's speech. */
    private static final class Turn {
        /**
         * analysed selects the report rendering in renderTurn.
         */
        final JSONObject answer; final boolean analysed;
        Turn(JSONObject value, boolean highlighted) { answer = value; analysed = highlighted; }
    }
    /**
     * Tracks one turn's recognition progress: bytes and text cover audio confirmed by previews,
     * debited is time already billed, and visibleWords keeps the bubble from shrinking.
     */
    private static final class Draft {
        // Recognition state of one recorded turn; callbacks act only while it is the active draft.
        boolean finalizing;
        /**
         * queued and queuedTentative hold the newest audio waiting behind a pending preview;
         * legacy set means previews stopped and the final request sends the whole recording.
         */
        byte[] queued; boolean queuedTentative, pending, legacy; int bytes, debited, visibleWords;
        /**
         * sonioxText becomes true once streaming captions produced text, after which on-device
         * captions no longer update the bubble.
         */
        boolean sonioxText; LiveCaptions soniox; LocalCaptions.Turn local; String text = "";
    }
}
