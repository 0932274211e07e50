/*
 * Runs AppController.updateCustomer for one customer off the main thread through AsyncTask, hands
 * back either that call's result or the exception it threw, and logs any such exception once the
 * task finishes.
 */
package it.veltalix.charlieqr.data;

import android.os.AsyncTask;
import android.util.Log;

import it.veltalix.charlieqr.model.pojo.Customer;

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
            // Catching here turns every failure, checked or runtime, into the task's result, since
            // this override declares no exceptions it could throw.
            result = service.updateCustomer(customer);
        } catch (Exception e) {
            // l'eccezione viene restituita come risultato
            result = e;
        }
        return result;
    }

    /**
     * A returned exception is logged; the customer data already held stays in use.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            Log.e("CustomerUploadTask", String.valueOf(((Exception) result).getMessage()), (Exception) result);
        }
    }

}
