package it.veltalix.charlieqr.menu;

import java.util.Map;

/**
 * Base interface for the entries handled by the application
 *
 */
public interface Entry extends Comparable<Entry> {
    /**
     * Retrieve the unique identifier of the entry.
     *
     * @return The identifier
     */
    int getId();

    /**
     * Get the file name of the entry.
     */
    String getFileName();

    /**
     * Return the sort order of the entry.
     */
    int getSortOrder();

    /**
     * Return the identifier of the place the entry belongs to.
     */
    int getPlaceId();

    void putText(String language, String text);

    void setLanguage(String language);

    /**
     * Cross reference the entries by building the object references among them.
     */
    <T extends Entry, H extends Entry> void crossReference(Map<Integer, T> menus, Map<Integer, H> dishes);

    /**
     * Return the filePath of the image associated to the element.
     * If no picture set then return null.
     */
    String getImagePath();
}
