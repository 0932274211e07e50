/*
 * Edits the delivery address for the current order, stored on the shared Customer, and checks the
 * typed address against a geocoding service before saving. onCreate binds the fields and fills
 * them from the customer, disabling OK when there is none. actionDeliveryDataOk requires street,
 * number, city and province. It then starts CheckAddressTask with the device location or, if that
 * cannot start, saves the typed values directly. CheckAddressTask geocodes the address and, on a
 * mismatch, also calls locateAddress, then lets the user choose among the typed, geocoded and
 * suggested addresses. Each saving path writes the Customer fields and finishes with RESULT_OK.
 */
package it.veltalix.charlieqr.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.location.LocationTracker;
import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.model.pojo.DeliveryAddress;
import it.veltalix.charlieqr.model.pojo.DistanceRequest;
import it.veltalix.charlieqr.network.ApiClient;
import it.veltalix.charlieqr.util.RequestBuilder;
import it.veltalix.charlieqr.util.ResponseParser;
import it.veltalix.charlieqr.util.Utils;

/*
CLASS FUNCTION: handle delivery information for COMING order
 */
public class DeliveryDataActivity extends Activity {

    private EditText addressField;
    private EditText addressNumField;
    private EditText cityField;
    private EditText provField;
    private EditText doorbellField;
    private EditText noteField;
    private Button okButton;

    private AppController dataManager;
    /**
     * Fetched from AppController in onCreate and may be null. Each save path writes into this
     * object rather than returning data in the Intent.
     */
    private Customer customer;

    /**
     * Copies the customer's stored address into the fields, turning nulls into empty text. Without
     * a customer it shows the err_cusl_expired alert and disables OK, so actionDeliveryDataOk
     * cannot run against a null customer.
     */
    private void fillFields() {

        if (customer!=null) {

            addressField.setText(customer.getAddress() == null ? "" : customer.getAddress());
            addressNumField.setText(customer.getAddressNum() == null ? "" : customer.getAddressNum());
            cityField.setText(customer.getCity()==null ? "" : customer.getCity());
            provField.setText(customer.getProv()==null ? "" : customer.getProv());
            doorbellField.setText(customer.getDoorbell() == null ? "" : customer.getDoorbell());
            noteField.setText(customer.getNote() == null ? "" : customer.getNote());

            okButton.setEnabled(true);
        }
        else {

            Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.err_cusl_expired), this);
            okButton.setEnabled(false);
        }

    }


    /**
     * Reads each field trimmed and turns empty ones into null. A blank street, number, city or
     * province fails the required check, while a blank doorbell or note is saved as null.
     */
    @SuppressLint("StaticFieldLeak")
    public void actionDeliveryDataOk(View view) {

        String address=null;
        if (addressField.getText().toString().trim().length()>0) {

            address=addressField.getText().toString().trim();
        }

        String addressNum=null;
        if (addressNumField.getText().toString().trim().length()>0) {

            addressNum=addressNumField.getText().toString().trim();
        }

        String city=null;
        if (cityField.getText().toString().trim().length()>0) {

            city=cityField.getText().toString().trim();
        }

        String prov=null;
        if (provField.getText().toString().trim().length()>0) {

            prov=provField.getText().toString().trim();
        }

        String doorbell=null;
        if (doorbellField.getText().toString().trim().length()>0) {

            doorbell=doorbellField.getText().toString().trim();
        }

        String note=null;
        if (noteField.getText().toString().trim().length()>0) {

            note=noteField.getText().toString().trim();
        }

        if (address==null || addressNum==null || city==null || prov==null) {

            Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.err_ta_data_missing), this);
        }
        else {

            // Optional fields go through Utils.stripSeparators only when present, since null means
            // not given.
            if (doorbell!=null) {

                doorbell= Utils.stripSeparators(doorbell);
            }

            if (note!=null) {

                note= Utils.stripSeparators(note);
            }

            // Stays true unless the task was started. Any exception thrown before execute returns
            // falls back to saving the typed address unchecked.
            boolean simpleCheck=true;
            try {

                // Tries a GPS fix first and a network fix as fallback. When both are null,
                // location.getLatitude below throws NullPointerException, which is caught, so
                // simpleCheck stays true.
                Location location= LocationTracker.getInstance().getGpsLocation();
                if (location==null) {

                    location= LocationTracker.getInstance().getNetworkLocation();
                }

                String checkedAddress=Utils.stripSeparators(address);
                String checkedAddressNum=Utils.stripSeparators(addressNum);
                String checkedCity=Utils.stripSeparators(city);
                String checkedProv=Utils.stripSeparators(prov);

                // The task's constructor also reads dataManager.getOrder(), and an exception there
                // is caught the same way. Once started, the task finishes the activity itself.
                new CheckAddressTask(this, checkedAddress, checkedAddressNum, checkedCity, checkedProv, location.getLatitude(), location.getLongitude(), doorbell, note).execute();
                simpleCheck =false;
            }
            catch (Exception e) {
                //do nothing
            }

            if (simpleCheck) {

                // Fallback path: the address parts go through stripSeparators here, doorbell and
                // note were already stripped above, and the screen closes without any geocoding.
                customer.setAddress(Utils.stripSeparators(address));
                customer.setAddressNum(Utils.stripSeparators(addressNum));
                customer.setCity(Utils.stripSeparators(city));
                customer.setProv(Utils.stripSeparators(prov));
                customer.setDoorbell(doorbell);
                customer.setNote(note);

                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivery_data);

        dataManager=AppController.getInstance();
        customer=dataManager.getCustomer();

        addressField=findViewById(R.id.pay_info_edt_delivery_addr);
        addressNumField=findViewById(R.id.pay_info_edt_delivery_addr_nc);
        cityField=findViewById(R.id.pay_info_edt_delivery_addr_city);
        provField=findViewById(R.id.pay_info_edt_delivery_addr_prov);
        doorbellField=findViewById(R.id.pay_info_edt_delivery_addr_doorbell);
        noteField=findViewById(R.id.pay_info_edt_delivery_addr_note);
        okButton=findViewById(R.id.pay_info_delivery_btn_ok);

        noteField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable charSequence) {

                // Keeps the note to three displayed lines by removing the last character whenever
                // the laid-out text exceeds three. getLayout is null before the first layout pass,
                // so no trimming happens then.
                if (noteField.getLayout() != null && noteField.getLayout().getLineCount() > 3 ) {

                    noteField.getText().delete(noteField.getText().length() - 1, noteField.getText().length());
                }
            }
        });

        fillFields();
    }

    //Inner class
    private class CheckAddressTask extends AsyncTask<Void, Void, Boolean> {

        private Activity activity;
        private ProgressDialog progressDialog;

        /**
         * Typed values, already passed through stripSeparators. They are saved as they are when
         * the check passes or the user picks option (A).
         */
        private String address;
        private String addressNum;
        private String city;
        private String prov;
        /**
         * Filled in doInBackground from the forward geocode of the typed address and offered as
         * option (B).
         */
        private String originalAddress;
        private String originalAddressNum;
        private String originalCity;
        private String originalProv;
        /**
         * Filled only on a mismatch, from the locateAddress call that the code marks as inverse
         * geocoding, and offered as option (C). They stay null otherwise.
         */
        private String suggestedAddress;
        private String suggestedAddressNum;
        private String suggestedCity;
        private String suggestedProv;
        private String doorbell;
        private String note;

        /**
         * Built once in the constructor and sent in both calls; its mail is set to an empty
         * string.
         */
        private DistanceRequest distanceRequest;


        public CheckAddressTask(Activity activity, String address, String addressNum, String city, String prov, double latitude, double longitude, String doorbell, String note) {

            this.activity=activity;

            progressDialog=new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(this.activity.getResources().getString(R.string.msg_ta_check_address));
            progressDialog.setCanceledOnTouchOutside(false);

            this.address=address;
            this.addressNum=addressNum;
            this.city=city;
            this.prov=prov;
            this.doorbell=doorbell;
            this.note=note;

            // Street and number are joined with a comma and no space, so "Main St" and "5" become
            // "Main St,5". The place id comes from the current order.
            distanceRequest=new DistanceRequest();
            distanceRequest.setPlaceId(dataManager.getOrder().getPlaceId());
            distanceRequest.setMail("");
            distanceRequest.setAddress(String.format("%s,%s", this.address, this.addressNum));
            distanceRequest.setCity(city);
            distanceRequest.setProv(prov);
            distanceRequest.setLatitude(latitude);
            distanceRequest.setLongitude(longitude);
        }


        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Starts as true, so any exception, including a null part in the parsed address,
            // accepts the typed address without a prompt.
            Boolean result=true;

            try {

                //compare with geocode information
                String jsonResponse= ApiClient.getInstance().geocodeAddress(RequestBuilder.buildDistanceRequest(distanceRequest));
                // Parsed parts are trimmed before comparing; a null part throws and ends the check
                // with true.
                DeliveryAddress originalDeliveryAddress= ResponseParser.parseAddress(jsonResponse);

                originalAddress=originalDeliveryAddress.getAddress().trim();
                originalAddressNum=originalDeliveryAddress.getAddressNum().trim();
                originalCity=originalDeliveryAddress.getCity().trim();
                originalProv=originalDeliveryAddress.getProv().trim();

                String selectedAddressFound=String.format("%s, %s, %s, %s", address, addressNum, city, prov);
                String selectedAddressOriginal=String.format("%s, %s, %s, %s", originalAddress, originalAddressNum, originalCity, originalProv);

                // Both sides are joined as "street, number, city, prov" and compared ignoring
                // case. For example, "main st, 5, town, tn" matches "Main St, 5, Town, TN", and no
                // prompt appears.
                if (!selectedAddressFound.equalsIgnoreCase(selectedAddressOriginal)) {

                    //compare with inverse geocode information
                    jsonResponse= ApiClient.getInstance().locateAddress(RequestBuilder.buildDistanceRequest(distanceRequest));

                    DeliveryAddress suggestedDeliveryAddress= ResponseParser.parseAddress(jsonResponse);

                    suggestedAddress=suggestedDeliveryAddress.getAddress().trim();
                    suggestedAddressNum=suggestedDeliveryAddress.getAddressNum().trim();
                    suggestedCity=suggestedDeliveryAddress.getCity().trim();
                    suggestedProv=suggestedDeliveryAddress.getProv().trim();

                    // Set only after all four suggested parts are read, so a failing second call
                    // also leaves the result true.
                    result=false;
                }

            }
            catch (Exception e) {
                //do nothing
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if (progressDialog.isShowing()) {

                progressDialog.dismiss();
            }

            // On true, the typed values are saved and the screen closes.
            if (result) {

                customer.setAddress(address);
                customer.setAddressNum(addressNum);
                customer.setCity(city);
                customer.setProv(prov);
                customer.setDoorbell(doorbell);
                customer.setNote(note);

                Intent returnIntent = new Intent();
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();

            }
            else {

                String title=activity.getResources().getString(R.string.msg_ta_check_address);
                String message=activity.getResources().getString(R.string.msg_delivery_address_select);

                String selectedAddress=String.format("%s, %s, %s, %s", address, addressNum, city, prov);
                String originalAddressString=String.format("%s, %s, %s, %s", originalAddress, originalAddressNum, originalCity, originalProv);
                String suggestedAddressString=String.format("%s, %s, %s, %s", suggestedAddress, suggestedAddressNum, suggestedCity, suggestedProv);

                // The message template holds #A#, #B# and #C#, which are replaced by the typed,
                // geocoded and suggested addresses.
                message=message.replace("#A#", selectedAddress).replace("#B#", originalAddressString).replace("#C#", suggestedAddressString);

                // The button labels name the options in the message. The listener saves the #C#
                // suggestion on the positive button, the typed #A# address on the negative button
                // and the geocoded #B# address on the neutral button.
                Utils.showCustomDialog(title, message, "(C)", "(A)", "(B)", activity, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent returnIntent;
                        // Each choice keeps the user's doorbell and note, swaps only the four
                        // address parts, and then closes with RESULT_OK.
                        if (which == DialogInterface.BUTTON_POSITIVE) {

                            //inverse geocoded address option
                            customer.setAddress(suggestedAddress);
                            customer.setAddressNum(suggestedAddressNum);
                            customer.setCity(suggestedCity);
                            customer.setProv(suggestedProv);
                            customer.setDoorbell(doorbell);
                            customer.setNote(note);

                            returnIntent = new Intent();
                            activity.setResult(Activity.RESULT_OK, returnIntent);
                            activity.finish();

                        }
                        else
                        if (which == DialogInterface.BUTTON_NEGATIVE) {

                            //typed address option
                            customer.setAddress(address);
                            customer.setAddressNum(addressNum);
                            customer.setCity(city);
                            customer.setProv(prov);
                            customer.setDoorbell(doorbell);
                            customer.setNote(note);

                            returnIntent = new Intent();
                            activity.setResult(Activity.RESULT_OK, returnIntent);
                            activity.finish();
                        }
                        else
                        if (which == DialogInterface.BUTTON_NEUTRAL) {

                            //geocoded address option
                            customer.setAddress(originalAddress);
                            customer.setAddressNum(originalAddressNum);
                            customer.setCity(originalCity);
                            customer.setProv(originalProv);
                            customer.setDoorbell(doorbell);
                            customer.setNote(note);

                            returnIntent = new Intent();
                            activity.setResult(Activity.RESULT_OK, returnIntent);
                            activity.finish();
                        }
                    }
                });
            }
        }

    }

}
