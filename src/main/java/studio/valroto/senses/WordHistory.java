/*
 * Records answers and retractions first as JSON entries queued in shared preferences through the
 * caller's editor, and moves them into the SQLite reviews table only when flush runs. Every read
 * (forWord, weekly, activeSeconds, summary) calls flush first, so entries already committed to
 * preferences are included. A recorded entry holds ten values and a retraction only the id that
 * record returned. flush applies them in queue order in one transaction and then clears the queue.
 */
package studio.valroto.senses;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Хранит ответы, повторения и устойчивые фазы планировщика. */
final class WordHistory extends SQLiteOpenHelper {
    private static final String PENDING = "pendingWordReviews";
    private final SharedPreferences prefs;

    WordHistory(Context context, SharedPreferences prefs, String suffix) {
        // Each suffix gets its own database file, word-history plus the suffix plus .db, at schema
        // version 3.
        super(context, "word-history" + suffix + ".db", null, 3);
        this.prefs = prefs;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // New databases get the version 3 schema at once; onUpgrade brings older files to the same
        // columns and indexes.
        db.execSQL("CREATE TABLE reviews (id TEXT UNIQUE NOT NULL, word TEXT NOT NULL, card TEXT NOT NULL,"
                + " answered INTEGER NOT NULL, rating INTEGER NOT NULL, phase INTEGER NOT NULL,"
                + " interval INTEGER NOT NULL, previous INTEGER DEFAULT -1,"
                + " oldInterval INTEGER DEFAULT 0, seconds INTEGER DEFAULT -1)");
        db.execSQL("CREATE INDEX word_date ON reviews(word,answered)");
        db.execSQL("CREATE INDEX review_date ON reviews(answered)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up, so a version 1 file gets both; version 2 files only lack oldInterval
        // and seconds.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE reviews ADD COLUMN previous INTEGER DEFAULT -1");
            db.execSQL("CREATE INDEX review_date ON reviews(answered)");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE reviews ADD COLUMN oldInterval INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE reviews ADD COLUMN seconds INTEGER DEFAULT -1");
        }
    }

    String record(SharedPreferences.Editor editor, String word, String card,
                  long answered, int rating,
                  CardSchedule before, CardSchedule after, int seconds) {
        // The random id is the handle for a later retract, and it also makes a replayed insert of
        // the same row a no-op.
        String id = UUID.randomUUID().toString();
        enqueue(editor, new JSONArray().put(id).put(word).put(card).put(answered)
                .put(rating).put(after.phase).put(after.interval)
                .put(before.phase).put(before.interval).put(seconds));
        return id;
    }

    void retract(SharedPreferences.Editor editor, String id) {
        enqueue(editor, new JSONArray().put(id));
    }

    /** Копит изменения в настройках до их записи в базу. */
    private void enqueue(SharedPreferences.Editor editor, JSONArray change) {
        try {
            // The new list is built from the value already saved in prefs plus this change, and it
            // only takes effect when the caller commits or applies the editor.
            editor.putString(PENDING, new JSONArray(prefs.getString(PENDING, "[]"))
                    .put(change).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void flush() {
        // A missing key means nothing is queued.
        String pending = prefs.getString(PENDING, null);
        if (pending == null) return;
        try {
            JSONArray queue = new JSONArray(pending);
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (int j = 0; j < queue.length(); j++) {
                    JSONArray row = queue.getJSONArray(j);
                    // Запись из одного id означает отмену ответа.
                    if (row.length() == 1) {
                        db.delete("reviews", "id=?", new String[]{row.getString(0)});
                        continue;
                    }
                    // Values bind in table column order. The optInt defaults of -1, 0 and -1 match
                    // the column defaults for shorter rows, and OR IGNORE skips an id that is
                    // already stored.
                    db.execSQL("INSERT OR IGNORE INTO reviews VALUES (?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{row.getString(0), row.getString(1),
                            row.getString(2), row.getLong(3), row.getInt(4), row.getInt(5),
                            row.getInt(6), row.optInt(7, -1), row.optInt(8, 0),
                            row.optInt(9, -1)});
                }
                // A malformed entry throws before this point, so endTransaction rolls back every
                // row and the queue stays in prefs.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            prefs.edit().remove(PENDING).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    Cursor forWord(String word) {
        flush();
        // Newest first; rowid orders answers that share a timestamp.
        return getReadableDatabase().rawQuery("SELECT answered,rating,phase,interval,card FROM reviews"
                + " WHERE word=? ORDER BY answered DESC,rowid DESC", new String[]{word});
    }

    /** Суммирует до семи последних дней с ответами, не позже limit. */
    JSONObject weekly(long limit, int startHour) {
        flush();
        SQLiteDatabase db = getReadableDatabase();
        // next is the inclusive upper bound of the day being counted, and each pass moves it to
        // just before that day's start.
        long next = limit;
        int[] counts = new int[4];
        int days = 0;
        for (; days < 7; days++) {
            long answered;
            // Jumps straight to the newest earlier answer, so days without answers are skipped and
            // sessions counts only days with answers, at most seven.
            try (Cursor newest = db.rawQuery(
                    "SELECT MAX(answered) FROM reviews WHERE answered<=?",
                    new String[]{String.valueOf(next)})) {
                if (!newest.moveToFirst() || newest.isNull(0)) break;
                answered = newest.getLong(0);
            }
            // The day boundary comes from ReviewLimits.dayStart with the given start hour.
            long start = ReviewLimits.dayStart(answered, startHour)
                    .getTimeInMillis();
            // Each SUM over a comparison counts the matching rows: previous 0, previous 0 with
            // rating 0, previous 3, and previous 3 with rating 0. A range with no rows sums to
            // null, which reads as 0.
            try (Cursor row = db.rawQuery("SELECT SUM(previous=0),SUM(previous=0 AND rating=0),"
                    + "SUM(previous=3),SUM(previous=3 AND rating=0) FROM reviews"
                    + " WHERE answered BETWEEN ? AND ?",
                    new String[]{String.valueOf(start), String.valueOf(next)})) {
                if (row.moveToFirst()) {
                    for (int j = 0; j < counts.length; j++) counts[j] += row.getInt(j);
                }
            }
            next = start - 1;
        }
        try {
            return new JSONObject()
                    .put("first", counts[0]).put("firstBad", counts[1])
                    .put("review", counts[2]).put("reviewBad", counts[3])
                    .put("sessions", days);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Суммирует учтённые секунды ответов в заданном промежутке. */
    int activeSeconds(long start, long next) {
        // Only positive seconds count, so rows left at the -1 default are excluded. BETWEEN
        // includes both ends, and with no rows the null sum reads as 0.
        flush();
        try (Cursor row = getReadableDatabase().rawQuery(
                "SELECT SUM(seconds) FROM reviews WHERE seconds>0"
                        + " AND answered BETWEEN ? AND ?",
                new String[]{start + "", next + ""})) {
            return row.moveToFirst() ? row.getInt(0) : 0;
        }
    }

    Summary summary(long start, long next) {
        flush();
        Summary result = new Summary();
        Set<Long> outcomes = new HashSet<>();
        // reviewLedger is a comma-separated list of answer times. Entries starting with '-' are
        // skipped, and the rest mark phase 3 answers that count as first successes for rows
        // without a previous value.
        for (String part : prefs.getString("reviewLedger", "").split(",")) {
            if (!part.isEmpty() && part.charAt(0) != '-') outcomes.add(Long.parseLong(part));
        }
        Set<String> cleared = new HashSet<>();
        Set<String> failed = new HashSet<>();
        // Вся история слов, на которые отвечали в промежутке, без ответов позже его конца.
        try (Cursor row = getReadableDatabase().rawQuery(
                "SELECT word,card,answered,phase,previous,interval FROM reviews"
                        + " WHERE word IN (SELECT DISTINCT word FROM reviews"
                        + " WHERE answered BETWEEN ? AND ?) AND answered<=?"
                        + " ORDER BY answered,rowid",
                new String[]{start + "", next + "", next + ""})) {
            // Rows come oldest first and include answers before start, so earlier history decides
            // which words are already cleared and which cards have failed.
            while (row.moveToNext()) {
                String word = row.getString(0);
                String card = row.getString(1);
                long answered = row.getLong(2);
                int phase = row.getInt(3);
                int before = row.getInt(4);
                // Only rows inside the range count toward answers, cards and the largest phase 3
                // interval. lastAnswer ends at the latest in-range time because the rows are
                // ascending.
                if (answered >= start) {
                    result.answers++;
                    result.lastAnswer = answered;
                    result.cards.add(card);
                    if (card.startsWith("rule.")) result.ruleCards.add(card);
                    if (phase == CardSchedule.REVIEW) result.interval = Math.max(result.interval,
                            row.getInt(5));
                }
                // Each word is judged once: its first phase 4 or phase 3 row clears it, and all
                // later rows are ignored.
                if (cleared.contains(word)) continue;
                if (phase == CardSchedule.RELEARN) {
                    cleared.add(word);
                    continue;
                }
                if (phase == CardSchedule.REVIEW) {
                    // With previous -1, a phase 3 row counts as first if the same card had an
                    // earlier row of another phase or its time is in the ledger; otherwise it
                    // counts when previous is 2 or less. Example: a card with a phase 1 row and
                    // then an in-range phase 3 row with previous -1 adds its word to learned.
                    boolean first = before < 0 ? failed.contains(card)
                            || outcomes.contains(answered) : before <= 2;
                    if (first && answered >= start) {
                        if (card.startsWith("rule.")) result.rules++;
                        else result.learned.add(word);
                    }
                    cleared.add(word);
                } else {
                    // Failures are tracked per card, while clearing is per word.
                    failed.add(card);
                }
            }
        }
        return result;
    }

    /**
     * answers, cards and ruleCards cover only the range. learned keeps words in the order they
     * were first learned, rules counts learned rule cards, and interval is the largest in-range
     * phase 3 interval.
     */
    static final class Summary {
        int answers, rules, interval;
        long lastAnswer;
        final Set<String> cards = new HashSet<>();
        final Set<String> ruleCards = new HashSet<>();
        final Set<String> learned = new LinkedHashSet<>();
    }
}
