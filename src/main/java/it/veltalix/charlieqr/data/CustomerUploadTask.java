package it.veltalix.charlieqr.data;

import android.os.AsyncTask;

import it.veltalix.charlieqr.model.pojo.Customer;

/**
 * Runs AppController.updateCustomer off the main thread. The result is either the update's return
 * value or the Exception it threw.
 */
public class CustomerUploadTask extends AsyncTask<Void, Void, Object> {

    private AppController service;
    private Customer customer;

    public CustomerUploadTask(AppController service, Customer cust) {
        this.service = service;
        this.customer = cust;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        Object result;
        try {
            result = service.updateCustomer(customer);
        } catch (Exception e) {
            // l'eccezione viene restituita come risultato
            result = e;
        }
        return result;
    }

    /**
     * Left empty, so neither a success nor a returned exception is reported anywhere.
     */
    @Override
    protected void onPostExecute(Object result) {
    }

}
