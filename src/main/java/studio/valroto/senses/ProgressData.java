/*
 * Converts learning progress between SharedPreferences plus WordHistory's reviews table and a flat
 * JSON map whose key prefixes give the kind: c: ledger card schedules, s: sentences, p: practice
 * counts, m: setup flags, e: review rows. read builds that map from current state, and baseline
 * loads the map last stored for an owner in progress_items. apply treats remote as the values
 * already written and local as the values to write. It changes only differing keys, shifts daily
 * counters by the difference, and then stores local as that owner's new baseline, all inside one
 * database transaction.
 */
package studio.valroto.senses;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ProgressData {
    final SharedPreferences prefs;
    final WordHistory history;
    final Map<String, List<JSONObject>> catalog;

    ProgressData(SharedPreferences prefs, WordHistory history,
                 Map<String, List<JSONObject>> catalog) {
        this.prefs = prefs;
        this.history = history;
        this.catalog = catalog;
    }

    /**
     * history.flush is called before preferences and the reviews table are read.
     */
    JSONObject read() throws JSONException {
        history.flush();
        JSONObject values = new JSONObject();
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, List<JSONObject>> ledger : catalog.entrySet()) {
            String id = ledger.getKey();
            // The flag defaults to 0 but becomes 1 when any card in the ledger has a due entry and
            // no flag was stored.
            int defaultFlag = prefs.getInt("flag." + id, LessonActivity.UNKNOWN);
            // Sorting by card id keeps the array the same for equal state, which matters because
            // apply compares values by their string form.
            TreeMap<String, JSONArray> cards = new TreeMap<>();
            for (JSONObject letter : ledger.getValue()) {
                String cardId = letter.getString("id");
                if (all.containsKey("due." + cardId)) {
                    // Card record layout is [id, phase, interval, ease, due], with ease defaulting
                    // to 2500.
                    cards.put(cardId, new JSONArray().put(cardId)
                            .put(prefs.getInt("phase." + cardId, CardSchedule.NEW))
                            .put(prefs.getInt("interval." + cardId, 0))
                            .put(prefs.getInt("ease." + cardId, CardSchedule.START_EASE))
                            .put(prefs.getLong("due." + cardId, 0)));
                    if (!all.containsKey("flag." + id)) defaultFlag = LessonActivity.LEARNING;
                }
                String sentence = prefs.getString("sentence." + cardId, "");
                if (!sentence.isEmpty()) values.put("s:" + cardId, sentence);
            }
            // Ledgers with flag 0 and no scheduled cards are left out of the map.
            if (defaultFlag != LessonActivity.UNKNOWN || !cards.isEmpty()) {
                values.put("c:" + id, new JSONArray().put(defaultFlag)
                        .put(new JSONArray(cards.values())));
            }
        }
        for (String key : all.keySet()) {
            if (key.startsWith("practiceAnswers.") && prefs.getInt(key, 0) > 0) {
                // substring(16) strips the 16-character practiceAnswers. prefix; zero counts are
                // skipped.
                values.put("p:" + key.substring(16), prefs.getInt(key, 0));
            }
        }
        // m:setup appears only when both selections are done and no onboarding step is pending.
        boolean setup = prefs.getBoolean("selectionDone", false)
                && prefs.getBoolean("ruleSelectionDone", false)
                && !prefs.getBoolean("dailyPlanPending", false)
                && !prefs.getBoolean("ruleOnboarding", false);
        if (setup) values.put("m:setup", true);
        if (prefs.contains("placementAllowance")) {
            values.put("m:placement", prefs.getInt("placementAllowance", 0));
        }
        try (Cursor cursor = history.getReadableDatabase().rawQuery("""
                SELECT id,word,card,answered,rating,phase,interval,previous,oldInterval,seconds
                FROM reviews""", null)) {
            while (cursor.moveToNext()) {
                // Review row layout is [word, card, answered, rating, phase, interval, previous,
                // oldInterval, seconds], keyed by review id; counts reads answered at index 2 and
                // rating at 3.
                JSONArray row = new JSONArray().put(cursor.getString(1)).put(cursor.getString(2));
                for (int index = 3; index <= 9; index++) row.put(cursor.getLong(index));
                values.put("e:" + cursor.getString(0), row);
            }
        }
        return values;
    }

    JSONObject baseline(String owner) throws JSONException {
        SQLiteDatabase database = history.getWritableDatabase();
        // The baseline table is created on first use, keyed by owner and map key.
        database.execSQL("""
                CREATE TABLE IF NOT EXISTS progress_items(
                owner TEXT NOT NULL,k TEXT NOT NULL,v TEXT NOT NULL,
                PRIMARY KEY(owner,k))""");
        JSONObject values = new JSONObject();
        try (Cursor rows = database.rawQuery(
                "SELECT k,v FROM progress_items WHERE owner=?", new String[]{owner})) {
            while (rows.moveToNext()) {
                // Stored texts are JSON values, and strings were quoted on insert, so nextValue
                // gives back the original type.
                values.put(rows.getString(0), new JSONTokener(rows.getString(1)).nextValue());
            }
        }
        return values;
    }

    void apply(String owner, JSONObject remote, JSONObject local, JSONObject pending)
            throws Exception {
        SQLiteDatabase database = history.getWritableDatabase();
        Set<String> keys = new HashSet<>();
        for (Iterator<String> it = remote.keys(); it.hasNext(); ) keys.add(it.next());
        for (Iterator<String> it = local.keys(); it.hasNext(); ) keys.add(it.next());
        SharedPreferences.Editor editor = prefs.edit();
        Set<Long> clearedStamps = new HashSet<>();
        Map<String, Integer> counters = new HashMap<>();
        database.beginTransaction();
        try {
            boolean changed = false;
            for (String key : keys) {
                // A key missing on one side compares as the text null, so additions and removals
                // both count as changes.
                if (String.valueOf(remote.opt(key)).equals(String.valueOf(local.opt(key)))) continue;
                String id = key.substring(2);
                // c: keys for ledgers not in the catalog fall through untouched. For known ones,
                // every card's schedule fields, including stage, are cleared before the local
                // records are written back.
                if (key.startsWith("c:") && catalog.containsKey(id)) {
                    for (JSONObject letter : catalog.get(id)) {
                        String cardId = letter.getString("id");
                        for (String field : new String[]{"due.", "stage.", "phase.",
                                "interval.", "ease."}) editor.remove(field + cardId);
                    }
                    JSONArray ledger = local.optJSONArray(key);
                    // A ledger missing from local ends with flag 0 and no scheduled cards.
                    editor.putInt("flag." + id, ledger == null ? LessonActivity.UNKNOWN : ledger.getInt(0));
                    if (ledger != null) {
                        JSONArray records = ledger.getJSONArray(1);
                        for (int index = 0; index < records.length(); index++) {
                            JSONArray record = records.getJSONArray(index);
                            String cardId = record.getString(0);
                            boolean exists = false;
                            for (JSONObject letter : catalog.get(id)) {
                                if (cardId.equals(letter.optString("id"))) exists = true;
                            }
                            // Records for cards no longer in the ledger are skipped.
                            if (!exists) continue;
                            editor.putInt("phase." + cardId, record.getInt(1))
                                    .putInt("interval." + cardId, record.getInt(2))
                                    .putInt("ease." + cardId, record.getInt(3))
                                    .putLong("due." + cardId, record.getLong(4));
                        }
                    }
                    changed = true;
                } else if (key.startsWith("s:")) {
                    if (local.has(key)) editor.putString("sentence." + id, local.getString(key));
                    else editor.remove("sentence." + id);
                } else if (key.startsWith("p:")) {
                    // A p: key missing from local stores 0.
                    editor.putInt("practiceAnswers." + id, local.optInt(key, 0));
                } else if (key.startsWith("e:")) {
                    // Replacing a review undoes the old row's counter contribution and remembers
                    // its answered stamp, deletes the row, then inserts the new row and adds its
                    // counts. A removed review only subtracts.
                    JSONArray oldRecord = remote.optJSONArray(key);
                    JSONArray record = local.optJSONArray(key);
                    if (oldRecord != null) {
                        counts(counters, oldRecord, -1);
                        clearedStamps.add(oldRecord.getLong(2));
                    }
                    database.delete("reviews", "id=?", new String[]{id});
                    if (record != null) {
                        database.execSQL("""
                                INSERT INTO reviews(id,word,card,answered,rating,phase,interval,
                                previous,oldInterval,seconds) VALUES(?,?,?,?,?,?,?,?,?,?)""",
                                new Object[]{id, record.get(0), record.get(1), record.get(2),
                                        record.get(3), record.get(4), record.get(5),
                                        record.get(6), record.get(7), record.get(8)});
                        counts(counters, record, 1);
                    }
                    changed = true;
                }
            }
            // Counter deltas from all changed reviews are summed and applied once, floored at 0:
            // stored 3 with delta −5 becomes 0.
            for (Map.Entry<String, Integer> entry : counters.entrySet()) {
                editor.putInt(entry.getKey(),
                        Math.max(0, prefs.getInt(entry.getKey(), 0) + entry.getValue()));
            }
            // m:setup only sets the flags; its absence never clears them.
            if (local.optBoolean("m:setup")) {
                editor.putBoolean("selectionDone", true)
                        .putBoolean("ruleSelectionDone", true)
                        .remove("dailyPlanPending").remove("ruleOnboarding")
                        .remove("remarking");
            }
            // Placement allowance mirrors local exactly, including removal.
            if (local.has("m:placement")) editor.putInt("placementAllowance",
                    local.getInt("m:placement"));
            else editor.remove("placementAllowance");
            // Any card or review change drops lessonUndo.
            if (changed) editor.remove("lessonUndo");
            for (String channel : new String[]{"review", "rules"}) {
                String storedKey = "review".equals(channel) ? "reviewLedger" : "ruleLedger";
                Set<String> stamps = new LinkedHashSet<>();
                // Stamps are comma-separated and compared by absolute value. Those 48 hours old or
                // older, or matching a replaced review's answered time, are dropped before
                // pending's entries are appended.
                for (String stamp : prefs.getString(storedKey, "").split(",")) {
                    if (stamp.isEmpty()) continue;
                    long value = Math.abs(Long.parseLong(stamp));
                    if (value > System.currentTimeMillis() - 48 * 3600_000L
                            && !clearedStamps.contains(value)) stamps.add(stamp);
                }
                // pending must hold both review and rules arrays; otherwise getJSONArray throws
                // and the transaction rolls back.
                JSONArray addition = pending.getJSONArray(channel);
                for (int index = 0; index < addition.length(); index++) {
                    stamps.add(addition.getString(index));
                }
                editor.putString(storedKey, TextUtils.join(",", stamps));
            }
            // commit is synchronous, and on failure the exception skips setTransactionSuccessful,
            // so the review and baseline writes roll back.
            if (!editor.putString("syncOwner", owner)
                    .putLong("syncTime", System.currentTimeMillis()).commit()) {
                throw new IOException("Не удалось сохранить прогресс.");
            }
            // The owner's baseline is replaced wholesale by local, so the next apply diffs against
            // it.
            database.delete("progress_items", "owner=?", new String[]{owner});
            for (Iterator<String> it = local.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = local.get(key);
                // Strings are quoted so baseline parses them back as strings, not as other JSON
                // values.
                database.execSQL("INSERT INTO progress_items VALUES(?,?,?)", new Object[]{
                        owner, key, value instanceof String
                        ? JSONObject.quote((String) value) : value.toString()});
            }
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds delta to rating.R.D and to again.D for rating 0 or recall.D otherwise. D is the
     * yyyy-MM-dd form of the day ReviewLimits.dayStart gives for the answered stamp and
     * resetMinute, which defaults to 240.
     */
    private void counts(Map<String, Integer> values, JSONArray record, int delta)
            throws JSONException {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
                ReviewLimits.dayStart(record.getLong(2), prefs.getInt("resetMinute", 240))
                        .getTime());
        int rating = record.getInt(3);
        for (String key : new String[]{"rating." + rating + "." + date,
                (rating == 0 ? "again." : "recall.") + date}) {
            values.put(key, (values.containsKey(key) ? values.get(key) : 0) + delta);
        }
    }
}
