// Fixed answers about the app that the speaking partner gives itself (read by CompanionHelp).
window.CompanionGuide = {
 "question": "^(?:what|how|why|who|where|can|do|does|is|are|что|как|почему|зачем|кто|где|можно)\\b",
 "deflection": "^(?:i (?:do not|don t) know|не знаю)\\b.*",
 "more": "^(?:tell me more|more|ещё|еще|подробнее|расскажи подробнее)$",
 "prefix": "^(?:(?:what|how|who|что|как|кто)\\s+)?(?:(?:is|are|такое|это)\\s+)?",
 "end": "\\s*$",
 "direct": {"app": "^(?:что это за приложение|what is this app)$"},
 "topics": [
  {"id": "app", "alias": "rimafox|this app|приложение", "en": "It is an app for learning English words and grammar.",
   "ru": "Это приложение для изучения английских слов и грамматики.",
   "extraEn": "It plans a short lesson every day.", "extraRu": "Оно каждый день составляет короткий урок."},
  {"id": "you", "alias": "you|ты", "en": "I am your speaking partner.", "ru": "Я ваш собеседник для разговорной практики."}
 ]
};
