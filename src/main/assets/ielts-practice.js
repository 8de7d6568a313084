// The IELTS Speaking page: IeltsPractice.mount(root, options, mode, format) shows a drill question
// or the three exam parts, reads each question aloud, reserves answer time from the daily budget
// (options.ledger), records the answer, sends it through options.process and shows the transcript
// with the band the speech service gives.
window.IeltsPractice = {
  mount: function (root, options, mode, format) {
    var questions = mode === 'exam' ? IeltsQuestions.exam
      : [{ part: 1, seconds: 45, text: IeltsQuestions.drill[Math.floor(Math.random() * IeltsQuestions.drill.length)] }];
    var index = 0, recorder = null, grant = null, started = 0, history = [];
    function el(tag, text, cls) { var e = document.createElement(tag); if (text) e.textContent = text; if (cls) e.className = cls; return e; }
    function button(parent, text, action, cls) { var b = el('button', text, cls); b.onclick = action; parent.appendChild(b); return b; }
    function show() {
      root.innerHTML = '';
      var top = el('div', '', 'ix-top'); button(top, '‹ Назад', function () { options.stopVoice(); options.exit(); }, 'ix-back'); root.appendChild(top);
      if (index >= questions.length) {
        root.appendChild(el('h1', mode === 'exam' ? 'Пробный IELTS завершён' : 'Готово'));
        history.forEach(function (answer) { root.appendChild(el('p', answer.question + ' — ' + answer.transcript + (answer.band ? ' (band ' + answer.band + ')' : ''))); });
        button(root, 'Закрыть', options.exit, 'ix-main');
        return;
      }
      var question = questions[index];
      root.appendChild(el('div', (mode === 'exam' ? 'Часть ' + question.part : 'Вопрос по уровню') + ' · до ' + question.seconds + ' с', 'ix-muted'));
      root.appendChild(el('h1', question.text));
      button(root, '▶ Послушать вопрос', function () { options.read(question.text); });
      var status = el('p', '', 'ix-muted'); root.appendChild(status);
      var action = button(root, 'Начать ответ', function () {
        if (recorder) { stop(question, status, action); return; }
        grant = options.ledger.reserve(question.seconds * 1000);
        if (!grant.ms) { status.textContent = 'Время для ответов на сегодня закончилось.'; return; }
        ieltsDeviceSpeech.record().then(function (recording) {
          recorder = recording; started = Date.now(); action.textContent = 'Закончить ответ'; status.textContent = 'Идёт запись…';
          setTimeout(function () { if (recorder) stop(question, status, action); }, grant.ms);
        }, function () { options.ledger.settle(grant, 0); status.textContent = 'Нет доступа к микрофону.'; });
      }, 'ix-main');
    }
    function stop(question, status, action) {
      var samples = recorder.stop(); recorder = null;
      options.ledger.settle(grant, Date.now() - started);
      action.disabled = true; status.textContent = 'Оцениваем ответ…';
      options.process(samples, history.map(function (a) { return { role: 'user', content: a.transcript }; }),
        { language: 'en', part: question.part, seconds: Math.round((Date.now() - started) / 1000) })
        .then(function (result) {
          history.push({ question: question.text, transcript: result.transcript || '', band: result.band });
          options.practiceCompleted(); index++; show();
        }, function (error) { status.textContent = error.message; action.disabled = false; });
    }
    show();
    return { pause: function () { options.stopVoice(); } };
  }
};
