/*
 * Chooses the first screen after launch from the person stored in SqLite. It installs
 * ExceptionHandler for uncaught exceptions and seeds the API value from resources when none is
 * stored. When the stored person's status is true, PinActivity opens after 500 ms without the
 * FirstTime extra, so it starts in PIN entry. Otherwise the dashboard JSON is fetched and kept in
 * FinalData.jsonObject, and LoginActivity opens.
 */
package in.ac.brivozo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.ExceptionHandler;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.model.Person;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(getApplicationContext()));

        SqLite sqLite = new SqLite(this);

        if (sqLite.getValues("API").equals("")) {
            sqLite.setValues("API", getString(R.string.api));
        }

        Person person = sqLite.getPerson();
        if (person.getStatus()) {
            goToLogin(person);
        } else {
            String api = getString(R.string.dashboard_api) + "dashboard";
            new AsyncRequest(this, "GET", null,
                    null, 1)
                    .execute(api);
        }
    }

    @Override
    public void asyncResponse(String response, int requestCode) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            // optBoolean gives false for a missing status, so such a reply falls through to the
            // retry dialog just like a parse failure.
            if (jsonObject.optBoolean("status")) {
                FinalData.jsonObject = jsonObject;
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                alert();
            }
        } catch (Exception e) {
            alert();
        }
    }

    /**
     * The dialog cannot be cancelled; OK recreates the activity, which runs onCreate and its
     * checks again.
     */
    private void alert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setIcon(R.drawable.aks_logo);
        builder.setTitle("Something is wrong");
        builder.setMessage("Some Problem in saving data, restart Application?");
        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
            recreate();
        });
        builder.setCancelable(false);
        builder.show();

    }

    private void goToLogin(Person person) {
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(SplashActivity.this, PinActivity.class);
            intent.putExtra("EmployeeId", person.getLoginCode());
            // PinActivity reads this extra with getCharExtra and falls back to 'S' when no char is
            // stored under the key.
            intent.putExtra("UserType", person.getLoginType());
            intent.putExtra("Number", person.getPrimaryContact());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
        }, 500);
    }

    private void show(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

}
