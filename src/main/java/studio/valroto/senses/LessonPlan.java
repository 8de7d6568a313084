/*
 * Produces the day's workload plan and caches it under a signature string built from the settings,
 * the revision counter and the current day start, so any change to those makes the cached plan
 * stale. In standard mode prepare() computes fixed new-word and rule quotas at once. Otherwise it
 * builds a snapshot of card states and passes it, with a weekly profile, to FoxPlan.allocate in a
 * hidden WebView, returns null, and later complete() stores the result and posts the ready
 * callback. The class also times how long a card stays visible and keeps per-day work stop and
 * continue markers in preferences.
 */
package studio.valroto.senses;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Computes and caches the daily workload plan, running the planning script in a WebView. */
final class LessonPlan {
  /**
   * Carries both the 30-second timeout and the ready posts; every removeCallbacksAndMessages(null)
   * clears all of them, so at most one timeout is pending.
   */
  private final Handler handler = new Handler();
  private final LessonActivity host;
  private final SharedPreferences prefs;
  private final WordHistory history;
  private final Runnable ready;
  private WebView engine;
  /**
   * True once the planning page has finished loading in the current engine; release() clears it
   * along with the engine.
   */
  private boolean loaded;
  /**
   * request holds the signature of the evaluation in flight, or empty when none is; card is the
   * item whose visible time is being counted.
   */
  private String request = "", card = "";
  /**
   * revision is bumped only by invalidate() to change the signature; since is the elapsedRealtime
   * at which timing started, or -1 while paused; elapsed is accumulated milliseconds.
   */
  private long revision, since = -1, elapsed;
  private JSONObject cached;

  LessonPlan(LessonActivity host, SharedPreferences prefs, WordHistory history, Runnable ready) {
    this.host = host;
    this.prefs = prefs;
    this.history = history;
    this.ready = ready;
  }

  /**
   * A new revision also makes complete() drop any result still in flight, because its signature no
   * longer matches.
   */
  void invalidate() { revision++; cached = null; }
  JSONObject weekly(long time) { return history.weekly(time, reset()); }
  /**
   * Without a stored averageNew the value is min(50, maxNew) plus min(rule count, maxRules); with
   * the defaults 9 and 1 and four rules that gives 10.
   */
  int average() { return prefs.getInt("averageNew", Math.min(50, prefs.getInt("maxNew", ReviewLimits.DEFAULT_NEW))
      + Math.min(host.course.rules.size(), prefs.getInt("maxRules", ReviewLimits.DEFAULT_RULES))); }
  int minutes() {
    int value = prefs.getInt("planMinutes", 0);
    // Only the "time" plan mode with a positive planMinutes overrides the 30-minute default.
    return "time".equals(prefs.getString("planMode", "")) && value > 0 ? value : 30;
  }
  private int reset() { return prefs.getInt("resetMinute", 240); }
  long start(long time) { return ReviewLimits.dayStart(time, reset()).getTimeInMillis(); }

  /**
   * Takes the calendar date of the planning day start and rebuilds it at UTC midnight before
   * dividing by a day's milliseconds, so the time zone offset cannot shift the day number.
   */
  int ordinal(long time) {
    Calendar day = ReviewLimits.dayStart(time, reset());
    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    date.clear();
    date.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    return (int) (date.getTimeInMillis() / 86400000L);
  }
  int spent(long time) { return history.activeSeconds(start(time), time); }
  boolean stopped(long time) { return !ReviewLimits.standard(prefs) && prefs.getLong("workStop", -1) == start(time); }
  /**
   * With 30 minutes the reminder fires once 1800 active seconds are spent, unless resume() already
   * recorded this day with the same minutes; raising the goal to 45 makes it fire again after 2700
   * seconds.
   */
  boolean remind(long time) { return !ReviewLimits.standard(prefs) 
      && (prefs.getLong("workContinue", -1) != start(time)
      || prefs.getInt("workContinueMinutes", 0) != minutes()) && spent(time) >= minutes() * 60; }
  /**
   * clock("") pauses and drops any running card timer before the day is marked stopped.
   */
  void finish(long time) { clock("", false); prefs.edit().putLong("workStop", start(time)).apply(); }
  /**
   * Clears the stop marker; if the goal is already reached, records the day and minutes so
   * remind() stays quiet for the rest of this day.
   */
  void resume(long time) { SharedPreferences.Editor edit = prefs.edit().remove("workStop");
    if (spent(time) >= minutes() * 60) edit.putLong("workContinue", start(time)).putInt("workContinueMinutes", minutes()); edit.apply(); }

  void pauseClock() {
    // Folds the running interval into elapsed and marks the clock paused.
    if (since >= 0) { elapsed += SystemClock.elapsedRealtime() - since; since = -1; }
  }
  void clock(String target, boolean visible) {
    // Switching to a different card discards the time counted for the previous one.
    if (!target.equals(card)) { pauseClock(); elapsed = 0; card = target; }
    // Starts timing only for a visible, non-empty target that is not already running, so repeated
    // calls do not restart the interval.
    if (visible && !target.isEmpty() && since < 0) since = SystemClock.elapsedRealtime();
  }
  int consume(String target) {
    pauseClock();
    // Rounds to whole seconds, e.g. 2499 ms gives 2; a target other than the timed card yields 0,
    // and the timer is reset either way.
    int value = target.equals(card) ? (int) Math.round(elapsed / 1000.0) : 0;
    card = ""; elapsed = 0; return value;
  }

  /**
   * Joins every input that affects the plan, including the day start, so a cached plan expires at
   * the daily reset.
   */
  private String signature(long time) { return ReviewLimits.standard(prefs) + "|"
      + ReviewLimits.fixedNew(prefs) + "|" + ReviewLimits.fixedRules(prefs) + "|" + revision + "|" + reset() + "|" + start(time) + "|"
      + minutes() + "|" + average() + "|" + prefs.getInt("maxReviews", ReviewLimits.DEFAULT_REVIEWS) + "|"
      + prefs.getInt("maxRules", ReviewLimits.DEFAULT_RULES) + "|" + host.paidAccount(); }
  JSONObject current(long time) { return cached != null && signature(time).equals(cached.optString("signature")) ? cached : null; }

  private JSONObject snapshot(long time, ReviewLimits limits, List<JSONObject> items,
      Map<String, CardSchedule> schedule, Map<String, Long> seen) throws JSONException {
    int pending = 0, debt = 0, wordPool = 0, rulePool = 0, dueRules = 0, tomorrowRules = 0,
        rulePending = 0;
    int[][] book = new int[2][10];
    int today = ordinal(time);
    long dayStart = start(time);
    Calendar cursor = ReviewLimits.dayStart(time, reset());
    long[] bounds = new long[2];
    // bounds[0] is the start of the next planning day and bounds[1] the start of the one after.
    for (int i = 0; i < bounds.length; i++) { cursor.add(Calendar.DAY_OF_MONTH, 1); bounds[i] = cursor.getTimeInMillis(); }
    for (JSONObject item : items) {
      String word = item.optString("word"), id = item.optString("id");
      // Items the host reports as inaccessible, or with flag 2, are left out of every count.
      if (!host.accessibleItem(word) || host.flag(word) == LessonActivity.KNOWN) continue;
      CardSchedule data = schedule.get(id);
      // Cards not yet introduced count towards the available pool
      if (data == null || data.phase == CardSchedule.NEW) {
        if (item.has("level")) rulePool++; else wordPool++;
        continue;
      }
      Long last = seen.get(id);
      long latest = last == null ? 0 : last;
      // Any phase other than 0 and 3 counts as pending, and as rule-pending when the item has a
      // level.
      if (data.phase != CardSchedule.REVIEW) {
        pending++; if (item.has("level")) rulePending++; continue;
      }
      // seen holds each card's due time. Debt counts phase-3 cards due before today's start.
      if (latest < dayStart) debt++;
      // The bucket becomes 0 when the card is due before bounds[0], 1 when it is due before
      // bounds[1], and 2 otherwise; bucket 2 is not booked.
      int bucket = 0;
      while (bucket < 2 && latest >= bounds[bucket]) bucket++;
      // Intervals up to 7 map to slots 0 to 6, with intervals of 1 or less in slot 0, 8 to 11 map
      // to slot 7, 12 to 14 to slot 8, and longer ones to slot 9; an interval of 10 lands in slot
      // 7.
      int slot = data.interval <= 7 ? Math.max(0, data.interval - 1) : data.interval <= 11 ? 7
          : data.interval <= 14 ? 8 : 9;
      if (bucket < 2) { book[bucket][slot]++; if (item.has("level")) {
        if (bucket == 0) dueRules++; else tomorrowRules++;
      } }
    }
    JSONArray bookRows = new JSONArray();
    for (int[] row : book) { JSONArray values = new JSONArray(); for (int value : row) values.put(value); bookRows.put(values); }
    return new JSONObject().put("signature", signature(time)).put("day", today).put("minutes", minutes()).put("reset", reset()).put("average", average())
        .put("rules", prefs.getInt("maxRules", ReviewLimits.DEFAULT_RULES)).put("used", limits.newUsed)
        .put("reviewed", limits.reviewsUsed).put("usedRules", limits.rulesUsed)
        .put("wordsAvailable", wordPool).put("rulesAvailable", rulePool)
        .put("book", bookRows).put("pending", pending).put("debt", debt).put("spent", spent(time))
        .put("ruleDue", dueRules).put("ruleTomorrow", tomorrowRules).put("rulePending", rulePending);
  }

  /**
   * Fallback plan when the script fails, times out or storage fails: the quotas equal what is
   * already used, and opening is today's reviews plus every card booked in today's row.
   */
  private JSONObject unavailable(JSONObject snapshot) throws JSONException {
    JSONArray today = snapshot.getJSONArray("book").getJSONArray(0);
    int opening = snapshot.getInt("reviewed");
    for (int i = 0; i < today.length(); i++) opening += today.getInt(i);
    int words = snapshot.getInt("used"), rules = snapshot.getInt("usedRules");
    return new JSONObject().put("signature", snapshot.getString("signature"))
        .put("day", snapshot.getInt("day")).put("minutes", minutes()).put("mode", "time")
        .put("opening", opening).put("average", average()).put("wordQuota", words)
        .put("ruleQuota", rules).put("quota", words + rules).put("reason", "unavailable")
        .put("debt", snapshot.getInt("debt"));
  }

  JSONObject prepare(long time, ReviewLimits limits, List<JSONObject> items,
      Map<String, CardSchedule> schedule, Map<String, Long> seen) {
    JSONObject cachedPlan = current(time);
    if (cachedPlan != null) return cachedPlan;
    String expected = signature(time);
    // The same signature is already being evaluated, so no second run is started.
    if (expected.equals(request)) return null;
    try {
      if (ReviewLimits.standard(prefs)) {
        int fixedNew = ReviewLimits.fixedNew(prefs);
        // With fixedNew 10, newUsed 3 and rulesUsed 1, newLimit is 6; with fixedRules 2, ruleLimit
        // is min(6, 1) = 1.
        int newLimit = Math.max(0, fixedNew - limits.newUsed - limits.rulesUsed), count = 0,
            ruleLimit = Math.min(newLimit, Math.max(0, ReviewLimits.fixedRules(prefs) - limits.rulesUsed));
        // Counts rules that can still be introduced, in ruleIds order, stopping at ruleLimit.
        for (String id : host.course.ruleIds) { if (count == ruleLimit) break;
          CardSchedule data = schedule.get(id);
          if (host.accessibleItem(id) && host.flag(id) != LessonActivity.KNOWN && (data == null || data.phase == CardSchedule.NEW)) count++; }
        // Words get whatever rules do not take: in the example, count 1 gives wordQuota 3 + 6 - 1
        // = 8 and ruleQuota 2; request is not set because this path answers at once.
        return cached = new JSONObject().put("signature", expected).put("quota", fixedNew)
            .put("wordQuota", limits.newUsed + newLimit - count).put("ruleQuota", limits.rulesUsed + count);
      }
      JSONObject snapshot = snapshot(time, limits, items, schedule, seen);
      // Set before any work, so repeated prepare() calls with the same signature return null
      // instead of restarting the script.
      request = expected;
      String plan;
      // A storage failure while reading the weekly profile completes at once with the unavailable
      // plan.
      try { plan = "FoxPlan.allocate(" + snapshot + ",FoxPlan.profile(" + weekly(time) + "))"; }
      catch (SQLiteException storage) { complete(snapshot, null); return null; }
      if (engine == null) {
        engine = new WebView(host);
        // Network loads are blocked; the script comes only from the app's assets.
        engine.getSettings().setBlockNetworkLoads(true);
        engine.getSettings().setJavaScriptEnabled(true);
      }
      // Captured so a queued run does nothing once release() has replaced or dropped the engine.
      WebView source = engine;
      Runnable run = () -> { if (engine == source && expected.equals(request)) source.evaluateJavascript(plan,
          value -> { if (expected.equals(request)) complete(snapshot, value); }); };
      handler.removeCallbacksAndMessages(null);
      // Cancels any older timeout; after 30 seconds an unanswered request completes with the
      // unavailable plan.
      handler.postDelayed(() -> { if (expected.equals(request)) complete(snapshot, null); }, 30000);
      if (loaded) run.run();
      else {
        // On first use the script runs only after the page has finished loading.
        source.setWebViewClient(new WebViewClient() {
          @Override public void onPageFinished(WebView view, String url) { loaded = true; run.run(); }
        });
        source.loadDataWithBaseURL("file:///android_asset/",
            "<meta charset=utf-8><script src='workload-plan.js'></script>", "text/html", "utf-8", null);
      }
      return null;
    } catch (JSONException failure) { throw new IllegalStateException(failure); }
  }

  private void complete(JSONObject snapshot, String value) {
    String current = request;
    request = "";
    handler.removeCallbacksAndMessages(null);
    // Settings changed while the script ran, so the result is dropped, but ready is still posted
    // so the host can ask again.
    if (!current.equals(signature(System.currentTimeMillis()))) { handler.post(ready); return; }
    try {
      JSONObject result;
      // evaluateJavascript hands back JSON text; anything that is not an object with an integer
      // quota, including null, falls back to the unavailable plan.
      try { result = new JSONObject(value == null ? "" : value); result.getInt("quota"); }
      catch (JSONException failure) { result = unavailable(snapshot); }
      cached = result;
    } catch (JSONException failure) { throw new IllegalStateException(failure); }
    handler.post(ready);
  }

  /**
   * Clearing request makes late script answers and timeouts no-ops, since both check it against
   * their own signature.
   */
  void release() {
    handler.removeCallbacksAndMessages(null);
    loaded = false;
    WebView stale = engine;
    engine = null;
    request = "";
    if (stale != null) stale.destroy();
  }
}
