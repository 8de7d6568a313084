// Words the spelling game never asks.
window.SpellHidden = ["damn"];
