/*
 * Rewrites Russian interface text into English when every resulting English word passes the host's
 * known-word check. It does this by putting a TransformationMethod on TextViews found under
 * watched window roots, and by injecting a script library into qualifying WebView pages. load must
 * run first: it fills bank, ui, forms, expansions and countUnits, and until then display returns
 * text unchanged. display splits text into paragraphs, and candidate then tries a whole-string
 * lookup, number patterns and field splits. The roots, labels and pages weak maps record what has
 * been hooked, and changed re-applies every label and page script after a mode or vocabulary
 * change.
 */
package studio.valroto.senses;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Показывает русский текст интерфейса по-английски, когда все слова перевода
 * уже известны пользователю. В режиме «en» найденный перевод показывается
 * всегда, в режиме «ru» текст не меняется.
 */
final class AdaptiveLanguage {
    /**
     * Key under which callers store the chosen mode; nothing in this class reads it.
     */
    static final String SETTING = "interfaceLanguage";

    /**
     * View tag key holding the shared TextView array set by groupCaption; captionText reads it to
     * translate the grouped views all-or-nothing.
     */
    private static final int CAPTION_TAG = 2131690067;
    /**
     * View tag key set by keepOriginal; scan skips any TextView that carries it.
     */
    private static final int ORIGINAL_TAG = 2131690050;
    /**
     * Lowercase English word with inner apostrophes kept, so "don't" is one token; callers
     * lowercase the text and normalise the curly apostrophe first.
     */
    private static final Pattern WORD = Pattern.compile("[a-z]+(?:'[a-z]+)*");
    // Эти названия не требуют знания слов при проверке перевода.
    private static final Pattern UI_NAMES = Pattern.compile("\\b(?:IELTS|IPA|RimaFox)\\b");
    /**
     * Any run of Cyrillic letters; if none is found, the string needs no translation.
     */
    private static final Pattern RU = Pattern.compile("[А-Яа-яЁё]+");
    /**
     * A leading number part (digits, approximation and comparison signs, separators) followed by
     * one of a fixed set of Russian rate phrases; group 1 is kept verbatim and group 2 is looked
     * up in ui.
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "^([≈<>\\s\\d.,\\u00a0]+)(мин в день|новых слова за год|"
                    + "новых слов за год|новое слово за год|новых слова за первый год|"
                    + "новых слов за первый год|новое слово за первый год)$");
    /**
     * Optional leading whitespace, a Russian label, then a numeric tail such as a fraction,
     * percent or range; the lazy label stops at the last whitespace before the number.
     */
    private static final Pattern COUNTER =
            Pattern.compile("^(\\s*)([А-Яа-яЁё][А-Яа-яЁё -]*?)\\s+(\\d[\\d\\s\\u00a0\\u202f.,/%–-]*)$");
    /**
     * A Russian word, a segment made of a comma, space, day number and space, then a lowercase
     * Russian word; both words must be keys in ui.
     */
    private static final Pattern DATE =
            Pattern.compile("^([А-Яа-яЁё]+)(, \\d+ )([а-яё]+)$");
    // Пустая строка разделяет абзацы.
    private static final Pattern PARAGRAPHS = Pattern.compile("\\r?\\n[^\\S\\n]*\\n\\s*");
    /**
     * Whitespace after terminal punctuation and before an uppercase letter or opening quote, so a
     * period followed by a lowercase word does not split a sentence.
     */
    private static final Pattern SENTENCES = Pattern.compile("(?<=[.!?…])\\s+(?=[А-ЯЁA-Z«“])");
    // Разделители полей: «·», «:» и «|».
    private static final Pattern FIELDS = Pattern.compile("\\s*[·:|]\\s*");
    /**
     * A number followed by a Russian count noun; countUnits maps the noun to an array whose entry
     * 0 is used for one and entry 1 for any other number.
     */
    private static final Pattern QUANTITY =
            Pattern.compile("^(\\d[\\d \\u00a0\\u202f.,]*)\\s+"
                    + "(мин|слово|слова|слов|правило|правила|правил|"
                    + "карточка|карточки|карточек)$");

    private final LessonActivity host;
    /**
     * Window roots that already have a layout listener; weak keys let detached roots be collected.
     */
    private final WeakHashMap<View, Boolean> roots = new WeakHashMap<>();
    /**
     * TextViews given a Label, so changed can make them run the transformation again.
     */
    private final WeakHashMap<TextView, Label> labels = new WeakHashMap<>();
    /**
     * WebViews that received the library, with the address it was injected for, so scan injects
     * only once per loaded page.
     */
    private final WeakHashMap<WebView, String> pages = new WeakHashMap<>();
    /**
     * Rows of [English display phrase, Russian phrase]; null until load succeeds.
     */
    private JSONArray bank;
    private int minimum;
    private JSONObject countUnits;
    private JSONObject ui;
    private JSONObject forms;
    private JSONObject expansions;
    /**
     * Catalog source followed by the language script, injected into pages as one string.
     */
    private String webLibrary;
    /**
     * One of adaptive, en or ru; setMode turns any other value into adaptive.
     */
    private String mode = "adaptive";
    /**
     * Merges repeated changed calls into a single posted refresh.
     */
    private boolean refreshPending;

    AdaptiveLanguage(LessonActivity host) {
        this.host = host;
    }

    /** Помечает вид, текст которого никогда не переводится. */
    static void keepOriginal(View view) {
        view.setTag(ORIGINAL_TAG, Boolean.TRUE);
    }

    /**
     * Unrecognised values, including null, fall back to adaptive; every call schedules a refresh,
     * even when the mode does not change.
     */
    void setMode(String value) {
        mode = "en".equals(value)
                || "ru".equals(value)
                ? value : "adaptive";
        changed();
    }

    String mode() {
        return mode;
    }

    /**
     * In en mode any translation may be shown. Otherwise covers must accept it after the names
     * matched by UI_NAMES are blanked out, so those names need not be known and do not count as
     * words.
     */
    private boolean visible(String text) {
        return "en".equals(mode)
                || covers(UI_NAMES.matcher(text).replaceAll(" "));
    }

    AlertDialog.Builder alert() {
        // Builder whose create passes the dialog's decor view to watch, so dialog text is
        // translated like activity text.
        return new AlertDialog.Builder(host) {
            @Override public AlertDialog create() {
                AlertDialog dialog = super.create();
                watch(dialog.getWindow().getDecorView());
                return dialog;
            }
        };
    }

    /**
     * Reads a whole asset into memory in 8192-byte chunks and decodes it as UTF-8.
     */
    private String asset(String path) throws IOException {
        try (InputStream in = host.getAssets().open(path);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * The catalog asset is a script assignment, and the JSON is taken from between the first '='
     * and the last ';': "var X = {...};" yields "{...}". Any read or parse failure is rethrown as
     * IllegalStateException.
     */
    void load() {
        try {
            String source = asset("adaptive-catalog.js");
            JSONObject data = new JSONObject(source.substring(
                    source.indexOf('=') + 1, source.lastIndexOf(';')));
            bank = data.getJSONArray("bank");
            minimum = data.getInt("minimum");
            countUnits = data.getJSONObject("countUnits");
            ui = data.getJSONObject("ui");
            forms = data.getJSONObject("forms");
            expansions = data.getJSONObject("expansions");
            // webLibrary is assigned last, so it stays null if any earlier step fails, and
            // pageReady then injects nothing.
            webLibrary = source + "\n" + asset("adaptive-language.js");
        } catch (Exception error) {
            throw new IllegalStateException("Adaptive language catalog", error);
        }
    }

    /**
     * A word is known if the host knows it, or knows any of its listed forms, or, when the word
     * has an expansion, knows every word of that non-empty expansion. Forms are checked first, so
     * a known form wins even if the expansion would fail. An empty expansion array yields false.
     */
    boolean known(String word) {
        if (host.knowsInterfaceWord(word)) return true;
        JSONArray variants = forms == null ? null : forms.optJSONArray(word);
        if (variants != null) for (int i = 0; i < variants.length(); i++) {
            if (host.knowsInterfaceWord(variants.optString(i))) return true;
        }
        // Слово с расширением известно, только если известны все слова расширения.
        JSONArray words = expansions == null ? null : expansions.optJSONArray(word);
        if (words != null) {
            for (int i = 0; i < words.length(); i++) {
                if (!host.knowsInterfaceWord(words.optString(i))) return false;
            }
            return words.length() > 0;
        }
        return false;
    }

    /** Истина, если в тексте есть хотя бы одно слово и все слова латинские
     *  и известны пользователю. */
    boolean covers(String text) {
        if (text == null) return false;
        // Любая нелатинская буква делает текст непокрытым.
        for (int index = 0; index < text.length();) {
            int code = text.codePointAt(index);
            index += Character.charCount(code);
            if (Character.isLetter(code) && !(code >= 'a' && code <= 'z')
                    && !(code >= 'A' && code <= 'Z')) return false;
        }
        // The curly apostrophe is mapped to the straight one so "don’t" and "don't" become the
        // same token.
        Matcher words = WORD.matcher(text.toLowerCase(Locale.ROOT).replace('\u2019', '\''));
        boolean any = false;
        while (words.find()) {
            if (!known(words.group())) return false;
            any = true;
        }
        // A text with no words at all, such as only digits and punctuation, is not covered.
        return any;
    }

    /** Известные пользователю слова урока и артикли. */
    JSONArray vocabulary() {
        JSONArray words = new JSONArray();
        // Only the lesson's own words the user knows are sent, plus whichever of the three
        // articles are known.
        for (String word : host.wordRows) if (host.knowsInterfaceWord(word)) words.put(word);
        for (String article : new String[]{"a", "an", "the"}) {
            if (host.knowsInterfaceWord(article)) words.put(article);
        }
        return words;
    }

    boolean eligible(JSONArray vocabulary) {
        // Needs at least minimum known words and at least one bank phrase whose English side is
        // covered right now.
        return vocabulary.length() >= minimum && fallback(true, 0) != null;
    }

    /**
     * With display true, it chooses among the English bank phrases the user can read; with display
     * false, among all Russian phrases. seed picks one by floorMod, so negative seeds still land
     * in range: seed -1 with 3 choices gives index 2. Returns null when nothing qualifies. Before
     * load, the display case returns null and the other a fixed Russian phrase.
     */
    String fallback(boolean display, int seed) {
        if (bank == null) return display ? null : "Как прошёл ваш день?";
        ArrayList<String> choices = new ArrayList<>();
        for (int i = 0; i < bank.length(); i++) {
            JSONArray pair = bank.optJSONArray(i);
            if (!display || covers(pair.optString(0))) {
                choices.add(pair.optString(display ? 0 : 1));
            }
        }
        return choices.isEmpty() ? null
                : choices.get(Math.floorMod(seed, choices.size()));
    }

    /**
     * Builds the object passed to the page script. For display, it adds the words of every covered
     * bank phrase first, then known vocabulary words until the set holds 320 entries; bank words
     * are not capped. For ru, the word list is empty. Duplicates collapse and insertion order is
     * kept. bank must be loaded when display is true.
     */
    JSONObject policy(boolean display, JSONArray vocabulary) {
        LinkedHashSet<String> words = new LinkedHashSet<>();
        if (display) {
            for (int i = 0; i < bank.length(); i++) {
                String phrase = bank.optJSONArray(i).optString(0);
                if (!covers(phrase)) continue;
                Matcher match = WORD.matcher(phrase.toLowerCase(Locale.ROOT).replace('\u2019', '\''));
                while (match.find()) words.add(match.group());
            }
            for (int i = 0; i < vocabulary.length() && words.size() < 320; i++) {
                words.add(vocabulary.optString(i));
            }
        }
        try {
            return new JSONObject().put("language", display ? "en" : "ru")
                    .put("words", new JSONArray(words));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Looks up the trimmed text in ui and keeps the surrounding whitespace: "  K " becomes "  E "
     * when ui maps K to E. Text without Cyrillic comes back as is, and a missing key gives null,
     * which callers treat as untranslatable.
     */
    private String exact(String text) {
        if (!RU.matcher(text).find()) return text;
        String key = text.trim();
        String english = ui.optString(key, "");
        if (english.isEmpty()) return null;
        int start = text.indexOf(key);
        return text.substring(0, start) + english
                + text.substring(start + key.length());
    }

    /**
     * Tries, in order, a whole-string lookup, rate phrases, counted units, labelled counters,
     * dates, and finally a field split; the first match wins. Returns null when no step can
     * translate every Russian part.
     */
    private String candidate(String text) {
        String whole = exact(text);
        if (whole != null) return whole;

        Matcher amount = AMOUNT.matcher(text);
        if (amount.matches() && ui.has(amount.group(2))) {
            return amount.group(1) + ui.optString(amount.group(2));
        }
        Matcher quantity = QUANTITY.matcher(text.trim());
        if (quantity.matches()) {
            JSONArray forms = countUnits.optJSONArray(quantity.group(2));
            if (forms != null) {
                String number = quantity.group(1).trim();
                // "1", "01" or "1,0" select the singular entry 0; "21" selects entry 1, because
                // only the value one itself counts as singular.
                boolean one = number.replaceAll("[\\s\\u00a0\\u202f]", "")
                        .matches("0*1(?:[,.]0+)?");
                // Replacing the trimmed text inside the original keeps the original leading and
                // trailing whitespace around the rebuilt phrase.
                return text.replace(text.trim(), number + " " + forms.optString(one ? 0 : 1));
            }
        }

        Matcher counter = COUNTER.matcher(text);
        // "  L 3/10" with ui mapping L to E gives "  E 3/10", keeping the indentation and the
        // numeric tail.
        if (counter.matches() && ui.has(counter.group(2))) {
            return counter.group(1) + ui.optString(counter.group(2))
                    + " " + counter.group(3);
        }

        Matcher day = DATE.matcher(text);
        if (day.matches() && ui.has(day.group(1)) && ui.has(day.group(3))) {
            return ui.optString(day.group(1)) + day.group(2) + ui.optString(day.group(3));
        }

        String grammar = text;
        // " из " between digits becomes " of ", so "3 из 10" becomes "3 of 10". That string has no
        // Cyrillic left, so exact then returns it unchanged.
        if (grammar.contains(" из ")) grammar = grammar.replaceAll("(?<=\\d) из (?=\\d)", " of ");
        if (FIELDS.matcher(grammar).find()) return joinCandidates(grammar, FIELDS, true);
        return exact(grammar);
    }

    /**
     * Translates each piece between matches of division and copies the separators verbatim; a
     * single untranslatable piece makes the whole result null. Top-level pieces get the full
     * candidate chain, other pieces only the exact lookup. Pieces contain no separator, so
     * candidate does not split them again. With FIELDS, "A · B" translates A and B and rejoins
     * them with " · ".
     */
    private String joinCandidates(String text, Pattern division, boolean topLevel) {
        StringBuilder fixed = new StringBuilder();
        Matcher fields = division.matcher(text);
        int cursor = 0;
        while (true) {
            boolean any = fields.find();
            int end = any ? fields.start() : text.length();
            String part = text.substring(cursor, end);
            String translated = topLevel ? candidate(part) : exact(part);
            if (translated == null) return null;
            fixed.append(translated);
            if (!any) break;
            fixed.append(fields.group());
            cursor = fields.end();
        }
        return fixed.toString();
    }

    /**
     * First translates the paragraph as one unit, or failing that sentence by sentence, and uses
     * the result only if visible accepts it as a whole. Otherwise, with allowUnknown the Russian
     * paragraph is kept whole. Without it, each sentence is translated or kept on its own, so the
     * paragraph may mix languages.
     */
    private String paragraph(String text, boolean allowUnknown) {
        if (!RU.matcher(text).find()) return text;
        String translated = candidate(text);
        if (translated == null) translated = joinCandidates(text, SENTENCES, true);
        if (translated != null && visible(translated)) return translated;
        if (allowUnknown) return text;

        Matcher boundary = SENTENCES.matcher(text);
        StringBuilder builder = new StringBuilder();
        int cursor = 0;
        while (boundary.find()) {
            builder.append(checkedSentence(text.substring(cursor, boundary.start())));
            builder.append(boundary.group());
            cursor = boundary.end();
        }
        return builder.append(checkedSentence(text.substring(cursor))).toString();
    }

    private String checkedSentence(String text) {
        String translated = candidate(text);
        // A sentence is replaced only by a translation that is itself visible, and otherwise stays
        // in Russian.
        return translated == null || !visible(translated) ? text : translated;
    }

    String display(String text) {
        return display(text, false);
    }

    /** Текст входит в длинное пояснение: в вертикальном LinearLayout есть хотя
     *  бы две законченные строки общим объёмом от 35 слов. */
    private boolean inLongNote(View view, String text) {
        // Only plain, non-clickable text views inside a LinearLayout qualify, and only if the
        // view's own text contains a sentence boundary.
        if (!(view instanceof TextView) || view instanceof Button || view.isClickable()
                || !(view.getParent() instanceof LinearLayout)
                || !SENTENCES.matcher(text).find()) return false;
        LinearLayout parent = (LinearLayout) view.getParent();
        if (parent.getOrientation() != LinearLayout.VERTICAL) return false;
        int words = 0;
        int lines = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!(child instanceof TextView) || child instanceof Button || child.isClickable()) {
                continue;
            }
            String line = ((TextView) child).getText().toString().trim();
            // Only lines ending in terminal punctuation, optionally followed by a closing quote,
            // count toward the word and line totals; counting stops once both thresholds are met.
            if (line.matches("(?s).*[.!?…][»”]?")) {
                words += line.split("\\s+").length;
                lines++;
            }
            if (words >= 35 && lines >= 2) return true;
        }
        return false;
    }

    /**
     * Returns the text unchanged when the catalog is not loaded, in ru mode, or when there is no
     * Cyrillic. A single paragraph of 35 or more words, or one inside a long note, stays wholly
     * Russian unless its full translation is visible. In multi-paragraph text every paragraph gets
     * that treatment, so mixing only happens in short single paragraphs.
     */
    private String display(String text, boolean allowUnknown) {
        if (ui == null || "ru".equals(mode)
                || !RU.matcher(text).find()) return text;
        Matcher boundary = PARAGRAPHS.matcher(text);
        if (!boundary.find()) {
            allowUnknown = allowUnknown || text.trim().split("\\s+").length >= 35;
            return paragraph(text, allowUnknown);
        }

        StringBuilder builder = new StringBuilder();
        int cursor = 0;
        do {
            // Paragraph separators are copied verbatim, so blank lines and indentation survive
            // translation.
            builder.append(paragraph(text.substring(cursor, boundary.start()), true))
                    .append(boundary.group());
            cursor = boundary.end();
        } while (boundary.find());
        return builder.append(paragraph(text.substring(cursor), true)).toString();
    }

    void groupCaption(TextView... views) {
        // Every view in the group stores the same array, so any member can find its siblings.
        for (TextView view : views) view.setTag(CAPTION_TAG, views);
    }

    /**
     * Ungrouped views go through display. Grouped views are translated all-or-nothing: every
     * member must have a candidate, with this view using the incoming current text instead of its
     * getText, and the joined English must be visible. Otherwise current is returned unchanged.
     */
    private String captionText(TextView view, String current) {
        TextView[] fields = (TextView[]) view.getTag(CAPTION_TAG);
        boolean longNote = fields == null && inLongNote(view, current);
        if (fields == null) return display(current, longNote);
        if (ui == null || "ru".equals(mode)) return current;
        StringBuilder joined = new StringBuilder();
        String focused = current;
        for (TextView field : fields) {
            String value = candidate(field == view ? current : field.getText().toString());
            if (value == null) return current;
            joined.append(' ').append(value);
            if (field == view) focused = value;
        }
        return visible(joined.toString()) ? focused : current;
    }

    void watch(View root) {
        // Each root is hooked only once; its global layout listener rescans the tree on every
        // layout pass, so views added later also get a Label.
        if (root == null || roots.containsKey(root)) return;
        roots.put(root, true);
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> scan(root));
        scan(root);
    }

    /** Следит за всеми окнами процесса на API 29+, иначе только за окном активности. */
    void windows() {
        if (Build.VERSION.SDK_INT >= 29) {
            for (View root : WindowInspector.getGlobalWindowViews()) watch(root);
        } else {
            watch(host.getWindow().getDecorView());
        }
    }

    /** Внедряет языковую библиотеку в загруженную страницу вместе со словарём
     *  и текущим режимом. */
    void pageReady(WebView view, String address) {
        // Injects only when address is still the WebView's current URL and is either a packaged
        // asset page or an https page matching the allowed host pattern, excluding two address
        // substrings. The boot script defines the library once per page, sets it up on first run
        // and otherwise refreshes it with the current vocabulary and mode.
        if (webLibrary == null || address == null || !address.equals(view.getUrl())
                || (!address.startsWith("file:///android_asset/")
                && !address.matches("https://[a-z-]+\\.foxcue\\.invalid/.*"))
                || address.contains("assistant-voice")
                || address.contains("ielts.foxcue")) return;
        // The address is recorded before injection, so the next layout scan of the same page does
        // not inject again.
        pages.put(view, address);
        String boot = "if(!window.RimaLanguage){" + webLibrary + "\n}"
                + "if(!RimaLanguage.data){RimaLanguage.setup(RimaCatalog,"
                + vocabulary() + "," + JSONObject.quote(mode) + ");"
                + "RimaLanguage.watch();}"
                + "else{RimaLanguage.refresh(" + vocabulary() + ","
                + JSONObject.quote(mode) + ");}";
        view.evaluateJavascript(boot, null);
    }

    private void scan(View node) {
        // A WebView gets the script once loading reaches 100 percent for an address not yet
        // recorded. A non-editable TextView with Cyrillic gets a Label that wraps its existing
        // transformation. Groups are walked recursively. EditText is excluded, so typed input is
        // never transformed here.
        if (node instanceof WebView) {
            WebView web = (WebView) node;
            String address = web.getUrl();
            if (address != null && web.getProgress() == 100
                    && !address.equals(pages.get(web))) pageReady(web, address);
        } else if (node instanceof TextView && !(node instanceof EditText)) {
            TextView text = (TextView) node;
            if (text.getTag(ORIGINAL_TAG) != null) return;
            // Выделяемый текст не переводится.
            if (text.isTextSelectable()) return;
            // Already-labelled views and views without Cyrillic are left alone; a view whose text
            // gains Cyrillic later is picked up on a later layout scan.
            if (text.getTransformationMethod() instanceof Label
                    || !RU.matcher(text.getText()).find()) return;
            Label label = new Label(text.getTransformationMethod());
            labels.put(text, label);
            text.setTransformationMethod(label);
        } else if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) scan(group.getChildAt(i));
        }
    }

    /** Перерисовывает помеченные тексты и обновляет открытые страницы. */
    void changed() {
        // Setting the same text again makes each TextView run its Label with the new mode or
        // vocabulary. Only views still using this exact Label are refreshed. The maps are copied
        // before iterating because detached pages are removed inside the loop.
        if (refreshPending) return;
        refreshPending = true;
        host.getWindow().getDecorView().post(() -> {
            refreshPending = false;
            for (Map.Entry<TextView, Label> entry : new ArrayList<>(labels.entrySet())) {
                TextView text = entry.getKey();
                if (text != null && text.isAttachedToWindow()
                        && text.getTransformationMethod() == entry.getValue()) {
                    text.setText(text.getText());
                }
            }
            for (WebView view : new ArrayList<>(pages.keySet())) {
                if (view == null) continue;
                if (!view.isAttachedToWindow()) {
                    pages.remove(view);
                    continue;
                }
                view.evaluateJavascript("window.RimaLanguage && "
                        + "window.RimaLanguage.refresh(" + vocabulary() + ","
                        + JSONObject.quote(mode) + ")", null);
            }
        });
    }

    /**
     * Wraps a view's previous TransformationMethod: translation runs first and its result goes to
     * previous, so the existing transformation still applies on top of the English text.
     */
    private final class Label implements TransformationMethod {
        final TransformationMethod previous;
        Label(TransformationMethod previous) { this.previous = previous; }

        /**
         * For spanned input, each character style is moved onto the translated text. A span over
         * the whole original covers the whole translation; other spans are placed where their own
         * translated content appears. A style whose content cannot be found is dropped, except a
         * ClickableSpan, which leaves the original text in place so the link is not lost.
         */
        @Override public CharSequence getTransformation(CharSequence source, View view) {
            CharSequence value = source;
            if (source != null) {
                String original = source.toString();
                String current = captionText((TextView) view, original);
                translate:
                if (!original.equals(current)) {
                    if (source instanceof Spanned) {
                        Spanned input = (Spanned) source;
                        SpannableString output = new SpannableString(current);
                        for (CharacterStyle style : input.getSpans(
                                0, source.length(), CharacterStyle.class)) {
                            int start = input.getSpanStart(style);
                            int end = input.getSpanEnd(style);
                            String inside = display(original.substring(start, end));
                            int from = current.indexOf(inside);
                            int to;
                            if (start == 0 && end == original.length()) {
                                to = current.length();
                                output.setSpan(style, 0, to, input.getSpanFlags(style));
                            } else if (from < 0 || inside.isEmpty()) {
                                // Кликабельный спан, которому нет места в переводе,
                                // оставляет текст без перевода.
                                if (style instanceof ClickableSpan) break translate;
                            } else {
                                // Начало спана ищется по переведённому префиксу,
                                // а не по первому совпадению.
                                String before = display(original.substring(0, start));
                                // With original "Press X here" and a span on X: if display("Press
                                // ") is a prefix of current and current continues with
                                // display("X"), the span starts at that prefix length, even if
                                // display("X") also occurs earlier.
                                int spanFrom = current.startsWith(before)
                                        && current.startsWith(inside, before.length())
                                        ? before.length() : from;
                                int spanTo = spanFrom + inside.length();
                                output.setSpan(style, spanFrom, spanTo,
                                        input.getSpanFlags(style));
                            }
                        }
                        value = output;
                    } else {
                        value = current;
                    }
                }
            }
            // previous receives the translated value; a null source is returned untouched, and
            // previous is not called.
            return previous == null || source == null ? value : previous.getTransformation(value, view);
        }

        @Override public void onFocusChanged(View view, CharSequence source, boolean focused,
                                             int direction, Rect previous) {
            // Focus changes are only forwarded; the Label has no focus behaviour of its own.
            if (this.previous != null) {
                this.previous.onFocusChanged(view, source, focused, direction, previous);
            }
        }
    }
}
