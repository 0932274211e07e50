/*
 * Base for menu entries that hold an id, a place id, a sort order, two version numbers and a text
 * per language, and that print as the text for the language set by setLanguage. toString tries the
 * exact language first, then Utils.getLanguageTag of it, then "it-IT", and gives the empty string
 * when none of these has a text.
 */
package it.veltalix.charlieqr.menu;

import it.veltalix.charlieqr.util.Utils;

import java.util.HashMap;
import java.util.Map;

public abstract class LocalizedEntry implements Entry {

    protected int sheetVersion;
    protected int imageVersion;
    protected int id;
    protected int placeId;
    protected int sortOrder;
    protected String language;
    /**
     * Keyed by the language string exactly as passed to putText, with at most one text per key.
     */
    protected Map<String, String> translations;

    protected LocalizedEntry(int id, int placeId, int sortOrder, int sheetVersion, int imageVersion) {
        this.id = id;
        this.placeId = placeId;
        this.sortOrder = sortOrder;
        this.sheetVersion = sheetVersion;
        this.imageVersion = imageVersion;
        translations = new HashMap<>();
    }

    @Override
    public void putText(String language, String content) {
        // The first text stored for a language wins, so a later putText for the same language is
        // ignored rather than overwriting it.
        if (translations.containsKey(language) == false) {
            translations.put(language, content);
        }
    }

    @Override
    public int compareTo(Entry other) {
        // Entries are ordered by ascending sortOrder. The language and the text play no part.
        return this.sortOrder - other.getSortOrder();
    }

    @Override
    public int getPlaceId() {
        return this.placeId;
    }

    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public int getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        String result = translations.get(this.language);
        if (result == null) {
            result = translations.get(Utils.getLanguageTag(this.language));
        }
        if (result == null) {
            result = translations.get("it-IT");
        }
        return result == null ? "" : result;
    }

}
