/*
 * Builds, edits, reads back and describes customer orders held in Order objects. Each order line
 * is a Product identified by a key made of the menu id plus its sorted sign-and-id option parts,
 * and the add, increment, decrement and remove methods locate lines through that key before
 * changing quantities. serialize writes an O header row, a P payment row and one R row per product
 * as pipe-separated text; deserialize reads those rows back and rebuilds products by looking menus
 * and dishes up through the AppController's order flow. The server URL is shared through
 * AppController: serialize reads it and deserialize overwrites it.
 */
package it.veltalix.charlieqr.menu;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.model.pojo.Option;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.util.Utils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderUtils {

	// <editor-fold desc="SERIALIZZAZIONE CON SERVER">
	public static String serialize(Order order) {
		// The O row carries server URL, place id, table number, bis number, delivery as 1 or 0 and
		// delivery cost; %f uses the default locale, so the cost may contain a comma, which
		// deserialize turns back into a dot.
		StringBuilder out = new StringBuilder();
		// Serializzo prima i dati del tavolo
		out.append(String.format("O|%s|%d|%d|%d|%d|%f|\n",
				AppController.getInstance().getServerUrl(),
				order.getPlaceId(),
				order.getTavNum(),
				order.getTavBis(),
				order.getDelivery() ? 1 : 0,
				order.getDeliveryCost()
		));
		// Null values become empty fields; the take-away slot joins date and time around "T" (date
		// D and time H give "DTH"), a null date leaves just the time, and a null time empties the
		// field even when a date is set.
		out.append(String.format("P|%s|%s|%s|%s|%s|%s|%s|%s\n",
				order.getPayId() == null ? "" : order.getPayId(),
				order.getPayAmount() == null ? "" : order.getPayAmount() + "",
				order.getDeliveryName() == null ? "" : order.getDeliveryName(),
				order.getTel() == null ? "" : order.getTel(),
				order.getMail() == null ? "" : order.getMail(),
				order.getTime() == null ? "" : order.getTime(),
				order.getTakeAwayTime() == null ? "" : (order.getTakeAwayDate() == null ? "" : order.getTakeAwayDate() + "T") + order.getTakeAwayTime(),
				order.getDeliveryAddress() != null ? order.getDeliveryAddress() : ""
		));
		// Serialiozzo quindi ciascun prodotto selezionato
		for (Product item: order.getProducts()) {
			// An R row is place id, menu id and quantity, e.g. "R|3|45|2"; when options exist a
			// fourth field follows with each option as sign plus id ending in "#", e.g.
			// "R|3|45|2|+7#-9#".
			out.append("R|");
			out.append(String.format("%d|", item.getPlaceId()));
			out.append(String.format("%d|", item.getId()));
			out.append(String.format("%d", item.getQta()));
			List<Option> options = item.getOptions();
			if (options != null && options.size() > 0) {
				out.append("|");
				for (Option option: options) {
					// An add value of 0 writes "-", and any other value writes "+".
					out.append(option.getAdd() == 0 ? "-" : "+");
					out.append(String.format("%d#", option.getId()));
				}
			}
			out.append("\n");
		}
		return out.toString();
	}

	private static Option toOption(Dish dish) {
		// Copies id, place id and both prices from the dish; add starts at 0 and callers overwrite
		// it with the real direction.
		Option item = new Option();
		item.setId(dish.getId());
		item.setPlaceId(dish.getPlaceId());
		item.setPriceWith(dish.getPriceWith());
		item.setPriceWithout(dish.getPriceWithout());
		item.setAdd(0);
		return item;
	}

	private static Product toProduct(Menu menu) {
		// Quantity starts at 0 and options stay unset, so callers decide the starting count and
		// any options.
		Product product = new Product();
		product.setId(menu.getId());
		product.setPlaceId(menu.getPlaceId());
		product.setPrice(menu.getPrice());
		product.setQta(0);
		return product;
	}
	
	// </editor-fold>
	
	// <editor-fold desc="GESTIONE DELL'ORDINE">
	
	public static void addItem(Menu item, Order order) {
		// Matches only the plain key (menu id with no options), so a customized line of the same
		// menu is never incremented here and a new plain line is added instead.
		ensureProducts(order);
        Product product = findItem(item, order);
        if (product == null) {
			product = toProduct(item);
			order.getProducts().add(product);
		}
		// A null quantity counts as 0, so a freshly created line goes from 0 to 1.
		int qta = product.getQta() == null ? 0 : product.getQta();
		qta++;
		product.setQta(qta);
	}

	public static void incrementItem(Product product, Order order) {
		ensureProducts(order);
		// Finds the line whose menu id and option set equal the given product's; when none
		// matches, the order is left unchanged.
		Product item = findMatching(product, order);
		if (item != null) {
			int qta = item.getQta() == null ? 0 : item.getQta();
			qta++;
			item.setQta(qta);
		}
	}

	public static void addCustomized(Menu menu, List<Dish> added, List<Dish> removed, Order order) {
		// Builds a candidate line from the menu and dish lists, then compares its key with
		// existing lines; the candidate is discarded when an identical customization is already in
		// the order.
		Product product = toProduct(menu);
		List<Option> options = new ArrayList<>();
		for (Dish dish: added) {
			Option opt = toOption(dish);
			opt.setAdd(1);
			options.add(opt);
		}
		for (Dish dish: removed) {
			Option opt = toOption(dish);
			opt.setAdd(0);
			options.add(opt);
		}
		product.setOptions(options);
		// Prendo l'elemento nell'ordine (se lo trovo)
		ensureProducts(order);
		Product item = findMatching(product, order);
		if (item == null) {
			// A new customized line starts directly at 1, unlike addItem, which increments
			// toProduct's 0.
			product.setQta(1);
			order.getProducts().add(product);
		}
		else {
			int qta = item.getQta() == null ? 0 : item.getQta();
			qta++;
			item.setQta(qta);
		}
	}

	private static void ensureProducts(Order order) {
		// Lets later steps iterate getProducts without a null check; callers replace a null list
		// with an empty one as a side effect.
		if (order.getProducts() == null)
			order.setProducts(new ArrayList<>());
	}

	public static void clearOrder(Order order) {
		// Resets delivery and payment fields but leaves place id, table numbers, delivery cost,
		// time and send date as they were.
		order.setDelivery(false);
		order.setDeliveryName(null);
		order.setPayId(null);
		order.setDeliveryAddress(null);
		order.setMail(null);
		order.setPayAmount(null);
		order.setTakeAwayDate(null);
		order.setTakeAwayTime(null);
		order.setTel(null);
		if (order.getProducts() != null) {
			for (Product product: order.getProducts()) {
				// Option lists are emptied in place before the product list, so any other
				// reference to these Product objects also sees no options.
				if (product.getOptions() != null && product.getOptions().size() > 0)
					product.getOptions().clear();
			}
			order.getProducts().clear();
		}
	}

	public static void decrementItem(Product product, Order order) {
		ensureProducts(order);
		Product item = findMatching(product, order);
		if (item != null) {
			int qta = item.getQta() == null ? 0 : item.getQta();
			// Stops at 0 and keeps the line in the order even at zero, unlike removeItem, which
			// drops it.
			if (qta > 0) {
				qta--;
				item.setQta(qta);
			}
		}
	}

	public static void removeItem(Menu item, Order order) {
		ensureProducts(order);
		Product product = findItem(item, order);
		if (product != null) {
			int qta = product.getQta() == null ? 0 : product.getQta();
			// A quantity of 1 or less removes the whole line; otherwise it drops by one, e.g. 3
			// becomes 2.
			if (qta <= 1)
				order.getProducts().remove(product);
			else {
				qta--;
				product.setQta(qta);
			}
		}
	}

	public static void removeCustomized(Menu item, List<Dish> added, List<Dish> removed, Order order) {
		ensureProducts(order);
		// Costruisco la key:
		String key = "" + item.getId();
		List<String> options = new ArrayList<>();
		for (Dish dish: added) {
			String option = "+" + dish.getId();
			options.add(option);
		}
		for (Dish dish: removed) {
			String option = "-" + dish.getId();
			options.add(option);
		}
		if (options.size() > 0) {
			// Sorting makes the key independent of list order; "+" sorts before "-", and ids
			// compare as text, so "+10" comes before "+7".
			Collections.sort(options);
			key += "|";
			// Costruisco la chiave ordinando gli elementi nelle opzioni
			for (String option: options) {
				key += option;
			}
		}
		// Trovo il prodotto:
		Product product = findByKey(key, order);
		if (product != null) {
			int qta = product.getQta() == null ? 0 : product.getQta();
			if (qta <= 1)
				order.getProducts().remove(product);
			else {
				qta--;
				product.setQta(qta);
			}
		}
	}

	//</editor-fold>
	
	// <editor-fold desc="DESERIALIZZAZIONE E SUMMARY">
	public static Order deserialize(OrderRecord record) throws Exception {
		Order order = new Order();
		// Values from the record are set first; O and P rows found in the text then overwrite
		// place id, pay amount and pay id.
		order.setSendStartDate(Utils.parseDate(record.getSendDate(), Utils.DATE_TIME_PATTERN));
		order.setPlaceId(record.getPlaceId());
		order.setPayAmount(record.getTotal());
		order.setPayId(record.getPayId());
		// Cicle lungo per deserializzare tutti i dati presenti sulla stringa
		BufferedReader reader = new BufferedReader(new StringReader(record.getOrderText()));
		// R rows are collected and parsed only after all lines are read, so their position in the
		// text does not matter; rows with other prefixes are ignored.
		String row; List<String> orders = new ArrayList<>();
		while ((row = reader.readLine()) != null) {
			if (row.startsWith("O|")) {
				String[] data = row.split("\\|");
				// An unparseable place id aborts deserialization, while the fields below fall back
				// to defaults: table -1, bis 0, no delivery and cost 0.
				AppController.getInstance().setServerUrl(data[1]);
				order.setPlaceId(Integer.parseInt(data[2]));
				try { order.setTavNum(Integer.parseInt(data[3])); } catch (Exception e) { order.setTavNum(-1); }
				try { order.setTavBis(Integer.parseInt(data[4])); } catch (Exception e) { order.setTavBis(0); }
				try { order.setDelivery(Integer.parseInt(data[5]) == 1); } catch (Exception e) { order.setDelivery(false); }
				// Replacing commas lets a cost written with a comma decimal separator, e.g.
				// "2,500000", parse as 2.5.
				try { order.setDeliveryCost(Double.parseDouble(data[6].replace(",", "."))); } catch (Exception e) { order.setDeliveryCost(0d); }
			} else if (row.startsWith("P|")) {
				String[] data = row.split("\\|");
				// Java's split drops trailing empty fields, so a P row ending in empty values
				// gives a shorter array; the index errors are caught and those fields become null,
				// while empty middle fields stay as "".
				try { order.setPayId(data[1]); } catch (Exception e) { order.setPayId(null); }
				try { order.setPayAmount(Double.parseDouble(data[2])); } catch (Exception e) { order.setPayAmount(null); }
				try { order.setDeliveryName(data[3]); } catch (Exception e) { order.setDeliveryName(null); }
				try { order.setTel(data[4]); } catch (Exception e) { order.setTel(null); }
				try { order.setMail(data[5]); } catch (Exception e) { order.setMail(null); }
				try { order.setTime(data[6]); } catch (Exception e) { order.setTime(null); }
				try {
					String time = data[7];
					if (time == null || time.trim().length() <= 0) {
						order.setTakeAwayDate(null); 
						order.setTakeAwayTime(null);
					}
					else {
						// With a "T", the part before it is the date and the part after it is the
						// time, reversing serialize; without one, the whole value is the time and
						// the date is null.
						if (!time.contains("T")) {
							order.setTakeAwayDate(null);
						}
						else {
							String[] split = time.split("T");
							order.setTakeAwayDate(split[0]);
							time = split[1];
						}
						order.setTakeAwayTime(time);
					}
				} catch (Exception e) { order.setTakeAwayDate(null); order.setTakeAwayTime(null); }
				try { order.setDeliveryAddress(data[8]); } catch (Exception e) { order.setDeliveryAddress(null); }
			} else if (row.startsWith("R|")) {
				orders.add(row);
			}
		}
		reader.close();
		// Deserializzo
		order.setProducts(parseProducts(orders));
		return order;
	}
	
	public static String summarize(Order order, int maxLength, MenuController menuController) {
		String items = "";
		for (Product item: order.getProducts()) {
			items += String.format("%d %s, ", item.getQta(), nameOf(item.getId(), menuController));
		}
		// Text longer than maxLength is cut to maxLength characters plus "...", so the result can
		// be maxLength + 3 long; an uncut result keeps its trailing ", ".
		return items.length() > maxLength  ? items.substring(0, maxLength) + "..." : items;
	}

	private static String productKey(Menu menu) {
		// Equals optionsKey for a product without options, so lookups with it only match plain
		// lines.
		return "" + menu.getId();
	}

	private static String optionsKey(Product item) {
		// For menu 45 with option 9 added and option 7 removed, the key is "45|+9-7"; here only
		// add == 1 gives "+", any other value gives "-".
		String key = "" + item.getId();
		List<Option> options = item.getOptions();
		if (options != null && options.size() > 0) {
			List<String> keys = new ArrayList<>();
			for (Option option: options) {
				keys.add((option.getAdd() == 1 ? "+" : "-") + option.getId());
			}
			Collections.sort(keys);
			key += "|";
			// Ordino verificando lo stesso ordine
			for (String part: keys)
				key += part;
		}
		return key;
	}

	public static List<String> describeOptions(Product item, Order order, MenuController menuController) {
		List<String> desc = new ArrayList<>();
		ensureProducts(order);
		// The item must match a line already in the order, since the result is used without a null
		// check; dish names come from the given MenuController.
		Product line = findMatching(item, order);
		if (line.getOptions() != null && line.getOptions().size() > 0) {
			for (Option dish: line.getOptions()) {
				desc.add((dish.getAdd() == 1 ? "+" : "-") + menuController.getDishById(dish.getId()).toString());
			}
		}
		return desc;
	}

	// </editor-fold>
	
	// <editor-fold desc="ALGORITMI DI GESTIONE">

	private static Product findItem(Menu item, Order order) {
		String key = productKey(item);
		return findByKey(key, order);
	}

	private static Product findMatching(Product chk, Order order) {
		String key = optionsKey(chk);
		return findByKey(key, order);
	}

	private static Product findByKey(String chk, Order order) {
		// Scans every line without stopping, so when several lines share a key the last one wins;
		// returns null when none match.
		Product result = null;
		for (Product product: order.getProducts()) {
			String key = optionsKey(product);
			if (key.equals(chk))
				result = product;
		}
		return result;
	}

	public static double totalPriceOf(Menu item, Order order) {
		ensureProducts(order);
		List<Product> items = new ArrayList<>();
		// Plain and customized lines of the same menu all count toward the total.
		for (Product product: order.getProducts()) {
			if (product.getId() == item.getId())
				items.add(product);
		}
		double total = 0;
		for (Product product: items) {
			total += lineTotal(product);
		}
		// A zero total is reported as -1, e.g. when the menu has no lines or all its lines have
		// quantity 0.
		if (total == 0)
			total = -1d;
		return total;
	}

	public static double lineTotal(Product item) {
		// For unit price 8 with one added option at 1.5 and quantity 2, the total is (8 + 1.5) × 2
		// = 19; removed options add their price-without value.
		double total = item.getPrice();
		if (item.getOptions() != null && item.getOptions().size() > 0) {
			for (Option option: item.getOptions()) {
				total += option.getAdd() == 1 ? option.getPriceWith() : option.getPriceWithout();
			}
		}
        // A null quantity multiplies by 0, giving a zero line total.
        total *= item.getQta() == null ? 0 : item.getQta();
		return total;
	}

	public static Integer countOf(Menu item, Order order) {
		ensureProducts(order);
		List<Product> items = new ArrayList<>();
		for (Product product: order.getProducts()) {
			if (product.getId() == item.getId())
				items.add(product);
		}
		int total = 0;
		for (Product product: items) {
			// A plain line of 2 and a customized line of 1 of the same menu give 3.
			total += product.getQta() == null ? 0 : product.getQta();
		}
		return total;
	}

	public static String nameOf(int id, MenuController menuController) {
		return menuController.getMenuById(id).toString();
	}

	public static String describeItem(Menu item, Order order, MenuController menuController) {
		ensureProducts(order);
		List<Product> items = new ArrayList<>();
		for (Product item2: order.getProducts()) {
			if (item2.getId() == item.getId())
				items.add(item2);
		}
		String description = "";
		for (Product line: items) {
			// Each line becomes its own block; the final trim drops the last newline, and a menu
			// with no lines gives an empty string.
			description += describeLine(line, menuController) + "\n";
		}
		return description.trim();
	}

	public static String describeLine(Product item, MenuController menuController) {
		// The first line shows quantity, menu name and unit price; each option follows on an
		// indented line with its sign, with its price appended only when non-zero.
		String desc = item.getQta() + " x " + menuController.getMenuById(item.getId()).toString() + " " + Utils.formatCurrency(item.getPrice());
		if (item.getOptions() != null && item.getOptions().size() > 0) {
			desc += "\n";
			for (Option opt: item.getOptions())
				if (opt.getAdd() == 1)
					desc += "  + " + menuController.getDishById(opt.getId()).toString() + ((opt.getPriceWith() == 0) ? "\n" : (" " + Utils.formatCurrency(opt.getPriceWith())) + "\n");
				else
					desc += "  - " + menuController.getDishById(opt.getId()).toString() + ((opt.getPriceWithout() == 0) ? "\n" : (" " + Utils.formatCurrency(opt.getPriceWithout())) + "\n");
		}
		return desc.trim();
	}

	public static boolean isEmpty(Order order) {
		// Null order, null list and empty list all count as empty; lines left at quantity 0 by
		// decrementItem still make the order non-empty.
		return order == null || order.getProducts() == null || order.getProducts().size() == 0;
	}
	
	public static boolean isAllowedFor(Order order, Table table, boolean noTableCombination) {
		// && binds tighter than ||: with noTableCombination, a table number of 0 or below passes
		// only with take-away enabled, or when that number falls in the table's range; without it,
		// any such number passes.
		if (noTableCombination)
			return order.getTavNum() <= 0 && table.isTakeAwayEnabled() || table.isInTableRange(order.getTavNum());
		else
			return order.getTavNum() <= 0 || table.isInTableRange(order.getTavNum());
	}

	// </editor-fold>
	
	// <editor-fold desc="ALGORITMI INTERNI">

	private static List<Option> parseOptions(String rowItem) throws Exception {
		List<Option> dishes = new ArrayList<>();
		// Ottengo la lista delle opzioni
		String[] options = rowItem.split("#");
		for (String option: options) {
			if (option.length() <= 0)
				continue;
			// The first character is the sign; anything other than "+" is read as a removal.
			String dir = option.substring(0, 1);
			int id = Integer.parseInt(option.substring(1));
			// A dish id the order flow does not resolve aborts the whole deserialization.
			Dish dish = AppController.getInstance().getOrderFlow().getDishById(id);
			if (dish == null)
				throw new Exception("Deserialization exception");
			Option item = toOption(dish);
			if (item == null)
				throw new Exception("Deserialization exception");
			item.setAdd(dir.equals("+") ? 1 : 0);
			dishes.add(item);
		}
		return dishes;
	}

	private static List<Product> parseProducts(List<String> orders) throws Exception {
		List<Product> order = new ArrayList<>();
		for (String rowItem: orders) {
			// For "R|3|45|2|+7#", index 1 is the place id, parsed only to reject non-numbers, then
			// menu id 45, quantity 2 and the optional options field.
			String[] data = rowItem.split("\\|");
			// Il placeId viene solo validato
			Integer.parseInt(data[1]);
			int id = Integer.parseInt(data[2]);
			int qta = Integer.parseInt(data[3]);
			// A row without the options field leaves options null, giving a plain line.
			String options = null; try { options = data[4]; } catch (ArrayIndexOutOfBoundsException e) {}
			// Compongo l'oggetto di ordine:
			Menu item = AppController.getInstance().getOrderFlow().getMenuById(id);
			if (item == null)
				throw new Exception("Deserialization exception");
			Product item2 = toProduct(item);
			if (item2 == null)
				throw new Exception("Deserialization exception");
			// The quantity comes from the row, but the price comes from the current menu, since R
			// rows carry no price.
			item2.setQta(qta);
			// Le opzioni se attivate
			if (options != null) {
				List<Option> orderOptions = parseOptions(options);
				item2.setOptions(orderOptions);
			}
			order.add(item2);
		}
		return order;
	}

	// </editor-fold>
	
}
