import java.util.Hashtable;
import java.util.Vector;

/** Class to manage language-specific text */
public final class LocalizedStrings {

    /** List of available languages */
    private static Vector names = new Vector(5, 3);

    /** Currently selected language */
    private static int currentResource = -1;

    /** Indices of textfiles belonging to each language */
    private static final int resourceIds[] = new int[15];

    /** Tags of textfiles belonging to each language (from settings-file) */
    private static final String resourceTags[] = new String[15];

    /** List of translated texts */
    private static final Hashtable translations = new Hashtable();

    /** Language chosen by user (OS property) */
    private static String language;

    /** Index of the textfile with the default language */
    public static int defaultIndex;

    private static String baseName;

    /** Tries to identify the language chosen by user */
    private static void detectLanguage() {

        String str;

        // The locale is expected as language-region, e.g. "en-US" gives "en"; a missing locale or
        // one without '-' leaves the language unset, so no index entry is marked default.
        str = System.getProperty("microedition.locale");
        if (str == null) return;

        int i = str.indexOf('-');
        if (i == -1) return;

        language = str.substring(0, i);

    }

    /**
     * All state is static, so each construction reloads the shared language list under the new
     * base name.
     */
    public LocalizedStrings(String n) throws IllegalArgumentException {
        StringBuffer cfg = new StringBuffer(10);
        byte data[];
        int i;

        if (n == null) throw new IllegalArgumentException("n");

        baseName = n;
        detectLanguage();

        // Slots start at -1 so selectIndex refuses a slot that no index line filled.
        for (i = 0; i < resourceIds.length; i++) resourceIds[i] = -1;

        /* Load list of registered languages */
        cfg.append(n);
        cfg.append(".cfg");

        data = GraphicsHelper.readResource(cfg.toString());

        if (data != null) loadData(data, true);

        // Only a single available language is selected automatically; otherwise callers must pick
        // one by name.
        if (getCount() == 1) selectIndex(0);

        System.gc();

    }

    /**
     * Updates language specific text list
     * @param data Translation text
     * @param index True, if text is index of available languages
     */
    private static void loadData(byte data[], boolean index) {

        String cfg;

        cfg = GraphicsHelper.decodeUtf(data);
        if (cfg != null) {
            if (!index) parseProperties(cfg);
            else parseIndex(cfg);
        }

    }

    /** Parses the setting file with list of available languages */
    private static void parseIndex(String data) {

        StringBuffer sb = new StringBuffer();
        String name, tag;
        // k counts every index line while slot counts only accepted ones; the text file is
        // numbered by line, e.g. the third line with base "lang" needs "lang3.dat".
        int l, k = 0;
        int slot = 0;
        boolean isDefault;

        l = 0;
        while (l < data.length()) {
            name = null;
            tag = null;
            isDefault = false;

            /* Name of the language */
            sb.setLength(0);
            while (l < data.length() && data.charAt(l) != '\n' && data.charAt(l) != ',') {
                if (data.charAt(l) != '\r') sb.append(data.charAt(l));
                l++;
            }
            name = sb.toString().trim();

            /* Tag of the language */
            if (l < data.length() && data.charAt(l) == ',') {
                l++;
                sb.setLength(0);
                while (l < data.length() && data.charAt(l) != '\n' && data.charAt(l) != ',') {
                    if (data.charAt(l) != '\r') sb.append(data.charAt(l));
                    l++;
                }
                tag = sb.toString().trim();
            }

            /* Is language the default one ? */
            if (l < data.length() && data.charAt(l) == ',') {
                l++;
                sb.setLength(0);
                while (l < data.length() && data.charAt(l) != '\n') {
                    if (data.charAt(l) != '\r') sb.append(data.charAt(l));
                    l++;
                }
                // The optional third field marks the entry matching the detected OS language.
                if (language != null &&
                    language.compareTo(sb.toString().trim()) == 0) isDefault = true;
            }

            while (l < data.length() && (data.charAt(l) == '\n' || data.charAt(l) == '\r')) l++;

            /* Add language to available languages if text-data exists */
            if (name.length() > 0 && GraphicsHelper.resourceExists(baseName + (k + 1) + ".dat")) {
                // A language is listed only when its name is non-empty and its text file exists; a
                // skipped line still uses up its file number.
                names.addElement(name);
                resourceIds[slot] = (k + 1);
                resourceTags[slot++] = tag;
                if (isDefault) defaultIndex = k;
            }

            k++;
        }
    }

    /**
     * Reads key/value-pairs from resource data
     * @param data Resource data
     */
    private static void parseProperties(String data) {

        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        StringBuffer decoded = new StringBuffer();
        int i, k;

        i = 0;

        while (i < data.length()) {
            key.setLength(0);

            /* Read key */
            while (i < data.length() && data.charAt(i) != '=') {
                key.append(data.charAt(i));
                i++;
            }

            i++;

            value.setLength(0);

            /* Read value */
            while (i < data.length() && data.charAt(i) != '\n' && data.charAt(i) != '\r') {
                value.append(data.charAt(i));
                i++;
            }

            while (i < data.length() && (data.charAt(i) == '\n' || data.charAt(i) == '\r')) i++;

            String tag = key.toString().trim();
            // Trimming happens before escapes are decoded, so "\s" can keep a space at either end
            // of a value.
            String raw = value.toString().trim();

            /* Convert escape sequences */
            decoded.setLength(0);

            for (k = 0; k < raw.length(); k++) {
                // A lone trailing backslash, and any unknown escape, are kept as written,
                // backslash included.
                if (raw.charAt(k) == '\\' && k + 1 < raw.length()) {
                    k++;
                    switch (raw.charAt(k)) {
                    case '\\':
                        decoded.append('\\');
                        break;
                    case 't':
                        decoded.append('\t');
                        break;
                    case 'n':
                        decoded.append('\n');
                        break;
                    case 's':
                        decoded.append(' ');
                        break;
                    case 'r':
                        decoded.append('\r');
                        break;
                    default:
                        decoded.append('\\');
                        decoded.append(raw.charAt(k));
                        break;
                    }
                }
                else decoded.append(raw.charAt(k));
            }

            /* Store name/value-pair */
            String text = new String(decoded);
            if (tag.length() == 0 || text.length() == 0) continue;
            translations.put(tag, text);
        }
    }

    /**
     * Switches language to a given value
     * @param name Name of new language
     */
    public static void selectByName(String name) {

        int i = 0;

        while (i < names.size()
               && ((String)names.elementAt(i)).compareTo(name) != 0) i++;

        if (i != names.size()) {
           selectIndex(i);
        }
    }

    /**
     * Switches language to a given value
     * @param index New language
     */
    private static void selectIndex(int index) {

        byte[] data;

        if (index < 0 || index >= names.size()) { return; }
        if (currentResource == index) { return; }
        // Out-of-range indices, the already active language and slots without a file are ignored.
        if (resourceIds[index] < 0) { return; }

        data = GraphicsHelper.readResource(baseName + resourceIds[index] + ".dat");
        if (data != null) {

            // Translations are replaced only after the new file was read, so a failed read keeps
            // the current language.
            clearTranslations();

            // Set after clearTranslations, which resets currentResource to -1.
            currentResource = index;
            loadData(data, false);
        }
    }

    /**
     * Returns the name of the current language
     * @return Name of current language or null
     */
    public static String getCurrentName() {

        if (currentResource >= 0) return (String)names.elementAt(currentResource);
        return null;

    }

    /** Returns list of available languages @return Vector List */
    public static Vector getNames() { return names; }

    /** Returns number of available languages @return Number of languages */
    public static int getCount() { return names.size(); }

    /**
     * Returns tag of a given language
     * @param index Index of language
     * @return Tag of language
     */
    public static String getTagAt(int index) { return resourceTags[index]; }

    /** Removes all translation entries */
    private static void clearTranslations() {

        translations.clear();
        currentResource = -1;

    }
    /**
     * Returns translation text for a given tag
     * @param key Translation tag
     * @return Translated text
     */
    public static String getString(String key) {

        String result;

        result = (String)translations.get(key);
        // Never returns null, so callers can display the result directly.
        if (result == null) result = "Text is missing!";

        return result;

    }

}
