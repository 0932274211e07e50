package it.veltalix.charlieqr.menu;

/**
 * Interface implemented by the object for the "Piatto" functionality
 *
 */
public interface Dish extends Entry {
    double getPriceWithout();
    double getPriceWith();

    boolean isPreselectedInMenu(Menu menu);
    boolean isMandatoryInMenu(Menu menu);
    /**
     * CategoryImpl.getDishes(boolean) filters on isMandatoryInCategory, not on this method.
     */
    boolean isPreselectedInCategory(Category category);
    boolean isMandatoryInCategory(Category category);

    void addCategoryId(Integer id);
    void addMenuId(Integer id);
    void addMandatoryCategoryId(Integer id);
    void addPreselectedCategoryId(Integer id);
    void addMandatoryMenuId(Integer id);
    
    void addPreselectedMenuId(Integer id);
}
