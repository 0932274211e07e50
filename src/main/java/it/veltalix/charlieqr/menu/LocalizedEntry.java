package it.veltalix.charlieqr.menu;

import it.veltalix.charlieqr.util.Utils;

import java.util.HashMap;
import java.util.Map;

public abstract class LocalizedEntry implements Entry {

    protected int weight;
    protected int level;
    protected int number;
    protected int code;
    protected int priority;
    protected String language;
    protected Map<String, String> translations;

    protected LocalizedEntry(int number, int code, int priority, int weight, int level) {
        this.number = number;
        this.code = code;
        this.priority = priority;
        this.weight = weight;
        this.level = level;
        translations = new HashMap<>();
    }

    @Override
    public void putText(String language, String content) {
        // The first text stored for a language is kept. Later calls with the same language are
        // ignored.
        if (translations.containsKey(language) == false) {
            translations.put(language, content);
        }
    }

    @Override
    public int compareTo(Entry other) {
        // Entries are ordered by ascending priority, which is the value getGroupId returns. The
        // language and the text play no part.
        return this.priority - other.getGroupId();
    }

    @Override
    public int getPosition() {
        return this.code;
    }

    @Override
    public void setLabel(String language) {
        this.language = language;
    }

    @Override
    public int getGroupId() {
        return this.priority;
    }

    @Override
    public int getId() {
        return number;
    }

    @Override
    public String toString() {
        // The lookup order is: the exact language, then its Utils.getLanguageTag form, then
        // "it-IT", and finally an empty string, so the result is never null.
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
