package it.veltalix.charlieqr.menu;

import java.util.List;

/**
 * Interface for a menu object.
 *  
 */
public interface Menu extends Entry {
    /**
     * Retrieve all the categories associated to the menu.
     */
    List<Category> getCategories();

    /**
     * Get the dishes contained by the menu.
     * Mandatory selects the dishes that are mandatory for the menu, or the others.
     *
     * @param mandatory Whether the dishes are mandatory or not
     */
    List<Dish> getDishes(boolean mandatory);

    int getSheetVersion();

    /**
     * Get the number of items contained in the menu.
     */
    int getImageVersion();

    double getPrice();

    /**
     * Add a dish to the menu
     */
    void addDish(Integer id);

    /**
     * Add a category to the menu
     */
    void addCategory(Integer id);

    void setImageVersion(int imageVersion);
    void setSheetVersion(int sheetVersion);
}
