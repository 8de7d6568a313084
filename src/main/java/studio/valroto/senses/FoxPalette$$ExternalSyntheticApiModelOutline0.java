/*
 * m wraps the given locales in a new LocaleList; the parameterless m has an empty body.
 */
package studio.valroto.senses;

import android.os.LocaleList;

import java.util.Locale;

public final class FoxPalette$$ExternalSyntheticApiModelOutline0 {
    public static LocaleList m(Locale[] locales) {
        return new LocaleList(locales);
    }

    public static void m() {
    }
}
