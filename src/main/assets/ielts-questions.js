// IELTS Speaking questions: one short drill question per level, and the three parts of a mock exam.
window.IeltsQuestions = {
  drill: ['Do you like the place where you live? Why?', 'What do you usually do at the weekend?',
          'Describe a book you have read recently.', 'Do you prefer to study alone or with friends?'],
  exam: [
    { part: 1, seconds: 30, text: 'Let us talk about your home. Do you live in a house or a flat?' },
    { part: 2, seconds: 120, text: 'Describe a friend who is important to you. Say how you met, what you do together and why this friend matters to you.' },
    { part: 3, seconds: 60, text: 'Why do people find it hard to make new friends as adults?' }
  ]
};
