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

/**
 * Data access contract. The load methods return maps keyed by Integer id and report failures as
 * checked IOException or JSONException.
 */
public interface Repository {
	
	public abstract Map<Integer, Menu> loadLocations(Integer ownerId,
                                                            MenuController.DataService service, boolean freshData, boolean onlyActive)
			throws IOException, JSONException;

	public abstract Table findItem(Integer itemId,
                                        MenuController.DataService appController, boolean freshData) throws IOException;

	public abstract List<Table> listAllItems();

	public abstract Map<Integer, Category> loadOrdersById(
			Integer itemId, MenuController.DataService appController, boolean freshData, boolean onlyOpen)
			throws IOException, JSONException;

	public abstract Map<Integer, Dish> loadItems(Integer orderId,
                                                       MenuController.DataService appController, boolean freshData) throws JSONException;

	public abstract void removePlace(Integer itemId);

	public abstract void addItem(Table item);

	public abstract void deleteItem(Integer id);

	public abstract void clearPlaceOrders(Integer itemId);

	public abstract void updateStatus(String itemName, int percentage,
			String statusText, Integer itemId);

	public abstract void resetPlace(Integer itemId);

	public abstract void close();

	/**
	 * Declares plain Exception, so every caller has to catch or rethrow Exception.
	 */
	public abstract void syncData() throws Exception;

	public abstract void insertAddress(String localPlaceName,
			String addressCharlieId, Integer type, String visible, 
			double priceLimit, String mail
			);

	public abstract boolean isAvailable(Integer placeId, MenuController.DataService service) throws IOException;

	public abstract void saveNote(Integer row_id, String noteTitle, String noteText);

	public abstract Map<String, String> getSettings(Integer row_id);

	public abstract Map<String, String> getPlaceDetails(Integer row_id);

	/**
	 * The only member without explicit public abstract. Interface methods are implicitly both, so
	 * it behaves the same as the others.
	 */
	File getCacheDir();

	/**
	 * The image and export methods can fail with ImageDataException as well as IOException, and
	 * callers must handle both.
	 */
	public abstract String encodeKey(Menu item) throws ImageDataException, IOException;

	public abstract Bitmap createThumbnail(Menu locale, int width, int height) throws ImageDataException, IOException;

	public abstract String getLabel(Integer place_id) throws ImageDataException, IOException;

	public abstract Bitmap renderIcon(Integer place_id, int widthPixel, int heightPixel) throws ImageDataException, IOException;

	public abstract Bitmap renderQrCode(Category ord) throws ImageDataException, IOException;

	public abstract Bitmap renderQr(Menu item) throws ImageDataException, IOException;

	public abstract File getExportFile() throws ImageDataException, IOException;

	public abstract Bitmap renderBarcode(Table item);

	public abstract List<OrderRecord> listItems(Integer tavOrdId);

}
