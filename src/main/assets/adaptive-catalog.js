var RimaCatalog = {
 "bank": [
  [
   "How was your day?",
   "Как прошёл ваш день?"
  ],
  [
   "What do you do?",
   "Чем вы занимаетесь?"
  ],
  [
   "Do you have a cat?",
   "У вас есть кошка?"
  ]
 ],
 "minimum": 8,
 "countUnits": {
  "мин": [
   "min",
   "min"
  ],
  "слово": [
   "word",
   "words"
  ],
  "слова": [
   "word",
   "words"
  ],
  "слов": [
   "word",
   "words"
  ],
  "правило": [
   "rule",
   "rules"
  ],
  "правила": [
   "rule",
   "rules"
  ],
  "правил": [
   "rule",
   "rules"
  ],
  "карточка": [
   "card",
   "cards"
  ],
  "карточки": [
   "card",
   "cards"
  ],
  "карточек": [
   "card",
   "cards"
  ]
 },
 "ui": {
  "Урок": "Lesson",
  "Разговорная практика (beta)": "Speaking practice (beta)",
  "Спеллинг": "Spelling",
  "Частотный словарь": "Frequency dictionary",
  "Список правил": "Rules",
  "Статистика": "Statistics",
  "Сериалы, фильмы и книги": "Series, films and books",
  "Повторения": "Reviews",
  "Звук": "Sound",
  "Профиль": "Profile",
  "Начать урок": "Start the lesson",
  "Продолжить урок": "Continue the lesson",
  "Посмотреть урок": "See the lesson",
  "Итоги дня": "Day results",
  "Показать перевод": "Show the translation",
  "Плохо": "Bad",
  "Трудно": "Hard",
  "Хорошо": "Good",
  "Отлично": "Easy",
  "Уже знаю": "I know it",
  "Урок завершён!": "Lesson done!",
  "На сегодня всё": "That is all for today",
  "Обычный режим": "Standard mode",
  "Адаптивный режим": "Adaptive mode",
  "Сохранить": "Save",
  "Продолжить": "Continue",
  "Закрыть": "Close",
  "Новое": "New",
  "Понедельник": "Monday",
  "Вторник": "Tuesday",
  "Среда": "Wednesday",
  "Четверг": "Thursday",
  "Пятница": "Friday",
  "Суббота": "Saturday",
  "Воскресенье": "Sunday",
  "января": "January",
  "февраля": "February",
  "марта": "March",
  "апреля": "April",
  "мая": "May",
  "июня": "June",
  "июля": "July",
  "августа": "August",
  "сентября": "September",
  "октября": "October",
  "ноября": "November",
  "декабря": "December",
  "мин в день": "min a day",
  "Новые": "New",
  "Повторы": "Reviews",
  "Гостевой профиль": "Guest profile",
  "Обучение": "Learning",
  "Настройки": "Settings",
  "Показать правило": "Show the rule",
  "Новое слово": "New word",
  "Новое правило": "New rule",
  "Повторение": "Review",
  "Изучение": "Learning",
  "Сегодня": "Today",
  "Дневной план": "Daily plan",
  "Войти": "Sign in",
  "Создать аккаунт": "Create an account",
  "Выйти": "Sign out"
 },
 "forms": {
  "was": [
   "be"
  ],
  "is": [
   "be"
  ],
  "are": [
   "be"
  ],
  "does": [
   "do"
  ],
  "done": [
   "do"
  ],
  "reviews": [
   "review"
  ],
  "words": [
   "word"
  ],
  "rules": [
   "rule"
  ],
  "cards": [
   "card"
  ],
  "books": [
   "book"
  ],
  "films": [
   "film"
  ]
 },
 "expansions": {
  "today": [
   "to",
   "day"
  ]
 }
};
