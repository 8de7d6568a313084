/*
 * Builds the study-screen tools for one profile: the grammar-check report, the AI sentence-check
 * editor, the picture chooser, live picture previews and a sketch pad. Each card's chosen picture
 * is recorded in SharedPreferences under PICK plus the card id. The value is a file name in the
 * profile folder, a library asset path, or an empty string meaning no picture. Library pictures
 * come from a hashed cache file, from bundled assets through OfflineArt, or from PracticeApi, and
 * save writes them atomically. A static generation counter, raised by resetImages, makes
 * background results that started before a reset drop themselves, and makes later writes fail.
 */
package studio.valroto.senses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one LessonActivity and one profile folder; several instances share the
 * static generation and picturesInFlight fields.
 */
final class StudyTools {
	private final LessonActivity host;
	private final SharedPreferences prefs;
	private final File directory;
	/**
	 * Shared by all instances and raised under the class lock by resetImages. Each instance copies
	 * it into profileGeneration when it is built, so an instance made before a reset stays unequal
	 * for good: its save throws and its async callbacks return early.
	 */
	private static volatile long generation;
	private final long profileGeneration = generation;
	/**
	 * Presence of the key counts as a choice even when the value is empty, so "no picture" is
	 * remembered and stops further automatic prompts.
	 */
	private static final String PICK = "picture.choice.";
	/**
	 * Holds the sentence hashes whose three-picture generation is running, so a second tap cannot
	 * start a duplicate request. An entry is removed in the completion callback whether the
	 * request succeeded or failed.
	 */
	private static final Set<String> picturesInFlight = new HashSet<String>();
	/**
	 * At most one hint popup is tracked. Its dismiss listener clears this field only if it still
	 * points to that same popup.
	 */
	private PopupWindow activeHint;

	StudyTools(LessonActivity host, SharedPreferences prefs, String profile) {
		this.host = host;
		this.prefs = prefs;
		// The profile string is appended directly to the folder name, so every profile keeps its
		// own images and a reset touches only that folder.
		directory = new File(host.getFilesDir(), "study-images" + profile);
		removeRetiredPictures();
	}

	/**
	 * One-time migration guarded by a preference flag. It deletes installed .webp files listed in
	 * the bundled retired list and clears choices that point at them or at library fox/absurd
	 * variants. If the list cannot be read or a delete fails, it returns before apply, so the
	 * editor is discarded and the whole pass runs again on the next construction.
	 */
	private void removeRetiredPictures() {
		if (prefs.getBoolean("retiredThirdPicturesV2", false)) return;
		SharedPreferences.Editor edit = prefs.edit();
		Set<String> removed = new HashSet<String>();
		// Returns null when the folder does not exist; the file pass is then skipped, but the
		// stored choices are still cleaned below.
		String[] names = directory.list((folder, name) -> name.endsWith(".webp"));
		if (names != null && names.length > 0) {
			Set<String> installed = new HashSet<String>(Arrays.asList(names));
			try (BufferedReader retired = new BufferedReader(
					new InputStreamReader(
							host.getAssets().open("retired-picture-cache.txt"),
							StandardCharsets.UTF_8
					)
			)) {
				for (String line; (line = retired.readLine()) != null; ) {
					if (!installed.contains(line)) continue;
					File file = new File(directory, line);
					// A listed file that has already vanished still counts as removed, so choices
					// pointing at it are cleared too.
					if (file.exists() && !file.delete()) return;
					removed.add(line);
				}
			} catch (IOException failed) {
				return;
			}
		}
		for (Map.Entry<String, ?> item : prefs.getAll().entrySet()) {
			if (!item.getKey().startsWith(PICK)) continue;
			// String.valueOf turns non-string preference values into text, so a key of another
			// type under the prefix cannot throw here.
			String value = String.valueOf(item.getValue());
			// For example, "word-pictures/cat/fox.webp" is cleared while
			// "word-pictures/cat/normal.webp" is kept.
			if ((value.startsWith("word-pictures/") && (value.endsWith("/fox.webp") || value.endsWith("/absurd.webp")))
					|| removed.contains(value)) edit.remove(item.getKey());
		}
		// The flag is written in the same editor as the removals, so both are applied together.
		edit.putBoolean("retiredThirdPicturesV2", true).apply();
	}

	/**
	 * Returns the start of the current review day, using the stored reset minute. The daily
	 * sentence-check counter keys on it, so the count starts over at that boundary rather than at
	 * midnight.
	 */
	static long day(SharedPreferences prefs) {
		return ReviewLimits.dayStart(System.currentTimeMillis(), prefs.getInt("resetMinute", 240)).getTimeInMillis();
	}

	/**
	 * Adds a borderless, accent-coloured button that fills the width and wraps its height.
	 * It returns the button so callers can restyle it or replace its listener.
	 */
	static Button action(LessonActivity host, LinearLayout parent, String text, Runnable run) {
		Button button = new Button(host, null, android.R.attr.borderlessButtonStyle);
		button.setText(text);
		button.setAllCaps(false);
		button.setTypeface(host.semibold);
		button.setTextColor(host.colors.accent);
		button.setOnClickListener(v -> run.run());
		parent.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return button;
	}

	static TextView label(LessonActivity host, LinearLayout parent, CharSequence text) {
		TextView label = new TextView(host);
		label.setText(text);
		label.setTextColor(host.colors.ink);
		label.setTextSize(16);
		label.setTypeface(host.regular);
		label.setPadding(0, 6, 0, 6);
		parent.addView(label, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return label;
	}

	/**
	 * Several synonymous kinds share one heading. An unknown or empty kind falls back to the
	 * generic remark heading.
	 */
	static String issueName(String kind) {
		switch (kind) {
			case "spelling":
				return "Орфография";
			case "grammar":
				return "Грамматика";
			case "word_choice":
			case "lexical":
			case "vocabulary":
				return "Словоупотребление";
			case "punctuation":
				return "Пунктуация";
			case "naturalness":
			case "style":
				return "Совет по стилю";
			default:
				return "Замечание";
		}
	}

	/**
	 * Makes two passes over the issues: the first underlines and colours each issue inside the
	 * input, and the second lists every issue as its own line. The corrected text is shown only if
	 * it differs from the input. "No errors" appears only when the issues array exists and is
	 * empty, so a missing array shows neither. The natural alternative needs a non-blank string
	 * that differs from the corrected text.
	 */
	static void report(LessonActivity host, LinearLayout parent, String input, JSONObject result) {
		SpannableString marked = new SpannableString(input);
		JSONArray issues = result.optJSONArray("issues");
		if (issues != null) for (int i = 0; i < issues.length(); i++) {
			JSONObject issue = issues.optJSONObject(i);
			if (issue == null) continue;
			String source = issue.optString("original");
			int start = issue.optInt("start", -1);
			if (start < 0 || start > input.length() - source.length() || !input.startsWith(source, start)
					|| issue.optInt("end", -1) != start + source.length()) {
				// Fall back to the text itself only when it occurs exactly once.
				start = input.indexOf(source);
				if (start != input.lastIndexOf(source)) start = -1;
			}
			// Skipping an empty original avoids zero-length spans.
			if (start < 0 || source.isEmpty()) continue;
			int end = start + source.length();
			marked.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Style and naturalness advice get blue, the same kinds issueName groups as style
			// advice; every other kind gets the accent colour.
			boolean advice = issue.optString("kind").equals("style") || issue.optString("kind").equals("naturalness");
			marked.setSpan(new ForegroundColorSpan(advice ? host.colors.blue : host.colors.accent), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		label(host, parent, marked);
		// The list includes issues that could not be located in the text, so no remark is lost
		// even when it is not underlined.
		if (issues != null) for (int i = 0; i < issues.length(); i++) {
			JSONObject issue = issues.optJSONObject(i);
			if (issue == null) continue;
			label(host, parent, issueName(issue.optString("kind")) + " · " + issue.optString("original")
					+ " → " + issue.optString("replacement") + "\n" + issue.optString("explanation"));
		}
		String corrected = result.optString("corrected").trim();
		if (!corrected.isEmpty() && !corrected.equals(input)) {
			label(host, parent, "Исправленный вариант\n" + corrected);
		} else if (issues != null && issues.length() == 0) label(host, parent, "Ошибок не найдено.");
		Object naturalValue = result.opt("natural");
		if (naturalValue instanceof String && !((String) naturalValue).trim().isEmpty()
				&& !naturalValue.equals(corrected)) {
			label(host, parent, "Можно сказать и так\n" + naturalValue);
		}
	}

	/**
	 * Inline form: without a sheet, the buttons and results go into parent.
	 */
	void editor(LinearLayout parent, EditText input, JSONObject card) {
		editor(parent, input, card, null);
	}

	/**
	 * With a sheet (overlay), the button row goes into the sheet, aligned to the end, while
	 * results still go into parent. Non-premium users get both buttons marked as subscriber
	 * features, routed to the benefits screen, and the method returns early. Premium users get the
	 * sentence-picture controls, a cached previous answer, a limit of three checks per word per
	 * day, and guards against stale results.
	 */
	void editor(LinearLayout parent, EditText input, JSONObject card, LinearLayout sheet) {
		boolean overlay = sheet != null;
		LinearLayout actionRow = new LinearLayout(host);
		actionRow.setGravity(Gravity.CENTER_VERTICAL);
		if (overlay) {
			actionRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
			sheet.addView(actionRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			actionRow.setPadding(0, dp(8), 0, dp(8));
			parent.addView(actionRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		Button art = action(host, actionRow, "Создать картинку", () -> {
		});
		Button sentence = action(host, actionRow, "Разобрать с ИИ", () -> {
		});
		boolean premium = host.paidAccount();
		Button[] sentenceActions = {art, sentence};
		for (Button button : sentenceActions) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			if (button == sentence) params.setMarginStart(dp(8));
			button.setLayoutParams(params);
			button.setTextSize(14);
			button.setMinWidth(0);
			button.setMinimumWidth(0);
			button.setMinHeight(dp(46));
			button.setPadding(dp(8), dp(6), dp(8), dp(6));
			// Only the AI-check button is highlighted, and only for premium accounts; the picture
			// button keeps the soft background.
			boolean active = premium && button == sentence;
			button.setBackground(host.bg(active ? host.colors.primary : host.colors.soft, 14));
			button.setTextColor(active ? host.colors.onPrimary : host.colors.ink);
		}
		if (!overlay) {
			// The separate picture chooser is offered only inline, not in the overlay sheet.
			action(host, parent, "Картинка", () -> pictures(card));
		}
		if (!premium) {
			SubscriptionGuide.markSubscriberFeature(host, art);
			SubscriptionGuide.markSubscriberFeature(host, sentence);
			art.setOnClickListener(v -> host.showBenefits("picture"));
			sentence.setOnClickListener(v -> host.showBenefits("sentence"));
			return;
		}
		sentenceArtControls(card, input, art, parent);
		String word = card.optString("word");
		// Caches the last answer per card as {input, answer}. It is shown again only when the
		// current trimmed text equals the cached input.
		String askKey = "ai.checked." + card.optString("id");
		LinearLayout results = new LinearLayout(host);
		results.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams resultsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (overlay) resultsParams.topMargin = dp(10);
		parent.addView(results, resultsParams);
		// One-element array so the lambdas below can change the flag.
		boolean[] busy = {false};
		// Inline, the button is disabled only while a request runs. In the overlay it also needs
		// non-blank text.
		Runnable update = () -> {
			boolean enabled = !busy[0]
					&& (!overlay || input.getText().toString().trim().length() > 0);
			sentence.setEnabled(enabled);
			sentence.setAlpha(enabled ? 1f : .52f);
		};
		update.run();
		try {
			JSONObject cached = new JSONObject(prefs.getString(askKey, "{}"));
			String sentenceText = input.getText().toString().trim();
			if (!sentenceText.isEmpty() && sentenceText.equals(cached.optString("input"))
					&& cached.has("answer")) {
				checkedResult(results, input, sentenceText, cached.getJSONObject("answer"));
			}
		} catch (JSONException ignored) {
		}
		// Any edit clears the shown results and SentenceReview's marks, so a result never stays
		// next to text it was not made for.
		input.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
				results.removeAllViews();
				update.run();
			}

			public void afterTextChanged(Editable s) {
				SentenceReview.clear(s);
			}
		});
		sentence.setOnClickListener(v -> {
			String sentenceText = input.getText().toString().trim();
			if (sentenceText.isEmpty() || sentenceText.length() > 1500) {
				input.setError("Введите предложение длиной до 1500 символов");
				return;
			}
			// The counter is charged before the request and refunded on error, never below zero.
			// For example, usedChecks 2 allows the third check and stores 3; a fourth tap sees 3
			// and is refused.
			String key = "ai.check." + day(prefs) + "." + word;
			int usedChecks = prefs.getInt(key, 0);
			if (usedChecks >= 3) {
				input.setError("Сегодня для этого слова использованы все три проверки");
				return;
			}
			if (overlay) ((InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(input.getWindowToken(), 0);
			prefs.edit().putInt(key, usedChecks + 1).apply();
			SentenceReview.clear(input.getText());
			results.removeAllViews();
			label(host, results, "Разбираем предложение…");
			busy[0] = true;
			update.run();
			PracticeApi.async(() -> PracticeApi.json(
					"check", request(card, sentenceText)
			), (checked, error) -> {
				// Drops the result if the profile was reset after this instance was built.
				if (profileGeneration != generation) return;
				if (error != null) prefs.edit().putInt(key,
						Math.max(0, prefs.getInt(key, 1) - 1)).apply();
				else if (sentenceText.equals(prefs.getString("sentence." + card.optString("id"), "").trim())) {
					try {
						prefs.edit().putString(askKey, new JSONObject()
								.put("input", sentenceText).put("answer", checked).toString())
								.apply();
					} catch (JSONException ignored) {
					}
				}
				// After the activity is destroyed, or inline once the button has left the window,
				// no view is touched; the preference updates above have still been applied.
				if (host.isDestroyed() || !overlay && !sentence.isAttachedToWindow()) return;
				busy[0] = false;
				update.run();
				// If the text changed during the request, the button is re-enabled, but the result
				// is not shown because it no longer matches.
				if (!sentenceText.equals(input.getText().toString().trim())) return;
				results.removeAllViews();
				if (error != null) label(host, results, error);
				else checkedResult(results, input, sentenceText, checked);
			});
		});
	}

	/**
	 * Renders the review through SentenceReview and, when the correction differs, adds a button
	 * that replaces the text. That setText fires the text watcher, which clears these results.
	 */
	private void checkedResult(
			LinearLayout parent,
			EditText input,
			String sentence,
			JSONObject result
	) {
		SentenceReview.show(host, parent, input, sentence, result);
		String corrected = result.optString("corrected").trim();
		if (!corrected.isEmpty() && !corrected.equals(sentence)) {
			action(host, parent, "Применить исправление", () -> {
				input.setText(corrected);
				input.setSelection(input.length());
			});
		}
	}

	/**
	 * The same payload serves both the "check" and the "pictures" endpoints.
	 */
	private static JSONObject request(JSONObject card, String sentence) throws JSONException {
		return new JSONObject().put("word", card.optString("word"))
				.put("meaning", card.optString("meaning")).put("sentence", sentence);
	}

	private int dp(int value) {
		return Math.round(host.getResources().getDisplayMetrics().density * value);
	}

	/**
	 * Returns 64 lowercase hex characters of the UTF-8 SHA-256, used for cache file names and
	 * drawing prefixes. The exception is wrapped because every Java platform must support SHA-256.
	 */
	private static String hash(String value) {
		try {
			byte[] sum = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder out = new StringBuilder();
			for (byte b : sum) out.append(String.format(Locale.ROOT, "%02x", b & 255));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds a fit-centre image view 150 dp tall that fills the width.
	 */
	private ImageView image(LinearLayout parent) {
		ImageView image = new ImageView(host);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		parent.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, dp(150));
		return image;
	}

	/**
	 * Shows the card's current choice in a square of side dp, spaced below or at the end. It stays
	 * current through a preference listener that is registered only while the view is attached.
	 * key is the card id; visualKey is the word used to fetch library pictures again.
	 */
	void preview(
			LinearLayout parent,
			String key,
			String visualKey,
			int side,
			boolean below
	) {
		ImageView art = new ImageView(host);
		art.setScaleType(ImageView.ScaleType.FIT_CENTER);
		art.setBackground(host.bg(host.colors.soft, 12));
		art.setClipToOutline(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(side), dp(side));
		if (below) params.bottomMargin = dp(6);
		else params.setMarginEnd(dp(12));
		parent.addView(art, params);
		Runnable refresh = () -> {
			String current = prefs.getString(PICK + key, "");
			// The tag holds the choice last rendered, so re-attaching or an unrelated refresh does
			// not reload the same picture.
			if (current.equals(art.getTag())) return;
			art.setTag(current);
			String[] parts = current.split("/");
			Bitmap selected;
			// Matches a stored asset path such as "word-pictures/<folder>/<mode>.webp". parts[1]
			// is already a mapped folder name, and mapping it again leaves it unchanged: "_con"
			// does not match the reserved-name pattern.
			if (parts.length == 3 && parts[0].equals("word-pictures")) {
				for (PictureMode mode : new PictureMode[]{
						PictureMode.normal, PictureMode.playful, PictureMode.gentle}) {
					if (parts[2].equals(mode.name() + ".webp")) {
						loadLibraryImage(parts[1], mode, (image, path, data) -> {
							// A late callback is ignored if the view has since shown, or the
							// preference now holds, a different choice.
							if (!current.equals(art.getTag())
									|| !current.equals(prefs.getString(PICK + key, ""))) return;
							art.setImageBitmap(image);
							art.setVisibility(image == null ? View.GONE : View.VISIBLE);
						});
						art.setContentDescription("Ваш образ");
						return;
					}
				}
			}
			selected = current.isEmpty() ? null
					: BitmapFactory.decodeFile(new File(directory, current).getPath());
			// A missing cached library picture is fetched again under its original mode.
			if (selected == null && current.matches("[0-9a-f]{64}\\.webp")) {
				for (PictureMode mode : new PictureMode[]{
						PictureMode.normal, PictureMode.playful, PictureMode.gentle}) {
					if (current.equals(hash("word-pictures/" + pictureFolder(visualKey)
							+ "/" + mode.name() + ".webp") + ".webp")) {
						loadLibraryImage(visualKey, mode, (image, path, data) -> {
							if (!current.equals(prefs.getString(PICK + key, ""))) return;
							art.setImageBitmap(image);
							art.setVisibility(image == null ? View.GONE : View.VISIBLE);
						});
						art.setContentDescription("Ваш образ");
						return;
					}
				}
			}
			// A null bitmap, from an empty choice or an unreadable file, hides the view instead of
			// leaving an empty box.
			art.setImageBitmap(selected);
			art.setVisibility(selected == null ? View.GONE : View.VISIBLE);
			art.setContentDescription("Ваш образ");
		};
		refresh.run();
		SharedPreferences.OnSharedPreferenceChangeListener listener = (changed, changedKey) -> {
			if ((PICK + key).equals(changedKey)) refresh.run();
		};
		// A refresh on attach catches choices made while the view was detached and not listening.
		art.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View view) {
				prefs.registerOnSharedPreferenceChangeListener(listener);
				refresh.run();
			}

			public void onViewDetachedFromWindow(View view) {
				prefs.unregisterOnSharedPreferenceChangeListener(listener);
			}
		});
		// If the view is already attached when built, the attach callback will not fire, so the
		// listener is registered here.
		if (art.isAttachedToWindow()) prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Holds the class lock that resetImages also takes, so a write and a reset never interleave.
	 * It refuses to write once the profile has been reset. AtomicFile commits only on finishWrite,
	 * and failWrite discards the partial file, so an image is never left truncated. The second
	 * isDirectory check tolerates the folder being created concurrently.
	 */
	private void save(String name, byte[] data) throws IOException {
		synchronized (StudyTools.class) {
			if (profileGeneration != generation) throw new IOException("Профиль сброшен.");
			if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
				throw new IOException("Не удалось создать папку для рисунка.");
			}
			AtomicFile target = new AtomicFile(new File(directory, name));
			FileOutputStream file = target.startWrite();
			try {
				file.write(data);
				target.finishWrite(file);
			} catch (IOException e) {
				target.failWrite(file);
				throw e;
			}
		}
	}

	/**
	 * Raises generation first, which also makes this instance's own later saves fail. It throws
	 * when the folder exists but cannot be listed, and stops at the first file it cannot delete,
	 * leaving the rest in place.
	 */
	void resetImages() throws IOException {
		synchronized (StudyTools.class) {
			generation++;
			File[] files = directory.listFiles();
			if (directory.exists() && files == null) throw new IOException("Папка рисунков недоступна.");
			if (files == null) return;
			for (File file : files) if (!file.delete()) throw new IOException("Не удалось удалить рисунок.");
		}
	}

	private Bitmap libraryImage(String path) {
		return OfflineArt.get(host.getAssets(), path);
	}

	/**
	 * Presence test only, so an empty "no picture" value counts as a choice.
	 */
	boolean hasPictureChoice(String cardId) {
		return prefs.contains(PICK + cardId);
	}

	// Reserved device names cannot be folder names on some systems.
	private static String pictureFolder(String word) {
		// For example, "com1" becomes "_com1" and "Con" becomes "_Con", matched without regard to
		// case. "console" stays as it is because the pattern must match the whole word.
		return word.matches("(?i)con|prn|aux|nul|com[1-9]|lpt[1-9]") ? "_" + word : word;
	}

	/**
	 * Tries three sources in order. A cached file named by the hash of the asset path is reported
	 * as (bitmap, name, null). A bundled asset is reported as (bitmap, path, null) and ends the
	 * search if its longer side is at least 220 px. Otherwise the network copy is fetched, so the
	 * callback can run twice: first with a small offline image, then with the remote bitmap and
	 * its bytes, which callers save under name. If the fetch fails after an offline hit, there is
	 * no second call.
	 */
	private void loadLibraryImage(String word, PictureMode mode, LibraryResult callback) {
		String folder = pictureFolder(word);
		String path = "word-pictures/" + folder + "/" + mode.name() + ".webp";
		String name = hash(path) + ".webp";
		File local = new File(directory, name);
		Bitmap cached = local.isFile() ? BitmapFactory.decodeFile(local.getPath()) : null;
		if (cached != null) {
			callback.ready(cached, name, null);
			return;
		}
		Bitmap offline = libraryImage(path);
		if (offline != null) {
			callback.ready(offline, path, null);
			if (Math.max(offline.getWidth(), offline.getHeight()) >= 220) return;
		}
		PracticeApi.pictureAsync(() -> PracticeApi.libraryPicture(
				host.getCacheDir(), folder, mode.name()
		), (data, result) -> {
			if (profileGeneration != generation || host.isDestroyed() || host.isFinishing()) return;
			Bitmap remote = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			// With no offline image, a failed fetch reports a null bitmap so callers can show that
			// the picture is unavailable.
			if (remote != null || offline == null) callback.ready(remote, name, data);
		});
	}

	/**
	 * Runs only for cards with no choice yet. It reads the automatic mode from "lessonPicture",
	 * which falls back to asking, and sentence mode becomes ask unless premium and lesson
	 * sentences are on. Library modes load, save any network bytes, and select automatically.
	 */
	void lessonPicture(JSONObject card, View anchor) {
		boolean sentences = prefs.getBoolean("lessonSentences", true);
		String key = card.optString("id");
		if (hasPictureChoice(key)) return;
		PictureMode automatic = PictureMode.read(
				prefs.getString("lessonPicture", "ask"), host.paidAccount(), sentences
		);
		switch (automatic) {
			case ask:
				pictures(card);
				return;
			case sentence:
				host.openSentenceEditor(card);
				return;
			case none:
				select(key, "");
				return;
			case sketch:
				draw(card, null);
				return;
			default:
				loadLibraryImage(card.optString("word"), automatic, (image, name, data) -> {
					// Checked again because the callback can come later or twice; after an offline
					// image has been selected, the second delivery returns here.
					if (hasPictureChoice(key)) return;
					if (image != null) {
						try {
							if (data != null) save(name, data);
							select(key, name);
							return;
						} catch (IOException ignored) {
						}
					}
					// If the picture is unavailable or saving failed, the chooser opens only while
					// the anchor is still shown and no word dialog is open.
					if (anchor.isAttachedToWindow() && host.activeWordDialog == null) {
						Toast.makeText(host, "Эта картинка недоступна. Выберите другой вариант.",
								Toast.LENGTH_SHORT).show();
						pictures(card);
					}
				});
		}
	}

	/**
	 * Builds one tile per library mode; each stays disabled until its image arrives. A failed tile
	 * queues its own loader and shows the retry button. Pressing the button copies and clears the
	 * queue before re-running, so new failures re-queue into the fresh list.
	 */
	private void libraryChoices(
			LinearLayout grid,
			String word,
			String key,
			AlertDialog dialog,
			Button againButton
	) {
		final List<Runnable> retries = new ArrayList<Runnable>();
		againButton.setOnClickListener(v -> {
			againButton.setVisibility(View.GONE);
			List<Runnable> pending = new ArrayList<Runnable>(retries);
			retries.clear();
			for (Runnable action : pending) action.run();
		});
		for (PictureMode mode : new PictureMode[]{
				PictureMode.normal, PictureMode.playful,
				PictureMode.gentle
		}) {
			Tile card = new Tile(grid, mode.title, 0);
			card.setEnabled(false);
			// An anonymous Runnable lets "this" refer to the loader itself, so it can re-queue
			// itself on failure.
			new Runnable() {
				public void run() {
					card.caption.setText("Загрузка…");
					card.setContentDescription(mode.title + " · загрузка");
					loadLibraryImage(word, mode, (image, name, data) -> {
						if (image == null) {
							card.art.setScaleType(ImageView.ScaleType.CENTER);
							card.art.setImageResource(R.drawable.ic_word_picture);
							card.art.setColorFilter(host.colors.muted);
							card.art.setBackground(host.bg(host.colors.soft, 12));
							card.caption.setText(mode.title);
							card.setContentDescription(mode.title + " · не загружена");
							retries.add(this);
							againButton.setVisibility(View.VISIBLE);
							return;
						}
						card.art.clearColorFilter();
						card.art.setScaleType(ImageView.ScaleType.CENTER_CROP);
						card.art.setImageBitmap(image);
						card.caption.setVisibility(View.GONE);
						card.setContentDescription(mode.title);
						FoxFeedback.enter(card.art, 0, 3);
						// Cached and offline images carry null data, so only network bytes are
						// written before selecting. If the save fails, the error is shown and the
						// dialog stays open.
						card.ready(() -> {
							try {
								if (data != null) save(name, data);
								select(key, name);
								dialog.dismiss();
							} catch (IOException e) {
								Toast.makeText(host, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					});
				}
			}.run();
		}
	}

	void pictures(JSONObject card) {
		String word = card.optString("word");
		String key = card.optString("id");
		LinearLayout sheet = WordDialog.panel(host);
		LinearLayout library = new LinearLayout(host);
		LinearLayout drawings = new LinearLayout(host);
		String meanings = card.optString("meaning");
		List<String> quoted = new ArrayList<String>();
		String normalizedMeaning = meanings.trim();
		// A meaning of one or two Cyrillic words, a comma and one more word (for example "быстрый,
		// скорый") is split on the comma. Anything else is split on semicolons outside
		// parentheses, so "кот; кошка (животное; домашнее)" yields "кот" and "кошка (животное;
		// домашнее)".
		String separator = normalizedMeaning.matches(
				"(?iu)^[а-яё-]+(?: [а-яё-]+)?, [а-яё-]+$"
		) ? "," : ";(?![^()]*\\))";
		for (String meaning : normalizedMeaning.split(separator)) {
			if (meaning.trim().isEmpty()) continue;
			quoted.add("«" + meaning.trim() + "»");
		}
		boolean many = quoted.size() > 1;
		// A single item that still has a comma outside parentheses, such as three comma-separated
		// synonyms, is asked about as one translation rather than as several words.
		boolean oneMany = !many && normalizedMeaning.replaceAll("\\([^()]*\\)", "").contains(",");
		String translations = TextUtils.join(", ", quoted);
		String question = oneMany
				? "Какая картинка лучше всего подходит к переводу " + translations + "?"
				: "Что из этого лучше всего изображает " + (many ? "слова" : "слово")
				+ ": " + translations + "?";
		TextView caption = WordDialog.label(
				host, question, 15, host.colors.ink, true
		);
		caption.setGravity(Gravity.CENTER);
		caption.setPadding(dp(3), 0, dp(3), dp(9));
		sheet.addView(caption, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sheet.addView(library);
		Button again = action(host, sheet, "Повторить загрузку", () -> {
		});
		again.setVisibility(View.GONE);
		TextView variantCaption = WordDialog.label(
				host, "Другие варианты", 15, host.colors.ink, true
		);
		variantCaption.setPadding(dp(3), dp(16), 0, dp(9));
		sheet.addView(variantCaption);
		sheet.addView(drawings);
		String title = oneMany
				? "Выберите картинку"
				: many
				? "Выберите картинку для слов"
				: "Выберите картинку для слова";
		AlertDialog dialog = WordDialog.show(
				host,
				word.equals("i") ? "I" : word.equals("american") ? "American" : word,
				title,
				sheet,
				false,
				"picture",
				true
		);
		libraryChoices(library, word, key, dialog, again);
		Tile mine = new Tile(drawings, PictureMode.sketch.title, R.drawable.picture_sketch);
		String previous = prefs.getString("picture.choice." + key, "");
		// Only this card's own drawings, named hash(key)-draw-….png, are shown in the sketch tile.
		// They are decoded at a quarter of each side to save memory.
		if (previous.startsWith(hash(key) + "-draw-") && previous.endsWith(".png")) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			Bitmap previousDrawing = BitmapFactory.decodeFile(
					new File(directory, previous).getPath(), options
			);
			if (previousDrawing != null) {
				mine.art.setPadding(0, 0, 0, 0);
				mine.art.setImageBitmap(previousDrawing);
			}
		}
		mine.ready(() -> draw(card, dialog));
		new Tile(drawings, "По предложению", R.drawable.fox_mark).ready(() -> {
			dialog.dismiss();
			host.openSentenceEditor(card);
		});
		new Tile(drawings, "Без картинки", R.drawable.picture_none)
				.ready(() -> {
					select(key, "");
					dialog.dismiss();
					// Posted so the hint is shown on a later pass, after the dismissal has been
					// handled.
					host.getWindow().getDecorView().post(() -> showHint(
							"Картинки для новых слов можно отключить в настройках повторений."
					));
				});
	}

	/**
	 * Shows a hint only while the lesson is resumed, replacing any current hint. It is placed on
	 * the active word dialog's window if one is open, centred 12 dp below the top of the visible
	 * frame. The popup is not touchable, fades at 4.8 s and closes at 5 s. Its dismiss listener
	 * removes both pending callbacks, so an early close does not run them later.
	 */
	void showHint(String message) {
		if (host.isFinishing() || host.isDestroyed() || !host.isLessonResumed()) return;
		dismissHint();
		View anchor = (host.activeWordDialog == null
				? host.getWindow() : host.activeWordDialog.getWindow()).getDecorView();
		if (!anchor.isAttachedToWindow()) return;
		TextView text = WordDialog.label(
				host,
				host.language.display(message),
				14, host.colors.ink, false
		);
		text.setGravity(Gravity.CENTER);
		// Width is capped at 340 dp, or the screen width less 24 dp on narrow screens.
		text.setMaxWidth(Math.min(dp(340),
				host.getResources().getDisplayMetrics().widthPixels - dp(24)));
		text.setPadding(dp(16), dp(10), dp(16), dp(10));
		PopupWindow hint = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		hint.setBackgroundDrawable(host.bg(host.colors.surface, 14));
		hint.setElevation(dp(4));
		hint.setTouchable(false);
		hint.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		Runnable fade = () -> text.animate().alpha(0).setDuration(200).start();
		Runnable end = hint::dismiss;
		hint.setOnDismissListener(() -> {
			text.removeCallbacks(fade);
			text.removeCallbacks(end);
			if (activeHint == hint) activeHint = null;
		});
		Rect visible = new Rect();
		anchor.getWindowVisibleDisplayFrame(visible);
		hint.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
				0, visible.top + dp(12));
		activeHint = hint;
		text.announceForAccessibility(text.getText());
		text.postDelayed(fade, 4800);
		text.postDelayed(end, 5000);
	}

	void dismissHint() {
		if (activeHint != null) activeHint.dismiss();
	}

	/**
	 * Premium picture-from-sentence flow. It asks for three images and checks that each is a
	 * data:image URI whose bounds, decoded without pixels, are 1 to 2048 px. Each is saved as
	 * <base>-<i>.img, and an empty .ready marker is written last. The marker therefore means all
	 * three files exist, and the same card and sentence later reuse them without a request.
	 */
	private void sentenceArtControls(JSONObject card, EditText input, Button anchorButton, LinearLayout parent) {
		String key = card.optString("id");
		LinearLayout result = new LinearLayout(host);
		result.setOrientation(LinearLayout.VERTICAL);
		parent.addView(result, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		boolean[] running = {false};
		Runnable update = () -> {
			boolean ready = !running[0] && !input.getText().toString().trim().isEmpty();
			anchorButton.setEnabled(ready);
			anchorButton.setAlpha(ready ? 1f : .52f);
		};
		input.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
				result.removeAllViews();
				update.run();
			}

			public void afterTextChanged(Editable s) {
			}
		});
		update.run();
		anchorButton.setOnClickListener(v -> {
			String sentence = input.getText().toString().trim();
			if (!host.paidAccount()) {
				host.showBenefits("picture");
				return;
			}
			if (sentence.isEmpty() || sentence.length() > 1500) {
				input.setError("Введите предложение длиной до 1500 символов");
				return;
			}
			((InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(input.getWindowToken(), 0);
			result.removeAllViews();
			// The card id is part of the hash, so the same sentence on two cards gets separate
			// picture sets.
			String sentenceBase = hash(key + "\n" + sentence);
			if (new File(directory, sentenceBase + ".ready").isFile()) {
				offerPictures(key, sentenceBase, result);
				return;
			}
			// add returns false when this set is already being generated.
			if (!picturesInFlight.add(sentenceBase)) {
				label(host, result, "Эта подборка уже создаётся.");
				return;
			}
			running[0] = true;
			update.run();
			label(host, result, "Рисуем три варианта…");
			PracticeApi.async(() -> {
				JSONArray images = PracticeApi.json("pictures", request(card, sentence)).getJSONArray("images");
				if (images.length() != 3) throw new IOException("Получен неполный набор картинок.");
				for (int i = 0; i < 3; i++) {
					String uri = images.getString(i);
					int comma = uri.indexOf(',');
					if (!uri.startsWith("data:image/") || comma < 0) {
						throw new IOException("Неверный формат картинки.");
					}
					byte[] data = Base64.decode(uri.substring(comma + 1), Base64.DEFAULT);
					BitmapFactory.Options probe = new BitmapFactory.Options();
					probe.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, probe);
					if (probe.outWidth < 1 || probe.outHeight < 1 || probe.outWidth > 2048 || probe.outHeight > 2048) {
						throw new IOException("Неверный размер картинки.");
					}
					save(sentenceBase + "-" + i + ".img", data);
				}
				save(sentenceBase + ".ready", new byte[0]);
				return true;
			}, (done, error) -> {
				// Cleared before any early return, so the same sentence can be tried again after a
				// failure or a reset.
				picturesInFlight.remove(sentenceBase);
				running[0] = false;
				if (profileGeneration != generation || !result.isAttachedToWindow()) return;
				update.run();
				if (!sentence.equals(input.getText().toString().trim())) return;
				result.removeAllViews();
				if (error != null) label(host, result, error);
				else offerPictures(key, sentenceBase, result);
			});
		});
	}

	/**
	 * Shows three equal-width 98 dp images; a missing file decodes to null and leaves an empty
	 * tile. Tapping one stores its file name as the card's choice.
	 */
	private void offerPictures(String key, String sentenceBase, LinearLayout result) {
		label(host, result, "Выберите картинку для карточки.");
		LinearLayout row = new LinearLayout(host);
		result.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < 3; i++) {
			String name = sentenceBase + "-" + i + ".img";
			ImageView image = new ImageView(host);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageBitmap(BitmapFactory.decodeFile(new File(directory, name).getPath()));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(98), 1);
			if (i > 0) params.setMarginStart(dp(6));
			row.addView(image, params);
			image.setBackground(host.bg(host.colors.soft, 12));
			image.setClipToOutline(true);
			image.setContentDescription(host.language.display("Выбрать вариант") + " " + (i + 1));
			image.setFocusable(true);
			image.setOnClickListener(v -> {
				select(key, name);
				result.removeAllViews();
				label(host, result, "Картинка добавлена к карточке.");
			});
		}
	}

	/**
	 * When an own drawing, a name containing "-draw-", is replaced, its file is deleted so old
	 * drawings do not pile up. Re-selecting the same file keeps it.
	 */
	private void select(String key, String file) {
		String previous = prefs.getString(PICK + key, "");
		prefs.edit().putString(PICK + key, file).apply();
		if (!previous.equals(file) && previous.contains("-draw-")) new File(directory, previous).delete();
	}

	/**
	 * Opens the sketch-pad asset in a WebView with JavaScript on and network, file and content
	 * access off; every navigation is cancelled. The page reaches Java through "SketchHost":
	 * initial() returns the card's existing drawing and save(uri) stores a new one. Interface
	 * methods are called off the UI thread, so view work is passed to runOnUiThread.
	 */
	private void draw(JSONObject card, AlertDialog optionDialog) {
		String key = card.optString("id");
		String word = card.optString("word");
		WebView canvas = new WebView(host);
		canvas.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		canvas.setBackgroundColor(host.colors.canvas);
		canvas.getSettings().setJavaScriptEnabled(true);
		canvas.getSettings().setBlockNetworkLoads(true);
		canvas.getSettings().setAllowContentAccess(false);
		canvas.getSettings().setAllowFileAccess(false);
		canvas.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				host.language.pageReady(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});
		AlertDialog dialog = WordDialog.show(host, "Свой рисунок", (word.equals("i") ? "I" : word)
				+ " · " + card.optString("meaning"), canvas, true);
		canvas.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String initial() {
				String name = prefs.getString(PICK + key, "");
				// Returns an empty string when the choice is not this card's drawing or it cannot
				// be read. Otherwise the file is copied with an 8 MiB limit argument and returned
				// as a PNG data URI.
				if (!name.startsWith(hash(key) + "-draw-") || !name.endsWith(".png")) return "";
				try (InputStream source = new FileInputStream(new File(directory, name));
					 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
					PracticeApi.copy(source, buffer, 8 * 1024 * 1024);
					return "data:image/png;base64," + Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
				} catch (IOException ignored) {
					return "";
				}
			}

			@JavascriptInterface
			public boolean save(String uri) {
				// Accepts only PNG data URIs of at most 4 Mi characters.
				if (uri == null || !uri.startsWith("data:image/png;base64,") || uri.length() > 4 * 1024 * 1024) return false;
				// Each save gets a fresh UUID name; the previous drawing is deleted by select once
				// the new one is chosen.
				String name = hash(key) + "-draw-" + UUID.randomUUID() + ".png";
				try {
					byte[] data = Base64.decode(uri.substring("data:image/png;base64,".length()), Base64.DEFAULT);
					StudyTools.this.save(name, data);
					host.runOnUiThread(() -> {
						// If the dialog has closed, the activity is gone or the profile was reset
						// before this runs, the file just written is deleted instead of selected.
						if (!dialog.isShowing() || host.isDestroyed() || profileGeneration != generation) {
							new File(directory, name).delete();
							return;
						}
						select(key, name);
						dialog.dismiss();
						if (optionDialog != null) {
							host.getWindow().getDecorView().post(optionDialog::dismiss);
						}
					});
					return true;
				} catch (IOException | IllegalArgumentException ignored) {
					return false;
				}
			}
		}, "SketchHost");
		canvas.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View view) {
			}

			// On detach, the interface is removed at once, and the WebView is taken out of its
			// parent and destroyed on a later pass.
			public void onViewDetachedFromWindow(View view) {
				canvas.removeOnAttachStateChangeListener(this);
				canvas.removeJavascriptInterface("SketchHost");
				host.getWindow().getDecorView().post(() -> {
					if (canvas.getParent() instanceof ViewGroup) {
						((ViewGroup) canvas.getParent()).removeView(canvas);
					}
					canvas.destroy();
				});
			}
		});
		canvas.loadUrl("file:///android_asset/sketch-pad.html"
				+ (host.colors.dark ? "#dark" : ""));
	}

	/**
	 * image may be null. fileName is a cache name or an asset path, and data is non-null only for
	 * network bytes that still need saving.
	 */
	private interface LibraryResult {
		void ready(Bitmap image, String fileName, byte[] data);
	}

	/**
	 * A weighted grid cell with a square picture and a caption. It stays inert until ready gives
	 * it a click action. Accessibility reads only the tile's own description.
	 */
	private final class Tile extends LinearLayout {
		final ImageView art;
		final TextView caption;

		Tile(LinearLayout parent, String text, int icon) {
			super(host);
			setOrientation(VERTICAL);
			setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			params.setMargins(dp(3), 0, dp(3), 0);
			parent.addView(this, params);
			art = new ImageView(host) {
				// Forces the height to equal the measured width, keeping the picture square at any
				// column width.
				protected void onMeasure(int width, int height) {
					super.onMeasure(width, View.MeasureSpec.makeMeasureSpec(
							MeasureSpec.getSize(width), MeasureSpec.EXACTLY
					));
				}
			};
			GradientDrawable art_bg = new GradientDrawable();
			art_bg.setColor(Color.WHITE);
			art_bg.setStroke(dp(1), host.colors.edge);
			art_bg.setCornerRadius(dp(12));
			art.setBackground(art_bg);
			art.setClipToOutline(true);
			art.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (icon != 0) {
				art.setImageResource(icon);
				art.setScaleType(ImageView.ScaleType.FIT_CENTER);
				art.setPadding(dp(5), dp(5), dp(5), dp(5));
			}
			addView(art, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			caption = new TextView(host);
			caption.setGravity(Gravity.CENTER);
			caption.setTextSize(12);
			caption.setTextColor(host.colors.ink);
			caption.setTypeface(host.semibold);
			caption.setPadding(0, dp(5), 0, 0);
			caption.setText(text);
			addView(caption, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			setContentDescription(text);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
			art.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			caption.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		void ready(Runnable action) {
			setEnabled(true);
			setFocusable(true);
			setOnClickListener(v -> action.run());
		}
	}

	/**
	 * The constant names are stored in the "lessonPicture" preference and form the library file
	 * names "<name>.webp", so renaming one changes both. The title is the display text.
	 */
	enum PictureMode {
		ask("Спрашивать каждый раз"), normal("Обычная"),
		playful("С юмором"), gentle("С улыбкой"),
		sketch("Нарисовать самостоятельно"), sentence("По предложению"), none("Без картинки");
		final String title;

		PictureMode(String title) {
			this.title = title;
		}

		/**
		 * Only sentence mode is gated, and it needs both premium and lesson sentences.
		 */
		boolean available(boolean premium, boolean sentences) {
			return this != sentence || premium && sentences;
		}

		/**
		 * An unknown or unavailable value falls back to ask.
		 */
		static PictureMode read(String value, boolean premium, boolean sentences) {
			for (PictureMode mode : values()) if (mode.name().equals(value)
					&& mode.available(premium, sentences)) return mode;
			return ask;
		}
	}
}
