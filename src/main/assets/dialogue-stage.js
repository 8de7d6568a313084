// The dialogue stage (DialogueStage.create(avatar, {drag, expanded}) → stage): the avatar, a live
// caption of what the partner says, and the lines of the conversation or monologue.
window.DialogueStage = {
  create: function (avatar, events) {
    var el = document.createElement('div'), caption = document.createElement('div'), lines = document.createElement('div');
    el.className = 'ds-stage'; caption.className = 'ds-caption'; lines.className = 'ds-lines';
    el.appendChild(avatar.el); el.appendChild(caption); el.appendChild(lines);
    var draft = null, open = false;
    function line(role, text) {
      var item = document.createElement('div'); item.className = 'ds-line ' + role; item.textContent = text;
      lines.appendChild(item); lines.scrollTop = lines.scrollHeight; return item;
    }
    avatar.el.addEventListener('pointerdown', function () { events.drag(true); });
    avatar.el.addEventListener('pointerup', function () { events.drag(false); });
    lines.addEventListener('click', function () { stage.expand(!open); });
    var stage = {
      el: el,
      face: function (emotion, phase) { avatar.set(emotion, phase); },
      setLive: function (listening) { el.classList.toggle('ds-live', listening); },
      monologue: function (on) { el.classList.toggle('ds-monologue', on); },
      reset: function () { lines.innerHTML = ''; draft = null; caption.textContent = ''; },
      expand: function (value) { open = value; el.classList.toggle('ds-open', value); events.expanded(value); },
      speak: function (text) { caption.textContent = text; },
      commit: function (text) { caption.textContent = ''; line('partner', text); },
      append: function (role, text) { line(role, text); },
      userDraft: function (text, committed) {
        if (!draft) draft = line('user draft', text);
        draft.textContent = text;
        if (committed) { draft.className = 'ds-line user'; draft = null; }
      },
      clear: function () { caption.textContent = ''; }
    };
    return stage;
  }
};
