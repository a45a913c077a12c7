/*
 * Sends crash and error reports as JSON, built by generateError, to the API's "exception"
 * endpoint. uncaughtException serves as a thread's handler: it posts the report synchronously and
 * then ends the process. caughtException sends handled exceptions asynchronously and lets the app
 * keep running.
 */
package in.ac.brivozo.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;

import in.ac.brivozo.model.Person;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public ExceptionHandler(Context context) {
      this.context=context;
    }

    public void uncaughtException(Thread thread, Throwable exception) {

        SqLite db= new SqLite(context);
        String exceptionURL=db.getValues("API") + "exception";
        // Relaxing the thread policy lets the synchronous post run even on the main thread, and
        // that post must finish before the process is killed below.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Any Throwable is reported, an Error such as a stack overflow included.
        String jsonException=generateError(exception);
        Connection.postAPIResponse(exceptionURL, jsonException ,db.getPerson().getApiKey(),db.getValues("MAC"),db.getValues("Serial"));
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * Fields are added in order, so if a lookup fails partway the report holds only the fields
     * added so far; a failed package lookup gives "{}".
     */
    private String generateError(Throwable ex) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        JSONObject obj = new JSONObject();

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            int versionCode = info.versionCode;
            obj.accumulate("StackTrace", errors.toString());
            obj.accumulate("Message", "Version Code " + versionCode + "\n" + ex.getMessage());
            Person person=new SqLite(context).getPerson();
            obj.accumulate("DeviceID", person.getDeviceID());
            obj.accumulate("PersonID", person.getPersonID());

        } catch (Exception e1) {
        }
        return obj.toString();
    }

    public void caughtException(Exception ex) {

        // Posts the report to the relative "exception" path through AsyncRequest, with a null
        // listener and request code 0.
        AsyncRequest request = new AsyncRequest(null,context, "POST", generateError(ex), null, 0);
        request.execute("exception");

    }
}
