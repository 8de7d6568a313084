// Speaks the partner's text sentence by sentence through CompanionAudio (the on-device voice):
// generate(id, …) answers with RimaVoice.deliver(id, size), the page reads the WAV in base64
// chunks and plays it. sequence() reports each sentence's start and end and the whole end.
window.RimaVoice = (function () {
  var queue = [], playing = null, waiting = {}, nextId = 1, held = false, volume = 1, callbacks = null;
  function play(id, bytes) {
    var url = URL.createObjectURL(new Blob([bytes], { type: 'audio/wav' })), sentence = waiting[id];
    delete waiting[id];
    playing = new Audio(url); playing.volume = volume;
    playing.onloadedmetadata = function () { callbacks.start(sentence, playing.duration * 1000); };
    playing.onended = function () { callbacks.part(sentence); playing = null; next(); };
    playing.onerror = function () { finish(false); };
    if (!held) playing.play().catch(function () { finish(false); });
  }
  function next() {
    if (!queue.length) { finish(true); return; }
    var id = nextId++; waiting[id] = queue.shift();
    CompanionAudio.generate(id, waiting[id], 'en', 0, 1.0, 5, '');
  }
  function finish(ok) { var done = callbacks; queue = []; callbacks = null; if (done) done.end(ok); }
  return {
    sequence: function (text, level, start, part, end) {
      this.stop(); volume = Math.max(0, Math.min(1, level));
      callbacks = { start: start, part: part, end: end };
      queue = text.match(/[^.!?]+[.!?]*/g) || [text];
      next();
    },
    deliver: function (id, size) {
      if (!(id in waiting)) return;
      if (!size) { delete waiting[id]; finish(false); return; }
      var chunks = [], offset = 0;
      while (offset < size) { var part = atob(CompanionAudio.read(id, offset)); if (!part.length) break; chunks.push(part); offset += part.length; }
      CompanionAudio.release(id);
      var text = chunks.join(''), bytes = new Uint8Array(text.length);
      for (var i = 0; i < text.length; i++) bytes[i] = text.charCodeAt(i);
      play(id, bytes);
    },
    hold: function (value) { held = value; if (playing) { if (value) playing.pause(); else playing.play().catch(function () {}); } },
    // One text with its own start and end callbacks (the IELTS page's reader).
    play: function (text, level, start, end) {
      this.sequence(text, level, function () { start(); }, function () {}, function (ok) { end(ok); });
    },
    stop: function () { if (playing) playing.pause(); playing = null; queue = []; waiting = {}; CompanionAudio.cancel(); callbacks = null; }
  };
})();
