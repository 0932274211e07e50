/*
 * A dish variation with a price with and a price without, plus id lists that tie it to categories
 * and menus. The add methods gather ids without duplicates, and crossReference then turns the
 * category and menu ids into object lists taken from maps of loaded entries, logging and skipping
 * ids it cannot find. The mandatory and preselected ids stay as plain ids, and the isMandatory and
 * isPreselected checks look them up directly. A variation has no image of its own, so getFileName
 * and getImagePath return null.
 */
package it.veltalix.charlieqr.menu;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Variation extends LocalizedEntry implements Dish {

    /**
     * These two lists hold ids only until crossReference, which resolves them and then sets them
     * to null.
     */
    private List<Integer> categoryIds;
    private List<Integer> menuIds;

    /**
     * crossReference never touches these four lists, so the mandatory and preselected checks give
     * the same answers before and after it.
     */
    private List<Integer> mandatoryCategoryIds;
    private List<Integer> mandatoryMenuIds;
    private List<Integer> preselectedCategoryIds;
    private List<Integer> preselectedMenuIds;

    /**
     * The constructor takes priceWith before priceWithout, and the getters return both unchanged.
     */
    private double priceWith;
    private double priceWithout;

    private List<Category> categories;
    private List<Menu> menus;

    public Variation(int id, int placeId, int sortOrder, int sheetVersion, double priceWith, double priceWithout, int imageVersion) {
        super(id, placeId, sortOrder, sheetVersion, imageVersion);
        this.priceWithout = priceWithout;
        this.priceWith = priceWith;

        this.categoryIds = new ArrayList<Integer>();
        this.menuIds = new ArrayList<Integer>();

        this.mandatoryCategoryIds = new ArrayList<Integer>();
        this.mandatoryMenuIds = new ArrayList<Integer>();

        this.preselectedCategoryIds = new ArrayList<Integer>();
        this.preselectedMenuIds = new ArrayList<Integer>();

        // These stay null until crossReference fills them.
        this.categories = null;
        this.menus = null;
    }

    @Override
    public double getPriceWithout() {
        return this.priceWithout;
    }

    @Override
    public double getPriceWith() {
        return this.priceWith;
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public String getImagePath() {
        return null;
    }

    @Override
    public boolean isMandatoryInCategory(Category category) {
        // getId's int is boxed, and List.contains compares by equals, so a match depends on the id
        // value and not on the category object.
        return this.mandatoryCategoryIds.contains(category.getId());
    }

    @Override
    public boolean isPreselectedInCategory(Category category) {
        return this.preselectedCategoryIds.contains(category.getId());
    }

    @Override
    public boolean isPreselectedInMenu(Menu s) {
        return this.preselectedMenuIds.contains(s.getId());
    }

    @Override
    public boolean isMandatoryInMenu(Menu s) {
        return this.mandatoryMenuIds.contains(s.getId());
    }

    @Override
    public void addMenuId(Integer id) {
        // All add methods ignore duplicate ids.
        if (menuIds.contains(id) == false) {
            menuIds.add(id);
        }
    }

    @Override
    public void addMandatoryMenuId(Integer id) {
        if (mandatoryMenuIds.contains(id) == false) {
            mandatoryMenuIds.add(id);
        }
    }

    @Override
    public void addMandatoryCategoryId(Integer id) {
        if (mandatoryCategoryIds.contains(id) == false) {
            mandatoryCategoryIds.add(id);
        }
    }

    @Override
    public void addPreselectedMenuId(Integer id) {
        if (preselectedMenuIds.contains(id) == false) {
            preselectedMenuIds.add(id);
        }
    }

    @Override
    public void addPreselectedCategoryId(Integer id) {
        if (preselectedCategoryIds.contains(id) == false) {
            preselectedCategoryIds.add(id);
        }
    }

    @Override
    public void addCategoryId(Integer id) {
        if (categoryIds.contains(id) == false) {
            categoryIds.add(id);
        }
    }

    @Override
    public <T extends Entry, H extends Entry> void crossReference(Map<Integer, T> categories, Map<Integer, H> menus) {

        // Call this only once, after every addCategoryId and addMenuId call. The id lists are set
        // to null at the end, so a second call or a later add of either kind throws
        // NullPointerException.
        this.categories = new ArrayList<Category>();
        this.menus = new ArrayList<Menu>();

        for (Integer i : categoryIds) {
            Entry temp = categories.get(i);
            if (temp != null) {
                // Each value found must be a Category, or this cast throws ClassCastException.
                this.categories.add((Category)temp);
            }
            else {
                // A missing id only logs a warning, so the resolved list can be shorter than the
                // id list. For example, with ids [3, 7] and only 3 in the map, categories holds
                // one entry and 7 is logged.
                Log.w("Variazione", "[crossReference]: relazione " + i.toString() + " non trovata");
            }
        }

        for (Integer i : menuIds) {
            Entry entry = menus.get(i);
            if (entry != null) {
                // Each value found must be a Menu. A missing id is handled as for categories.
                this.menus.add((Menu)entry);
            }
            else {
                Log.w("Variazione", "[crossReference]: relazione " + i.toString() + " non trovata");
            }
        }

        // Dealloca le relazioni
        categoryIds = null;
        menuIds = null;

    }



}
