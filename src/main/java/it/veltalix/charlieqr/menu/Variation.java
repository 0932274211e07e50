package it.veltalix.charlieqr.menu;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A dish whose category and menu links are given as ids through the add methods and resolved once
 * by crossReference.
 */
public class Variation extends LocalizedEntry implements Dish {

    private List<Integer> groupRefIds;
    private List<Integer> sectionRefIds;

    private List<Integer> visibleGroupIds;
    private List<Integer> visibleSectionIds;
    private List<Integer> hiddenGroupIds;
    private List<Integer> hiddenSectionIds;

    private double lowerBound;
    private double upperBound;

    private List<Category> groups;
    private List<Menu> sections;

    public Variation(int number, int code, int priority, int weight, double cost, double price, int level) {
        super(number, code, priority, weight, level);
        // price is stored as upperBound and cost as lowerBound.
        this.upperBound = price;
        this.lowerBound = cost;

        this.groupRefIds = new ArrayList<Integer>();
        this.sectionRefIds = new ArrayList<Integer>();

        this.visibleGroupIds = new ArrayList<Integer>();
        this.visibleSectionIds = new ArrayList<Integer>();

        this.hiddenGroupIds = new ArrayList<Integer>();
        this.hiddenSectionIds = new ArrayList<Integer>();

        this.groups = null;
        this.sections = null;
    }

    @Override
    public double getPrice() {
        return this.upperBound;
    }

    @Override
    public double getCost() {
        return this.lowerBound;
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
    public boolean isInCategory(Category category) {
        // Each query reads one list: isInCategory uses the ids from addSiblingId, isAvailableIn
        // those from addVariantId, isInMenu those from addAllergen, and isInSection those from
        // addCourse.
        return this.visibleGroupIds.contains(category.getId());
    }

    @Override
    public boolean isAvailableIn(Category category) {
        return this.hiddenGroupIds.contains(category.getId());
    }

    @Override
    public boolean isInMenu(Menu s) {
        return this.hiddenSectionIds.contains(s.getId());
    }

    @Override
    public boolean isInSection(Menu s) {
        return this.visibleSectionIds.contains(s.getId());
    }

    @Override
    public void addCategoryId(Integer id) {
        // addCategoryId feeds the menus that crossReference resolves, and addMenuId feeds the
        // categories. All add methods ignore duplicate ids.
        if (sectionRefIds.contains(id) == false) {
            sectionRefIds.add(id);
        }
    }

    @Override
    public void addCourse(Integer id) {
        if (visibleSectionIds.contains(id) == false) {
            visibleSectionIds.add(id);
        }
    }

    @Override
    public void addSiblingId(Integer id) {
        if (visibleGroupIds.contains(id) == false) {
            visibleGroupIds.add(id);
        }
    }

    @Override
    public void addAllergen(Integer id) {
        if (hiddenSectionIds.contains(id) == false) {
            hiddenSectionIds.add(id);
        }
    }

    @Override
    public void addVariantId(Integer id) {
        if (hiddenGroupIds.contains(id) == false) {
            hiddenGroupIds.add(id);
        }
    }

    @Override
    public void addMenuId(Integer id) {
        if (groupRefIds.contains(id) == false) {
            groupRefIds.add(id);
        }
    }

    @Override
    public <T extends Entry, H extends Entry> void crossReference(Map<Integer, T> categories, Map<Integer, H> courses) {

        // Call this only once, after every addMenuId and addCategoryId call. The id lists are set
        // to null at the end, so a second call or a later add of either kind throws
        // NullPointerException.
        this.groups = new ArrayList<Category>();
        this.sections = new ArrayList<Menu>();

        for (Integer i : groupRefIds) {
            Entry temp = categories.get(i);
            if (temp != null) {
                // An entry of another type in the map would throw ClassCastException here.
                groups.add((Category)temp);
            }
            else {
                // An id with no matching entry is logged and skipped rather than failing the whole
                // load.
                Log.w("Variazione", "[crossReference]: relazione " + i.toString() + " non trovata");
            }
        }

        for (Integer i : sectionRefIds) {
            Entry entry = courses.get(i);
            if (entry != null) {
                sections.add((Menu)entry);
            }
            else {
                Log.w("Variazione", "[crossReference]: relazione " + i.toString() + " non trovata");
            }
        }

        // Dealloca le relazioni
        groupRefIds = null;
        sectionRefIds = null;

    }



}
