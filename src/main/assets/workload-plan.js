// The adaptive (greedy) daily plan. LessonPlan evaluates
// FoxPlan.allocate(snapshot, FoxPlan.profile(weekly)) in a hidden WebView and reads back the plan.
window.FoxPlan = {
  // Seconds a first answer and a review take, from last week's answers: every lapse costs a
  // relearning pass on top of the plain answer.
  profile: function (weekly) {
    var first = weekly.first || 0, review = weekly.review || 0;
    return {
      firstSeconds: 45 + (first ? 40 * weekly.firstBad / first : 0),
      reviewSeconds: 12 + (review ? 30 * weekly.reviewBad / review : 0),
      sessions: weekly.sessions || 0
    };
  },
  // Reviews due today and cards still in learning come first; the time left in the day's minutes
  // goes to new rules (up to the rule limit) and then new words (up to the daily average).
  allocate: function (snapshot, profile) {
    var dueToday = snapshot.book[0].reduce(function (sum, count) { return sum + count; }, 0);
    var reviewWork = (dueToday + snapshot.pending) * profile.reviewSeconds;
    var free = snapshot.minutes * 60 - snapshot.spent - reviewWork;
    var fit = Math.max(0, Math.floor(free / profile.firstSeconds));
    var rules = Math.max(0, Math.min(snapshot.rules - snapshot.usedRules, snapshot.rulesAvailable, fit));
    var words = Math.max(0, Math.min(snapshot.average - snapshot.used - snapshot.usedRules - rules,
      snapshot.wordsAvailable, fit - rules));
    var wordQuota = snapshot.used + words, ruleQuota = snapshot.usedRules + rules;
    return {
      signature: snapshot.signature, day: snapshot.day, minutes: snapshot.minutes, mode: 'time',
      opening: snapshot.reviewed + dueToday, average: snapshot.average, wordQuota: wordQuota,
      ruleQuota: ruleQuota, quota: wordQuota + ruleQuota, reason: fit > rules + words ? 'average' : 'time',
      debt: snapshot.debt
    };
  }
};
