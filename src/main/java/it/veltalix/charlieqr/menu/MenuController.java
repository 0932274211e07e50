package it.veltalix.charlieqr.menu;

import android.app.Activity;

import java.util.List;

/**
 * Interface for the menu controller.
 */
public interface MenuController {
    void loadMenu(final Activity activity, final boolean force);

    void reloadMenu(final Activity activity, final boolean force, final boolean complete);

    /**
     * Get a dish associated to the dishId
     *
     * @param dishId the id of the dish to load
     */
    Dish getDishById(int dishId);

    /**
     * Get a menu associated to the menuId
     *
     * @param menuId the id of the menu to load
     */
    Menu getMenuById(int menuId);

    /**
     * Check if the place takes waiter calls
     */
    boolean isWaiterCallEnabled();

    /**
     * Check if the place takes orders
     */
    boolean isOrderingEnabled();

    /**
     * Get the table.
     */
    Table getTable();

    /**
     * Return a list of items linked to a category and/or a menu
     *
     * @param category The category
     * @param menu The menu
     * @param available Is the dish is available or not
     */
    List<Dish> getItemsOf(Category category, Menu menu, boolean available);

    /**
     * Retrieve the menu currently active.
     *
     * @return Menu object
     */
    Menu getCurrentMenu();

    /**
     * Retrieve the list of menus.
     */
    List<Menu> getMenus();

    /**
     * Select a menu as active.
     *
     * @param menu The menu to be activated
     */
    void selectMenu(Menu menu);

    /**
     * Select a category as active.
     */
    void selectCategory(Category category);

    /**
     * Get the selected category object
     */
    Category getSelectedCategory();

    /**
     * Remove the menu callbacks.
     */
    void clearCallbacks();

    /**
     * Get a list of all the available categories.
     */
    List<Category> getCategories();

    void setLanguage(String text);

    /**
     * The returned MenuTexts reads the app language on every getter call, so its labels follow
     * language changes without being rebuilt.
     */
    MenuTexts getTexts();

    /**
     * Send a callback with the result of an operation.
     *
     */
    interface DataService {
        void onResult(String result);
    }

    /**
     * Send a callback after the menu has been loaded.
     *
     */
    interface MenuCallback {
        /**
         * Called once loading has finished. On failure the error arrives as a plain message
         * string.
         */
        void onSuccess();
        void onError(String error);
    }

    /**
     * Receives the outcome of the menu loading.
     */
    void setCallback(MenuCallback callback);
}
