/*
 * Builds the profile screen: an account card with nickname, email and password settings when
 * signed in, or sign-in and sign-up buttons otherwise, followed by progress sync, a subscription
 * block, privacy and profile reset. The subscription block is filled asynchronously from the
 * billing endpoints, and each reply refreshes the account expiry and the cached paid flag. A
 * change in paid state resets word and rule options and the current practice. Helper methods
 * decide which words and grammar rules count as familiar, using a flag value of 2 or a card
 * schedule in phase 3, and export the result as JSON or per-level counts.
 */
package studio.valroto.senses;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonActivity extends Activity {
  private LinearLayout body;
  private SharedPreferences prefs;
  /**
   * Maps each word to its sentence objects; familiarWord walks this list, so a visible word is
   * expected to have an entry.
   */
  private final Map<String, List<JSONObject>> byWord = new HashMap<>();
  /**
   * Keyed both by sentence ids from id(item) and by rule ids such as "rule.001", so one map serves
   * words and grammar.
   */
  private final Map<String, CardSchedule> schedules = new HashMap<>();
  private WordHistory wordHistory;
  private StudyTools study;
  FoxPalette colors;
  GrammarCourse course;
  private FoxAccount account;
  /**
   * paid mirrors account.paid() and only changes inside requestSubscription; focusPlans is a
   * one-shot request to scroll to the plans, cleared the first time profile() runs.
   */
  private boolean paid, reveal, focusPlans;
  /**
   * Incremented whenever the paid state flips.
   */
  private int authRevision;
  private void profile() {
    heading("Профиль");
    space(body, 8);
    if (signedIn()) {
      LinearLayout account = column();
      account.setBackground(bg(colors.warm, 16));
      account.setPadding(dp(16), dp(13), dp(16), dp(13));
      body.addView(account, -1, -2);
      text(account, this.account.nickname().isEmpty() ? "Аккаунт RimaFox" : this.account.nickname(), 20, colors.ink, true);
      text(account, this.account.email(), 14, colors.muted, false);
      space(body, 12);
      LinearLayout settings = column();
      settings.setBackground(bg(colors.soft, 14));
      body.addView(settings, -1, -2);
      accountSetting(settings, this.account.nickname().isEmpty() ? "Задать никнейм" : "Изменить никнейм", "nickname");
      line(settings); accountSetting(settings, "Изменить почту", "email");
      line(settings); accountSetting(settings, "Изменить пароль", "password");
      button(body, "Выйти", colors.soft, this::logout);
    } else {
      button(body, "Войти", -17017, () -> openAccountForm(false));
      button(body, "Создать аккаунт", colors.soft, () -> openAccountForm(true));
    }
    space(body, 20);
    // The sync receives reopenProfile as its completion callback, so the screen is rebuilt with
    // fresh data after syncing.
    button(body, "Синхронизировать прогресс", colors.warm, () -> new ProgressSync(this, account,
        new ProgressData(prefs, wordHistory, byWord), this::reopenProfile).start());
    String email = prefs.getString("syncEmail", "");
    text(body, email.isEmpty() ? "Слова, правила, повторения и ваши предложения на всех устройствах."
        : "Аккаунт синхронизации · " + email, 13, colors.muted, false);
    space(body, 20);
    text(body, "Подписка RimaFox", 19, colors.ink, true);
    LinearLayout plan = column();
    body.addView(plan, -1, -2);
    button(body, "Что даёт подписка?", colors.soft, () -> showBenefits("all"));
    loadSubscription(plan);
    if (focusPlans) {
      focusPlans = false;
      // Posting defers the scroll until after layout, when plan.getTop() has a real value; for
      // example, a top of 600 px at density 3 scrolls to 600 - 240 = 360 px, and Math.max keeps a
      // block near the top from scrolling to a negative offset.
      plan.post(() -> {
        if (body.getParent() instanceof ScrollView) {
          ((ScrollView) body.getParent()).smoothScrollTo(0, Math.max(0, plan.getTop() - dp(80)));
        }
      });
    }
    space(body, 12);
    button(body, "Политика конфиденциальности", colors.soft, () -> openPrivacy(true));
    button(body, "Сбросить профиль", colors.pick(-4632, -11323849), () -> language.alert()
        .setTitle("Сбросить профиль?")
        .setMessage("Прогресс, история повторений, предложения, картинки и настройки этого профиля будут удалены с устройства. Вы снова начнёте с выбора знакомых слов.")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Сбросить профиль", (dialog, which) -> resetProfile()).show());
  }
  private void loadSubscription(LinearLayout target) {
    target.removeAllViews();
    text(target, "Загружаем тариф…", 14, colors.muted, false);
    // A null method and zero months mean only the status is requested; no checkout is opened.
    requestSubscription(target, null, 0);
  }
  /**
   * Groups digits by Russian locale rules, so 1990 is shown with a grouping separator before
   * "990", followed by the ruble sign.
   */
  private String rubles(int amount) {
    return NumberFormat.getIntegerInstance(new Locale("ru", "RU")).format(amount) + " ₽";
  }
  /**
   * A null paymentMethod asks billing/status; a non-null one asks billing/checkout. A months value
   * of 0 is put as null, which org.json treats as removing the key, so the server then picks its
   * default period.
   */
  private void requestSubscription(LinearLayout target, String paymentMethod, int purchasedMonths) {
    if (paymentMethod != null) {
      target.removeAllViews();
      text(target, "Открываем оплату…", 14, colors.muted, false);
    }
    // The account scope is captured before the request so that a reply arriving after sign-out or
    // an account switch is dropped by the check below.
    String scope = account.scope();
    PracticeApi.async(() -> paymentMethod == null ? PracticeApi.json("billing/status", new JSONObject())
        : PracticeApi.json("billing/checkout", new JSONObject()
        .put("method", paymentMethod).put("months", purchasedMonths == 0 ? null : Integer.valueOf(purchasedMonths))), (result, error) -> {
      // Also stops if the activity is closing or the target view was detached by a redraw, so
      // stale replies never add views.
      if (isDestroyed() || isFinishing() || !target.isAttachedToWindow() || !scope.equals(account.scope())) return;
      target.removeAllViews();
      if (error != null) {
        // An expired login is recognised by this exact error text; the account is signed out and
        // the profile redrawn instead of showing a retry button.
        if ("Срок входа истёк. Войдите в аккаунт ещё раз.".equals(error)) {
          account.signOut();
          reopenProfile();
          return;
        }
        text(target, error, 14, colors.muted, false);
        button(target, "Проверить ещё раз", colors.soft, () -> loadSubscription(target));
        return;
      }
      JSONObject pending = result.optJSONObject("pending");
      String paymentUrl = pending == null ? "" : pending.optString("url", "");
      if (signedIn()) {
        account.updateExpiry(result.optLong("paidUntil"));
        // Only an actual change of paid state clears the cached word and rule options and the
        // current practice, so repeated status checks leave them untouched.
        if (paid != account.paid()) {
          authRevision++;
          paid = account.paid();
          wordOptions.reset();
          ruleOptions.reset();
          practiceId = "";
          reveal = false;
        }
      }
      SubscriptionOptions options = new SubscriptionOptions(this, result);
      target.addView(options, -1, -2);
      if (result.optBoolean("test")) {
        text(target, "Тестовый магазин · оплата учебная.", 14, colors.muted, false);
      }
      if (!result.optBoolean("available")) {
        text(target, "Приём платежей пока не открыт.", 14, colors.muted, false);
      } else if (!signedIn()) {
        button(target, "Войти для покупки", -17017, () -> openAccountForm(false));
      } else if (pending != null) {
        text(target, "Ожидаем оплату · " + pending.optString("label", "30 дней")
            + " · " + rubles(pending.optInt("price", result.optInt("price"))), 15, colors.ink, true);
        // The checkout link is offered only when it uses https; any other URL leaves just the
        // "check payment" button.
        if (paymentUrl.startsWith("https://")) {
          button(target, "Продолжить оплату", -17017, () -> openCheckout(paymentUrl));
        }
        button(target, "Проверить оплату", colors.soft, () -> loadSubscription(target));
        // The browser opens automatically only for a reply to a checkout request; a plain status
        // check that finds a pending payment only shows the buttons.
        if (paymentMethod != null && paymentUrl.startsWith("https://")) {
          openCheckout(paymentUrl);
        }
      } else {
        if ("canceled".equals(result.optString("lastStatus"))) {
          text(target, "Последний платёж отменён.", 14, colors.muted, false);
        }
        // The chosen period is read from the options view when the button is tapped, not when it
        // is built.
        button(target, "Оплатить через СБП", -17017,
            () -> requestSubscription(target, "sbp", options.months()));
        button(target, "Оплатить картой", colors.soft,
            () -> requestSubscription(target, "bank_card", options.months()));
      }
      // Toggles between "free" and "paid" using the paid value captured when the button was built,
      // then redraws the whole screen on success.
      if (result.optBoolean("developer") && signedIn()) {
        button(target, "Тестовый доступ · " + (paid ? "выключить" : "включить"), colors.soft,
            () -> PracticeApi.async(() -> PracticeApi.json("auth/plan", new JSONObject()
                .put("plan", paid ? "free" : "paid")), (saved, saveError) -> {
              if (!target.isAttachedToWindow()) return;
              if (saveError == null) {
                account.updateIdentity(saved.optJSONObject("user"));
                draw();
              } else {
                Toast.makeText(this, saveError, Toast.LENGTH_LONG).show();
              }
            }));
      }
    });
  }
  private void openCheckout(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, "Установите браузер, чтобы открыть оплату.", Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Images are removed first, then review rows, then preferences; commit() is synchronous, so a
   * failed write is reported and the activity is not restarted.
   */
  private void resetProfile() {
    try {
      study.resetImages();
      wordHistory.getWritableDatabase().delete("reviews", null, null);
      if (!prefs.edit().clear().commit()) throw new IOException("Сохранение недоступно");
    } catch (IOException | SQLiteException e) {
      Toast.makeText(this, "Не удалось завершить сброс. Повторите попытку.", Toast.LENGTH_LONG).show();
      return;
    }
    // The restart passes skipLaunch = true into the new instance.
    startActivity(new Intent(this, LessonActivity.class).putExtra("skipLaunch", true));
    finish();
  }
  private String dayKey(Date day) {
    // Locale.US keeps the digits ASCII whatever the device language is.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
  }
  private boolean onDailyReview(JSONObject item) {
    CardSchedule schedule = schedules.get(id(item));
    return schedule != null && schedule.phase == 3;
  }
  private final TopWordsView.Options wordOptions = new TopWordsView.Options();
  private final TopWordsView.Options ruleOptions = new TopWordsView.Options();
  private String practiceId = "";
  final List<String> wordRows = new ArrayList<>();
  final AdaptiveLanguage language = new AdaptiveLanguage(this);
  /**
   * Lists familiar words in wordRows order, for use as the speaking vocabulary.
   */
  JSONArray speakingVocabulary() {
    JSONArray vocabulary = new JSONArray();
    for (String word : wordRows) if (familiarWord(word)) vocabulary.put(word);
    return vocabulary;
  }
  /**
   * Each entry is [ruleId, title, known], where known is true for a rule flagged 2 or in schedule
   * phase 3; course.ruleIds and course.rules are read in parallel by index.
   */
  JSONArray speakingGrammar() throws JSONException {
    JSONArray rules = new JSONArray();
    for (int index = 0; index < course.rules.size(); index++) {
      String ruleId = course.ruleIds.get(index);
      JSONObject rule = course.rules.get(index);
      rules.put(new JSONArray().put(ruleId).put(rule.getString("title"))
          .put(flag(ruleId) == 2 || onDailyReview(rule)));
    }
    return rules;
  }
  private boolean starting = true;
  boolean knowsInterfaceWord(String word) {
    // No word counts as known while the activity is still starting.
    if (starting) return false;
    if (byWord.containsKey(word) && familiarWord(word)) return true;
    // Only the articles map to grammar rules: "the" to rule.002, and "a" or "an" to rule.001; any
    // other word not found in byWord returns false.
    String ruleId = word.equals("the") ? "rule.002"
        : word.equals("a") || word.equals("an") ? "rule.001" : null;
    CardSchedule schedule = ruleId == null ? null : schedules.get(ruleId);
    return ruleId != null && (flag(ruleId) == 2
        || schedule != null && schedule.phase == 3);
  }
  /**
   * A hidden word is never familiar; otherwise a flag of 2 wins, and failing that, any one of its
   * sentences in phase 3 is enough.
   */
  private boolean familiarWord(String word) {
    if (!visibleWord(word)) return false;
    if (flag(word) == 2) return true;
    for (JSONObject sentence : byWord.get(word)) if (onDailyReview(sentence)) return true;
    return false;
  }
  /**
   * Produces {"known": [...], "levels": [{name, goal}...]}, where known holds 1-based positions
   * among the first wordLimit() words; familiar words at indexes 0 and 4 give [1, 5].
   */
  private String spellingVocabulary() {
    JSONArray known = new JSONArray(), levels = new JSONArray();
    for (int index = 0, cap = wordLimit(); index < cap; index++)
      if (familiarWord(wordRows.get(index))) known.put(index + 1);
    try {
      for (int index = 0; index < course.levels.length(); index++) {
        JSONObject definition = course.levels.getJSONObject(index);
        levels.put(new JSONObject().put("name", definition.getString("name"))
            .put("goal", definition.getInt("goal")));
      }
      return new JSONObject().put("known", known).put("levels", levels).toString();
    } catch (JSONException e) {
      // A malformed level definition is turned into an unchecked failure instead of returning
      // partial JSON.
      throw new IllegalStateException(e);
    }
  }
  /**
   * course.levelAt takes a 1-based position, so index 0 is passed as 1; the array has one slot per
   * level in course.levels.
   */
  private int[] knownWordsByLevel() {
    int[] known = new int[course.levels.length()];
    for (int index = 0; index < wordRows.size(); index++)
      if (familiarWord(wordRows.get(index))) known[course.levelAt(index + 1)]++;
    return known;
  }
  /**
   * Same per-level counting as knownWordsByLevel, but it counts words that visibleWord rejects.
   */
  private int[] hiddenWordsByLevel() {
    int[] hidden = new int[course.levels.length()];
    for (int index = 0; index < wordRows.size(); index++)
      if (!visibleWord(wordRows.get(index))) hidden[course.levelAt(index + 1)]++;
    return hidden;
  }
}
