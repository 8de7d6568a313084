/*
 * Prepares catalog search text. normalize folds case, ё and stress marks and collapses whitespace.
 * russianKeyboard rewrites a query typed on the Latin layout into the Russian letters on the same
 * keys.
 */
package studio.valroto.senses;

import java.util.Locale;
import java.util.regex.Pattern;

/** Catalog search helpers: text normalization and Russian typed on the Latin keyboard layout. */
final class CatalogSearch {
    /**
     * Paired by index with RUSSIAN: the key at position i in this string maps to the letter at
     * position i there.
     */
    private static final String LATIN = "`qwertyuiop[]asdfghjkl;'zxcvbnm,.";
    private static final String RUSSIAN = "ёйцукенгшщзхъфывапролджэячсмитьбю";
    private static final Pattern SPACES = Pattern.compile("[\\s\\u00a0]+");

    static String normalize(String value) {
        String word = value.toLowerCase(Locale.ROOT).replace('ё', 'е');
        word = word.replace("\u0301", "");
        return SPACES.matcher(word).replaceAll(" ").trim();
    }

    static String russianKeyboard(String value) {
        // Queries of fewer than 3 characters give no alternative, and neither do queries with an
        // unmapped character or with no Latin letter at all.
        if (value.length() < 3) return "";
        StringBuilder word = new StringBuilder();
        boolean latin = false;
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (ch == ' ' || ch == '-') {
                word.append(ch);
                continue;
            }
            int key = LATIN.indexOf(ch);
            if (key < 0) return "";
            latin |= ch >= 'a' && ch <= 'z';
            word.append(RUSSIAN.charAt(key));
        }
        return latin ? normalize(word.toString()) : "";
    }
}
