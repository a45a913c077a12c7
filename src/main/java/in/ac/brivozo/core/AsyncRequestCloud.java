/*
 * Runs one HTTP request off the main thread and hands the text result back to a listener along
 * with a request code. A constructor fixes the mode (Get, Post or Download) and an optional
 * progress dialog. doInBackground picks the matching Connection call or the local download
 * routine. onPostExecute dismisses the dialog and either passes the text to the listener or
 * handles a timeout, expired-session or unauthorised reply itself: it reports the reply through
 * ExceptionHandler and shows a toast, and for the two session cases it also clears the stored
 * person and restarts the app. Each instance runs once, with the URL as its first argument.
 */
package in.ac.brivozo.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import in.ac.brivozo.model.DownloadFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncRequestCloud extends AsyncTask<String, Integer, String> {

    /**
     * Receives the result unless onPostExecute handles it as one of the error cases; when null,
     * the result is dropped.
     */
    private final OnAsyncRequestComplete caller;
    private final Context context;
    private final int requestCode;
    private final SqLite db;
    /**
     * Used only in Post mode; it stays empty for Get and Download.
     */
    private String strJsonData="";
    private ProgressDialog pDialog=null;
    private String fileName;
    /**
     * Left empty when the type is neither Get nor Post, or is Post with null JSON; doInBackground
     * then makes no call, and an empty string reaches the listener.
     */
    private String requestType="";
    private boolean pdIsVisible=false;
    private String folderName="";
    /**
     * Prefix for relative URLs; only the first constructor sets it, so the other two send a
     * relative path exactly as given.
     */
    private String cloudapiurl = "";

    /**
     * The context must also implement OnAsyncRequestComplete, or the cast below throws
     * ClassCastException; a null msg means no dialog is created.
     */
    public AsyncRequestCloud(Context context,String type, String strJsonData, String msg, int requestCode, String cloudapiurl) {
        this.caller =(OnAsyncRequestComplete) context;
        this.context = context;
        this.requestCode = requestCode;
        this.cloudapiurl = cloudapiurl;
        if(msg!=null) {
            pDialog = new ProgressDialog(context);
            pDialog.setCancelable(false);
            pdIsVisible=true;
            pDialog.setMessage(msg);
        }
        // type is dereferenced before strJsonData is checked, so a null type throws here.
        if(type.equalsIgnoreCase("Get")){
            requestType="Get";
        }
        else if(strJsonData !=null &&type.equalsIgnoreCase("Post")){
            requestType="Post";
            this.strJsonData = strJsonData;
        }

        db=new SqLite(context);
    }

    /**
     * In download mode the dialog always exists but is shown only when the file has a non-blank
     * message, and then as a 0 to 100 horizontal bar. The saved name is name plus extension, e.g.
     * "report" and "pdf" give "report.pdf".
     */
    public AsyncRequestCloud(OnAsyncRequestComplete caller, Context context, DownloadFile file, int requestCode) {
        this.caller = caller;
        this.context = context;
        this.requestCode=requestCode;
        pDialog = new ProgressDialog(context);
        pDialog.setCancelable(false);
        if(file.getMessage()!=null && !file.getMessage().trim().equals("")) {
            pDialog.setMessage(file.getMessage());
            pdIsVisible=true;
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setMax(100);
        }
        requestType="Download";
        fileName=file.getName()+"."+file.getExtension();
        folderName=file.getFolderName();
        db=new SqLite(context);
    }

    /**
     * Works like the first constructor but takes the listener explicitly, so the context need not
     * implement the interface, and it sets no URL prefix.
     */
    public AsyncRequestCloud(OnAsyncRequestComplete caller, Context context, String type, String strJsonData, String msg, int requestCode) {
        this.caller = caller;
        this.context = context;
        this.requestCode=requestCode;
        if(msg!=null) {
            pDialog = new ProgressDialog(context);
            pDialog.setCancelable(false);
            pdIsVisible=true;
            pDialog.setMessage(msg);
        }
        if(type.equalsIgnoreCase("Get")){
            requestType="Get";
        }
        else if(strJsonData !=null &&type.equalsIgnoreCase("Post")){
            requestType="Post";
            this.strJsonData = strJsonData;
        }

        db=new SqLite(context);
    }

    @Override
    public String doInBackground(String... urls) {
        String output="";
        String apiKey=db.getPerson().getApiKey();
        String MAC = AppUtility.getMac();
        String Serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A URL not starting with "http" is taken as a path, e.g. "user/list" becomes cloudapiurl
        // followed by "user/list".
        if(!urls[0].startsWith("http"))
        urls[0]=cloudapiurl+urls[0];

        if(requestType.equalsIgnoreCase("Post"))
            output=Connection.postAPIResponse(urls[0],strJsonData, apiKey,MAC,Serial);
        else if(requestType.equalsIgnoreCase("Get"))
            output=Connection.getAPIResponse(urls[0], apiKey,MAC,Serial);
        else if(requestType.equalsIgnoreCase("Download"))
            output=callApiDownload(urls[0],apiKey,MAC,Serial);

        return output;
    }

    /**
     * Runs on the UI thread before doInBackground; the isShowing check stops the same dialog being
     * shown twice.
     */
    public void onPreExecute() {
        if(pdIsVisible && pDialog != null && !pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The checks run in order on a lower-cased copy and only the first match applies, so
     * "Connection Timeout" also matches. Only text that matches none of the three cases reaches
     * the listener.
     */
    public void onPostExecute(String result) {

        if(pDialog !=null && pDialog.isShowing())
            pDialog.dismiss();

        if(result.toLowerCase().contains("connection timeout")){
            Exception ex=new Exception(result);
            ExceptionHandler eh=new ExceptionHandler(context);
            eh.caughtException(ex);
            Toast.makeText(context, "connection timeout...", Toast.LENGTH_LONG).show();
        }else if(result.toLowerCase().contains("session expired") || result.toLowerCase().contains("invalid session")){
            Exception ex=new Exception(result);
            ExceptionHandler eh=new ExceptionHandler(context);
            eh.caughtException(ex);
            Toast.makeText(context, "Session Expire...", Toast.LENGTH_LONG).show();

            // Removing the stored person before the restart means the relaunched app begins
            // without the old session.
            db.deleteSinglePerson();
            try{

                Intent i = context.getPackageManager()
                        .getLaunchIntentForPackage( context.getPackageName() );
                // These flags start the launch activity in a fresh task and clear the old one
                // before the current screen finishes. finish needs the context to be an Activity;
                // any failure here is reported rather than thrown.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
                ((Activity)context).finish();

            }
            catch(Exception ex1){
                ExceptionHandler eh1=new ExceptionHandler(context);
                eh1.caughtException(ex1);
            }
        }else if(result.toLowerCase().contains("unauthorize request")){
            Exception ex=new Exception(result);
            ExceptionHandler eh=new ExceptionHandler(context);
            eh.caughtException(ex);
            Toast.makeText(context, "UnAuthorize Request...", Toast.LENGTH_LONG).show();

            db.deleteSinglePerson();
            try{
                Intent i = context.getPackageManager()
                        .getLaunchIntentForPackage( context.getPackageName() );
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
                ((Activity)context).finish();
            }
            catch(Exception ex1){
                ExceptionHandler eh1=new ExceptionHandler(context);
                eh1.caughtException(ex1);
            }
        }else {
            if (caller != null) {
                caller.asyncResponse(result, requestCode);
            }
        }
    }

    @Override
    protected void onCancelled(String result) {
        if (pDialog!=null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

    }

    // invoke API Download and save file in given location
    private String callApiDownload(String url,String apiKey,String MAC,String Serial) {

        try {
            URL u = new URL(url);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            con.setRequestProperty("Token", apiKey);
            con.setRequestProperty("MAC", MAC);
            con.setRequestProperty("Serial", Serial);

            if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
                InputStream in = new BufferedInputStream(con.getErrorStream());
                fileName =Connection.convertInputStreamToString(in);
                return fileName;
            }
            else{
                // The folder sits under the external storage root, and mkdir creates only the last
                // level, so a nested folderName with a missing parent yields the error JSON.
                File folder = new File(Environment.getExternalStorageDirectory() + "/"+folderName);

                boolean success = true;
                if (!folder.exists()) {
                    success = folder.mkdir();
                }
                if (success) {

                    String PATH = Environment.getExternalStorageDirectory() + "/"+folderName;
                    String previewPath = PATH+"/"+ fileName;
                    InputStream in = con.getInputStream();
                    FileOutputStream fos = new FileOutputStream(previewPath);

                    byte[] data = new byte[4096];
                    long total = 0;
                    int count;
                    int fileLength = con.getContentLength();
                    while ((count = in.read(data)) != -1) {
                        fos.write(data, 0, count);
                        total += count;
                        // total is a long, so total * 100 cannot overflow an int; e.g. 2048 bytes
                        // of 8192 gives 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    // Flushing and closing the file before returning puts the whole file on disk
                    // before the listener gets its name.
                    fos.flush();
                    fos.close();
                    in.close();
                } else {
                    // Nothing is written when the folder cannot be created, so the caller gets an
                    // error instead of the file name.
                    fileName = "{\"status\":false,\"message\":\"Folder " + folderName + " not created\"}";
                }
                return fileName;
            }

        } catch (Exception ex) {
            Log.e("Error: ", String.valueOf(ex.getMessage()));
            ExceptionHandler eh=new ExceptionHandler(context);
            eh.caughtException(ex);
            // A failed download returns an error in the form that Connection gives, not the name.
            fileName = "{\"status\":false,\"message\":\"" + ex.getMessage() + "\"}";
        }

        return fileName;
    }

    /**
     * Receives the raw response text together with the code given to the request, so one
     * listener can tell several requests apart.
     */
    public interface OnAsyncRequestComplete {
        public void asyncResponse(String response, int requestCode);
    }

}
