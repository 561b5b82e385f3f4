package translator;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Language names (in English) and their codes, taken from java.util.Locale. Codes are BCP 47 tags
 * such as "en" or "en-US"; names are display names such as "English (United States)".
 */
public class LanguageCodes {

    /**
     * English names of the current project's languages, cached for the AI prompts; null until
     * setSourceLanguage/setTargetLanguage fill them.
     */
    public static String sourceLanguage;
    public static String targetLanguage;

    private static final Map<String, String> nameToCode = new TreeMap<>();
    /**
     * Codes are looked up ignoring case: "DE-at" finds "de-AT".
     */
    private static final Map<String, String> codeToName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Working languages (names), listed first in the dashboard language boxes. Every change is
     * written back into AppPreferences.workingLanguages ('|'-separated).
     */
    private static final Set<String> currentLangNames = new LinkedHashSet<String>() {
        // Only add, remove and clear re-sync; each of them rewrites workingLanguages from the
        // whole set.
        @Override public boolean add(String n) {
            boolean b = super.add(n);
            sync();
            return b;
        }
        @Override public boolean remove(Object n) {
            boolean b = super.remove(n);
            sync();
            return b;
        }
        @Override public void clear() {
            super.clear();
            sync();
        }
        private void sync() {
            AppPreferences.workingLanguages = String.join("|", this);
        }
    };
    private static boolean loaded = false;

    static {
        // The ISO language codes go in first, so a bare language claims its name before any
        // regional locale.
        for (String iso : Locale.getISOLanguages()) {
            put(new Locale(iso));
        }
        for (Locale l : Locale.getAvailableLocales()) {
            // Locales with a script or a variant are left out; "en-US" is kept.
            if (l.getLanguage().length() > 0 && l.getScript().isEmpty() && l.getVariant().isEmpty()) {
                put(l);
            }
        }
    }

    private static void put(Locale l) {
        String name = l.getDisplayName(Locale.ENGLISH);
        String code = l.toLanguageTag();
        // The first code seen for a name wins, and only that code is entered in codeToName.
        if (name.length() > 0 && !nameToCode.containsKey(name)) {
            nameToCode.put(name, code);
            codeToName.put(code, name);
        }
    }

    /**
     * All language names, sorted.
     */
    public static String[] getNames() {
        // TreeMap keys come out in natural String order, which is case-sensitive.
        return nameToCode.keySet().toArray(new String[0]);
    }

    /**
     * The name of a code ("de", "de-AT", "de_AT"), or null when the code is unknown.
     */
    public static String getName(String code) {
        if (code == null) {
            return null;
        }
        // Underscores become hyphens: "de_AT" is looked up as "de-AT".
        return codeToName.get(code.replace('_', '-'));
    }

    /**
     * The code of a name, or null when the name is unknown.
     */
    public static String getCode(String name) {
        return name == null ? null : nameToCode.get(name);
    }

    /**
     * Replaces the working languages with the given names (unknown names are skipped).
     */
    public static void updateCurrentLangNames(String[] names) {
        // From here on the set is the source and workingLanguages only mirrors it; the saved list
        // is never read again.
        loaded = true;
        // clear writes "" into workingLanguages, and each add below writes the list back.
        currentLangNames.clear();
        for (String n : names) {
            if (nameToCode.containsKey(n)) {
                currentLangNames.add(n);
            }
        }
    }

    /**
     * The live set of working languages: callers add and remove names in it.
     */
    public static Set<String> getCurrentLangNames() {
        if (!loaded) {
            // An empty saved list splits to a single "", which is not a name, so the set stays
            // empty.
            updateCurrentLangNames(AppPreferences.workingLanguages.split("\\|"));
        }
        return currentLangNames;
    }

    public static void setSourceLanguage() {
        sourceLanguage = nameOrCode(AppPreferences.fileSLang);
    }

    public static void setTargetLanguage() {
        targetLanguage = nameOrCode(AppPreferences.fileTLang);
    }

    private static String nameOrCode(String code) {
        String n = getName(code);
        // An unknown code is kept as it is, so the prompts then show the code instead of a name.
        return n != null ? n : code;
    }
}
