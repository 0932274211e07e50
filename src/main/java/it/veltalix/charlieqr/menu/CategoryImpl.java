package it.veltalix.charlieqr.menu;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds menu and dish ids until crossReference() turns them into object lists. Before that,
 * getMenus() returns null and getDishes() cannot iterate.
 */
public class CategoryImpl extends LocalizedEntry implements Category {
    private int takeAwayServiceId;
    private List<Integer> menuIds;
    private List<Integer> dishIds;

    private List<Menu> menus;
    private List<Dish> dishes;
    private Map<Menu, Bitmap> images;

    /**
     * Constructor. Initialize the lists of menu and dish ids.
     */
    public CategoryImpl(int id, int placeId, int sortOrder, int sheetVersion, int imageVersion, int takeAwayServiceId) {
        super(id, placeId, sortOrder, sheetVersion, imageVersion);

        this.takeAwayServiceId = takeAwayServiceId;
        this.menuIds = new ArrayList<Integer>();
        this.dishIds = new ArrayList<Integer>();
        this.menus = null;
        this.dishes = null;
        this.images = new HashMap();
    }

    @Override
    public int getTakeAwayServiceId() {
        return this.takeAwayServiceId;
    }

    /**
     * Ids missing from the maps are logged and skipped. The id lists are set to null afterwards,
     * so this runs once only and no ids can be added after it.
     */
    @Override
    public <T extends Entry, H extends Entry> void crossReference(Map<Integer, T> menuList, Map<Integer, H> dishList) {
        menus = new ArrayList<Menu>();
        dishes = new ArrayList<Dish>();

        for (Integer menuId : this.menuIds) {
            Menu menu = (Menu) menuList.get(menuId);

            if (menu != null) {
                menus.add(menu);
            }
            else {
                Log.w("Category", "[crossReference]: relazione "
                                    + menuId.toString() + " non trovata");
            }
        }

        for (Integer dishId : this.dishIds) {
            Dish dish = (Dish) dishList.get(dishId);

            if (dish != null) {
                dishes.add(dish);
            }
            else {
                Log.w("Category", "[crossReference]: relazione "
                                + dishId.toString() + " non trovata");
            }
        }

        this.menuIds = null;
        this.dishIds = null;
    }

    @Override
    public List<Menu> getMenus() {
        return menus;
    }

    @Override
    public Map<Menu, Bitmap> getImages() {
        return images;
    }

    @Override
    public String getImagePath() {
        return null;
    }

    /**
     * Add a menu to which the category belongs to
     */
    @Override
    public void addMenuId(Integer id) {
        // Duplicate ids are ignored.
        if (!this.menuIds.contains(id)) {
            this.menuIds.add(id);
        }
    }

    /**
     * Add a dish to which the category belongs to
     */
    @Override
    public void addDishId(Integer id) {
        if (!this.dishIds.contains(id)) {
            this.dishIds.add(id);
        }
    }

    /**
     * Return a list of the dishes in this category.
     * The flag determines if only mandatory dishes must be returned, or only the others.
     */
    @Override
    public List<Dish> getDishes(boolean mandatory) {
        // true keeps dishes whose isMandatoryInCategory(this) holds; false keeps the others.
        // Together the two results cover the whole list.
        List<Dish> result = new ArrayList<Dish>();

        if (mandatory) {
            for(Dish dish : this.dishes) {
                if (dish.isMandatoryInCategory(this)) {
                    result.add(dish);
                }
            }
        }
        else {
            for(Dish dish : this.dishes) {
                if (! dish.isMandatoryInCategory(this)) {
                    result.add(dish);
                }
            }
        }

        return result;
    }

    /**
     * Return the unique code under which a category is identified in the app environment.
     */
    @Override
    public String getFileName() {
        // For example id 12 with sort order 3 gives "12_3.epi".
        return getId() + "_" + getSortOrder() + ".epi";
    }
}
