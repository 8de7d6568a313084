/*
 * Computes spaced-repetition schedules for one word. Each CardSchedule is immutable, and answer
 * returns a new schedule for a graded answer. answer picks a track by phase: the minute-scale
 * learning steps, the relearn steps, or the day-based review track. The review track and the easy
 * graduation pass a seed from spread into vary, which picks a fuzzed day count. The same key and
 * review number always give the same result.
 */
package studio.valroto.senses;

/**
 * Per-word review scheduling: a phase, an interval and an ease factor (x1000).
 * Learning phases step in minutes; REVIEW steps in days and grows by the ease factor.
 * Grades run from 0 (worst) to 3 (best).
 */
final class CardSchedule {
    static final int NEW = 0;
    static final int FIRST = 1;
    static final int SECOND = 2;
    static final int REVIEW = 3;
    /** Lapse state: reached only from REVIEW; a good answer returns it to REVIEW. */
    static final int RELEARN = 4;

    /**
     * Ease starts at 2.5x. Lapses and blurry answers lower it, but never below 1300; learning
     * answers reset it.
     */
    static final int START_EASE = 2500;
    static final int MAX_DAYS = 36500;

    /** A never-seen item: enters the NEW track on its first answer. */
    static final CardSchedule UNSEEN = new CardSchedule(NEW, 0, START_EASE);

    /** The card's phase (one of the integers above). */
    final int phase;
    /** Current interval: seconds in the learning phases, days in REVIEW. */
    final int interval;
    /** Ease factor x1000, 2500 = 2.5. */
    final int ease;

    CardSchedule(int phase, int interval, int ease) {
        this.phase = phase;
        this.interval = interval;
        this.ease = ease;
    }

    /** True for the minute-scale learning and relearning phases. */
    boolean shortStep() {
        // True for FIRST, SECOND and RELEARN, whose intervals are in seconds.
        return phase != NEW && phase != REVIEW;
    }

    /** Interval caption: REVIEW intervals in days, the others in minutes. */
    String label() {
        if (phase == REVIEW) return interval + " дн.";
        // Seconds are rounded to whole minutes. For example, 330 s gives 5.5, which shows as "6
        // мин".
        return Math.round(interval / 60.0) + " мин";
    }

    /** Word-dialog stats: human-readable phase of the card. */
    String phaseName() {
        if (phase == NEW) return "Новое слово";
        if (phase == REVIEW) return "Повторение";
        if (phase == RELEARN) return "Переучивание";
        return "Изучение";
    }

    /**
     * Deterministic spread in [0,1) for an item and review number, used as the seed of
     * {@link #vary}.
     */
    static double spread(String key, long reviewNumber) {
        // Adding the review number makes each review of the same key hash differently.
        int h = (key + "@" + reviewNumber).hashCode();
        // Two multiply-and-fold rounds mix the high bits into the low ones, so neighbouring review
        // numbers give unrelated values.
        h = (h ^ (h >>> 16)) * 0x45d9f3b;
        h = (h ^ (h >>> 16)) * 0x45d9f3b;
        h = h ^ (h >>> 16);
        // Reads h as an unsigned 32-bit value and divides by 2^32, so the result is in [0,1).
        return (h & 0xffffffffL) / 4294967296.0;
    }

    /**
     * Picks a day interval from a fuzz band around {@code days}: no band below 2.5 days, then
     * a band that widens with the interval. The result never drops below {@code minDays} or
     * exceeds MAX_DAYS.
     */
    private static int vary(double days, int minDays, double seed) {
        minDays = Math.min(minDays, MAX_DAYS);
        // d is clamped into [minDays, MAX_DAYS] before the band is computed.
        double d = Math.max(minDays, Math.min((double) MAX_DAYS, days));
        // Worked example: d=10 gives a band of 1 + 4.5*0.15 + 3*0.1 = 1.975, so lo=8 and hi=12.
        // d=30 gives a band of 3.475.
        double band = d < 2.5 ? 0
                : 1
                + Math.max(0.0, Math.min(d, 7.0) - 2.5) * 0.15
                + Math.max(0.0, Math.min(d, 20.0) - 7.0) * 0.1
                + Math.max(0.0, d - 20.0) * 0.05;
        int lo = Math.max(minDays, (int) Math.round(d - band));
        int hi = Math.min(MAX_DAYS, (int) Math.round(d + band));
        // Widens a collapsed single-day range, except at 1–2 days or at the cap.
        if (hi == lo && hi > 2 && hi < MAX_DAYS) hi++;
        // Since seed is below 1, the result is a uniform pick in [lo, hi]. In the d=10 example,
        // seed 0.5 gives 8 + 2 = 10.
        return lo + (int) ((hi - lo + 1) * seed);
    }

    /** Schedule update for one graded answer. */
    CardSchedule answer(int grade, int elapsed, double seed) {
        if (phase == REVIEW) return answerDay(grade, elapsed, seed);
        if (phase == RELEARN) return answerRelearn(grade);
        return answerLearning(grade, seed);
    }

    /**
     * REVIEW cards: a miss sends the card to RELEARN with a lower ease, a blurry answer keeps
     * the interval with a lower ease, and good answers grow the interval.
     */
    private CardSchedule answerDay(int grade, int elapsed, double seed) {
        // A lapse goes to a 600 s relearn step and costs 200 ease.
        if (grade == 0) return new CardSchedule(RELEARN, 600, Math.max(1300, ease - 200));
        if (grade == 1) return new CardSchedule(REVIEW, interval, Math.max(1300, ease - 150));
        double e = ease / 1000.0;
        // Only half of the elapsed time counts toward a good answer. Example: interval 10, elapsed
        // 4 and ease 2500 give 12*2.5=30, fuzzed to 27–33 days.
        double member = interval + elapsed / 2.0;
        // The interval+1 floor makes a good answer always lengthen the interval, up to MAX_DAYS.
        int good = vary(member * e, interval + 1, seed);
        if (grade == 2) return new CardSchedule(REVIEW, good, ease);
        // An easy answer uses the full elapsed time and a 1.3 bonus, and it is floored at good+1,
        // so it always beats good.
        return new CardSchedule(REVIEW, vary((interval + elapsed) * e * 1.3, good + 1, seed),
                ease + 150);
    }

    /** RELEARN: minute-scale steps until a good answer returns the card to REVIEW. */
    private CardSchedule answerRelearn(int grade) {
        // A miss retries after 600 s and a blurry answer after 900 s. Ease stays as lowered by the
        // lapse.
        if (grade < 2) return new CardSchedule(RELEARN, grade == 0 ? 600 : 900, ease);
        // The card returns to REVIEW at 1 day (good) or 2 days (easy); the pre-lapse interval is
        // discarded.
        return new CardSchedule(REVIEW, grade == 2 ? 1 : 2, ease);
    }

    /** NEW/FIRST/SECOND: the minute-scale step track, in seconds, until the card reaches REVIEW. */
    private CardSchedule answerLearning(int grade, double seed) {
        if (grade == 0) return new CardSchedule(FIRST, 60, START_EASE);
        // NEW and FIRST go to FIRST at 330 s, while SECOND stays at 600 s.
        if (grade == 1) return new CardSchedule(phase == SECOND ? SECOND : FIRST,
                phase == SECOND ? 600 : 330, START_EASE);
        if (grade == 2 && phase != SECOND) return new CardSchedule(SECOND, 600, START_EASE);
        // Good from SECOND graduates at 1 day. Easy from any learning phase uses vary(4.0): band
        // 1.225, so 3–5 days.
        return new CardSchedule(REVIEW, grade == 2 ? 1 : vary(4.0, 1, seed), START_EASE);
    }
}
