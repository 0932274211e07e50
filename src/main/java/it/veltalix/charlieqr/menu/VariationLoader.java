package it.veltalix.charlieqr.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.Repository;
import it.veltalix.charlieqr.menu.Table.TableStatus;
import it.veltalix.charlieqr.util.QrData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Loads one place's table, categories, menus and dishes in a background task, and keeps the
 * current category, menu and display language. The getters that read the loaded maps or table
 * expect a load to have finished successfully first.
 */
public class VariationLoader implements MenuController {

    private List<MenuCallback> listeners;
    private Integer placeId;
    private Table place;
    private Map<Integer, Category> categories;
    private Map<Integer, Menu> menus;
    private Map<Integer, Dish> dishes;

    private MenuTexts texts;
    private Category selectedCategory;
    private Menu selectedMenu;
    private String language;

    //
    // Costruttore
    //
    public VariationLoader(Integer placeId) {
        this.placeId = placeId;
        this.listeners = new ArrayList<>();
        this.selectedCategory = null;
        this.selectedMenu = null;
    }

    //
    // Transazione di caricamento del menu
    //
    private class LoadTask extends AsyncTask<Void, Integer, String> implements DataService {

        private Handler handler;
        private Activity activity;
        private ProgressDialog dialog;
        private boolean openOnly;
        private boolean fullLoad;
        private boolean forceDownload;

        public LoadTask(Handler handler, Activity activity, String title, String message, boolean openOnly, boolean forceDownload, boolean fullLoad) {
            this.handler = handler;
            this.activity = activity;
            this.openOnly = openOnly;
            this.fullLoad = fullLoad;
            this.forceDownload = forceDownload;
            // The dialog is created on the thread that builds the task. It is not cancelable, so
            // it cannot be dismissed while the maps are still being filled.
            dialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(message);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        public void onResult(final String message) {
            // onResult is called from doInBackground on the worker thread, so posting to the
            // handler moves the dialog update to the thread that created the handler.
            handler.post(
                new Runnable() {
                    public void run() {
                        dialog.setMessage(message);
                    }
                }
            );
        }

        //
        // Svolge il controllo del menu in background
        //
        @Override
        protected String doInBackground(Void... params) {
            // An empty string means success, because onPostExecute treats any non-empty text as an
            // error.
            String errorMessage = "";
            Repository t = DataController.getInstance(activity);

            try {
                // Controlla il catalogo di default
                t.open();
                onResult(activity.getResources().getString(R.string.task_check_menu_version));

                // Controlla se è disponibile un catalogo ufficiale
                boolean nonDefaultData = false;
                // A failing availability check does not stop the load; it falls back to the
                // default catalogue.
                try {
                    nonDefaultData = t.isNewerMenuAvailable(placeId, this);
                } catch (Exception wex) {
                    nonDefaultData = false;
                }

                // Prepara i testi di default
                texts = new MenuTexts(activity, placeId, false);

                // In caso di apertura passiva fermati al controllo di catalogo
                if (openOnly && !nonDefaultData && place != null) {
                    // A passive open with no official catalogue stops here once an earlier load
                    // has filled the table and the three maps; a first open loads them below.
                    onResult(activity.getResources().getString(R.string.task_open));
                    publishProgress(100);
                }
                else {
                    // Importa o aggiorna il tavolo
                    place = t.loadPlace(placeId, this, nonDefaultData);
                    // Progress advances in roughly equal sixths of 100: 16, 33, 50, 66, 83, 100.
                    publishProgress(16);

                    // Aggiorna se richiesto il menu riferito al tavolo
                    QrData qr = AppController.getInstance().getQrData();
                    fullLoad = (fullLoad || (qr != null && place.isInTableRange(qr.getTableNumber())));
                    categories = t.loadCategories(placeId, this, nonDefaultData || place.isReserved(), fullLoad);
                    publishProgress(33);
                    // forceDownload only affects the products. Categories and dishes refresh only
                    // for an official catalogue or a reserved table.
                    menus = t.loadProducts(placeId, this, nonDefaultData || place.isReserved() || forceDownload, fullLoad);
                    publishProgress(50);
                    dishes = t.loadVariations(placeId, this, nonDefaultData || place.isReserved());
                    publishProgress(66);

                    // Rimuovi se presente l'ordinazione concessa al device per altro tavolo
                    onResult(activity.getResources().getString(R.string.task_download_data_default));
                    t.removePlace(placeId);
                    t.clearPlaceOrders(placeId);
                    publishProgress(83);

                    // Collega menu, categorie e piatti
                    onResult(activity.getResources().getString(R.string.task_open));
                    // This must run after all three maps are loaded, since each entity resolves
                    // its ids against the other two maps.
                    resolveCrossReferences();
                    publishProgress(100);
                }
            }
            catch (Exception dex) {
                errorMessage = dex.getMessage();
                // Un'eccezione senza messaggio deve comunque risultare un errore
                if (errorMessage == null) {
                    errorMessage = dex.toString();
                }
                Log.e("MenuLocale", dex.getMessage(), dex);
            }
            finally {
                // The repository is closed on both the success path and the error path.
                t.close();
            }

            return errorMessage;
        }

        //
        // Procedura svolta una volta terminato il controllo
        //
        @Override
        protected void onPostExecute(String errorMessage) {
            if (dialog.isShowing()) dialog.dismiss();
            // errorMessage is never null here, because the catch replaces a null message with
            // toString().
            if (errorMessage.length() > 0)
                notifyError(errorMessage);
            else
                notifySuccess();
        }

        //
        // Procedura svolta durante il controllo
        //
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // This runs on the UI thread, so the dialog can be updated directly.
            dialog.setProgress(progress[0].intValue());
        }

        //
        // Procedura svolta appena prima di iniziare il controllo
        //
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog.setProgress(0);
            dialog.show();
        }

    }

    //
    // Collega le entità
    //
    private void resolveCrossReferences() {
        // Every category, menu and dish is linked to the other two kinds of entity.
        for (Category g : categories.values()) {
            g.crossReference(menus, dishes);
        }
        for (Menu s : menus.values()) {
            s.crossReference(categories, dishes);
        }
        for (Dish i : dishes.values()) {
            i.crossReference(categories, menus);
        }
    }

    //
    // Notifica di errori
    //
    private void notifyError(String message) {
        for (MenuCallback l : listeners) {
            l.onError(message);
        }
    }

    //
    // Notifica di successo
    //
    private void notifySuccess() {
        for (MenuCallback l : listeners) {
            l.onSuccess();
        }
    }

    //
    // Restituisce le categorie caricate, ordinate
    //
    @Override
    public List<Category> getCategories() {
        List<Category> result = new ArrayList<Category>();
        // Labels are set before returning, so each entry's text follows the current language.
        for (Category g : categories.values()) {
            g.setLanguage(language);
        }
        // A new list is returned, so sorting it and any changes by the caller leave the map
        // untouched.
        result.addAll(categories.values());
        Collections.sort(result);
        return result;
    }

    //
    // Imposta la lingua di visualizzazione
    //
    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    //
    // Carica il menu in background
    //
    @Override
    public void loadMenu(Activity context, boolean full) {

        // This is a passive open: openOnly is true, no download is forced, and the dialog has no
        // title.
        LoadTask task = new LoadTask(
            new Handler(),
            context,
            null,
            "...",
            true, false, full
        );
        task.execute();

    }

    //
    // Sottoscrive una classe per la notifica dell'esito del caricamento
    //
    @Override
    public void setCallback(MenuCallback c) {
        // A listener that is already registered is not added twice, so it is notified once per
        // load.
        if (!listeners.contains(c))
            listeners.add(c);
    }

    //
    // Restituisce il menu selezionato
    //
    @Override
    public Menu getCurrentMenu() {
        return this.selectedMenu;
    }

    //
    // Ricarica il menu
    //
    @Override
    public void reloadMenu(Activity context, boolean extra, boolean full) {
        // This is an active reload, so it always fetches the table and the maps. extra forces the
        // locations download.
        LoadTask task = new LoadTask(
            new Handler(),
            context,
            null,
            "...",
            false, extra, full
        );
        task.execute();
    }

    //
    // Restituisce la lista di menu relativa alla categoria selezionata
    //
    @Override
    public List<Menu> getMenus() {

        // selectCategory must be called first; a null selection throws NullPointerException. The
        // list returned by the category is sorted in place.
        List<Menu> result = this.selectedCategory.getMenus();
        for (Menu m : result) {
            m.setLanguage(language);
        }
        Collections.sort(result);
        return result;

    }

    //
    // Verifica stato e tag del tavolo attivo
    //
    @Override
    public boolean isOrderingEnabled() {
        Table table = getTable();
        // An Active place tagged "2" takes orders when take-away is enabled, or otherwise when its
        // table service is not disabled. A place tagged only "1" takes orders only when take-away
        // is enabled. "2" is checked first, so a place with both tags follows the "2" rule.
        if (table.getStatus() == TableStatus.Active) {
            ArrayList<String> tags = new ArrayList<>(Arrays.asList(table.getTags()));
            if (tags.contains("2")) {
                return table.isTakeAwayEnabled() || !table.isTableServiceDisabled();
            }
            else if (tags.contains("1")) {
                return table.isTakeAwayEnabled();
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    //
    // Restituisce un riferimento agli oggetti di personalizzazione
    //
    @Override
    public MenuTexts getTexts() {
        return this.texts;
    }

    //
    // Dettagli piatto
    //
    @Override
    public Dish getDishById(int itemId) {
        // itemId must belong to a loaded dish. An unknown id gives null, and setLanguage then throws
        // NullPointerException.
        Dish dish = dishes.get(itemId);
        dish.setLanguage(language);
        return dish;
    }

    //
    // Restituisce il tavolo
    //
    @Override
    public Table getTable() {
        return place;
    }

    //
    // Vero se il tavolo è disponibile, ha il tag "2", ha il servizio al tavolo
    // e non è consentito per l'ordinazione corrente
    //
    @Override
    public boolean isWaiterCallEnabled() {
        Table table = getTable();
        ArrayList<String> tags = new ArrayList<>(Arrays.asList(table.getTags()));
        // Any status other than the three listed, not only Active, can enable waiter calls.
        return (
            table.getStatus() != TableStatus.Suspended
            && table.getStatus() != TableStatus.NotAvailable
            && table.getStatus() != TableStatus.Canceled
            && !OrderUtils.isAllowedFor(AppController.getInstance().getOrder(), table, false)
            && tags.contains("2")
            && !table.isTableServiceDisabled()
        );
    }

    //
    // Restituisce le pietanze del menu e della categoria
    //
    @Override
    public List<Dish> getItemsOf(Category category, Menu menu, boolean grouped) {

        List<Dish> result = new ArrayList<Dish>();
        List<Dish> categoryDishes = category.getDishes(grouped);
        List<Dish> menuDishes = menu.getDishes(grouped);

        // Menu dishes go first, then category dishes not already present (compared with equals).
        // Collections.sort is stable, so among dishes that compare equal the menu ones stay first.
        for (Dish s : menuDishes) {
            if (!result.contains(s))
                result.add(s);
        }
        for (Dish s : categoryDishes) {
            if (!result.contains(s))
                result.add(s);
        }

        for (Dish item : result) {
            item.setLanguage(language);
        }

        Collections.sort(result);
        return result;
    }

    //
    // Restituisce un menu specifico in base all'ID
    //
    @Override
    public Menu getMenuById(int sectionId) {
        // As with getItem, sectionId must belong to a loaded menu.
        Menu department = menus.get(sectionId);
        department.setLanguage(language);
        return department;
    }

    //
    // Imposta la categoria per la navigazione
    //
    @Override
    public void selectCategory(Category category) {
        this.selectedCategory = category;
    }

    //
    // Rimuove i listener
    //
    @Override
    public void clearCallbacks() {
        // Only the listeners are dropped; the selected category and menu stay set.
        listeners.clear();
    }

    //
    // Seleziona un menu
    //
    @Override
    public void selectMenu(Menu section) {
        this.selectedMenu = section;
    }

    //
    // Restituisce la categoria selezionata
    //
    @Override
    public Category getSelectedCategory() {
        return this.selectedCategory;
    }

}
