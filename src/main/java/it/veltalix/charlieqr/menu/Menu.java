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
     * Available indicates if the dish is available or not.
     *
     * @param onlyAvailable Is the dish is available or not
     */
    List<Dish> getDishes(boolean onlyAvailable);

    int getSize();

    /**
     * Get the number of items contained in the menu.
     */
    int getItemCount();

    double getScore();

    /**
     * Add a dish to the menu
     */
    void addDish(Integer id);

    /**
     * Add a category to the menu
     */
    void addCategory(Integer id);

    void setColumnIndex(int column);
    void setOrder(int order);
}
