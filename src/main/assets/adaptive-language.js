// Shows a page's Russian interface text in English where the catalog has a translation and the
// mode allows it: always in "en", never in "ru", and in "adaptive" only when every English word of
// the translation is among the words the learner knows (or a listed form or expansion of them).
window.RimaLanguage = {
  data: null,
  setup: function (catalog, words, mode) {
    this.catalog = catalog;
    this.originals = new WeakMap();
    this.refresh(words, mode);
  },
  known: function (word, set) {
    var c = this.catalog;
    if (set[word]) return true;
    var forms = c.forms[word] || [];
    for (var i = 0; i < forms.length; i++) if (set[forms[i]]) return true;
    var parts = c.expansions[word];
    return !!parts && parts.length > 0 && parts.every(function (part) { return set[part]; });
  },
  visible: function (english) {
    if (this.data.mode === 'en') return true;
    var set = this.data.words, self = this;
    var found = english.toLowerCase().replace(/\u2019/g, "'").match(/[a-z]+(?:'[a-z]+)*/g);
    return !!found && found.every(function (word) { return self.known(word, set); });
  },
  translate: function (node) {
    var original = this.originals.get(node);
    if (original === undefined) { original = node.nodeValue; this.originals.set(node, original); }
    var key = original.trim(), english = this.catalog.ui[key];
    node.nodeValue = this.data.mode !== 'ru' && english && this.visible(english)
      ? original.replace(key, english) : original;
  },
  apply: function (root) {
    if (!this.data || !root) return;
    var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT), node;
    while ((node = walker.nextNode())) if (/[А-Яа-яЁё]/.test(this.originals.get(node) || node.nodeValue)) this.translate(node);
  },
  watch: function () {
    var self = this;
    new MutationObserver(function () { self.apply(document.body); })
      .observe(document.body, { childList: true, subtree: true });
  },
  refresh: function (words, mode) {
    var set = {};
    words.forEach(function (word) { set[word] = true; });
    this.data = { words: set, mode: mode };
    this.apply(document.body);
  }
};
