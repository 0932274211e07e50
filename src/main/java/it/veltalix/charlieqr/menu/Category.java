/*
 * Contract for a menu category: it gathers dish and menu ids one at a time, then hands out the
 * matching dishes and menus, an image for each menu and a take-away service id.
 */
package it.veltalix.charlieqr.menu;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

/**
 * Interfacia per una categoria
 *
 */
public interface Category extends Entry {
    /**
     * Ids are collected first and turned into objects by crossReference().
     */
    void addDishId(Integer id);
    void addMenuId(Integer id);

    List<Dish> getDishes(boolean mandatory);
    List<Menu> getMenus();
    /**
     * Keyed by Menu, so each menu has at most one image.
     */
    Map<Menu, Bitmap> getImages();

    int getTakeAwayServiceId();

    @Override
    String getFileName();
}
