/*
 * Builds several pieces of the lesson screen: a row of today's remaining card counts, a dialog
 * that hosts a local web page for choosing lesson pace, the daily-plan setup form, a help panel
 * comparing the review modes, and an interface-language picker. They share the activity's
 * preferences, palette, `language` helper and `dailyWork` plan. The daily-plan form saves an
 * unfinished draft under "setupPlan." keys on every edit and restores it when the form is built
 * again. Pressing "Продолжить" commits the plan and removes the draft in one editor apply.
 */
package studio.valroto.senses;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import org.json.JSONObject;

public class LessonActivity extends Activity {
    private static final int ICON_COLOR_LIGHT = -7051520;
    private static final int ICON_COLOR_DARK = -12456;
    private static final String[] SETUP_PLAN_FIELDS = {"paceUnit","paceValue","average","rules","planMinutes",
            "fixedNew","fixedRules","reviews"};
    private static final String SETUP_PLAN_MODE = "standard";
    private LinearLayout body;
    FoxPalette colors;
    Typeface semibold;
    private SharedPreferences prefs;
    private LessonPlan dailyWork;
    private StudyTools study;
    private final TopWordsView.Options wordOptions = new TopWordsView.Options();
    private final TopWordsView.Options ruleOptions = new TopWordsView.Options();
    final AdaptiveLanguage language = new AdaptiveLanguage(this);
    GrammarCourse course;

    /**
     * `values` must hold at least three counts, read in order as new, learning and review. The
     * whole row carries one spoken description and each number is hidden from accessibility, so a
     * screen reader reads one sentence instead of four.
     */
    private void addRemaining(LinearLayout parent, int[] values) {
        LinearLayout pills = new LinearLayout(this);
        pills.setGravity(17); pills.setMinimumHeight(dp(44));
        pills.setContentDescription("Осталось сегодня. Новые: " + values[0] + ", изучаемые: " + values[1] + ", повторяемые: " + values[2]);
        pills.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); pills.setFocusable(true);
        pills.setOnClickListener(view -> study.showHint("Осталось на сегодня. Новых карточек — " + values[0] + ", в изучении — " + values[1] + ", на повторение — " + values[2] + "."));
        FrameLayout holder = new FrameLayout(this);
        // In a vertical parent the holder spans the full width. In a horizontal parent it gets
        // zero width with weight 1, so it shares the leftover space with its siblings.
        if (parent.getOrientation() == LinearLayout.VERTICAL) parent.addView(holder, -1, -2); else parent.addView(holder, new LinearLayout.LayoutParams(0, -2, 1f));
        holder.addView(pills, new FrameLayout.LayoutParams(-2, -2, 17));
        // The colors are matched to `values` by index: blue for new, a light/dark pick for
        // learning, green for review.
        int[] colorsUsed = {colors.blue, colors.pick(ICON_COLOR_LIGHT, ICON_COLOR_DARK), colors.green};
        for (int index = 0; index < 3; index++) {
            TextView part = text(pills, Integer.toString(values[index]), 15, colorsUsed[index], true);
            part.setPadding(dp(4), 0, dp(4), 0); part.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    private void showPaceGuide(int suggestedMinutes, int ruleCount, PlanFields fields) {
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false); web.getSettings().setBlockNetworkLoads(true);
        web.setBackgroundColor(colors.canvas);
        int grammarCount = 0;
        // Only rule ids that pass `accessibleItem` are counted. The result is sent to the page as
        // the `grammar` parameter.
        for (String id : course.ruleIds) if (accessibleItem(id)) grammarCount++;
        Uri.Builder query = new Uri.Builder();
        JSONObject weekly = dailyWork.weekly(System.currentTimeMillis());
        // Each of the five weekly keys becomes a query parameter, and `optInt` gives 0 for a
        // missing key. `getEncodedQuery` returns the pairs without a leading '?', so a '&' is
        // prepended to join them onto the URL built below, e.g.
        // "&first=3&firstBad=0&review=5&reviewBad=1&sessions=2".
        for (String key : new String[]{"first","firstBad","review","reviewBad","sessions"}) query.appendQueryParameter(key, String.valueOf(weekly.optInt(key)));
        String paceStats = "&" + query.build().getEncodedQuery();
        LinearLayout layout = column(); layout.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle("Сколько времени займёт урок");
        button(layout, "Закрыть", colors.surface, dialog::dismiss);
        GradientDrawable panel = bg(colors.canvas, 18); layout.setBackground(panel); layout.setClipToOutline(true);
        dialog.setContentView(layout); dialog.getWindow().setBackgroundDrawable(panel);
        // Each side takes the smaller of a fixed dp cap and a share of the activity window. For
        // example, a 1000 px wide window gives 940 px, unless dp(440) is smaller than that.
        dialog.getWindow().setLayout(Math.min(dp(440), (int)(getWindow().getDecorView().getWidth() * .94f)),
                Math.min(dp(540), (int)(getWindow().getDecorView().getHeight() * .85f)));
        // Back is intercepted only while the page URL contains "#pace-". It is then forwarded on
        // key-up as a click on the page's 'back' element, and both down and up are consumed so the
        // dialog stays open. In every other case it returns false and Back closes the dialog
        // normally.
        dialog.setOnKeyListener((d, code, event) -> {
            String url = web.getUrl();
            if (code != KeyEvent.KEYCODE_BACK || url == null || !url.contains("#pace-")) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) web.evaluateJavascript("document.getElementById('back').click()", null);
            return true;
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { language.pageReady(view, url); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the load, so any navigation outside the pace-guide asset
                // is blocked and the dialog only ever shows that page.
                return !url.startsWith("file:///android_asset/pace-guide.html");
            }
        });
        web.addJavascriptInterface(new Object() {
            // JavaScript interface methods are not called on the UI thread, hence `runOnUiThread`
            // below. Values outside 1–1440 minutes or 0 to ruleCount+50 rules are dropped
            // silently, and the dialog stays open.
            @JavascriptInterface public void applyPlan(int minutes, double dailyRules) {
                if (minutes < 1 || minutes > 1440 || dailyRules < 0 || dailyRules > ruleCount + 50) return;
                // The chosen minutes are pushed into the plan form's own web entry through its
                // `pickPaceMinutes` function before the dialog closes.
                runOnUiThread(() -> { fields.entry.evaluateJavascript("pickPaceMinutes(" + minutes + ")", null); dialog.dismiss(); });
            }
        }, "FoxPace");
        web.loadUrl("file:///android_asset/pace-guide.html?minutes=" + suggestedMinutes + "&rules=" + ruleCount +
                paceStats + "&words=" + wordLimit() + "&grammar=" + grammarCount +
                "&theme=" + (colors.dark ? "dark" : "light"));
        // On dismiss the WebView is detached and destroyed, so nothing may touch `web` after the
        // dialog closes.
        dialog.setOnDismissListener(ignored -> { layout.removeView(web); web.destroy(); });
        dialog.show();
        language.watch(dialog.getWindow().getDecorView());
    }

    private void dailyPlan() {
        heading("Дневной план"); space(body,12);
        // A draft is restored only if the average field or the mode flag was stored. Each field is
        // copied only when its key exists, and the mode defaults to false.
        Bundle draft = null; if (prefs.contains("setupPlan.average") || prefs.contains("setupPlan."+SETUP_PLAN_MODE)) {
            draft = new Bundle(); for (String name : SETUP_PLAN_FIELDS) if (prefs.contains("setupPlan."+name)) draft.putString(name, prefs.getString("setupPlan."+name,""));
            draft.putBoolean(SETUP_PLAN_MODE, prefs.getBoolean("setupPlan."+SETUP_PLAN_MODE,false));
        }
        ReviewModeFields fields = new ReviewModeFields(body, true, draft);
        // Every change rewrites the whole draft, the mode flag plus all eight fields, from the
        // form's current state. The draft therefore always mirrors the screen, not just the last
        // field edited.
        fields.onModeChanged = () -> { Bundle value = new Bundle(); fields.draft(value);
            SharedPreferences.Editor changed = prefs.edit().putBoolean("setupPlan."+SETUP_PLAN_MODE,value.getBoolean(SETUP_PLAN_MODE));
            for (String name : SETUP_PLAN_FIELDS) changed.putString("setupPlan."+name, value.getString(name)); changed.apply(); };
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { fields.onModeChanged.run(); }
        }; fields.plan.onChange = fields.onModeChanged;
        for (EditText input : new EditText[]{fields.fixedNew, fields.fixedRules, fields.reviews}) input.addTextChangedListener(watcher);
        LinearLayout hint = column(); hint.setBackground(bg(colors.warm, 12));
        hint.setPadding(dp(14), dp(12), dp(14), dp(12)); body.addView(hint, -1, -2);
        TextView note = text(planNoteRow(hint, R.drawable.ic_level_info, colors.accent,
                "Режим и дневной план можно изменить в любой момент."), "Меню → Настройки → Повторения", 13, colors.accent, true);
        note.setPadding(0, dp(5), 0, 0);
        button(body, "Продолжить", -17017, () -> {
            // If `fields.save` rejects the input, nothing is applied and the draft keys stay, so
            // the user can correct the input and try again.
            SharedPreferences.Editor changed = prefs.edit(); if (!fields.save(changed)) return;
            // Both selections are written to the same editor, false first and then true, before
            // the single apply.
            commitSetupSelection(false, changed); commitSetupSelection(true, changed);
            for (String name : SETUP_PLAN_FIELDS) changed.remove("setupPlan."+name);
            // The draft keys and "dailyPlanPending" are removed in the same apply that stores the
            // plan. A partly finished commit therefore can't leave both the saved plan and a stale
            // draft.
            changed.remove("dailyPlanPending").remove("setupPlan."+SETUP_PLAN_MODE).apply();
            // The cached plan and both option sets are reset, so the next screens recompute with
            // the new settings.
            dailyWork.invalidate(); wordOptions.reset(); ruleOptions.reset();
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(body.getWindowToken(), 0);
            nav("progress");
        });
    }

    /**
     * Returns the inner text column, not the row, so callers can append lines under the message,
     * as `dailyPlan` does with the menu path.
     */
    private LinearLayout planNoteRow(LinearLayout parent, int icon, int color, String message) {
        LinearLayout row = new LinearLayout(this); parent.addView(row, -1, -2);
        ImageView mark = new ImageView(this); mark.setImageResource(icon); mark.setColorFilter(color);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(mark, dp(18), dp(18));
        LinearLayout text = column(); text.setPadding(dp(10), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        text(text, message, 14, colors.ink, false).setPadding(0, 0, 0, 0);
        return text;
    }

    private void showReviewModeHelp() {
        // The texts contrast the two modes: time-bounded with a variable count of new cards,
        // versus a fixed count of new cards with variable duration.
        LinearLayout help = WordDialog.panel(this); text(help, "Адаптивный", 17, colors.ink, true);
        text(help, "Если важно уложиться в отведённое время. Сначала идут повторы, а оставшееся время занимают новые карточки. В загруженный день их будет меньше.", 15, colors.muted, false);
        space(help, 12); line(help); space(help, 12); text(help, "Обычный", 17, colors.ink, true);
        text(help, "Если хотите брать столько же новых карточек каждый день. Вы задаёте их количество и максимум повторов. Длительность урока может меняться.", 15, colors.muted, false);
        WordDialog.show(this, "Какой режим выбрать?", "", help, true);
    }

    private void interfaceLanguageSetting() {
        LinearLayout panel = settingsPanel();
        text(panel, "Язык интерфейса", 17, colors.ink, true);
        RadioGroup options = new RadioGroup(this) {
            // Options share one row when their labels fit, otherwise they stack.
            @Override protected void onMeasure(int width, int height) {
                // Widths are measured on `language.display` text, the label actually shown, plus
                // padding and 4 dp gaps. For example, with 300 px available and three labels of 90
                // px each plus 8 px padding, the total is 3×98+8+8=310, so the options stack
                // vertically.
                int available = View.MeasureSpec.getSize(width), horizontal = 0;
                for (int index = 0; index < getChildCount(); index++) {
                    RadioButton button = (RadioButton)getChildAt(index);
                    String label = language.display(button.getText().toString());
                    horizontal += (int)Math.ceil(button.getPaint().measureText(label)) + button.getPaddingLeft() + button.getPaddingRight() + (index == 0 ? 0 : dp(4));
                }
                boolean oneRow = available >= horizontal; setOrientation(oneRow ? HORIZONTAL : VERTICAL);
                for (int index = 0; index < getChildCount(); index++) {
                    // Layout params are changed before `super.onMeasure` so this same pass already
                    // measures with the new orientation, widths, weights and margins.
                    LayoutParams child = (LayoutParams)getChildAt(index).getLayoutParams();
                    child.width = oneRow ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
                    child.weight = oneRow ? 1f : 0f;
                    child.leftMargin = oneRow && index > 0 ? dp(4) : 0;
                    child.topMargin = !oneRow && index > 0 ? dp(4) : 0;
                } super.onMeasure(width, height);
            }
        };
        panel.addView(options, -1, -2);
        // `values` and `labels` are parallel arrays, and each button's tag carries the value that
        // gets stored.
        String[] values = {"adaptive", "ru", "en"};
        String[] labels = {"Адаптивный", "Русский", "Английский"};
        for (int index = 0; index < values.length; index++) {
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setTag(values[index]); button.setButtonDrawable(null); button.setText(labels[index]);
            button.setTextSize(14); button.setTypeface(semibold); button.setTextColor(colors.ink);
            button.setSingleLine(true); button.setMinWidth(0); button.setGravity(Gravity.CENTER);
            button.setMinHeight(dp(44)); button.setPadding(dp(2), dp(4), dp(2), dp(4));
            RadioGroup.LayoutParams layout = new RadioGroup.LayoutParams(-2, -2, 1f);
            if (index > 0) layout.leftMargin = dp(4); options.addView(button, layout);
            // The current mode is checked before the listener is attached further down, so
            // building the picker writes nothing to preferences.
            if (values[index].equals(language.mode())) options.check(button.getId());
        }
        // Every button is restyled from its checked state. This runs once at build time and again
        // after each selection.
        Runnable paint = () -> {
            for (int index = 0; index < options.getChildCount(); index++) {
                RadioButton child = (RadioButton) options.getChildAt(index); boolean checked = child.isChecked();
                GradientDrawable box = bg(checked ? colors.warm : colors.soft, 11);
                box.setStroke(dp(1), checked ? colors.accent : colors.edge); child.setBackground(box);
            }
        }; paint.run();
        options.setOnCheckedChangeListener((group, id) -> {
            // The lookup is guarded because the group can report an id with no matching button,
            // for example when the check is cleared.
            View selected = group.findViewById(id); if (selected == null) return;
            String mode = (String)selected.getTag();
            // The choice is stored under "interfaceLanguage" and applied at once through
            // `language.setMode`.
            prefs.edit().putString("interfaceLanguage", mode).apply();
            language.setMode(mode); paint.run();
        });
    }
}
