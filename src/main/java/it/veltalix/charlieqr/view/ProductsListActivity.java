/*
 * Lists the menus of the category selected in the app's MenuController and fills in their images
 * in the background. onCreate loads the category image, starts a ProductBitmapLoadTask over a copy
 * of the menu list, then builds the list with a ProductImageAdapter. The task writes into the map
 * from the category's getImages(), which setupList also hands to the adapter, and calls
 * notifyDataSetChanged when a full pass ends. Tapping a menu or going back pauses the task, and
 * onResume starts a copy that continues from where the paused run stopped.
 */
package it.veltalix.charlieqr.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.Repository;
import it.veltalix.charlieqr.menu.Category;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.menu.MenuController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductsListActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Stays null when the category image could not be loaded.
     */
    private Bitmap categoryBitmap;
    /**
     * The same list the adapter shows, so onItemClick's position indexes it directly.
     */
    private List<Menu> products;
    private ProductBitmapLoadTask loadTask;
    private ProductImageAdapter adapter;

    private void setupList() {
        ListView list = findViewById(R.id.list_prod);
        TextView catText = findViewById(R.id.txt_cat);
        list.setOnItemClickListener(this);
        MenuController menuController = AppController.getInstance().getOrderFlow();
        // getSelectedCategory must be non-null here; onBackPressed clears it only on the way out.
        catText.setText(menuController.getSelectedCategory().toString());

        products = menuController.getMenus();
        Category cat = menuController.getSelectedCategory();
        adapter = new ProductImageAdapter(this, R.layout.listview_prod_item_row, products, categoryBitmap, cat.getImages());
        list.setAdapter(adapter);
        list.smoothScrollToPosition(0);
    }

    @Override
    public void onBackPressed() {
        AppController controller = AppController.getInstance();
        MenuController menuController = controller.getOrderFlow();
        // Clears the selection so the controller no longer holds this category once the screen is
        // left.
        menuController.selectCategory(null);
        // Pausing stops the background loop at its next item check; setState leaves End unchanged.
        loadTask.setState(LoaderState.Paused);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products_list);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Placeholder until setupList replaces it with the controller's menus.
        products = new ArrayList<>();
        Repository db = DataController.getInstance(this);
        AppController controller = AppController.getInstance();
        MenuController menuController = controller.getOrderFlow();

        try {
            Bitmap allMenuBitmap = db.loadCategoryImage(menuController.getSelectedCategory());
            if (allMenuBitmap != null) {
                categoryBitmap = allMenuBitmap;
            }
        } catch (Exception ex) {
            Log.e("ProductsListActivity", ex.getMessage(), ex);
        }

        Category cat = menuController.getSelectedCategory();
        // The task walks its own copy, so changes to the controller's list do not disturb the
        // loop.
        List<Menu> menus = new ArrayList<>();
        menus.addAll(menuController.getMenus());

        loadTask = new ProductBitmapLoadTask(DataController.getInstance(this), menus, cat.getImages());
        loadTask.execute();
        setupList();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = findViewById(R.id.list_prod);
        // Disabled so a second tap cannot start another ProductsActivity; onResume enables it
        // again.
        list.setEnabled(false);

        // Pausing makes the loop save its position in nextIndex, so onResume can continue from
        // there.
        loadTask.setState(LoaderState.Paused);
        adapter.setSelectedPosition(position);

        Menu product = products.get(position);
        AppController controller = AppController.getInstance();
        MenuController menuController = controller.getOrderFlow();
        menuController.selectMenu(product);

        Intent intent = new Intent(this, ProductsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController controller = AppController.getInstance();
        // In offline mode the flag is cleared and the screen leaves through onBackPressed, which
        // also clears the category and pauses the task.
        if (controller.isOfflineMode()) {
            AppController.getInstance().setOfflineMode(false);
            onBackPressed();
        } else {
            ListView list = findViewById(R.id.list_prod);
            list.setEnabled(true);
            if (loadTask.getState() == LoaderState.Paused) {
                // An AsyncTask runs only once, so resuming needs a new copy carrying nextIndex and
                // the Paused state, which doInBackground accepts as a start state.
                loadTask = loadTask.copy();
                loadTask.execute();
            }
        }
    }

    /**
     * Ready before the first run, Running inside doInBackground, Paused once stopped from the UI
     * thread, End after a pass reaches the last item; End is final.
     */
    private enum LoaderState {Ready, Running, Paused, End}

    private class ProductBitmapLoadTask extends AsyncTask<Void, Void, Integer> {
        private Repository database;
        private Map<Menu, Bitmap> bitmaps;
        private List<Menu> products;
        /**
         * Volatile because the UI thread sets Paused while the background loop reads it.
         */
        private volatile LoaderState state;
        /**
         * Index of the first menu not yet tried; written only when a run is paused.
         */
        private int nextIndex;

        private ProductBitmapLoadTask() {
        }

        ProductBitmapLoadTask(Repository db, List<Menu> products, Map<Menu, Bitmap> bitmaps) {
            database = db;
            this.products = products;
            this.bitmaps = bitmaps;
            state = LoaderState.Ready;
            nextIndex = 0;
        }

        void setState(LoaderState s) {
            if (state != LoaderState.End)
                state = s;
        }

        ProductBitmapLoadTask copy() {
            ProductBitmapLoadTask task = new ProductBitmapLoadTask();
            task.database = database;
            task.products = products;
            task.bitmaps = bitmaps;
            task.nextIndex = nextIndex;
            task.state = state;
            return task;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int bitmapsRead = 0;
            // A task whose state is Running or End does nothing and returns 0.
            if ((state == LoaderState.Ready) || (state == LoaderState.Paused)) {
                state = LoaderState.Running;
                int i = nextIndex;
                while (i < products.size()) {
                    Menu menu = products.get(i);
                    // Checked before each load, so a pause takes effect after the current image
                    // finishes, e.g. pausing while item 3 loads records nextIndex 4.
                    if (state == LoaderState.Paused) {
                        nextIndex = i;
                        break;
                    }
                    // A menu whose load throws or returns null is skipped and the loop moves on.
                    try {
                        Bitmap prodBitmap = database.loadProductImage(menu);
                        if (prodBitmap != null) {
                            bitmaps.put(menu, prodBitmap);
                        }
                    } catch (Exception ex) {
                    }
                    ++i;
                }
                // Only a run that was not paused reaches End.
                if (state == LoaderState.Running)
                    state = LoaderState.End;
                // Returns the map's total size, including entries from earlier runs, not just this
                // run's count.
                bitmapsRead = bitmaps.size();
            }
            return bitmapsRead;
        }

        LoaderState getState() {
            return state;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A paused run never redraws; the list is refreshed once, after the pass that reaches
            // End, and only when the map holds at least one bitmap.
            if ((result > 0) && (state == LoaderState.End))
                adapter.notifyDataSetChanged();
        }

    }

}
