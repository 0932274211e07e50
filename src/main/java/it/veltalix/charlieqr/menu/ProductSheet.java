package it.veltalix.charlieqr.menu;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Menu entry with a price. Its category and option links start as id lists and become object lists
 * only after crossReference runs.
 */
public class ProductSheet extends LocalizedEntry implements Menu {

    private double price;
    private List<Integer> categoryIds;
    private List<Integer> optionIds;
    private List<Category> categories;
    private List<Dish> options;

    /**
     * Starts with empty id lists and null object lists. getDishes throws NullPointerException
     * until crossReference has run, and getCategories returns null until then.
     */
    public ProductSheet( int id , int section , int order , int format , double price , int cacheVersion) {
        super( id, section, order, format, cacheVersion );
        this.price = price;
        categoryIds = new ArrayList<>();
        optionIds = new ArrayList<>();
        categories = null;
        options = null;
    }

    public static String getIndexFileName(){ return "0.epi"; }

    public static String getDefaultEpsFileName(){ return "0_en_.eps"; }

    @Override
    public void setOrder( int order ) {
        this.weight = order;
    }

    @Override
    public double getScore() { return price; }

    @Override
    public <T extends Entry
            , H extends Entry> void crossReference( Map<Integer, T> categories
            , Map<Integer, H> options ){

        // Ids with no match in the maps are logged and dropped, so the object lists can be shorter
        // than the id lists.
        this.categories = new ArrayList<>();
        this.options = new ArrayList<>();
        Entry relation;
        for( Integer cId : categoryIds ){
            relation = categories.get(cId);
            if( relation != null ){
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

        // The id lists are released here. Calling addCategory or addDish after this throws
        // NullPointerException.
        categoryIds = null;
        optionIds = null;
    }

    @Override
    public void setColumnIndex(int column) {
        level = column;
    }

    @Override
    public int getItemCount() {
        return level;
    }

    @Override
    public String getImagePath() {
        // The path follows the device language at call time. For example, id 12, language it and
        // format 3 give 12_it_3.eps.
        String lang = java.util.Locale.getDefault().getLanguage();
        return number + "_" + lang + "_" + level + ".eps";
    }

    @Override
    public int getSize() {
        return weight;
    }

    @Override
    public List<Category> getCategories() { return categories; }

    /**
     * An id already in the list is ignored, so repeated calls add it once.
     */
    @Override
    public void addCategory(Integer id) {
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
    public List<Dish> getDishes( boolean inSection ){
        List<Dish> result = new ArrayList<>();
        // true keeps the options that report being in this section and false keeps the rest, so
        // the two calls together return every option once.
        if( inSection ) {
            for (Dish dish : options) {
                if( dish.isInSection(this) ){
                    result.add(dish);
                }
            }
        } else {
            for (Dish dish : options) {
                if( !dish.isInSection(this) ){
                    result.add(dish);
                }
            }
        }
        return result;
    }

    @Override
    public String getFileName() {
        // For example, id 12 and order 2 give 12_2.epi.
        return number + "_" + weight + ".epi";
    }
}
