/*
 * Counts consecutive study days from per-day answer counters kept in preferences under
 * date-stamped keys.
 */
package studio.valroto.senses;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class StudyStreak {
    /**
     * synchronized so concurrent increments of the same day's counter are not lost.
     */
    static synchronized void practiceAnswer(SharedPreferences prefs) {
        String key = "practiceAnswers." + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(StudyTools.day(prefs)));
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
    static int answers(SharedPreferences prefs, String key) { return prefs.getInt("again." + key, 0) + prefs.getInt("recall." + key, 0) + prefs.getInt("practiceAnswers." + key, 0); }
    static int current(SharedPreferences prefs, Calendar day) {
        int streak = 0; SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US); Calendar cursor = (Calendar) day.clone();
        // A day with no answers yet does not break the streak; counting starts from the previous
        // day.
        if (answers(prefs, format.format(cursor.getTime())) == 0) cursor.add(Calendar.DAY_OF_MONTH, -1);
        while (answers(prefs, format.format(cursor.getTime())) > 0) { streak++; cursor.add(Calendar.DAY_OF_MONTH, -1); }
        return streak;
    }
    static String label(int streak) {
        // 21 takes the singular form through mod 1, while 11–14 always take the plural.
        int mod = streak % 10, high = streak % 100; String word = high >= 11 && high <= 14 ? "дней" : mod == 1 ? "день" : mod >= 2 && mod <= 4 ? "дня" : "дней";
        return streak + " " + word + " подряд";
    }
}
