/*
 * Declares the storage operations for places, menus, categories, variations, orders, notes,
 * settings and images, most keyed by an Integer placeId. The interface fixes only names,
 * parameters and declared exceptions; behaviour rests with the implementing class. Loaders take a
 * MenuController.DataService together with flags such as freshData. Image and sheet calls declare
 * ImageDataException alongside IOException.
 */
package it.veltalix.charlieqr.data;

import android.graphics.Bitmap;

import it.veltalix.charlieqr.menu.Category;
import it.veltalix.charlieqr.menu.Dish;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.OrderRecord;
import it.veltalix.charlieqr.menu.Table;
import it.veltalix.charlieqr.util.ImageDataException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface Repository {
	
	/**
	 * Takes a MenuController.DataService plus the freshData and onlyActive flags, and declares
	 * IOException and JSONException, which callers must handle or pass on.
	 */
	public abstract Map<Integer, Menu> loadProducts(Integer placeId,
                                                            MenuController.DataService service, boolean freshData, boolean onlyActive)
			throws IOException, JSONException;

	public abstract Table loadPlace(Integer placeId,
                                        MenuController.DataService service, boolean freshData) throws IOException;

	public abstract List<Table> listPlaces();

	public abstract Map<Integer, Category> loadCategories(
			Integer placeId, MenuController.DataService service, boolean freshData, boolean onlyOpen)
			throws IOException, JSONException;

	/**
	 * Unlike the product and category loaders, it declares only JSONException, not IOException.
	 */
	public abstract Map<Integer, Dish> loadVariations(Integer placeId,
                                                       MenuController.DataService service, boolean freshData) throws JSONException;

	public abstract void removePlace(Integer placeId);

	public abstract void savePlace(Table place);

	public abstract void deletePlace(Integer placeId);

	public abstract void clearPlaceOrders(Integer placeId);

	public abstract void updateOrderStatus(String status, int ordNum,
			String sendDate, Integer placeId);

	public abstract void resetPlace(Integer placeId);

	public abstract void close();

	/**
	 * open declares a bare Exception, so callers must catch or declare Exception itself; close
	 * declares none.
	 */
	public abstract void open() throws Exception;

	public abstract void insertOrder(String status,
			String sendDate, Integer placeId, String summary, 
			double amount, String orderText
			);

	/**
	 * Takes the same DataService as the loaders but no freshData flag, and may raise IOException.
	 */
	public abstract boolean isNewerMenuAvailable(Integer placeId, MenuController.DataService service) throws IOException;

	public abstract void saveNote(Integer placeId, String key, String value);

	public abstract Map<String, String> getSettings(Integer placeId);

	public abstract Map<String, String> getNotes(Integer placeId);

	/**
	 * Declared without public abstract, which every interface method already is implicitly, so it
	 * matches the others.
	 */
	File getPhotoFile();

	public abstract String loadProductSheet(Menu item) throws ImageDataException, IOException;

	public abstract Bitmap createThumbnail(Menu item, int width, int height) throws ImageDataException, IOException;

	public abstract String loadDefaultProductSheet(Integer placeId) throws ImageDataException, IOException;

	public abstract Bitmap loadDefaultProductImage(Integer placeId, int width, int height) throws ImageDataException, IOException;

	public abstract Bitmap loadCategoryImage(Category category) throws ImageDataException, IOException;

	public abstract Bitmap loadProductImage(Menu item) throws ImageDataException, IOException;

	public abstract File getExportFile() throws ImageDataException, IOException;

	/**
	 * Unlike the other image loaders, it declares no checked exceptions, so implementations cannot
	 * throw ImageDataException or IOException from it.
	 */
	public abstract Bitmap loadPlaceLogo(Table item);

	public abstract List<OrderRecord> listOrders(Integer placeId);

}
