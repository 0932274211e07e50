/*
 * Lets the user pick a date, a time and pickup or delivery for a take-away order, then returns the
 * choice to the calling screen as result extras. onCreate sums the order into amount and starts
 * LoadTask, which fetches the place, its dates, time slots and cost ranges off the main thread and
 * then fills the three spinners. A mode change re-enables the times whose slot for that service is
 * not full, and a time change reprices both modes. OK either returns a pickup at once or opens the
 * address screen, whose OK result starts DistanceTask before a delivery is returned.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.menu.MenuParser;
import it.veltalix.charlieqr.menu.OrderUtils;
import it.veltalix.charlieqr.menu.PriceCalculator;
import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.model.pojo.DistanceResult;
import it.veltalix.charlieqr.model.pojo.Place;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.model.pojo.TakeAwayDate;
import it.veltalix.charlieqr.model.pojo.TakeAwayTime;
import it.veltalix.charlieqr.network.ApiClient;
import it.veltalix.charlieqr.util.ResponseParser;
import it.veltalix.charlieqr.util.Utils;

import java.util.ArrayList;
import java.util.List;

/*
CLASS FUNCTION: date, time and pickup or delivery for a take-away order (OrderActivity request 10)
 */
public class TakeAwayDataActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Result extra keys read by the caller: the selected DateItem's value, the time row's label,
     * the delivery flag and the cost from the chosen mode's pricing.
     */
    public static final String TA_EXTRA_DATE = "TA_EXTRA_DATE";
    public static final String TA_EXTRA_TIME = "TA_EXTRA_TIME";
    public static final String TA_EXTRA_IS_DELIVERY = "TA_EXTRA_IS_DELIVERY";
    public static final String TA_EXTRA_DELIVERY_COST = "TA_EXTRA_DELIVERY_COST";

    /**
     * Request code for DeliveryDataActivity; onActivityResult reacts only to this code together
     * with RESULT_OK.
     */
    private static final int REQUEST_DELIVERY_DATA = 1;
    // Positions in the mode spinner.
    private static final int MODE_PICKUP = 0;
    /**
     * These must match the order in which fillModes adds its two rows, because returnData indexes
     * modes by them and actionTakeAwayOk and updateTimes compare the selected position to them.
     */
    private static final int MODE_DELIVERY = 1;

    private Spinner dateSpinner;
    private Spinner timeSpinner;
    private Spinner modeSpinner;
    private Button okButton;

    /**
     * The adapters are built on these same list instances, so the lists are cleared and refilled
     * in place and followed by notifyDataSetChanged instead of being replaced.
     */
    private final List<DateItem> dates = new ArrayList<>();
    private final List<PriceLine> times = new ArrayList<>();
    private final List<PriceLine> modes = new ArrayList<>();

    private AppController controller;
    private int placeId;
    /**
     * Sum of OrderUtils.lineTotal over the order's products, taken once in onCreate and zero for
     * an empty order; it picks the range when ranges are not in time mode and is the argument of
     * PriceCalculator.calculate in returnData.
     */
    private double amount;
    /**
     * Replaced by LoadTask on its background thread and read by the main-thread methods once
     * onPostExecute has run.
     */
    private Place place = new Place();
    /**
     * Kept parallel to times: updateTimes takes slot i to be times row i, which holds because
     * onPostExecute adds one row per slot in the same order.
     */
    private List<TakeAwayTime> slots = new ArrayList<>();
    /**
     * Filled by parse in LoadTask only when the place has a delivery cost config; otherwise
     * findPricing queries a parser that was never given ranges.
     */
    private final MenuParser costRanges = new MenuParser();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_away_data);

        controller = AppController.getInstance();
        // The order flow's table id is used as the place id for all three API calls in LoadTask.
        placeId = controller.getOrderFlow().getTable().getId();
        for (Product prod : controller.getOrder().getProducts()) {
            amount += OrderUtils.lineTotal(prod);
        }

        dateSpinner = findViewById(R.id.take_away_spin_date);
        timeSpinner = findViewById(R.id.take_away_spin_time);
        modeSpinner = findViewById(R.id.take_away_spin_mode);
        okButton = findViewById(R.id.take_away_btn_ok);

        // Only the time and mode spinners get the selection listener, so changing the date
        // refreshes nothing.
        dateSpinner.setAdapter(new EnabledItemAdapter<>(this, android.R.layout.simple_spinner_item, dates));
        timeSpinner.setAdapter(new CheckableItemAdapter<>(this, android.R.layout.simple_spinner_item, times));
        modeSpinner.setAdapter(new CheckableItemAdapter<>(this, android.R.layout.simple_spinner_item, modes));
        timeSpinner.setOnItemSelectedListener(this);
        modeSpinner.setOnItemSelectedListener(this);

        // Without a session customer the screen still loads but OK stays disabled, since the
        // delivery step and DistanceTask read that customer.
        if (controller.getCustomer() == null) {
            Utils.showAlert(getString(R.string.warning), getString(R.string.err_cusl_expired), this);
            okButton.setEnabled(false);
        }
        new LoadTask(this).execute();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A mode change only refreshes which times are enabled, and a time change only reprices
        // the two modes; each refresh then moves its spinner to an enabled row through
        // selectEnabled.
        if (parent == modeSpinner) {
            updateTimes();
        } else {
            // With time ranges the cost of each mode depends on the time.
            fillModes();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Refuses with the choice alert when any spinner has no selected item or sits on a disabled
     * row, such as the no-times placeholder; otherwise delivery goes through the address and
     * distance steps and pickup returns at once.
     */
    public void actionTakeAwayOk(View view) {
        DateItem date = (DateItem) dateSpinner.getSelectedItem();
        PriceLine time = (PriceLine) timeSpinner.getSelectedItem();
        PriceLine mode = (PriceLine) modeSpinner.getSelectedItem();
        if (date == null || time == null || mode == null || !date.isEnabled() || !time.isEnabled() || !mode.isEnabled()) {
            Utils.showAlert(getString(R.string.warning), getString(R.string.take_away_err_choice), this);
        } else if (modeSpinner.getSelectedItemPosition() == MODE_DELIVERY) {
            // The address step edits the session customer; the distance is checked on its return.
            startActivityForResult(new Intent(this, DeliveryDataActivity.class), REQUEST_DELIVERY_DATA);
        } else {
            // Pickup needs no address, so there is no distance check.
            returnData(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the address screen leaves this screen open with its choices, so OK can be
        // pressed again.
        if (requestCode == REQUEST_DELIVERY_DATA && resultCode == RESULT_OK) {
            new DistanceTask(this).execute();
        }
    }

    private void returnData(boolean delivery) {
        // The pricing comes from the mode row rather than from findPricing, so the cost is the one
        // priced the last time fillModes ran. When there is no pricing, the cost is zero.
        PriceCalculator pricing = modes.get(delivery ? MODE_DELIVERY : MODE_PICKUP).getPricing();
        Intent data = new Intent();
        data.putExtra(TA_EXTRA_DATE, ((DateItem) dateSpinner.getSelectedItem()).getValue());
        data.putExtra(TA_EXTRA_TIME, ((PriceLine) timeSpinner.getSelectedItem()).getLabel());
        data.putExtra(TA_EXTRA_IS_DELIVERY, delivery);
        // >0 fee, <0 discount, 0 none
        data.putExtra(TA_EXTRA_DELIVERY_COST, pricing == null ? 0.0 : pricing.calculate(amount));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The "C" ranges (consegna) price the delivery, the "R" ranges (ritiro) the pickup, by the
     * order amount or, in time mode, by the chosen time.
     */
    private PriceCalculator findPricing(boolean delivery) {
        // In time mode the range is looked up by the selected time's label, e.g. a delivery at
        // time row "19:30" calls findRangeByText(true, "19:30"), and a missing or disabled time
        // gives null; otherwise the order amount chooses the range.
        if (costRanges.getMode() == MenuParser.RangeMode.Time) {
            PriceLine time = (PriceLine) timeSpinner.getSelectedItem();
            return (time == null || !time.isEnabled()) ? null : costRanges.findRangeByText(delivery, time.getLabel());
        }
        return costRanges.findRange(delivery, amount);
    }

    private void fillModes() {
        // The position is saved before clearing so selectEnabled can keep the user's mode if it is
        // still offered; each mode is enabled only when the place's matching flag is Boolean.TRUE,
        // so null counts as not offered.
        int selected = modeSpinner.getSelectedItemPosition();
        modes.clear();
        modes.add(new PriceLine(getString(R.string.take_away_pickup), findPricing(false), Boolean.TRUE.equals(place.getPickUp()), amount));
        modes.add(new PriceLine(getString(R.string.take_away_delivery), findPricing(true), Boolean.TRUE.equals(place.getDelivery()), amount));
        ((ArrayAdapter<?>) modeSpinner.getAdapter()).notifyDataSetChanged();
        selectEnabled(modeSpinner, selected);
    }

    /**
     * A time slot is free when the chosen service (srv1 pickup, srv2 delivery) is below its
     * maximum; without time slots every time is free.
     */
    private void updateTimes() {
        // Example with slots enabled: a slot with srv2num 3 and srv2max 3 is disabled for
        // delivery, yet with srv1num 1 and srv1max 2 it stays enabled for pickup. When
        // getTimeSlotEnabled is not TRUE, every real time is enabled whatever the counts.
        boolean delivery = modeSpinner.getSelectedItemPosition() == MODE_DELIVERY;
        boolean checkSlots = Boolean.TRUE.equals(place.getTimeSlotEnabled());
        // The loop runs over slots, not times, so the single no-times placeholder keeps its
        // disabled state when there are no slots.
        for (int i = 0; i < slots.size(); i++) {
            TakeAwayTime slot = slots.get(i);
            boolean free = delivery ? slot.getSrv2num() < slot.getSrv2max() : slot.getSrv1num() < slot.getSrv1max();
            times.get(i).setEnabled(!checkSlots || free);
        }
        ((ArrayAdapter<?>) timeSpinner.getAdapter()).notifyDataSetChanged();
        // The current time may have just been disabled, so the selection is checked again.
        selectEnabled(timeSpinner, timeSpinner.getSelectedItemPosition());
    }

    // Keeps the given row when it can be picked, otherwise moves to the first one that can.
    private void selectEnabled(Spinner spinner, int position) {
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) spinner.getAdapter();
        // When no row is enabled the selection is left where it was, and OK then finds a disabled
        // item and shows the choice alert.
        if (position >= 0 && position < adapter.getCount() && adapter.isEnabled(position)) {
            spinner.setSelection(position);
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isEnabled(i)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Both tasks show this dialog in onPreExecute and dismiss it in onPostExecute; it cannot be
     * cancelled, so the user waits for the task to finish.
     */
    private ProgressDialog newProgressDialog(int messageId) {
        ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(messageId));
        return dialog;
    }

    //Inner classes
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Context for the alerts shown from onPostExecute.
         */
        private final Activity activity;
        private final ProgressDialog progressDialog;
        /**
         * Held from doInBackground until onPostExecute, which turns each date into a DateItem.
         */
        private List<TakeAwayDate> loadedDates;

        LoadTask(Activity activity) {
            this.activity = activity;
            progressDialog = newProgressDialog(R.string.take_away_loading);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ApiClient api = ApiClient.getInstance();
                // Writes the activity fields place and slots from the background thread; any
                // exception in the calls or the parsing, including costRanges.parse, makes the
                // task return false.
                place = ResponseParser.parsePlace(api.getLocale(placeId));
                loadedDates = ResponseParser.parseList(api.getTakeAwayDates(placeId), TakeAwayDate.class);
                slots = ResponseParser.parseList(api.getTakeAwayTimes(placeId), TakeAwayTime.class);
                if (place.getDeliveryCostConfig() != null) {
                    costRanges.parse(place.getDeliveryCostConfig());
                }
                return true;
            } catch (Exception e) {
                Log.e("TakeAwayDataActivity", String.valueOf(e.getMessage()), e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On failure the spinners stay empty, the alert is the only outcome and the screen
            // stays open.
            if (!result) {
                Utils.showAlert(getString(R.string.error), getString(R.string.take_away_err_load), activity);
                return;
            }
            for (TakeAwayDate date : loadedDates) {
                dates.add(new DateItem(date.getDate()));
            }
            // With no dates a single placeholder row is added, with an empty value and the
            // no-dates text as its label.
            if (dates.isEmpty()) {
                dates.add(new DateItem("", getString(R.string.take_away_no_dates)));
            }
            for (TakeAwayTime slot : slots) {
                times.add(new PriceLine(slot.getTime(), true));
            }
            if (times.isEmpty()) {
                times.add(new PriceLine(getString(R.string.take_away_no_times), false));
            }
            ((ArrayAdapter<?>) dateSpinner.getAdapter()).notifyDataSetChanged();
            // fillModes must run before updateTimes, because updateTimes reads the mode position
            // that fillModes selects; at that point every time row is still enabled, so the modes
            // are priced for the first time.
            selectEnabled(dateSpinner, 0);
            fillModes();
            updateTimes();
        }
    }

    private class DistanceTask extends AsyncTask<Void, Void, DistanceResult> {

        private final Activity activity;
        private final ProgressDialog progressDialog;

        DistanceTask(Activity activity) {
            this.activity = activity;
            progressDialog = newProgressDialog(R.string.take_away_check_distance);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected DistanceResult doInBackground(Void... params) {
            // Reads the session customer as the address screen left it and sends street and number
            // joined by a comma, plus city and province.
            Customer customer = controller.getCustomer();
            return controller.requestDistance(activity, customer.getAddress() + "," + customer.getAddressNum(),
                    customer.getCity(), customer.getProv());
        }

        @Override
        protected void onPostExecute(DistanceResult result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null result or a non-empty error description shows an alert and keeps the screen
            // open; the generic distance text is used only when there is no result at all.
            if (result == null || (result.getErrDesc() != null && result.getErrDesc().length() > 0)) {
                String msg = result == null ? getString(R.string.take_away_err_distance) : result.getErrDesc();
                Utils.showAlert(getString(R.string.warning), msg, activity);
            } else if (place.getMaxKmTADelivery() > 0 && Double.parseDouble(result.getKm()) > place.getMaxKmTADelivery()) {
                Utils.showAlert(getString(R.string.warning), getString(R.string.take_away_err_too_far)
                        .replace("#KM#", result.getKm()).replace("#MAX#", String.valueOf(place.getMaxKmTADelivery())), activity);
            } else {
                // Delivery is returned only after both the address step and the distance check
                // have passed.
                returnData(true);
            }
        }
    }
}
