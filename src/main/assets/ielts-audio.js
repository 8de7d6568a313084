// Records an answer in the page as 16 kHz 16-bit PCM and hands it to the app: process() returns a
// promise that Device.process settles through ieltsDeviceSpeech.finish(caller, result, error).
window.ieltsDeviceSpeech = (function () {
  var waiting = {}, next = 1;
  function base64(samples) {
    var bytes = new Uint8Array(samples.buffer), text = '';
    for (var i = 0; i < bytes.length; i += 0x8000) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    return btoa(text);
  }
  return {
    // Starts the microphone; stop() resolves with the Int16Array of what was said.
    record: function () {
      return navigator.mediaDevices.getUserMedia({ audio: true }).then(function (stream) {
        var context = new AudioContext({ sampleRate: 16000 }), source = context.createMediaStreamSource(stream);
        var node = context.createScriptProcessor(4096, 1, 1), chunks = [];
        node.onaudioprocess = function (event) {
          var input = event.inputBuffer.getChannelData(0), out = new Int16Array(input.length);
          for (var i = 0; i < input.length; i++) out[i] = Math.max(-32768, Math.min(32767, input[i] * 32768));
          chunks.push(out);
        };
        source.connect(node); node.connect(context.destination);
        return {
          stop: function () {
            stream.getTracks().forEach(function (track) { track.stop(); });
            node.disconnect(); context.close();
            var length = chunks.reduce(function (sum, c) { return sum + c.length; }, 0), all = new Int16Array(length), at = 0;
            chunks.forEach(function (c) { all.set(c, at); at += c.length; });
            return all;
          }
        };
      });
    },
    process: function (samples, history, metrics) {
      var caller = next++;
      return new Promise(function (resolve, reject) {
        waiting[caller] = { resolve: resolve, reject: reject };
        Device.process(caller, typeof samples === 'string' ? samples : base64(samples), JSON.stringify(history || []),
          metrics ? JSON.stringify(metrics) : '');
      });
    },
    finish: function (caller, result, error) {
      var promise = waiting[caller]; delete waiting[caller];
      if (!promise) return;
      if (error) promise.reject(new Error(error)); else promise.resolve(result);
    }
  };
})();
