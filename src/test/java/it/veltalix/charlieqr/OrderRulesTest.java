/*
 * Tests the order rules without the screens. The first two tests load place 1 through a scanned
 * code and read its menus and dishes by id, then check how OrderUtils keys lines, counts and
 * prices them and writes them to text and back. The third checks which table numbers may order at
 * a take-away and a non-take-away place, and the last checks the local order store. The lines
 * helper turns an order into a compact text so that a single assertEquals checks every line,
 * option and quantity.
 */
package it.veltalix.charlieqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.menu.Dish;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.OrderRecord;
import it.veltalix.charlieqr.menu.OrderUtils;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.util.Utils;

public class OrderRulesTest extends AppTestCase {

    /**
     * Scans place 1, table 5, and returns the order flow only after the app's order exists, so the
     * menus and dishes read from it come from the loaded place.
     */
    private MenuController menu() {
        scan(qr(1, 5));
        waitUntil(() -> AppController.getInstance().getOrder() != null);   // set once the place is loaded
        return AppController.getInstance().getOrderFlow();
    }

    /**
     * Writes each line as id, then each option as "+id" (added) or "-id" (removed) in stored
     * order, then "x" and the quantity, with lines separated by spaces.
     */
    private static String lines(Order o) {
        StringBuilder s = new StringBuilder();
        for (Product p : o.getProducts()) {
            s.append(p.getId());
            if (p.getOptions() != null) p.getOptions().forEach(x -> s.append(x.getAdd() == 1 ? "+" : "-").append(x.getId()));
            s.append('x').append(p.getQta()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void lineKeysIgnoreTheOptionOrderAndTotalsAddTheOptions() {
        MenuController m = menu();
        Menu tag = m.getMenuById(102), water = m.getMenuById(104);
        Dish parm = m.getDishById(1003), large = m.getDishById(1002), chili = m.getDishById(1004);
        Order o = new Order();
        OrderUtils.addItem(tag, o);
        OrderUtils.addItem(tag, o);
        OrderUtils.addCustomized(tag, List.of(parm, large), List.of(chili), o);
        // The same options in another order match the first customized line, so its quantity rises
        // to 2 and no third line is made; the key keeps the option order of its first insertion.
        OrderUtils.addCustomized(tag, List.of(large, parm), List.of(chili), o);
        OrderUtils.addItem(water, o);
        assertEquals("102x2 102+1003+1002-1004x2 104x1", lines(o));
        // countOf sums the quantities of every line of the menu, plain or customized: 2 + 2 = 4.
        assertEquals(4, (int) OrderUtils.countOf(tag, o));
        // Each customized unit adds its options to the base price: 11 + 0.5 (1003) + 2 (1002), and
        // the removed 1004 adds nothing, so 22 + 27 = 49.
        assertEquals(2 * 11 + 2 * (11 + 0.5 + 2), OrderUtils.totalPriceOf(tag, o), 1e-9);
        assertEquals(1.5, OrderUtils.lineTotal(o.getProducts().get(2)), 1e-9);

        // Removing with the options in swapped order still finds the customized line and takes it
        // from 2 to 1.
        OrderUtils.removeCustomized(tag, List.of(large, parm), List.of(chili), o);
        OrderUtils.removeItem(water, o);                     // at quantity 1 the line goes
        // The plain line goes 2, 1, 0; the third decrement leaves it at 0 and keeps it in the
        // order.
        OrderUtils.decrementItem(o.getProducts().get(0), o);
        OrderUtils.decrementItem(o.getProducts().get(0), o);
        OrderUtils.decrementItem(o.getProducts().get(0), o); // stops at 0, the line stays
        // Raises the customized line back from 1 to 2, which is why it shows x2 below.
        OrderUtils.incrementItem(o.getProducts().get(1), o);
        assertEquals("102x0 102+1003+1002-1004x2", lines(o));
        // With no water line left, totalPriceOf returns -1, not 0.
        assertEquals(-1, OrderUtils.totalPriceOf(water, o), 1e-9);
        OrderUtils.clearOrder(o);
        assertTrue(OrderUtils.isEmpty(o));
    }

    @Test
    public void serializedOrderComesBackFromItsText() throws Exception {
        MenuController m = menu();
        Order o = new Order();
        o.setPlaceId(1);
        o.setTavNum(7);
        o.setTavBis(1);
        o.setMail("ada@example.com");
        o.setPayAmount(24.5);
        OrderUtils.addItem(m.getMenuById(101), o);
        OrderUtils.addCustomized(m.getMenuById(102), List.of(m.getDishById(1003)), List.of(m.getDishById(1004)), o);
        OrderUtils.addCustomized(m.getMenuById(102), List.of(m.getDishById(1003)), List.of(m.getDishById(1004)), o);
        String code = Utils.formatDateTime(new java.util.Date());
        // The order's serialized text goes into an OrderRecord and is parsed back; the code given
        // to the record returns as the send start date.
        Order back = OrderUtils.deserialize(new OrderRecord(code, 1, null, "SENT", "x", 24.5, OrderUtils.serialize(o), 3));
        assertEquals(lines(o), lines(back));
        assertEquals(7, back.getTavNum());
        assertEquals(1, back.getTavBis());
        assertEquals("ada@example.com", back.getMail());
        assertEquals(24.5, back.getPayAmount(), 1e-9);
        assertEquals(code, Utils.formatDateTime(back.getSendStartDate()));
        assertEquals(OrderUtils.lineTotal(o.getProducts().get(1)), OrderUtils.lineTotal(back.getProducts().get(1)), 1e-9);
        // Two units of 11 + 0.5 for 1003, with 1004 removed at no cost: 2 × 11.5 = 23.
        assertEquals(23.0, OrderUtils.lineTotal(back.getProducts().get(1)), 1e-9);
    }

    @Test
    public void orderingIsAllowedByTakeAwayAndTheTakeAwayTables() throws Exception {
        DataController store = DataController.getInstance(RuntimeEnvironment.getApplication());
        it.veltalix.charlieqr.menu.Table osteria = store.loadPlace(1, null, true);   // take-away, tables 1-20
        it.veltalix.charlieqr.menu.Table bar = store.loadPlace(3, null, true);       // no take-away, tables 1-8
        // Table 0 stands for no table.
        Order o = new Order();
        o.setTavNum(0);
        assertTrue(OrderUtils.isAllowedFor(o, osteria, true));
        assertFalse(OrderUtils.isAllowedFor(o, bar, true));
        // With the third argument false, table 0 passes even where take-away is off.
        assertTrue(OrderUtils.isAllowedFor(o, bar, false));
        o.setTavNum(20);
        assertTrue(OrderUtils.isAllowedFor(o, osteria, true));
        // 21 is past the osteria's last table, so it fails whatever the third argument is.
        o.setTavNum(21);
        assertFalse(OrderUtils.isAllowedFor(o, osteria, true));
        assertFalse(OrderUtils.isAllowedFor(o, osteria, false));
    }

    @Test
    public void orderStoreKeepsOneRowPerSendAndUpdatesItsStatus() {
        DataController store = DataController.getInstance(RuntimeEnvironment.getApplication());
        // The first two rows share send date and place, so the store keeps one row and the second
        // insert replaces its summary, total and text.
        store.insertOrder("UNSENT", "2024-05-01 12:00:00.00", 1, "1 Caffè", 1.2, "text");
        store.insertOrder("UNSENT", "2024-05-01 12:00:00.00", 1, "2 Caffè", 2.4, "text2");   // a resend
        store.insertOrder("UNSENT", "2024-05-01 12:00:00.00", 2, "other place", 5, "t");
        // The status and order number are set on the row found by send date and place, so place
        // 2's row stays UNSENT.
        store.updateOrderStatus("SENT", 9, "2024-05-01 12:00:00.00", 1);
        store.close();
        // listOrders still reads the rows after close.
        List<OrderRecord> rows = store.listOrders(1);
        assertEquals(1, rows.size());
        OrderRecord row = rows.get(0);
        assertEquals("SENT 9 2 Caffè 2.4 text2 1", row.getStatus() + " " + row.getOrderNumber() + " " + row.getSummary()
                + " " + row.getTotal() + " " + row.getOrderText() + " " + row.getPlaceId());
        assertEquals(OrderRecord.OrderStatus.UNSENT, store.listOrders(2).get(0).getStatus());
    }
}
