/*
 * Sends an email through RemoteDataService off the main thread and reports the outcome with
 * toasts. onPreExecute shows a sending notice, and doInBackground passes its parameters to
 * sendMail. sendMail's first answer, or null, then goes through onPostExecute to showResult, which
 * picks the success or failure text.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

class EmailTask extends AsyncTask {

    Activity activity;
    String[] results;

    public EmailTask(Activity act) {

        activity = act;
    }

    /**
     * Returns the service's answer, or null when nothing was sent. results holds the service
     * response.
     */
    protected String sendMail(String[] details) {

        RemoteDataService service = new RemoteDataService();

        try {
            // The array index reads are inside the try. With fewer than two details, the
            // out-of-range read is caught and the method returns null, which counts as failure.
            results = service.sendMail(details[0], details[1]);
        } catch (Exception e) {
            return null;
        }
        // An empty answer array is also treated as failure, so only a non-empty reply counts as
        // sent.
        return results.length > 0 ? results[0] : null;
    }

    /**
     * The success toast is shown only when the service answered.
     */
    protected void showResult(String result) {
        super.onPostExecute(result);
        try {
            Toast.makeText(activity, result != null ? "Email Sent Successfully!" : "Failed. Check your internet Connection.", Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(activity, "Failed. Check your internet Connection.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Object doInBackground(Object... details) {
        return sendMail((String[]) details);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(activity, "Sending mail..", Toast.LENGTH_LONG).show();
        super.onPreExecute();
    }
}
