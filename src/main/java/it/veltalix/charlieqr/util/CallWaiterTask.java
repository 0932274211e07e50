/*
 * Runs AppController.callWaiter on a background thread, then reports the reply on the main thread.
 * Code 200 gives a toast with the order number. Any other result gives an alert with the server's
 * message, or a general error text when there is no message.
 */
package it.veltalix.charlieqr.util;

import android.app.Activity;
import android.os.AsyncTask;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.model.pojo.OrderResponse;

/**
 * Chiamata del cameriere: invia al server l'ordine col solo prodotto "chiamata" del locale.
 */
public class CallWaiterTask extends AsyncTask<Void, Void, OrderResponse> {

    private final Activity activity;

    public CallWaiterTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected OrderResponse doInBackground(Void... params) {
        return AppController.getInstance().callWaiter(activity);
    }

    @Override
    protected void onPostExecute(OrderResponse response) {
        // A null reply and any code other than 200 both fall through to the alert.
        if (response != null && response.getCode() == 200) {
            String msg = activity.getString(R.string.task_send_ok)
                    .replace("#NUM#", String.valueOf(response.getOrdNum()));
            // 5000 is at least 3500, so Utils.showToast shows this as a long toast.
            Utils.showToast(msg, activity, 5000);
            return;
        }
        String msg = response == null || response.getMessage() == null ? ""
                : response.getMessage().replace("ERROR#", "");
        if (msg.isEmpty()) {
            msg = activity.getString(R.string.err_server_general);
        }
        Utils.showAlert(activity.getString(R.string.warning), msg, activity);
    }
}
