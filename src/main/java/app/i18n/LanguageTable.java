/*
 * Keeps the active UI language as static state. setLanguage takes a given index, or one detected
 * from the default locale, and points currentTable at the matching per-language text array.
 * getText and getCurrentCode then read from that state. setLanguage has to run before getText,
 * because currentTable starts as null. Index values match the positions in LANGUAGE_CODES and the
 * LANGUAGE_* constants.
 */
package app.i18n;

import java.util.Locale;

public class LanguageTable {

    private static final String[] LANGUAGE_CODES = new String[]{
            "eng", "fra", "ger", "jpn", "rus", "spa", "por", "kor"
    };

    public static final String getDefaultCode() {

        return LANGUAGE_CODES[0];
    }

    /**
     * Maps the default locale's language to a table index through a chain of checks. Any unlisted
     * language, such as "it", stays at 0 (English), and "uk" and "be" share the Russian index 4.
     */
    public static int detectLanguageIndex() {
        String language = Locale.getDefault().getLanguage();
        int index = 0;
        if (language.equalsIgnoreCase("es")) {
            index = 5;
        }
        if (language.equalsIgnoreCase("fr")) {
            index = 1;
        }
        if (language.equalsIgnoreCase("de")) {
            index = 2;
        }
        if (language.equalsIgnoreCase("ru") || language.equalsIgnoreCase("uk") || language.equalsIgnoreCase("be")) {
            index = 4;
        }
        if (language.equalsIgnoreCase("ja")) {
            index = 3;
        }
        if (language.equalsIgnoreCase("pt")) {
            index = 6;
        }

        if (language.equalsIgnoreCase("ko")) {
            index = 7;
        }
        return index;
    }

    private static int currentIndex = 0;
    private static String[] currentTable = null;

    public static final String getCurrentCode() {
        return LANGUAGE_CODES[currentIndex];
    }

    /**
     * The switch has no cases, so the key comes back unchanged whatever the current index.
     */
    public static String translate(String key) {
        switch (currentIndex) {

        }
        return key;
    }

    public static String getText(int id) {
        // Entry 0 of each table is the fallback text, and ids are shifted by one. With a 10-entry
        // table, ids 0 to 8 read entries 1 to 9, while id 9 or -1 returns entry 0.
        if (id < 0 || id >= currentTable.length - 1) {
            return currentTable[0];
        }
        return currentTable[id + 1];
    }

    public static void setLanguage(int languageIndex) {
        if (languageIndex == LanguageTable.DETECT_LANGUAGE) {
            languageIndex = detectLanguageIndex();
        }
        currentIndex = languageIndex;
        // Indices of 8 or more reset the code index to English. The switch below still uses the
        // raw argument, and its default case also selects English.
        if (currentIndex >= 8) currentIndex = 0;
        switch (languageIndex) {
            case LanguageTable.LANGUAGE_ENG:
                currentTable = EnglishTable.TEXTS;
                break;
            case LanguageTable.LANGUAGE_FRA:
                currentTable = FrenchTable.TEXTS;
                break;
            case LanguageTable.LANGUAGE_GER:
                currentTable = GermanTable.TEXTS;
                break;
            case LanguageTable.LANGUAGE_JPN:
                currentTable = JapaneseTable.TEXTS;
                break;
            case LanguageTable.LANGUAGE_RUS:
                currentTable = RussianTable.TEXTS;
                break;
            case LanguageTable.LANGUAGE_SPA:
                currentTable = SpanishTable.TEXTS;
                break;
            case LanguageTable.LANGUAGE_POR:
                currentTable = PortugueseTable.TEXTS;
                break;
            case LanguageTable.LANGUAGE_KOR:
                currentTable = KoreanTable.TEXTS;
                break;
            default:
                currentTable = EnglishTable.TEXTS;
                break;
        }
    }

    public static final int LANGUAGE_ENG = 0x00;
    public static final int LANGUAGE_FRA = 0x01;
    public static final int LANGUAGE_GER = 0x02;
    public static final int LANGUAGE_JPN = 0x03;
    public static final int LANGUAGE_RUS = 0x04;
    public static final int LANGUAGE_SPA = 0x05;
    public static final int LANGUAGE_POR = 0x06;
    public static final int LANGUAGE_KOR = 0x07;
    /**
     * Sentinel for setLanguage that asks for detection from the default locale instead of a fixed
     * index.
     */
    public static final int DETECT_LANGUAGE = -1;
}
