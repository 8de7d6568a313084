// The speaking partner's face (SpeakingAvatar.create() → {el, set(emotion, phase)}).
window.SpeakingAvatar = {
  create: function () {
    var el = document.createElement('div');
    el.className = 'sa-face';
    return { el: el, set: function (emotion, phase) { el.dataset.emotion = emotion; el.dataset.phase = phase; } };
  }
};
