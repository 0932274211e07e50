/*
 * Shows the category list for the place held by the menu controller, along with a header (name,
 * distance, address text), action buttons whose visibility depends on table settings, and a chain
 * of welcome or banner messages. onCreate starts background work: an app version check, saving the
 * place, and one image load per category into a synchronized map that the list adapter reads;
 * onResume checks the menu version and recounts the cart badge. Tap handlers run debounceTaps,
 * which blocks taps for 3 seconds through tapEnabled, then cancelPendingTasks, which stops image
 * tasks from refreshing the list. A repository note keyed "SYS_BANNER" records when messages were
 * last shown; messages and messageIndex are shared by showPlaceMessages, MessageDialogListener and
 * onActivityResult for request code 900.
 */
package it.veltalix.charlieqr.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.Repository;
import it.veltalix.charlieqr.location.LocationTracker;
import it.veltalix.charlieqr.menu.Category;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.OrderUtils;
import it.veltalix.charlieqr.menu.Table;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.network.ApiClient;
import it.veltalix.charlieqr.util.CallWaiterTask;
import it.veltalix.charlieqr.util.ResponseParser;
import it.veltalix.charlieqr.util.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnItemClickListener so that populatePlace can register the activity itself as the
 * click listener of the category list.
 */
public class CategoriesActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Replaced in populatePlace by the menu controller's list, which is the same list given to the
     * adapter, so a position from onItemClick indexes the row the user tapped.
     */
    private List<Category> categories;
    /**
     * Created in populatePlace. BitmapLoadTask refreshes it from onPostExecute, which runs on the
     * main thread and so cannot run before onCreate has returned and the adapter exists.
     */
    private CategoryAdapter adapter;
    /**
     * Queue of non-empty welcome lines plus the optional footer, built in showPlaceMessages and
     * read in order through messageIndex.
     */
    private List<String> messages;
    private MessageDialogListener messageListener;
    /**
     * Index of the next entry in messages to display; each step reads the entry and then
     * increments it, so after the first dialog it is 1.
     */
    private int messageIndex;
    /**
     * Written from the worker threads of BitmapLoadTask and read by the adapter on the main
     * thread, which is why onCreate wraps it in a synchronized map.
     */
    private Map<Category, Bitmap> bitmapCache;
    /**
     * Holds every BitmapLoadTask started in onCreate. Finished tasks stay in it, and calling
     * onAction on them later only clears a flag that is no longer read.
     */
    private List<Callback> pendingTasks;
    /**
     * Set to false by debounceTaps and back to true 3 seconds later. The onTap handlers return at
     * once while it is false; onItemClick does not check it and disables the list instead.
     */
    private boolean tapEnabled;

    /**
     * Blocks category taps while a category was just chosen, when there is no connection, and when
     * an app update is required.
     */
    private void disableList() {
        ListView listCat = findViewById(R.id.list_cat);
            /* Disable categories list */
        listCat.setEnabled(false);
    }

    /**
     * Called from onCreate and again from onResume, so that the list, disabled by onItemClick,
     * accepts taps again when the user comes back from the products screen.
     */
    private void enableList() {
        ListView listCat = findViewById(R.id.list_cat);
            /* Enable categories list */
        listCat.setEnabled(true);
    }

    /**
     * Does not stop any loading. onAction clears each task's refresh flag, so tasks that finish
     * later still store their image in the cache but skip notifyDataSetChanged.
     */
    private void cancelPendingTasks() {
        for (Callback task : pendingTasks) {
            task.onAction();
        }
    }

    /**
     * Runs cancelPendingTasks before either branch, so no image task refreshes the list while the
     * confirmation dialog is up or after the activity finishes.
     */
    @Override
    public void onBackPressed() {
        cancelPendingTasks();

        Order order = AppController.getInstance().getOrder();

            /* check if there are products in order before exit */
        if (!OrderUtils.isEmpty(order)) {
            // With products in the order, the user must confirm; ExitDialogListener finishes the
            // activity and stops location updates only on the positive button.
            Utils.showConfirmDialog(getResources().getString(R.string.warning),
                    getResources().getString(R.string.msg_confirm_gotoLocali), this, new ExitDialogListener(this));
        }
        else {
            // Location updates are stopped only when getInstance returns a tracker.
            LocationTracker locationTracker = LocationTracker.getInstance();
            if (locationTracker != null) {
                locationTracker.stopUpdates();
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps are ordered: the flag, cache and task list are created before tasks start,
        // tasks start before populatePlace builds the adapter, and the table-number dialog or the
        // messages come last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categorie);

        tapEnabled = true;

        // BitmapLoadTask puts entries from background threads, and the adapter reads them on the
        // main thread.
        bitmapCache = Collections.synchronizedMap(new HashMap<Category, Bitmap>());

        AppController appController = AppController.getInstance();
        MenuController menuController = appController.getOrderFlow();

            /* bitmap tasks to silence on user action */
        pendingTasks = new ArrayList<>();

        enableList();

        // Without a connection, neither version check runs and no image task starts. The list is
        // disabled and categories keep no images.
        if (Utils.isNetworkAvailable(this)) {
                /* start check min app version task */
            new AppVersionCheckTask(this).execute();

                /* start place preload task */
            new PlacePreloadTask(this, menuController.getTable()).execute();

            boolean active = true;

                /* start asynchronous tasks to load and store bitmaps for categories */
            for (Category category: menuController.getCategories()) {
                // pendingTasks.size() is this category's index before the add, so the test is true
                // only for the final category; with 4 categories the sizes are 0, 1, 2, 3 and last
                // is true at 3.
                boolean last = pendingTasks.size() == menuController.getCategories().size() - 1;
                BitmapLoadTask task = new BitmapLoadTask(DataController.getInstance(this), category, bitmapCache, active || last);
                pendingTasks.add(task);
                task.execute();
                // The flag alternates, so only the 1st, 3rd, 5th and later tasks, and the last one,
                // refresh the adapter when they finish. With 4 categories, tasks 1, 3 and 4 notify.
                // The other tasks still put their bitmap into the cache, and it appears on the next
                // refresh.
                active = !active;
            }
        }
        else {
            disableList();
            Utils.showAlert(getResources().getString(R.string.warning),
                    getResources().getString(R.string.err_no_connection), this);
        }

        ImageView imgPlace = findViewById(R.id.img_cat_place);
        Table table = menuController.getTable();

        /* get image for selected place */
        Repository repository = DataController.getInstance(this);
        // The place logo is read from the repository on the main thread, unlike the category
        // images.
        Bitmap bitmap = repository.loadPlaceLogo(table);
        imgPlace.setImageBitmap(bitmap);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Placeholder list; populatePlace replaces it with the menu controller's categories.
        categories = new ArrayList<>();

        populatePlace();

        // With take-away at a table, the table number is asked first. showPlaceMessages then runs
        // from that dialog's OK handler instead of here.
        if (menuController.getTable().isTakeAwayWithTableEnabled()) {
            showTavNumDialog();
        }
        else {
            showPlaceMessages();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the 3-second lockout, disables the list so a second row cannot be chosen, and
        // stops image refreshes before leaving for the products screen.
        debounceTaps();
        disableList();
        cancelPendingTasks();

            /* set selected in adapter for grey out */
        adapter.setSelectedPosition(position);

            /* goto products list */
        Category selCategory = categories.get(position);

        AppController appController = AppController.getInstance();
        MenuController menuController = appController.getOrderFlow();

        // The chosen category is handed to the menu controller before ProductsListActivity starts.
        menuController.selectCategory(selCategory);

        Intent intent = new Intent(this, ProductsListActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate, so the list is enabled twice on the first start. When
        // connected, the menu version is checked on every resume.
        super.onResume();

        /* enable categories list */
        enableList();

        if (Utils.isNetworkAvailable(this)) {
            /* check for updates if connected */
            AppController appController = AppController.getInstance();
            MenuController menuController = appController.getOrderFlow();

            // Compares the server's menu version with the one stored on the table. A newer one
            // shows showUpdateWarning, which closes this screen.
            new MenuVersionCheckTask(this, menuController.getTable()).execute();
        }

            /* refresh cart notification label */
        TextView tvNotificationCart = findViewById(R.id.badge_cat_notification_cart);

            /* cart qty = total products qty except item with id 1 */
        int numProducts = 0;
        try {
            Order order = AppController.getInstance().getOrder();
            List<Product> products = order.getProducts();

            /* get products quantities */
            if (products != null) {
                for (Product product : products) {
                    // Example: products with id 1 qty 2, id 5 qty 3 and id 7 qty 1 give a badge of
                    // 4, because the item with id 1 counts as 0.
                    int qty = product.getId()==1 ? 0 : product.getQta();
                    numProducts = numProducts + qty;
                }
            }

            if (numProducts > 0) {
                tvNotificationCart.setVisibility(View.VISIBLE);
                // Concatenating with an empty string turns the count into text; a bare int passed
                // to setText would be read as a resource id.
                tvNotificationCart.setText("" + numProducts);
            }
            else {
                tvNotificationCart.setVisibility(View.GONE);
            }
        }
        catch (Exception exc) {
            // If reading the order throws, the badge is hidden instead of showing an old count.
            tvNotificationCart.setVisibility(View.GONE);
        }

    }

    public void onTapCall(View view) {
        if (!tapEnabled) {
            return;
        }

        debounceTaps();
        cancelPendingTasks();

        if (Utils.isNetworkAvailable(this)) {
            // The call request runs in CallWaiterTask. The bell button is visible only when waiter
            // calls are enabled and the table has a call product id.
            new CallWaiterTask(this).execute();
        }
        else {
            // Without a connection, only a toast is shown and no request is sent.
            Utils.showToast(getResources().getString(R.string.err_no_connection), this, 5000);
        }
    }


    public void onTapFBLogin(View view) {
        if (!tapEnabled) {
            return;
        }

        debounceTaps();
        cancelPendingTasks();

        // Reachable only when the table's login type contains "FB", which makes this button
        // visible in populatePlace.
        Intent intent = new Intent(this, FacebookActivity.class);
        startActivity(intent);
    }


    public void onTapGotoOrdine(View view) {
        if (!tapEnabled) {
            return;
        }

        debounceTaps();
        cancelPendingTasks();

        /* disable offline mode */
        AppController appController = AppController.getInstance();
        // Offline mode is cleared before the order screen opens, so that screen starts with it set
        // to false.
        appController.setOfflineMode(false);

        Intent intent = new Intent(this, OrderActivity.class);
        startActivity(intent);
    }

    public void onTapInfo(View view) {
        if (!tapEnabled) {
            return;
        }

        debounceTaps();
        cancelPendingTasks();

        AppController appController = AppController.getInstance();
        MenuController menuController = appController.getOrderFlow();

        // No viewer opens when the table has no web URL.
        String url = menuController.getTable().getWebUrl();

        // The web URL holds the info link, and only a non-empty value opens a viewer.
        if (url!=null && url.length()>0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    public void onTapMap(View view) {
        if (!tapEnabled) {
            return;
        }

        debounceTaps();
        cancelPendingTasks();

        AppController appController = AppController.getInstance();
        MenuController menuController = appController.getOrderFlow();

        // Example: latitude 45.5 and longitude 9.25 format as "geo:45,500000|9,250000?z=20" under
        // a comma-decimal locale, become "geo:45.500000|9.250000?z=20" and then
        // "geo:45.500000,9.250000?z=20". The '|' keeps the separator apart from decimal commas
        // until those are replaced.
        double latitude = menuController.getTable().getLatitude();
        double longitude = menuController.getTable().getLongitude();
        /* decimal commas become dots, then '|' becomes the coordinates separator */
        String url = String.format("geo:%f|%f?z=20", latitude, longitude).replace(",", ".").replace("|",",");

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limits the intent to the Google Maps app; when it is not installed, resolveActivity
        // returns null and a toast explains this.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        else {
            Utils.showToast(getResources().getString(R.string.err_map_app_not_available), this, 5000);
        }
    }

    public void onTapOrderHistory(View view) {
        if (!tapEnabled) {
            return;
        }

        debounceTaps();
        cancelPendingTasks();

        // Opens the orders history screen; its button is visible only when ordering is enabled.
        Intent intent = new Intent(this, OrdersHistoryActivity.class);
        startActivity(intent);
    }


    /**
     * Fills the header, binds the list and sets the visibility of the buttons, all from the table
     * and order held by the controllers. It is called once from onCreate, after the image tasks
     * have started.
     */
    private void populatePlace() {
        ListView listCat = findViewById(R.id.list_cat);
        TextView txtPlace = findViewById(R.id.txt_place);
        TextView txtMotPlace = findViewById(R.id.txt_place_mot);
        TextView txtDistPlace = findViewById(R.id.txt_place_dist);

        // The activity is the click listener, so row taps arrive in onItemClick.
        listCat.setOnItemClickListener(this);

            /* categories ListView */
        AppController appController = AppController.getInstance();
        MenuController menuController = appController.getOrderFlow();

        txtPlace.setText(menuController.getTable().getName());


        /********************************/
        /* Build categories list & view */
        /********************************/

            /* read categories */
        categories = menuController.getCategories();
        // The adapter reads the same cache the image tasks fill, so images loaded later appear on
        // its next notifyDataSetChanged.
        adapter = new CategoryAdapter(this, R.layout.listview_cat_item_row, categories, bitmapCache);
        listCat.setAdapter(adapter);
        // Starts the list at its first category.
        listCat.smoothScrollToPosition(0);

        /* show distance from place position */
        Table table = menuController.getTable();

        double latitude = 0D;
        double longitude = 0D;
        boolean locationRead = false;

        try {
                /* get last recorded by GPS or NETWORK ( position cached ) */
            Location location = LocationTracker.getInstance().getGpsLocation();
            if (location==null) {
                location = LocationTracker.getInstance().getNetworkLocation();
            }

            /* if location not available, distance 0 */
            if (location!=null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            locationRead = true;

        }
        catch(Exception exc) {
            /* no gps */
            Log.d("CategoriesActivity", exc.getMessage(), exc);
            locationRead = false;
            longitude=0D;
        }

            /* -1 if location lookup failed, 0 if no position available */
            if (!locationRead) {
                // The distance is -1 when the lookup failed, 0 with no
                // usable position, and otherwise metres from the place coordinates.
                table.setDistance(-1);
            }
            else if (latitude !=0D && longitude !=0D) {
                table.setDistance(Utils.distanceInMeters(latitude, longitude, table.getLatitude(), table.getLongitude()));
            }
            else {
                table.setDistance(0);
            }

        // Values above 1000 are shown in km, so 2500 gives "2.5 km". 1000 itself is not above the
        // limit and stays in mt, as do 0 and -1.
        String strDist = table.getDistance()>1000 ? ((double)table.getDistance())/1000 + " km" : table.getDistance() + " mt";
        txtDistPlace.setText(strDist);

            /* show table message ( show html format if supported ) */
        if (table != null && table.getAddress() != null && table.getAddress().length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtMotPlace.setText(Html.fromHtml(table.getAddress(), Html.FROM_HTML_MODE_COMPACT));
            }
            else {
                txtMotPlace.setText(Html.fromHtml(table.getAddress()));
            }
        }


        /* show buttons based on table parameters */
        /* btn facebook wifi login */
        Order order = AppController.getInstance().getOrder();
        ImageButton imgButtonFB = findViewById(R.id.btn_cat_fblogin);
        // Any login type containing "FB" shows the button. INVISIBLE keeps the button's space in
        // the layout, unlike GONE.
        if (table.getLoginType().contains("FB")) {
            imgButtonFB.setVisibility(View.VISIBLE);
        } else {
            imgButtonFB.setVisibility(View.INVISIBLE);
        }

            /* btn cart  */
        RelativeLayout rlCartBorder = findViewById(R.id.badge_cat_layout_cart);
        // The cart is shown only when ordering is enabled, and only when a table number is set or the
        // order is allowed for this table. The table-number dialog repeats this check after input.
        if (menuController.isOrderingEnabled() && (order.getTavNum() > 0 || OrderUtils.isAllowedFor(order, AppController.getInstance().getOrderFlow().getTable(), true))) {
            rlCartBorder.setVisibility(View.VISIBLE);
        }
        else {
            rlCartBorder.setVisibility(View.INVISIBLE);
        }

            /* btn history */
        ImageButton btnHistory = findViewById(R.id.btn_cat_history);
        // The history button follows the ordering flag alone, whatever the table number.
        if (menuController.isOrderingEnabled()) {
            btnHistory.setVisibility(View.VISIBLE);
        }
        else {
            btnHistory.setVisibility(View.INVISIBLE);
        }

        /* btn assistenza */
        ImageButton imgButtonAssistenza = findViewById(R.id.btn_cat_bell);
        // The assistance bell needs both waiter calls enabled and a call product id.
        if (menuController.isWaiterCallEnabled() && table.getCallProductId()!=null) {
            imgButtonAssistenza.setVisibility(View.VISIBLE);
        }
        else {
            imgButtonAssistenza.setVisibility(View.INVISIBLE);
        }
    }



    private void showUpdateWarning() {
        // Called from MenuVersionCheckTask when the server has a newer menu. The neutral button
        // stops location updates and finishes, so the user cannot keep browsing a menu that is out
        // of date.
        Utils.showNeutralDialog(getResources().getString(R.string.warning),
                getResources().getString(R.string.warn_place_update_reuired), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    /* stop gps */
                LocationTracker locationTracker = LocationTracker.getInstance();
                if (locationTracker != null) {
                    locationTracker.stopUpdates();
                }
                CategoriesActivity.this.finish();
            }
        });
    }

    /**
     * The dialog cannot be dismissed without OK. An empty or non-numeric entry rebuilds and
     * reshows the dialog by calling this method again, and a valid one stores the number and the
     * bis flag on the order.
     */
    private void showTavNumDialog() {

        final AppController appController = AppController.getInstance();

        /* dialog asking for the table number */
        final View myDialogView = LayoutInflater.from(this).inflate(R.layout.input_dialog_tavbis, null);


        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        alertBuilder.setView(myDialogView);

        TextView txtView = myDialogView.findViewById(R.id.dialog_textView);
        final EditText input = myDialogView.findViewById(R.id.dialog_edittext);
        final CheckBox tableBisCheck = myDialogView.findViewById(R.id.dialog_checkbox);

        // The prompt and the checkbox label come from the menu controller's texts, not from app
        // resources.
        txtView.setText(appController.getOrderFlow().getTexts().getTableMsg());
        tableBisCheck.setText(appController.getOrderFlow().getTexts().getTavBisLabel());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        alertBuilder.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().length() > 0) {
                    String result = input.getText().toString().trim();
                    if (Utils.isNumeric(result)) {
                        appController.getOrder().setTavNum(Integer.parseInt(result));
                        // The checkbox maps to 1 when ticked and 0 when not.
                        appController.getOrder().setTavBis(tableBisCheck.isChecked() ? 1 : 0);

                            /* show/hide cart icon */
                        RelativeLayout rlCartBorder = findViewById(R.id.badge_cat_layout_cart);
                        // Repeats the cart visibility rule of populatePlace, now with the table
                        // number just entered.
                        if (appController.getOrderFlow().isOrderingEnabled() &&
                                (appController.getOrder().getTavNum() > 0 || OrderUtils.isAllowedFor(appController.getOrder(), AppController.getInstance().getOrderFlow().getTable(), true))) {
                            rlCartBorder.setVisibility(View.VISIBLE);
                        }
                        else {
                            rlCartBorder.setVisibility(View.INVISIBLE);
                        }

                        // Messages come after the table number, because showPlaceMessages branches
                        // on getTavNum.
                        showPlaceMessages();
                        return;
                    }
                }
                /* invalid input: ask again */
                showTavNumDialog();
            }
        });

        AlertDialog alertD = alertBuilder.create();
        // The window exists only after create(); the soft input mode opens the keyboard together
        // with the dialog.
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertD.show();
    }



    /**
     * Picks one of several message paths. When the order is allowed at this table and ordering is
     * enabled, it shows a banner from the table menu label, or a warning when there is no table
     * number and no take-away. When the order is not allowed, it offers Wi-Fi settings and
     * warnings, then the welcome message chain. When the order is allowed but ordering is
     * disabled, nothing is shown.
     */
    private void showPlaceMessages() {
        // Stays null if reading the note throws anything, and null makes the banner due; a parse
        // failure sets it to null explicitly.
        Date lastBannerDate = null;

        AppController controller = AppController.getInstance();
        MenuController menuController = controller.getOrderFlow();

        /* ********************** */
        /* must be the last step  */
        /* show banner or welcome if not shown in the configured hours */
        if (OrderUtils.isAllowedFor(controller.getOrder(), controller.getOrderFlow().getTable(), false)) {

            if (menuController.isOrderingEnabled()) {
                Date now;
                String msgText;
                String msgTitle;

                if (controller.getOrder().getTavNum()>0) {
                        /* read banner date */
                    now = new Date();
                    Repository repository = DataController.getInstance(this);
                    try {
                        // Each repository access starts with open and ends with close, even
                        // when the same instance is reused right after.
                        repository.open();
                        // The note map is keyed per table id, so each place keeps its own
                        // last-shown time.
                        String sysBanner = repository.getNotes(menuController.getTable().getId()).get("SYS_BANNER");
                        lastBannerDate = Utils.parseDate(sysBanner, Utils.DATE_TIME_PATTERN);
                    }
                    catch (ParseException exc) {
                        lastBannerDate = null;
                    }
                    catch (Exception exc) {
                        Log.e("CategoriesActivity", exc.getMessage(), exc);
                    }
                    finally {
                        repository.close();
                    }
                    // The banner is due when nothing is stored or when the stored time plus
                    // getMsgReplayHours() hours is already past. For example, a stamp at 10:00 with 4 hours
                    // means the banner shows again only after 14:00. The hour count is multiplied
                    // in int arithmetic, and 596 is the largest hour value whose product stays in
                    // range.
                    if (lastBannerDate==null || lastBannerDate.getTime()+(menuController.getTable().getMsgReplayHours())*3600*1000 < now.getTime()) {
                        msgText = menuController.getTexts().getTableMenuLabel();
                        // An empty label returns before the time is saved, so the banner stays due
                        // for the next visit.
                        if (msgText==null || msgText.length()==0) {
                            return;
                        }

                            /* update last banner date */
                        try {
                            repository.open();
                            // The time is saved before the alert appears, so the banner counts as
                            // shown even if the alert is dismissed at once.
                            repository.saveNote(menuController.getTable().getId(), "SYS_BANNER", Utils.formatDateTime(new Date()));
                        } catch (ParseException exc) {
                            /* ignore invalid date */
                        } catch (Exception exc) {
                            Log.e("CategoriesActivity", exc.getMessage(), exc);
                        }
                        finally {
                            repository.close();
                        }

                        msgTitle = menuController.getTable().getName();
                    }
                    else {
                        return;
                    }
                }
                else if (!menuController.getTable().isTakeAwayEnabled()) {
                        /* no table number: show warning text */
                    msgText = menuController.getTexts().getNotAvailableLabel();
                    if (msgText == null || msgText.length() == 0) {
                        return;
                    }
                    msgTitle = getResources().getString(R.string.warning);
                }
                else {
                    // Take-away enabled without a table number follows the same banner rule as the
                    // branch with a table number.
                    now = new Date();
                    Repository repository = DataController.getInstance(this);
                    try {
                        repository.open();
                        String sysBanner = repository.getNotes(menuController.getTable().getId()).get("SYS_BANNER");
                        lastBannerDate = Utils.parseDate(sysBanner, Utils.DATE_TIME_PATTERN);
                    }
                    catch (ParseException exc) {
                        lastBannerDate = null;
                    }
                    catch (Exception exc) {
                        Log.e("CategoriesActivity", exc.getMessage(), exc);
                    }
                    finally {
                        repository.close();
                    }
                    if (lastBannerDate==null || lastBannerDate.getTime()+(menuController.getTable().getMsgReplayHours())*3600*1000 < now.getTime()) {
                        msgText = menuController.getTexts().getTableMenuLabel();
                        if (msgText == null || msgText.length() == 0) {
                            return;
                        }

                            /* update last banner date */
                        try {
                            repository.open();
                            repository.saveNote(menuController.getTable().getId(), "SYS_BANNER", Utils.formatDateTime(new Date()));
                        } catch (ParseException exc) {
                            /* ignore invalid date */
                        } catch (Exception exc) {
                            Log.e("CategoriesActivity", exc.getMessage(), exc);
                        }
                        finally {
                            repository.close();
                        }

                        msgTitle = menuController.getTable().getName();
                    }
                    else {
                        return;
                    }
                }

                // Reached only from the branches that set both the title and the text; every other
                // path has already returned.
                Utils.showAlert(msgTitle, msgText, this);
            }
        }
        else {

                /* show wifi panel if enabled for the place */
                if (menuController.getTable().hasWifiSsid()) {
                    String message = menuController.getTexts().getWifiLabel();
                    Utils.showLocationSettingsDialog(this, getResources().getString(R.string.msg_dialog_wifi_title), message, Settings.ACTION_WIFI_SETTINGS);
                }

                if (menuController.getTable().isTableServiceDisabled()) {
                    Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.msg_place_tavserv_disabled), this);
                }

                /* show welcome message to customer */
                Date now = new Date();
                Repository repository = DataController.getInstance(this);
                try {
                    repository.open();
                    String sysBanner = repository.getNotes(menuController.getTable().getId()).get("SYS_BANNER");
                    lastBannerDate = Utils.parseDate(sysBanner, Utils.DATE_TIME_PATTERN);
                }
                catch (ParseException exc) {
                    lastBannerDate = null;
                }
                catch (Exception exc) {
                    Log.e("CategoriesActivity", exc.getMessage(), exc);
                }
                finally {
                    repository.close();
                }
                // Same replay rule as the banner branches. Here the time is saved only when a
                // message is dismissed or a web message returns, not before showing.
                if (lastBannerDate==null || lastBannerDate.getTime()+(menuController.getTable().getMsgReplayHours())*3600*1000 < now.getTime()) {
                    messages = new ArrayList<String>();
                    for (String message : menuController.getTexts().getMsgLines()) {
                        if (message!=null && message.length()>0) {
                            messages.add(message);
                        }
                    }

                    String footer = menuController.getTexts().getConsLabel();
                    if (footer!=null && footer.length()>0) {
                        messages.add(footer);
                    }

                    /* show messages */
                    messageIndex=0;
                    messageListener = new MessageDialogListener(this);
                    if (messages.size()>messageIndex) {
                        String message = messages.get(messageIndex);
                        messageIndex++;

                            /* check if message is link */
                        if (message.toLowerCase().startsWith("http://") || message.toLowerCase().startsWith("https://")) {
                            Intent intent = new Intent(this, WebMessageActivity.class);
                            intent.putExtra("EXTRA_WEBMSG_TITLE", menuController.getTable().getName());
                            intent.putExtra("EXTRA_WEBMSG_URL", message);
                            startActivityForResult(intent, 900);
                        }
                        else {
                            Utils.showNeutralDialog(menuController.getTable().getName(), message, this, messageListener);
                        }
                    }
                }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 900) {
            AppController controller = AppController.getInstance();
            MenuController menuController = controller.getOrderFlow();

            /* display next message */
            if (messages.size() > messageIndex) {
                String message = messages.get(messageIndex);
                messageIndex++;

                /* check if message is link */
                if (message.toLowerCase().startsWith("http://") || message.toLowerCase().startsWith("https://")) {
                    Intent intent = new Intent(this, WebMessageActivity.class);
                    intent.putExtra("EXTRA_WEBMSG_TITLE", menuController.getTable().getName());
                    intent.putExtra("EXTRA_WEBMSG_URL", message);
                    startActivityForResult(intent, 900);
                }
                else {
                    Utils.showNeutralDialog(menuController.getTable().getName(), message, this, messageListener);
                }

            }

                /* update last banner date */
            Repository repository = DataController.getInstance(this);
            try {
                repository.open();
                repository.saveNote(menuController.getTable().getId(), "SYS_BANNER", Utils.formatDateTime(new Date()));
            } catch (Exception exc) {
                Log.e("CategoriesActivity", exc.getMessage(), exc);
            }
            finally {
                repository.close();
            }
        }
    }

    private void debounceTaps() {
        // Taps are checked by the onTap handlers. The Handler is created on the main thread, so
        // the runnable that re-enables them runs there 3000 ms later.
        tapEnabled = false;
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                tapEnabled = true;
            }
        }, 3000);
    }


    /**
     * Fetches the minimum app version in the background and, if the installed build number is
     * lower, disables the list and shows a dialog whose button opens the store.
     */
    private class AppVersionCheckTask extends AsyncTask<Void, Void, String> {

        private Activity activity;

        AppVersionCheckTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                AppController controller = AppController.getInstance();
                // A null reply throws on toLowerCase and lands in the catch, which also returns
                // null.
                String serverVersion = controller.fetchAppVersion();

                    /* ignore server error */
                if (serverVersion.toLowerCase().contains("exception")) {
                    return null;
                }
                else {
                    return serverVersion;
                }
            }
            catch (Exception exc) {
                Log.e("CategoriesActivity", exc.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String serverVersion) {

            if (serverVersion!=null && serverVersion.length() > 0) {
                /* check for valid update */
                String localVers = Utils.getAppVersion(activity);

                // Both values start at 0. If the local parse fails, neither changes and no prompt
                // appears.
                int local = 0;
                int server = 0;
                try {
                    // Compares only the number after the first 'b'. Example: local "1.4b37"
                    // against server "1.4b40" gives 37 < 40 and asks for an update.
                    local = Integer.parseInt(localVers.split("b")[1]);
                    server = Integer.parseInt(serverVersion.split("b")[1]);
                } catch (Exception exc) {
                    Log.e("CategoriesActivity", exc.getMessage(), exc);
                }
                if (local < server) {
                    /* update app before use */
                    disableList();
                    Utils.showNeutralDialog(activity.getResources().getString(R.string.app_update_title),
                            activity.getResources().getString(R.string.app_update_message_stop), activity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    /* open store page */
                                    final String appPackageName = activity.getPackageName();
                                    try {
                                        // The market scheme opens the store app; if no app handles
                                        // it, the same page opens as a web URL.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });
                }
            }
            else {
                Log.e("CategoriesActivity", "CheckAppVersionTask return null or empty");
            }
        }
    }

    /**
     * One instance, created in showPlaceMessages, is reused for every text dialog in the chain.
     * Each click shows the next message, if any, and rewrites the last-shown time.
     */
    private class MessageDialogListener implements DialogInterface.OnClickListener {

        private Activity activity;

        MessageDialogListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            AppController controller = AppController.getInstance();
            MenuController menuController = controller.getOrderFlow();

            /* display next message */
            if (messages.size() > messageIndex) {
                String message = messages.get(messageIndex);
                messageIndex++;

                /* check if message is link */
                if (message.toLowerCase().startsWith("http://") || message.toLowerCase().startsWith("https://")) {
                    Intent intent = new Intent(activity, WebMessageActivity.class);
                    intent.putExtra("EXTRA_WEBMSG_TITLE", menuController.getTable().getName());
                    intent.putExtra("EXTRA_WEBMSG_URL", message);
                    // Started from the listener's activity, so the result reaches
                    // onActivityResult, which continues the chain.
                    activity.startActivityForResult(intent, 900);
                }
                else {
                    Utils.showNeutralDialog(menuController.getTable().getName(), message, activity, messageListener);
                }
            }

                /* update last banner date */
            Repository repository = DataController.getInstance(activity);
            try {
                repository.open();
                // The time is rewritten on each dismissal, including the last, so the replay
                // interval counts from the latest message closed.
                repository.saveNote(menuController.getTable().getId(), "SYS_BANNER", Utils.formatDateTime(new Date()));
            } catch (Exception exc) {
                Log.e("CategoriesActivity", exc.getMessage(), exc);
            }
            finally {
                repository.close();
            }
        }
    }


    /**
     * Stores the current table in the repository off the main thread. Failures are only logged,
     * and nothing reads the result.
     */
    private class PlacePreloadTask extends AsyncTask<Void, Void, Void>  {

        private Activity activity;
        private Table place;

        PlacePreloadTask(Activity activity, Table place) {
            this.activity = activity;
            this.place = place;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Repository repository = DataController.getInstance(activity);
                repository.savePlace(place);
            } catch (Exception exc) {
                Log.e("CategoriesActivity", exc.getMessage(), exc);
            }
            return null;
        }
    }


    /**
     * Reads the server's menu version for this place in the background. Any failure returns null,
     * which is only logged.
     */
    private class MenuVersionCheckTask extends AsyncTask<Void, Void, Integer> {

        private Activity activity;
        private Table place;

        MenuVersionCheckTask(Activity activity, Table place) {
            this.activity = activity;
            this.place = place;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                ApiClient apiClient = ApiClient.getInstance();

                // The reply from the API client is parsed by ResponseParser, and only its version
                // number is kept.
                return ResponseParser.parseVersion(apiClient.getMenuVersion(place.getId())).getVersion();
            } catch (Exception exc) {
                Log.e("CategoriesActivity", exc.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer serverVersion) {
            if (serverVersion!=null) {
                // getVersion() holds the menu version this place was loaded with. Any higher server
                // version triggers the update warning, which closes this screen.
                int uvm = place.getVersion();
                try {
                    if (serverVersion > uvm) {
                        /* notify that place data must be updated */
                        new Handler(activity.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                CategoriesActivity.this.showUpdateWarning();
                            }
                        });
                    }
                } catch (Exception exc) {
                    Log.e("CategoriesActivity", exc.getMessage(), exc);
                }
            }
            else {
                Log.e("CategoriesActivity", "CheckMenuVersionTask return null or empty");
            }
        }
    }


    /**
     * Confirms leaving with products in the order. Only the positive button acts; other buttons
     * leave the screen and the order as they are.
     */
    private class ExitDialogListener implements DialogInterface.OnClickListener {
        private Activity activity;

        ExitDialogListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Leaving finishes the activity and stops location updates, like onBackPressed does
            // with an empty order.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                /* goto Locali */
                activity.finish();

                /* stop gps */
                LocationTracker locationTracker = LocationTracker.getInstance();
                if (locationTracker != null) {
                    locationTracker.stopUpdates();
                }
            }
        }
    }


    /**
     * One task per category. It reads the image from the repository in the background and stores a
     * non-null result in the shared cache, then refreshes the adapter only if active is still
     * true.
     */
    private class BitmapLoadTask extends AsyncTask<Void, Void, Integer> implements Callback {

        private Repository database;
        private Category category;
        private Map<Category, Bitmap> bitmapCache;
        private boolean active;

        BitmapLoadTask(Repository database, Category category, Map<Category, Bitmap> bitmapCache, boolean active) {
            this.database = database;
            this.category = category;
            this.bitmapCache = bitmapCache;
            this.active = active;
        }

        @Override
        public void onAction() {
            // Called through cancelPendingTasks from main-thread handlers, and onPostExecute also
            // runs on the main thread, so the flag is not read and written at the same time.
            active = false;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            try {

                Bitmap bitmap = database.loadCategoryImage(category);

                // A null image is not stored, so the adapter finds no entry for that category.
                if (bitmap != null) {
                    bitmapCache.put(category, bitmap);
                }
            } catch (Exception exc) {
                Log.e("CategoriesActivity", exc.getMessage(), exc);
            }

            // Returns 1 in every case, errors included; onPostExecute does not read the value.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // active is false either from construction, for every second category but the last,
            // or after onAction on a user action.
            if (active) {
                CategoriesActivity.this.adapter.notifyDataSetChanged();
            }
        }
    }
}
