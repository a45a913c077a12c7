package in.ac.brivozo.core;

import android.content.Context;

/**
 * AsyncRequestCloud against the app's own server: a path that does not start with "http" is put
 * under the stored "API" address.
 */
public class AsyncRequest extends AsyncRequestCloud {

    private final Context context;

    /**
     * The context itself receives the response, so it must implement OnAsyncRequestComplete.
     */
    public AsyncRequest(Context context, String type, String strJsonData, String msg, int requestCode) {
        super(context, type, strJsonData, msg, requestCode, "");
        this.context = context;
    }

    public AsyncRequest(OnAsyncRequestComplete caller, Context context, String type, String strJsonData, String msg, int requestCode) {
        super(caller, context, type, strJsonData, msg, requestCode);
        this.context = context;
    }

    @Override
    public String doInBackground(String... urls) {
        // Any "http" prefix, https included, is left alone. Otherwise the stored address is joined
        // as it is, so it must carry any slash the paths lack.
        if (!urls[0].startsWith("http")) {
            // Read on every request, so a changed "API" value applies to the next call; the
            // caller's array is changed in place.
            urls[0] = new SqLite(context).getValues("API") + urls[0];
        }
        return super.doInBackground(urls);
    }

    public interface OnAsyncRequestComplete extends AsyncRequestCloud.OnAsyncRequestComplete {
    }
}
