const finishCatalog =
[
 {
  "id": "cards",
  "group": "practice",
  "title": "Карточки урока",
  "text": "Сегодня вы ответили по {result}.",
  "forms": [
   "карточке",
   "карточкам",
   "карточкам"
  ]
 },
 {
  "id": "interval",
  "group": "practice",
  "title": "Самый длинный интервал",
  "text": "Одно из слов вернётся только через {result}.",
  "forms": [
   "день",
   "дня",
   "дней"
  ]
 },
 {
  "id": "grammar",
  "group": "practice",
  "title": "Грамматика",
  "text": "В уроке было {result}.",
  "forms": [
   "правило",
   "правила",
   "правил"
  ]
 },
 {
  "id": "episode",
  "group": "spoken",
  "title": "Одна серия",
  "context": "В одной серии сериала",
  "words": 3000,
  "multiple": {
   "title": "Несколько серий",
   "context": "За {units} сериала",
   "forms": [
    "серию",
    "серии",
    "серий"
   ]
  }
 },
 {
  "id": "novel",
  "group": "prose",
  "title": "Одна книга",
  "context": "В романе",
  "pages": 800,
  "multiple": {
   "title": "Несколько книг",
   "context": "В {units}",
   "forms": [
    "романе",
    "романах",
    "романах"
   ]
  }
 }
]
