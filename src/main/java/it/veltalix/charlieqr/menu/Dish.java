package it.veltalix.charlieqr.menu;

/**
 * Interface implemented by the object for the "Piatto" functionality
 *
 */
public interface Dish extends Entry {
    double getPrice();
    double getCost();

    boolean isInMenu(Menu menu);
    boolean isInSection(Menu menu);
    /**
     * CategoryImpl.getDishes(boolean) filters on isInCategory, not on this method.
     */
    boolean isAvailableIn(Category category);
    boolean isInCategory(Category category);

    void addMenuId(Integer id);
    void addCategoryId(Integer id);
    void addSiblingId(Integer id);
    void addVariantId(Integer id);
    void addCourse(Integer id);
    
    void addAllergen(Integer id);
}
