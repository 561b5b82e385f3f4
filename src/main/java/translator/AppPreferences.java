/*
 * Holds the program's settings as public static fields and persists them through java.util.prefs
 * by reflection. preferenceFields selects every public, static, non-final field not named in
 * TRANSIENT. load sets each field from the "translator" node, using the field's current value as
 * the default. save writes each field back under its own name and flushes the node. The field name
 * is the key, so renaming a field loses its stored value. Only String, int, boolean and double
 * fields are read and written; fields of any other type pass the filter but are skipped.
 */
package translator;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The program's settings. Every plain static field is a preference kept under its own name in the
 * user node returned by getPreferences(); load() reads them and save() writes them back.
 */
public class AppPreferences {

    /**
     * There is no licence code: the trial limits of the program always apply.
     */
    public static final boolean isTrialVersion = true;
    /**
     * AI prompts sent in this session, checked against the trial limit; never saved.
     */
    public static int countAIPrompts = 0;

    /**
     * Listed in TRANSIENT, so it is never written to or read from the preferences.
     */
    public static String fs = File.separator;
    /**
     * The program's package folder (forms, bundled resources, icons); the system property
     * translator.package overrides the default "package" folder of the working directory.
     */
    public static String packagePath = new File(System.getProperty("translator.package", "package")).getAbsolutePath() + File.separator;
    /**
     * Computed once when the class initializes; a later change to packagePath does not update this
     * or backgroundPath.
     */
    public static String iconsPath = packagePath + "icons" + fs;
    public static String iconsSizeDashboard = "16";
    public static String backgroundPath = packagePath + "backgrounds" + fs;
    /**
     * Maps os.name to a code: 0 for Windows, 1 for names starting with "mac", 2 otherwise. For
     * example, "Windows 11" lowercases to "windows 11" and gives 0, "Linux" gives 2, and a missing
     * property gives "" and so 2.
     */
    public static int operatingSystem = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? 0
            : System.getProperty("os.name", "").toLowerCase().startsWith("mac") ? 1 : 2;
    public static boolean linuxGTK = false;
    /**
     * load restores "Metal" if this ends up null.
     */
    public static String laf = "Metal";

    // languages and projects
    public static String fileSLang = "";
    public static String fileTLang = "";
    /**
     * Names joined with '|'. LanguageCodes rewrites this on every change to its working set and
     * splits it on first use.
     */
    public static String workingLanguages = "";
    public static boolean noWordSeparatorTargetLanguage = false;
    public static String currentProject = "";
    public static String currentTUNumber = "0";
    public static String projects = "";
    public static String projectDirectory = "";
    /**
     * Only a first-run default: once save has stored a value, load replaces this with the stored
     * path.
     */
    public static String sourceFilesDirectory = System.getProperty("user.home");
    public static String templatesDirectory = System.getProperty("user.home");
    public static String memoryDirectory = System.getProperty("user.home");
    public static String glossaryDir = "";
    public static String format = "txt";
    public static boolean documentsFolder = false;
    public static boolean previewWithLibreOffice = false;
    public static int editorAPI = 0;
    public static boolean projectGlossary = false;
    public static boolean projectTMX = false;

    // resources of the session (8192-character halves, the longest value a preference holds)
    public static String resources = "";
    public static String resourcesLastSession = "";
    public static String resourcesLastSession2 = "";
    public static String glossaries = "";
    public static String glossaries2 = "";
    public static String segmentMemories = "";
    public static String segmentMemories2 = "";
    public static String recallTables = "";
    public static String recentTemplates = "";
    public static String joinedTabs = "";
    public static String floatingTabs = "";

    // online services: -1 hides the service box, 0 unchecked, 1 checked
    public static int mt = 0;
    public static int mt2 = 0;
    public static int mt3 = 0;
    public static int mt4 = 0;
    public static int mt5 = 0;
    public static int mt6 = 0;
    public static int mt7 = 0;
    public static int mt8 = 0;
    public static int webServiceAmazonPolly = 0;
    public static String webServiceProz = "";
    public static String webServiceTMTown = "";
    public static boolean prozUIClosed = false;
    public static boolean prozWiwoAutoPopup = false;
    /**
     * Saved like any other string, so after the first save load restores the stored URL rather
     * than this literal.
     */
    public static String prozBaseURL = "https://api.proz.com";
    public static String tmtownBaseURL = "https://www.tmtown.com";
    public static String rate = "";
    public static String rateCurrency = "EUR";

    // AI services
    public static int aiServices = 0;
    public static boolean aiServiceChatGPT = true;
    public static boolean aiServiceClaude = false;
    public static boolean aiServiceGemini = false;
    public static boolean integrateALLAIs = false;
    public static String chatGPTAPIKey = "";
    public static String claudeGPTAPIKey = "";
    public static String geminiGPTAPIKey = "";
    public static String openAIBaseURL = "https://api.openai.com";
    public static String claudeBaseURL = "https://api.anthropic.com";
    public static String geminiBaseURL = "https://generativelanguage.googleapis.com";
    public static String chatGPTModel = "gpt-4o-mini";
    public static String claudeModel = "claude-3-5-haiku-latest";
    public static String geminiModel = "gemini-2.0-flash";
    public static int chatGPTAction = 0;
    public static int chatGPTDefaultPrompt = 0;
    public static String chatGPTGlossary = "None";
    public static boolean chatGPTHideButtons = false;
    public static boolean chatGPTPause = false;
    public static int chatGPTModelTTS = 0;
    public static int chatGPTVoiceTTS = 0;
    public static String autoTransferMT = "";
    public static int ttsSpeak = 0;
    public static String chatGPTPromptTranslate = "Translate the following text from {source} to {target}:";
    public static String chatGPTPromptCheck = "*Check* Check this {target} translation of a {source} text for errors:";
    public static String chatGPTPromptM1 = "*Explain* Explain the meaning of this {source} text:";
    public static String chatGPTPromptM2 = "*Rephrase* Rephrase this {target} text:";
    public static String chatGPTPromptM3 = "*Shorten* Make this {target} text shorter:";
    public static String chatGPTPromptM4 = "*Synonyms* Give synonyms in {target} for:";
    public static String chatGPTPromptM5 = "";
    public static String chatGPTPromptM6 = "";
    public static String chatGPTPromptM7 = "";
    public static String chatGPTPromptM8 = "";
    public static String chatGPTPromptM9 = "";
    public static String chatGPTPromptM10 = "";

    // selection
    public static boolean smartSelection = true;
    public static boolean selectionRecording = false;
    public static boolean autoSelectionRecording = false;
    public static boolean selectionRecordingContext = false;

    // appearance: colours are ARGB ints
    public static String themeDashboard = "";
    /**
     * These literals set the alpha byte to FF, which makes them negative ints; for example,
     * 0xFF000000 is -16777216. putInt and getInt round-trip them unchanged.
     */
    public static int dashboardBackgroundPanels = 0xFFCFC8C0;
    public static boolean activeMenu7 = true;
    public static int alpha = -1;
    public static int background = 0xFFF2F0EC;
    public static int foreground = 0xFF000000;
    public static int selection = 0xFFB8CFE5;
    public static int tbackground2 = 0;
    public static int toolBarsForeground = 0xFF202020;
    public static int searchBarBackground = 0xFFDDE6EE;
    public static int iconsColor = 0xFF28715F;
    public static int highlightColor = 0xFFFFCC00;
    public static int reviewColor = 0xFFFF9900;
    public static int trackingAddColor = 0xFF00A000;
    public static int trackingDeleteColor = 0xFFD00000;
    public static String pBackgroundIm = "";
    public static String tBackgroundIm = "";
    public static boolean backGrid = false;
    public static int borderSize = 2;
    public static int dividerSize = 3;
    public static int dashboardDivider = -1;
    public static int dashboardDivider1 = -1;
    public static int dashboardDivider2 = -1;
    public static int dashboardDivider3 = -1;
    public static String tfontname = "Dialog";
    public static int tfontsize = 14;
    public static int tagsfontsize = 11;
    /**
     * The only double field; load and save handle it in their double branch.
     */
    public static double fontScaleWebsites = 1.0;
    // memories: lowest fuzzy score shown; the Total Recall database folder (the user's program
    // folder, overridable with the system property translator.home)
    public static int memoryMinScore = 70;
    /**
     * With translator.home unset and user.home at /home/u, this gives /home/u/.translator/database
     * on Unix. It is not in TRANSIENT, so a stored value overrides the computed one at load.
     */
    public static String databaseDirectory = System.getProperty("translator.home", System.getProperty("user.home") + File.separator + ".translator") + File.separator + "database";

    /**
     * Fields that are worked out at start or count this session only; they are never saved.
     */
    private static final Set<String> TRANSIENT = new HashSet<>(Arrays.asList(
            "countAIPrompts", "fs", "packagePath", "iconsPath", "backgroundPath", "operatingSystem"));

    /**
     * Private, so preferenceFields never persists it. It is volatile so a change made on one
     * thread, such as the JavaFX startup thread, is seen by others.
     */
    private static volatile boolean javaFXReady = false;

    public static Preferences getPreferences() {
        // User-level node named "translator"; Preferences creates it if it does not exist yet.
        return Preferences.userRoot().node("translator");
    }

    public static Locale getUserLocale() {
        // The JVM's default locale, not a stored setting; every ResourceBundle lookup in the
        // program uses it.
        return Locale.getDefault();
    }

    /**
     * True once the JavaFX toolkit has started, so the JavaFX choosers can be used.
     */
    public static boolean isJavaFXReady() {
        return javaFXReady;
    }

    public static void setJavaFXReady(boolean ready) {
        javaFXReady = ready;
    }

    /**
     * The plain fields that are kept in the preferences, each under its own name.
     */
    static Field[] preferenceFields() {
        // isTrialVersion and TRANSIENT are excluded because they are final. Private fields such as
        // javaFXReady are excluded because they are not public. Field order follows
        // getDeclaredFields, which the language does not fix.
        return Arrays.stream(AppPreferences.class.getDeclaredFields())
                .filter(f -> Modifier.isPublic(f.getModifiers()) && Modifier.isStatic(f.getModifiers())
                        && !Modifier.isFinal(f.getModifiers()) && !TRANSIENT.contains(f.getName()))
                .toArray(Field[]::new);
    }

    public static void load() {
        // An empty exclusion set means every preference field is read.
        load(getPreferences(), Set.of());
        // A null laf with no stored key stays null, because the null current value is also the
        // default; this restores the built-in look and feel.
        if (laf == null) {
            laf = "Metal";
        }
    }

    /**
     * Sets every preference field that the node holds, but those named in excluded; the others
     * keep their values.
     */
    static void load(Preferences prefs, Set<String> excluded) {
        try {
            for (Field f : preferenceFields()) {
                Class<?> t = f.getType();
                String n = f.getName();
                // Excluded fields keep whatever value they have in memory.
                if (excluded.contains(n)) {
                    continue;
                }
                if (t == String.class) {
                    // The current value serves as the default, so a missing key leaves the field
                    // unchanged. For ints, booleans and doubles, a stored value that does not
                    // parse also falls back to the current value.
                    f.set(null, prefs.get(n, (String) f.get(null)));
                } else if (t == int.class) {
                    f.setInt(null, prefs.getInt(n, f.getInt(null)));
                } else if (t == boolean.class) {
                    f.setBoolean(null, prefs.getBoolean(n, f.getBoolean(null)));
                } else if (t == double.class) {
                    f.setDouble(null, prefs.getDouble(n, f.getDouble(null)));
                }
            }
        } catch (IllegalAccessException ex) {
            // Access failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    public static void save() {
        Preferences prefs = getPreferences();
        try {
            for (Field f : preferenceFields()) {
                Class<?> t = f.getType();
                String n = f.getName();
                if (t == String.class) {
                    String v = (String) f.get(null);
                    // Preferences.put rejects a null value, so a null string removes the key
                    // instead; the next load then keeps the field's in-code default.
                    if (v == null) {
                        prefs.remove(n);
                    } else {
                        prefs.put(n, v);
                    }
                } else if (t == int.class) {
                    // Preferences stores numbers and booleans as their string forms; for example,
                    // putInt of 70 stores "70".
                    prefs.putInt(n, f.getInt(null));
                } else if (t == boolean.class) {
                    prefs.putBoolean(n, f.getBoolean(null));
                } else if (t == double.class) {
                    prefs.putDouble(n, f.getDouble(null));
                }
            }
            // Pushes the changes to the backing store before returning, so they survive an exit
            // that follows save.
            prefs.flush();
        } catch (IllegalAccessException ex) {
            // Rethrown unchecked, like the access error in load.
            throw new IllegalStateException(ex);
        } catch (BackingStoreException ex) {
            // A failed flush is only logged: the fields keep their values, and the put calls
            // already made stay in the node.
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
