/*
 * Computes how many new words, rule introductions and reviews remain for the current day from two
 * comma-separated timestamp ledgers, and edits those ledgers as the learner works. The constructor
 * parses both ledgers once, keeps the last 48 hours in memory and counts only stamps between the
 * latest reset and now. record and retract change the in-memory lists and rewrite the whole ledger
 * into an Editor the caller must commit or apply. applyPlan can replace the locally derived
 * new-word and rule allowances.
 */
package studio.valroto.senses;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

final class ReviewLimits {
    /**
     * Not final because applyPlan replaces both values.
     */
    int newLeft, rulesLeft;
    final int reviewsLeft;
    final int newUsed, reviewsUsed, rulesUsed;
    final long nextReset;
    /**
     * recent holds the signed reviewLedger stamps and ruleIntros the ruleLedger stamps, both
     * trimmed to the last 48 hours.
     */
    private final List<Long> recent = new ArrayList<>(), ruleIntros = new ArrayList<>();
    static final int DEFAULT_NEW = 9, DEFAULT_REVIEWS = 300, DEFAULT_RESET = 240;
    static final int DEFAULT_RULES = 1;

    ReviewLimits(SharedPreferences settings, long now) {
        Calendar day = dayStart(now, settings.getInt("resetMinute", DEFAULT_RESET));
        long start = day.getTimeInMillis(); day.add(Calendar.DAY_OF_MONTH, 1);
        nextReset = day.getTimeInMillis();
        int addedNew = 0, judged = 0;
        // Positive stamps mark new words, negative ones mark reviews.
        for (String text : settings.getString("reviewLedger", "").split(",")) {
            if (text.isEmpty()) continue;
            long stamp = Long.parseLong(text), when = Math.abs(stamp);
            // Stamps older than 48 hours are dropped here, so the next saveLedger writes a pruned
            // ledger.
            if (when < now - 48L * 3600_000L) continue;
            recent.add(stamp);
            // Stamps from before the reset or after now stay in the ledger but are not counted.
            if (when < start || when > now) continue;
            if (stamp > 0) addedNew++; else judged++;
        }
        newLeft = Math.max(0, settings.getInt("maxNew", DEFAULT_NEW) - addedNew);
        int taught = 0;
        for (String text : settings.getString("ruleLedger", "").split(",")) {
            if (text.isEmpty()) continue;
            long when = Long.parseLong(text);
            if (when >= now - 48L * 3600_000L) ruleIntros.add(when);
            if (when >= start && when <= now) taught++;
        }
        rulesLeft = Math.max(0, settings.getInt("maxRules", DEFAULT_RULES) - taught);
        newUsed = addedNew; reviewsUsed = judged; rulesUsed = taught;
        // In any mode other than standard, including the default greedy, reviews are unlimited.
        reviewsLeft = standard(settings)
            ? Math.max(0, settings.getInt("maxReviews", DEFAULT_REVIEWS) - reviewsUsed)
            : Integer.MAX_VALUE;
    }

    static boolean standard(SharedPreferences settings) {
        return "standard".equals(settings.getString("reviewMode", "greedy"));
    }

    static int fixedNew(SharedPreferences settings) {
        return settings.getInt("standardNew", 10);
    }

    static int fixedRules(SharedPreferences settings) {
        // The rule count never exceeds the new-word count: standardNew 3 with standardRules 5
        // gives 3.
        return Math.min(fixedNew(settings), settings.getInt("standardRules", DEFAULT_RULES));
    }

    /**
     * With resetMinute 240 the day starts at 04:00; at 02:00 that time is still ahead, so the
     * start moves back to 04:00 on the previous day.
     */
    static Calendar dayStart(long now, int resetMinute) {
        Calendar result = Calendar.getInstance(); result.setTimeInMillis(now);
        result.set(Calendar.HOUR_OF_DAY, resetMinute / 60);
        result.set(Calendar.MINUTE, resetMinute % 60);
        result.set(Calendar.SECOND, 0); result.set(Calendar.MILLISECOND, 0);
        if (result.getTimeInMillis() > now) result.add(Calendar.DAY_OF_MONTH, -1);
        return result;
    }

    void applyPlan(JSONObject plan) {
        // A missing quota reads as 0, so nothing is left.
        newLeft = Math.max(0, plan.optInt("wordQuota") - newUsed);
        rulesLeft = Math.max(0, plan.optInt("ruleQuota") - rulesUsed);
    }

    /**
     * Only a fresh rule goes to ruleLedger. Any other fresh item is stored as a positive stamp,
     * and any repeat as a negative stamp in reviewLedger.
     */
    void record(SharedPreferences.Editor editor, long stamp, boolean fresh, boolean rule) {
        boolean teach = fresh && rule;
        List<Long> target = teach ? ruleIntros : recent;
        target.add(fresh ? stamp : -stamp);
        saveLedger(editor, teach ? "ruleLedger" : "reviewLedger", target);
    }

    /**
     * Any key other than ruleLedger edits the review list. The stamp must be given as stored, for
     * example negated for a review, and only the latest matching entry is removed.
     */
    void retract(SharedPreferences.Editor editor, String key, long stamp) {
        List<Long> target = "ruleLedger".equals(key) ? ruleIntros : recent;
        int index = target.lastIndexOf(stamp);
        if (index >= 0) {
            target.remove(index);
            saveLedger(editor, key, target);
        }
    }

    private void saveLedger(SharedPreferences.Editor editor, String key, List<Long> values) {
        StringBuilder text = new StringBuilder();
        for (long item : values) {
            if (text.length() > 0) text.append(',');
            text.append(item);
        }
        editor.putString(key, text.toString());
    }
}
