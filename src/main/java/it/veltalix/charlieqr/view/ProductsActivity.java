package it.veltalix.charlieqr.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.Roles;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.Item;
import it.veltalix.charlieqr.menu.Dish;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.OrderUtils;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.util.BaseListAdapter;
import it.veltalix.charlieqr.util.ImageDataException;
import it.veltalix.charlieqr.util.SwipeGestureListener;
import it.veltalix.charlieqr.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A full screen Activity to manage products of the menu.
 * This runs in info mode or in order mode depending from the current order and
 * the currently associated Table to the account role.
 */
public class ProductsActivity extends Activity implements 
    ListView.OnItemClickListener {
    
    /** The controller of the menu data and of the order status */
    private MenuController menuController;
    
    /** The projection of the list of products of the menu (page) */
    private List<Menu> products;
    
    /** The current index of the current product in the list of products */
    private int currentIndex;
    
    /** The list of available options for the selected product */
    private List<Dish> options;
    
    /** The custom adapter for the option list view */
    private OptionRowAdapter optionAdapter;
    
    /** The count of the current product in the order */
    private TextView countView;
    
    /** The label for the absence of product image */
    private TextView notFoundView;
    
    /** The label that shows the description of the product */
    private TextView descView;
    
    /** The label that shows the price of the product */
    private TextView priceView;
    
    /** The list of options */
    private ListView variantList;
    
    /** The ImageView used to show the image of the product */
    private ImageView imageView;
    
    /** The selector to show or hide the image view */
    private View imageSelector;
    
    /** The webview used to show the scheda of the product */
    private WebView schedaView;
    
    /** The selector of the web view to show or hide the scheda */
    private View schedaSelector;
    
    /** The gesture detector used with the image view */
    private GestureDetector imageGestures;
    
    /** The gesture detector used with the product card */
    private GestureDetector schedaGestures;
    
    /** The progress bar loading of image with spinning */
    private ProgressBar loadingBar;
    
    /** The image width taken from the imageView object (if loaded) */
    private float imageWidth;
    
    /** The image height taken from the imageView object (if loaded) */
    private float imageHeight;
    
    /**
     * Creates a new activity with the list of products of the menu.
     * 
     * @param savedInstanceState The saved state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        // -1 marks the image size as not yet measured. ImageLoadTask then uses 250x250, and the
        // layout listener below fills in the real size once.
        imageWidth = -1;
        imageHeight = -1;
        ActionBar ab = this.getActionBar();
        if (ab != null) {
            ab.hide();
        }
        
        menuController = AppController.getInstance().getOrderFlow();
        
        products = menuController.getMenus();
        // -1 means no product is shown yet. initViews either replaces it with the index of the
        // controller's current menu or calls showNextProduct, which moves it to 0.
        currentIndex = -1;
        // Initiates gesture listeners for image and file
        initGestures();
        // Initiates the activity widgets with default values and behaviors
        initViews();
    }

    /**
     * Enables both gestures to be captured from the layouts.
     */
    private void initGestures() {
        imageGestures = new GestureDetector(this, new ImageSwipeListener());
        schedaGestures = new GestureDetector(this, new SchedaSwipeListener());
    }
    
    /**
     * Inits all the components in the activity overview.
     */
    private void initViews() {
        // Gets the layout of the activity and sets its gesture listener
        RelativeLayout productLayout = findViewById(R.id.layut_prod);
        productLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The return value of the image detector decides whether the layout consumes the
                // touch.
                return imageGestures.onTouchEvent(event);
            }
        });
        schedaView = findViewById(R.id.prod_scheda);
        schedaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = schedaGestures.onTouchEvent(event);
                Log.d("ProductsActivity", "result is " + result);
                // Always returns false so the WebView still receives every event for scrolling and
                // links, while the scheda detector only observes the same stream.
                return false;
            }
        });
        // Sets the custom web client
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, 
                    WebResourceRequest request) {
                // Returning false makes the WebView load followed links itself rather than handing
                // them to another app.
                return false;
            }
        };
        schedaView.setWebViewClient(client);
        
        MenuController controller = AppController.getInstance().getOrderFlow();
        controller.getTable();
        Order order = AppController.getInstance().getOrder();
        // Options buttons of the controls at bottom
        ImageButton bINC = findViewById(R.id.btn_prod_inc);
        // A long press shows help text instead of changing the order.
        bINC.setOnLongClickListener(new HelpLongClickListener(ProductsActivity.this, HelpAction.ADD));
        ImageButton bDEC = findViewById(R.id.btn_prod_dec);
        bDEC.setOnLongClickListener(new HelpLongClickListener(ProductsActivity.this, HelpAction.DEL));
        ImageButton bCART = findViewById(R.id.btn_prod_cart);
        
        // INC/DEC buttons are enabled only with a table number or an allowed order
        // The order controls are hidden when the menu is not loaded. They are also hidden when the
        // order has no table number (0 or less) and OrderUtils does not allow it for the table.
        // Because of short-circuiting, the order is not consulted when the menu is not loaded.
        if (!controller.isOrderingEnabled() ||
           (order.getTavNum() <= 0 
        	   && !OrderUtils.isAllowedFor(order, controller.getTable(), true))) {
            bINC.setVisibility(View.INVISIBLE);
            bDEC.setVisibility(View.INVISIBLE);
            bCART.setVisibility(View.INVISIBLE);
        }
        else {
            bINC.setVisibility(View.VISIBLE);
            bDEC.setVisibility(View.VISIBLE);
            bCART.setVisibility(View.VISIBLE);
        }
        
        ImageButton bOPT = findViewById(R.id.btn_prod_goto_var);
        bOPT.setOnLongClickListener(new HelpLongClickListener(ProductsActivity.this, HelpAction.VAR));
        
        // Widgets initialization
        notFoundView = findViewById(R.id.txt_prod_not_found);
        countView = findViewById(R.id.txt_prod_count);
        descView = findViewById(R.id.txt_prod_desc);
        priceView = findViewById(R.id.txt_prod_price);
        variantList = findViewById(R.id.list_prod_var_obb);
        imageView = findViewById(R.id.prod_image);
        ViewTreeObserver vto = imageView.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override 
            public void onGlobalLayout() { 
                // Only the first layout pass is recorded, because later passes see a value of 0 or
                // more and skip the update. A first measurement of 0 is therefore kept as 0.
                if (imageWidth < 0) {
                    imageWidth = imageView.getWidth();
                }
                if (imageHeight < 0) {
                    imageHeight = imageView.getHeight();
                }
            }
        });
        imageSelector = findViewById(R.id.btn_prod_image_sel);
        schedaSelector = findViewById(R.id.btn_prod_scheda_sel);
        loadingBar = findViewById(R.id.prod_loading);
        
        ImageButton btnCamera = findViewById(R.id.btn_prod_camera);
        ImageButton btnEdit = findViewById(R.id.btn_prod_edit);
        
        // Edit buttons are active only for a session that is not a plain user
        // and that owns the table
        Item sess = AppController.getInstance().getSession();
        // Camera and edit buttons require a session whose role is not USER and whose user id
        // equals the table owner id. Without a session both are hidden.
        if (sess != null && sess.getType() != Roles.Role.USER
            && sess.getId() == controller.getTable().getId()) {
            btnCamera.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.VISIBLE);
        }
        else {
            btnCamera.setVisibility(View.INVISIBLE);
            btnEdit.setVisibility(View.INVISIBLE);
        }
        
        variantList.setOnItemClickListener(this);

        // Gets the product to show (if available) or shows the first item
        if (controller.getSelectedCategory() != null 
            && controller.getCurrentMenu() != null) {
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).getId() == controller.getCurrentMenu().getId()) {
                    currentIndex = i;
                    break;
                }
            }
        }
        // Stepping forward from -1 lands on index 0 and also records that menu on the controller.
        // The found-index path only redraws, because the controller already holds that menu.
        if (currentIndex < 0) {
            showNextProduct();
        }
        else {
            showCurrentProduct();
        }
        
        // The badge sums quantities, not lines. Two order products with quantities 2 and 3 show
        // "5", and a total of 0 hides the badge.
        int count = 0;
        for (Product p : AppController.getInstance().getOrder().getProducts()) {
            count += p.getQta();
        }
        
        TextView noticeLabel = findViewById(R.id.badge_notification_cart);
        if (count > 0) {
            noticeLabel.setVisibility(View.VISIBLE);
            noticeLabel.setText("" + count);
        }
        else {
            noticeLabel.setVisibility(View.GONE);
        }
        
    }
    /**
     * Shows the next product in the list.
     */
    private void showNextProduct() {
        // At the last product nothing changes, but the arrows are still refreshed below.
        if (currentIndex + 1 < products.size()) {
            currentIndex++;
            Menu m = products.get(currentIndex);
            // Records the shown menu on the controller before drawing. onBackPressed clears the
            // same selection and actionGotoOptions sets it again.
            menuController.selectMenu(m);
            showProduct(m);
        }
        ImageButton prevButton = findViewById(R.id.btn_prod_prev);
        ImageButton nextButton = findViewById(R.id.btn_prod_next);
        // Arrow rule shared by all three show methods: prev is hidden at index 0, next is hidden
        // at the last index or when there is at most one product. With 3 products: index 0 shows
        // next only, index 1 shows both, index 2 shows prev only.
        if (currentIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
            if (products.size() <= 1) {
                nextButton.setVisibility(View.INVISIBLE);
                return;
            }
        }
        else {
            int last = products.size() - 1;
            prevButton.setVisibility(View.VISIBLE);
            if (currentIndex >= last) {
                nextButton.setVisibility(View.INVISIBLE);
                return;
            }
        }
        nextButton.setVisibility(View.VISIBLE);
    }
    /**
     * Shows the current product in all the widgets of the layout.
     */
    private void showCurrentProduct() {
        // The index already matches the controller's current menu, so it is not selected again.
        Menu m = products.get(currentIndex);
        showProduct(m);
        ImageButton prevButton = findViewById(R.id.btn_prod_prev);
        ImageButton nextButton = findViewById(R.id.btn_prod_next);
        if (currentIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
            if (products.size() <= 1) {
                nextButton.setVisibility(View.INVISIBLE);
                return;
            }
        }
        else {
            int last = products.size() - 1;
            prevButton.setVisibility(View.VISIBLE);
            if (currentIndex >= last) {
                nextButton.setVisibility(View.INVISIBLE);
                return;
            }
        }
        nextButton.setVisibility(View.VISIBLE);
    }
    /**
     * Shows the previous product in the list.
     */
    private void showPreviousProduct() {
        // At the first product nothing changes, but the arrows are still refreshed below.
        if (currentIndex - 1 >= 0) {
            currentIndex--;
            Menu m = products.get(currentIndex);
            menuController.selectMenu(m);
            showProduct(m);
        }
        ImageButton prevButton = findViewById(R.id.btn_prod_prev);
        ImageButton nextButton = findViewById(R.id.btn_prod_next);
        if (currentIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
            if (products.size() <= 1) {
                nextButton.setVisibility(View.INVISIBLE);
                return;
            }
        }
        else {
            int last = products.size() - 1;
            prevButton.setVisibility(View.VISIBLE);
            if (currentIndex >= last) {
                nextButton.setVisibility(View.INVISIBLE);
                return;
            }
        }
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a scheda in its label widget.
     * @param html The scheda source html of the product.
     * @param autoSwitch If avaialble switches to image view
     */
    private void onSchedaLoaded(String html, boolean autoSwitch) {
        // A null result starts or ends a fallback chain. With autoSwitch false the request came
        // straight from the user or an image miss, so an image load is retried with autoSwitch
        // true. With autoSwitch true both sources have already failed, so the not-found label is
        // shown and the chain stops. Worst case from actionShowImage: image(false) → scheda(false)
        // → image(true) → scheda(true) → not found, which is four tasks.
        if (html == null) {
            if (!autoSwitch) {
                // Shows image if scheda unavailable
                loadImage(true);
            }
            else {
                loadingBar.setVisibility(View.INVISIBLE);
                notFoundView.setVisibility(View.VISIBLE);
                imageSelector.setVisibility(View.VISIBLE);
                schedaSelector.setVisibility(View.INVISIBLE);
            }
        }
        else {
            schedaView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            schedaView.setVisibility(View.VISIBLE);
            notFoundView.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
            imageSelector.setVisibility(View.INVISIBLE);
            schedaSelector.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows the image of the product in its image widget.
     * @param bitmap The loaded bitmap for the product
     * @param autoSwitch If available shows scheda
     */
    private void onImageLoaded(Bitmap bitmap, boolean autoSwitch) {
        // A missing image falls back to the scheda with the same autoSwitch flag. This and the
        // null branch of onSchedaLoaded pass control back and forth until one source yields
        // content or both have been tried with autoSwitch true.
        if (bitmap == null) {
            // Falls back to the scheda if the image is unavailable
            loadScheda(autoSwitch);
        }
        else {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            notFoundView.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
            imageSelector.setVisibility(View.VISIBLE);
            schedaSelector.setVisibility(View.INVISIBLE);
        }
    }

    
    /**
     * Shows a product with title, count and related options in order mode.
     * The product is retrieved also using the controller that should contain
     * relations between Product and Dish present in the current Menu list.
     * @param m The product to show.
     */
    private void showProduct(Menu m) {
        descView.setText(m.toString());
        // Carica immagine del prodotto se disponibile
        actionShowImage(imageView);
        // Get current options list
        MenuController flow = AppController.getInstance().getOrderFlow();
        // Retrieves the options from the current controller
        options = flow.getItemsOf(flow.getSelectedCategory(), m, true);
        // Set adapter accordingly
        optionAdapter = new OptionRowAdapter(ProductsActivity.this, 
                R.layout.listview_opt_mandatory_item_row, options);
        variantList.setAdapter(optionAdapter);
        ImageButton btnVar = findViewById(R.id.btn_prod_goto_var);
        List<Dish> vars = flow.getItemsOf(flow.getSelectedCategory(), m, false);
        // The variants button is visible only when that second list is non-empty.
        if (vars.size() > 0) {
            btnVar.setVisibility(View.VISIBLE);
        }
        else {
            btnVar.setVisibility(View.INVISIBLE);
        }
        refreshCart();
    }
    
    /**
     * Updates the count of the current product in the cart.
     */
    private void refreshCart() {
        Order order = AppController.getInstance().getOrder();
        // currentIndex must point into products here. Every caller runs after a product has been
        // shown.
        Menu m = products.get(currentIndex);
        if (order != null && m != null) {
            int prodCount = OrderUtils.countOf(m, order);
            if (prodCount > 0) {
                countView.setText("" + prodCount);
            }
            else {
                countView.setText("");
            }
            double prodPrice = OrderUtils.totalPriceOf(m, order);
            // Case of products not present in the order
            if (prodPrice == -1) {
                prodPrice = m.getPrice();
            }
            priceView.setText(Utils.formatCurrency(prodPrice));
        }
        else {
            countView.setText("");
            priceView.setText("0");
        }
        // Counts the items in the order
        int count = 0;
        if (order != null) {
            for (Product p : order.getProducts()) {
                count += p.getQta();
            }
        }
        
        TextView noticeLabel = findViewById(R.id.badge_notification_cart);
        if (count > 0) {
            noticeLabel.setVisibility(View.VISIBLE);
            noticeLabel.setText("" + count);
        }
        else {
            noticeLabel.setVisibility(View.GONE);
        }
    }
    /**
     * Removes the current product from the cart.
     * If a order is not present in the management system no action will be
     * performed.
     * 
     * @param view The widget that executed the event
     */
    public void actionDecProd(View view) {
        Order order = AppController.getInstance().getOrder();
        Menu m = products.get(currentIndex);
        if (order != null && m != null) {
            // With no option row selected the plain item is removed. Otherwise the customized
            // entry built from only the selected option is removed, mirroring how actionIncProd
            // adds it.
            int pos = optionAdapter.getSelectedPosition();
            if (pos < 0) {
                OrderUtils.removeItem(m, order);
            }
            else {
                List<Dish> obblig = new ArrayList();
                obblig.add(options.get(optionAdapter.getSelectedPosition()));
                OrderUtils.removeCustomized(m, obblig, new ArrayList<>(), order);
            }
        }
        else {
            Log.e("ProductsActivity", "Nessun ordine creato con procedura attiva di ordine in prodotti");
        }
        refreshCart();
    }
    
    /**
     * Opens the options of the current product with the selected option line.
     * 
     * @param view The widget that executed the event
     */
    public void actionGotoOptions(View view) {
        AppController.getInstance().getOrderFlow().selectMenu(products.get(currentIndex));
        Intent intent = new Intent(this, OptionsActivity.class);
        // MOID is passed only when an option row is selected, so OptionsActivity receives no id
        // otherwise.
        if (optionAdapter.getSelectedPosition() >= 0)
            intent.putExtra("MOID", options.get(optionAdapter.getSelectedPosition()).getId());
        startActivity(intent);
    }
    
    /**
     * Inserts the current product in the cart.
     * If a order is not present in the management system no action will be
     * performed.
     * 
     * @param view The widget that executed the event
     */
    public void actionIncProd(View view) {
        Order order = AppController.getInstance().getOrder();
        // Location settings if needed
        if (!menuController.getTable().getLoginType().equals("none")) {
            Utils.checkLocationSettings(this, false);
        }
        Menu m = products.get(currentIndex);
        if (order != null && m != null) {
            // With no option row selected the plain item is added. Otherwise a customized entry
            // with the selected option and an empty second list is added, which actionDecProd
            // removes the same way.
            int pos = optionAdapter.getSelectedPosition();
            if (pos < 0) {
                OrderUtils.addItem(m, order);
            }
            else {
                List<Dish> obblig = new ArrayList();
                obblig.add(options.get(optionAdapter.getSelectedPosition()));
                OrderUtils.addCustomized(m, obblig, new ArrayList<Dish>(), order);
            }
        }
        else {
            Log.e("ProductsActivity", "Nessun ordine creato con procedura attiva di ordine in prodotti");
        }
        refreshCart();
    }
    
    /**
     * Opens the edit product activity to modify the properties of the product.
     * 
     * @param view The widget that executed the action
     */
    public void actionOpenEditProduct(View view) {
        Intent intent = new Intent(this, ProdEditActivity.class);
        intent.putExtra("PID", products.get(currentIndex).getId());
        this.startActivity(intent);
    }
    
    /**
     * Opens the order activity. 
     * 
     * @param view The widget that executed the action
     */
    public void actionOpenOrder(View view) {
        // This flag makes onResume leave this screen when the user comes back from OrderActivity.
        // While it stays set, the product screen is never redrawn on resume.
        AppController.getInstance().setOfflineMode(true);
        Intent intent = new Intent(this, OrderActivity.class);
        this.startActivity(intent);
    }
    /**
     * Shows an overlay view with the details of the product.
     * @param view The widget that executes the action
     */
    public void actionShowDetails(View view) {
        // Lists informations on the product
        String details = OrderUtils.describeItem(
                products.get(currentIndex), AppController.getInstance().getOrder(),
                AppController.getInstance().getOrderFlow());
        // An empty description shows no alert.
        if (details.length() > 0) {
            Utils.showAlert(this.getResources().getString(R.string.info), 
                    details, this);
        }
    }
    /**
     * Shows the image of the product in place of the scheda
     * @param view The element that has generated the event
     */
    public void actionShowImage(View view) {
        loadImage(false);
    }
    /**
     * Shows the scheda of the product in place of the image
     * @param view The element that has generated the event
     */
    public void actionShowScheda(View view) {
        loadScheda(false);
    }
    /**
     * Shows a dialog with the options to take or choose the picture for a
     * product.
     * 
     * @param view The widget that generated the event
     */
    public void actionTakePictures(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 
                AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(this.getResources().getString(R.string.prod_edit_img));
        builder.setMessage(this.getResources().getString(R.string.prod_edit_sel));
        builder.setPositiveButton(this.getResources().getString(R.string.prod_edit_take),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Without an app that handles image capture, the dialog closes and nothing
                // happens.
                if (photo.resolveActivity(getPackageManager()) != null) {
                    DataController data = DataController.getInstance(ProductsActivity.this);
                    File photoFile = data.getPhotoFile();
                    if (photoFile != null) {
                        // The provider authority must match the one used in onActivityResult,
                        // where the same cache target is opened again to read the photo back.
                        Uri u = FileProvider.getUriForFile(
                                ProductsActivity.this, 
                                "it.veltalix.charlieqr.android.fileprovider", 
                                photoFile); 
                        photo.putExtra(MediaStore.EXTRA_OUTPUT, u);
                        // Request codes 100 (camera) and 101 (gallery) must match the branches in
                        // onActivityResult.
                        startActivityForResult(photo, 100);
                    }
                }
            }
        });
        builder.setNeutralButton(this.getResources().getString(R.string.prod_edit_lib),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent gallery = new Intent(Intent.ACTION_PICK, 
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(gallery, 101);
            }
        });
        builder.setNegativeButton(this.getResources().getString(R.string.msg_dialog_btn_cancel), 
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(true);
        builder.show();
    }
    /**
     * Callback from taking a picture or image from gallery.
     * @param requestCode The provided code of the related request
     * @param resultCode The result of the request
     * @param data The data of the request, it may contain the payload bytes
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, a cancelled result or an undecodable picture leaves bmp null and
        // ends in the read/write error toast below.
        DataController dataController = DataController.getInstance(this);
        Bitmap bmp = null;
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                try {
                    // Gets the uri of the photo
                    Uri u = FileProvider.getUriForFile(
                            this, 
                            "it.veltalix.charlieqr.android.fileprovider", 
                            dataController.getPhotoFile()); 
                    // Copy the picture and add to product
                    InputStream in = getContentResolver().openInputStream(u);
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (FileNotFoundException ex) {
                    Utils.showToast(this.getResources().getString(
                            R.string.err_camera_image_not_found), this, 5000);
                } catch (Exception ex) {
                    Log.e("ProductsActivity", ex.getMessage(), ex);
                }
            }
        }
        else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri u = data.getData();
                    InputStream in = getContentResolver().openInputStream(u);
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    try {
                        // Copies the picked image to the image file
                        FileOutputStream out = new FileOutputStream(dataController.getPhotoFile());
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                    catch (Exception ex) {
                        Log.e("ProductsActivity", ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                }
            }
        }
        if (bmp != null) {
            try {
                // The decoded bitmap only confirms that a picture was obtained. The upload sends
                // the file returned by getExportFile.
                File file = dataController.getExportFile();
                final Menu m = products.get(currentIndex);
                // Create the new upolad task
                new ImageUploadTask(new Handler(), 
                        ProductsActivity.this, m, file).execute();
                // Sets visibility of the widgets for refresh
                imageView.setVisibility(View.INVISIBLE);
                notFoundView.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                imageSelector.setVisibility(View.VISIBLE);
                schedaSelector.setVisibility(View.INVISIBLE);
                schedaView.setVisibility(View.INVISIBLE);
            } catch (FileNotFoundException ex) {
                String err = this.getResources().getString(
                        R.string.err_camera_image_not_found);
                Utils.showToast(err, this, 5000);
            } catch (ImageDataException ex) {
                String err = this.getResources().getString(
                        R.string.err_camera_enc_image_data);
                Utils.showToast(err, ProductsActivity.this, 5000);
            } catch (IOException ex) {
                String err = this.getResources().getString(
                        R.string.err_camera_rw_image_data);
                Utils.showToast(err, ProductsActivity.this, 5000);
            }
        }
        else {
            String err = this.getResources().getString(
                R.string.err_camera_rw_image_data);
            Utils.showToast(err, this, 5000);
        }
    }
    
    /**
     * Clears the selected menu before going back.
     */
    @Override
    public void onBackPressed() {
        // Clears the controller's selected menu before leaving, so no product stays selected after
        // this screen closes.
        AppController.getInstance().getOrderFlow().selectMenu(null);
        super.onBackPressed();
    }
    
    /**
     * Goes back if the controller requires it, otherwise refreshes the cart.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // In offline mode the screen goes back at once, which also clears the controller's
        // selected menu through onBackPressed.
        if (AppController.getInstance().isOfflineMode()) {
            onBackPressed();
        }
        else {
            refreshCart();
        }
    }
    
    /**
     * Shows the next product.
     * @param view The widget that executed the event
     */
    public void onNext(View view) {
        showNextProduct();
    }
    /**
     * Shows the previous product.
     * @param v The widget that executed the event
     */
    public void onPrevious(View v) {
        showPreviousProduct();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the already selected row leaves the selection unchanged.
        if (position != optionAdapter.getSelectedPosition()) {
            optionAdapter.setSelectedPosition(position);
        }
    } 
    
    /**
     * Adapter to fill option rows with decorations on selected options.
     * When no option is selected, the first option associated to the product
     * is selected automatically.
     */
    private class OptionRowAdapter extends BaseListAdapter<Dish> {
        /**
         * The resource id is the row layout inflated for each option.
         */
        OptionRowAdapter(Context context, int textViewResourceId,
                                List<Dish> objects) {
            super(context, textViewResourceId, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            RowHolder holder;
            if(row == null) {
                LayoutInflater inflater = 
                        ((Activity)context).getLayoutInflater();
                row = inflater.inflate(resourceId, parent, false);
                
                holder = new RowHolder();
                holder.nameView = row.findViewById(R.id.list_row_text);
                holder.priceView = row.findViewById(R.id.list_row_price_con);
                holder.layout = row.findViewById(R.id.list_row_layout);
                row.setTag(holder);
            }
            else {
                holder = (RowHolder) row.getTag();
            }
            // Both branches set all colors because rows are recycled, and a reused row would
            // otherwise keep the highlight of its previous position.
            if (selectedPosition != -1 && position == selectedPosition) {
                holder.layout.setBackgroundColor(context.getResources().getColor(R.color.list_selection));
                holder.nameView.setTextColor(Color.WHITE);
                holder.priceView.setTextColor(Color.WHITE);
            } 
            else {
                holder.layout.setBackgroundColor(Color.WHITE);
                holder.nameView.setTextColor(Color.BLACK);
                holder.priceView.setTextColor(Color.BLACK);
            }
            // Colors are set before this guard, so with an empty list only the colors are applied.
            if (items != null && items.size() > 0) {
                Dish dish = items.get(position);
                holder.nameView.setText(dish.toString());

                Menu m = products.get(currentIndex);
                // Options with a surcharge show the combined price, and options with 0 or less
                // show none. For example, a 8.00 product with a 1.50 option shows 9.50.
                if (dish.getPriceWith() > 0) {
                    holder.priceView.setText(Utils.formatCurrency(m.getPrice() + dish.getPriceWith()));
                }
                else {
                    holder.priceView.setText("");
                }

                // While nothing is selected, the first drawn row that belongs to the selected
                // category or is associated with the product becomes selected. Later rows see a
                // non-negative selectedPosition and are not auto-selected.
                if (selectedPosition == -1) {
                    // Automatic select the option that is associated to the
                    // product even if it is not obblicatory
                    if (dish.isPreselectedInCategory(
                            // Menu currently selected
                            AppController.getInstance().getOrderFlow().
                            getSelectedCategory()) || dish.isPreselectedInMenu(m)) {
                        selectedPosition = position;
                        holder.layout.setBackgroundColor(context.getResources().getColor(R.color.list_selection));
                        holder.nameView.setTextColor(Color.WHITE);
                        holder.priceView.setTextColor(Color.WHITE);
                    }
                }
            }
            return row;
        }
    }
    /**
     * Holds the views of one row so recycled rows skip repeated findViewById lookups.
     */
    private static class RowHolder {
        public TextView nameView;
        public TextView priceView;
        public RelativeLayout layout;
    }
    
    /**
     * Listener for product swipe gestures on the layout.
     * In order to enable gesture recognition the events must be passed manually
     * to the listener and followed by the super implementation in order to
     * consume correctly the event.
     */
    final private class ImageSwipeListener extends SwipeGestureListener {  
        @Override
        protected boolean onSwipeUp() {  
            // On the layout, vertical swipes are consumed without any action.
            return true;  
        }  
        @Override
        protected boolean onSwipeLeft() {
            // A left swipe moves to the next product and a right swipe to the previous one, just
            // as on the scheda.
            showNextProduct();
            return true;  
        }  
        @Override
        protected boolean onSwipeRight() {
            showPreviousProduct();
            return true;  
        }  
        @Override
        protected boolean onSwipeDown() {
            return true;
        }  
        @Override
        public void onLongPress(MotionEvent e) {  
            super.onLongPress(e);
        }
    }
    
    /**
     * Listener for product swipe gestures on the scheda.
     * In order to enable gesture recognition the events must be passed manually
     * to the listener and followed by the super implementation in order to
     * consume correctly the event.
     */
    final private class SchedaSwipeListener extends SwipeGestureListener {  
        @Override
        protected boolean onSwipeUp() {  
            // Vertical swipes are left unclaimed here. The scheda touch listener returns false in
            // any case, so the WebView still scrolls.
            return false;  
        }  
        @Override
        protected boolean onSwipeLeft() {
            showNextProduct();
            return true;  
        }  
        @Override
        protected boolean onSwipeRight() {
            showPreviousProduct();
            return true;  
        }  
        @Override
        protected boolean onSwipeDown() {
            return false;  
        }  
        @Override
        public void onLongPress(MotionEvent e) {  
            super.onLongPress(e);
        }
    }
    
    /**
     * Shows the spinner and the image selector while the thumbnail loads. The result arrives
     * through onImageLoaded.
     */
    public void loadImage(boolean autoSwitch) {
        loadingBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        schedaView.setVisibility(View.INVISIBLE);
        notFoundView.setVisibility(View.INVISIBLE);
        imageSelector.setVisibility(View.VISIBLE);
        schedaSelector.setVisibility(View.INVISIBLE);
        // The menu is captured when the task starts, so the task keeps loading for this product
        // even if currentIndex changes before it finishes; its result is then dropped.
        final Menu m = products.get(currentIndex);
        new ImageLoadTask(new Handler(), this, m, autoSwitch).execute();
    }
    /**
     * Shows the spinner and the scheda selector while the html loads. The result arrives through
     * onSchedaLoaded.
     */
    public void loadScheda(boolean autoSwitch) {
        loadingBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        schedaView.setVisibility(View.INVISIBLE);
        notFoundView.setVisibility(View.INVISIBLE);
        imageSelector.setVisibility(View.INVISIBLE);
        schedaSelector.setVisibility(View.VISIBLE);
        final Menu m = products.get(currentIndex);
        new SchedaLoadTask(new Handler(), this, m, autoSwitch).execute();
    }

    /**
     * Task for loading the bitmap of the product image.
     */
    private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private Handler handler;
        private Activity activity;
        private Menu menu;
        private boolean autoSwitch;
        
        /**
         * checkScheda is stored as autoSwitch, which marks the second pass of the fallback chain.
         */
        public ImageLoadTask(Handler h, Activity a, Menu p, boolean checkScheda) {
            handler = h;
            activity = a;
            menu = p;
            autoSwitch = checkScheda;
        }
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bmp = null;
            // Default thumbnail size used until the ImageView has been measured. For example, a
            // view measured at 480x320 yields a 480x320 thumbnail instead of 250x250.
            int width = 250;
            int height = 250;
            if (!(imageWidth < 0))
                width = (int) imageWidth;
            if (!(imageHeight < 0))
                height = (int) imageHeight;
            try {
                DataController data = DataController.getInstance(activity);
                bmp = data.createThumbnail(menu, width, height);
            } catch (FileNotFoundException ex) {
            } catch (ImageDataException ex) {
                IOException wrap = new IOException(ex.getMessage(), ex);
            } catch (IOException ex) {
            }
            // The loadDefaultProductImage fallback runs only on the autoSwitch pass, that is, the second image
            // attempt in the fallback chain. A first attempt that finds no thumbnail returns null
            // so the scheda gets its turn first.
            if (bmp == null && autoSwitch) {
                try {
                    DataController data = DataController.getInstance(activity);
                    bmp = data.loadDefaultProductImage(menu.getPlaceId(), width, height);
                } catch (Exception ex) {
                }
            }
            return bmp;
        }
        @Override
        protected void onPostExecute(final Bitmap result) {
            // A result for a product no longer shown is dropped.
            if (menu != products.get(currentIndex)) {
                return;
            }
            // onPostExecute already runs on the thread that owns the handler, because the handler
            // was created on the UI thread in loadImage. Posting defers the update to a later
            // message instead of running it inside the task callback.
            if (result == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProductsActivity.this.onImageLoaded(null, autoSwitch);
                    }
                });
            }
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProductsActivity.this.onImageLoaded(result, autoSwitch);
                    }
                });
            }
        }
    }
    
    /**
     * Task for loading the html file for the product.
     */
    private class SchedaLoadTask extends AsyncTask<Void, Void, String> {
        private Handler handler;
        private Activity activity;
        private Menu menu;
        private boolean autoSwitch;
        
        /**
         * checkImage is stored as autoSwitch, which marks the second pass of the fallback chain.
         */
        SchedaLoadTask(Handler h, Activity a, Menu p, boolean checkImage) {
            handler = h;
            activity = a;
            menu = p;
            autoSwitch = checkImage;
        }
        @Override
        protected String doInBackground(Void... params) {
            String html = null;
            try {
                DataController data = DataController.getInstance(activity);
                html = data.loadProductSheet(menu);
            } catch (FileNotFoundException ex) {
            } catch (ImageDataException ex) {
                IOException wrap = new IOException(ex.getMessage(), ex);
            } catch (IOException ex) {
            }
            // The loadDefaultProductSheet fallback runs only on the autoSwitch pass, so a first scheda attempt
            // without content yields null and the image is tried before this substitute.
            if (html == null && autoSwitch) {
                try {
                    DataController data = DataController.getInstance(activity);
                    html = data.loadDefaultProductSheet(menu.getPlaceId());
                } catch (Exception ex) {
                }
            }
            return html;
        }
        @Override
        protected void onPostExecute(final String result) {
            // A result for a product no longer shown is dropped.
            if (menu != products.get(currentIndex)) {
                return;
            }
            if (result == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProductsActivity.this.onSchedaLoaded(null, autoSwitch);
                    }
                });
            }
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProductsActivity.this.onSchedaLoaded(result, autoSwitch);
                    }
                });
            }
        }
    }
    
    /**
     * Task for image uploading to the server.
     */
    private class ImageUploadTask extends AsyncTask<Void, Void, Integer> {
        private Handler handler;
        private Activity activity;
        private Menu menu;
        private Exception error;
        private File imageFile;
        
        ImageUploadTask(Handler h, Activity act, Menu m, File f) {
            handler = h;
            activity = act;
            menu = m;
            error = null;
            imageFile = f;
        }
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                AppController controller = AppController.getInstance();
                // The result is an HTTP status code, and -1 marks a failure whose exception is
                // kept in error.
                return controller.uploadProductImage(menu, imageFile);
            } catch (Exception ex) {
                error = ex;
                return -1;
            }
        }
        @Override
        protected void onPostExecute(Integer result) {
            // Status mapping: 200 succeeds, 501 maps to err_server_sql, 502 to err_server_io, 504
            // to err_server_parse, and -1 keeps the stored exception. Any other code, such as 500,
            // maps to err_server_general.
            switch (result) {
                case HttpURLConnection.HTTP_OK:
                    // Clearing error keeps onImageSaved from showing an alert on success.
                    error = null;
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ProductsActivity.this.onImageSaved(true, error);
                            }
                        });
                    } catch (Exception ex) {
                        error = ex;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ProductsActivity.this.onImageSaved(false, error);
                            }
                        });
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                    error = new Exception(activity.getResources().getString(
                            R.string.err_server_sql));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProductsActivity.this.onImageSaved(false, error);
                        }
                    });
                    break;
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    error = new Exception(activity.getResources().getString(
                            R.string.err_server_io));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProductsActivity.this.onImageSaved(false, error);
                        }
                    });
                    break;
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    error = new Exception(activity.getResources().getString(
                            R.string.err_server_parse));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProductsActivity.this.onImageSaved(false, error);
                        }
                    });
                    break;
                case -1:
                    // The upload failed with the exception already stored
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProductsActivity.this.onImageSaved(false, error);
                        }
                    });
                    break;
                default:
                    error = new Exception(activity.getResources().getString(
                            R.string.err_server_general));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProductsActivity.this.onImageSaved(false, error);
                        }
                    });
            }
        }
    }
    /**
     * Updates the layout when the image is saved on the server.
     * @param show If the new image is shown
     * @param ex If available this is the exception that caused the problem
     */
    private void onImageSaved(boolean show, Exception ex) {
        // An alert is shown whenever an error is present. The show flag alone decides whether the
        // image is reloaded or the not-found label is shown.
        if (ex != null) {
            Utils.showAlert(getResources().getString(R.string.error), 
                    ex.getMessage(), this);
        }
        // On success the image is reloaded through the normal path, with autoSwitch false.
        if (show) {
            actionShowImage(null);
        }
        else {
            imageView.setVisibility(View.INVISIBLE);
            notFoundView.setVisibility(View.VISIBLE);
        }
        loadingBar.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Shows a help toast for a bottom control on long press and always consumes the press, so no
     * click follows.
     */
    final private class HelpLongClickListener implements View.OnLongClickListener {

        private Activity activity;
        private HelpAction action;

        private HelpLongClickListener(Activity activity, HelpAction action) {
            this.activity = activity;
            this.action = action;
        }

        @Override
        public boolean onLongClick(View v) {
            String msg = null;
            switch(action) {
                case ADD:
                    msg = activity.getResources().getString(R.string.msg_prod_help_inc);
                    break;
                case DEL:
                    msg = activity.getResources().getString(R.string.msg_prod_help_dec);
                    break;
                case VAR:
                    msg = activity.getResources().getString(R.string.msg_prod_help_var);
                    break;
                // IMG, DESC, SHOT and EDIT have no help text. The long press is still consumed,
                // but no toast is shown.
                default:
                    return true;
            }
            Utils.showToast(msg, activity, 10000);
            return true;
        }
    }

    /**
     * Only ADD, DEL and VAR have help messages in HelpLongClickListener.
     */
    enum HelpAction {
        ADD, DEL, VAR, IMG, DESC, SHOT, EDIT
    }
}
