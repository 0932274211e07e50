/*
 * Holds one menu product: its price, version numbers and links to its categories and options. Ids
 * are gathered first with addCategory and addDish. crossReference then swaps them for objects from
 * lookup maps, and only after that do getCategories and getDishes have data. File names pair the
 * id with the sheet version, or with the device language and image version.
 */
package it.veltalix.charlieqr.menu;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProductSheet extends LocalizedEntry implements Menu {

    private double price;
    /**
     * Ids gathered before crossReference, kept in insertion order without duplicates;
     * crossReference sets both lists to null.
     */
    private List<Integer> categoryIds;
    private List<Integer> optionIds;
    private List<Category> categories;
    private List<Dish> options;

    public ProductSheet( int id , int placeId , int sortOrder , int sheetVersion , double price , int imageVersion) {
        super( id, placeId, sortOrder, sheetVersion, imageVersion );
        this.price = price;
        categoryIds = new ArrayList<>();
        optionIds = new ArrayList<>();
        categories = null;
        options = null;
    }

    /**
     * Fixed index name that shares the .epi extension built by getFileName.
     */
    public static String getIndexFileName(){ return "0.epi"; }

    /**
     * Matches the getImagePath pattern with id 0, language en and no image version.
     */
    public static String getDefaultEpsFileName(){ return "0_en_.eps"; }

    @Override
    public void setSheetVersion( int sheetVersion ) {
        this.sheetVersion = sheetVersion;
    }

    @Override
    public double getPrice() { return price; }

    @Override
    public <T extends Entry
            , H extends Entry> void crossReference( Map<Integer, T> categories
            , Map<Integer, H> options ){

        // The lists are rebuilt on each call, and an id missing from its map is logged and
        // skipped, so the result can hold fewer entries than ids were added.
        this.categories = new ArrayList<>();
        this.options = new ArrayList<>();
        Entry relation;
        for( Integer cId : categoryIds ){
            relation = categories.get(cId);
            if( relation != null ){
                // Values found must be Category objects, and in the second loop Dish objects, or
                // the cast throws ClassCastException.
                this.categories.add( (Category) relation );
            } else {
                Log.w("Prodotto", "[crossReference]: relazione " + cId.toString()
                        + " non trovata");
            }
        }

        for( Integer oId : optionIds ){
            relation = options.get(oId);
            if( relation != null ){
                this.options.add( (Dish) relation );
            } else {
                Log.w("Prodotto", "[crossReference]: relazione " + oId.toString()
                        + " non trovata");
            }
        }

        // With the id lists gone, addCategory, addDish and any other crossReference call must all
        // happen before this point.
        categoryIds = null;
        optionIds = null;
    }

    @Override
    public void setImageVersion(int imageVersion) {
        this.imageVersion = imageVersion;
    }

    @Override
    public int getImageVersion() {
        return imageVersion;
    }

    @Override
    public String getImagePath() {
        // The path follows the device language at call time. For example, id 12, language it and
        // image version 3 give 12_it_3.eps.
        String lang = Locale.getDefault().getLanguage();
        return id + "_" + lang + "_" + imageVersion + ".eps";
    }

    @Override
    public int getSheetVersion() {
        return sheetVersion;
    }

    @Override
    public List<Category> getCategories() { return categories; }

    @Override
    public void addCategory(Integer id) {
        // A repeated id is ignored, so each id is kept once.
        if( !categoryIds.contains(id) ) {
            categoryIds.add( id );
        }
    }

    @Override
    public void addDish(Integer id) {
        if( !optionIds.contains(id) ) {
            optionIds.add( id );
        }
    }

    @Override
    public List<Dish> getDishes( boolean mandatory ){
        // options comes from crossReference, which has to run before this method.
        List<Dish> result = new ArrayList<>();
        // true keeps the options that are mandatory for this product and false keeps the rest, so
        // the two calls together return every option once.
        if( mandatory ) {
            for (Dish dish : options) {
                // The test is made against this sheet, not against the dish alone.
                if( dish.isMandatoryInMenu(this) ){
                    result.add(dish);
                }
            }
        } else {
            for (Dish dish : options) {
                if( !dish.isMandatoryInMenu(this) ){
                    result.add(dish);
                }
            }
        }
        return result;
    }

    @Override
    public String getFileName() {
        // For example, id 12 and sheet version 2 give 12_2.epi.
        return id + "_" + sheetVersion + ".epi";
    }
}
