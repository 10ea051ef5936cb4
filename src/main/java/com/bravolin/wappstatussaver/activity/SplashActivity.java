/*
 * Starts the app only when WhatsApp is installed and storage access is granted, then fetches
 * remote configuration and chooses between an update prompt and the main screen. Control runs from
 * onCreate to a 100 ms delayed checkStoragePermissions. It then loops through the permission
 * dialog and onRequestPermissionsResult until access is granted, and then runs loadConfig and
 * checkForUpdate. It ends in openMainActivity, the Play Store or finish. The config field is
 * shared between the network callback and checkForUpdate, so the update check sees whatever
 * loadConfig last stored there.
 */
package com.bravolin.wappstatussaver.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravolin.wappstatussaver.AppController;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.model.ConfigData;

import api.ApiClient;

import dialog.UpdateDialog;

import util.PlayStoreHelper;
import app.util.PreferencesHelper;
import util.TimeConstants;
import app.util.ToastHelper;

import androidx.appcompat.app.AlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {
    /**
     * Starts as the copy stored in preferences and is replaced by the server copy when a
     * successful response arrives.
     */
    ConfigData config;

    /**
     * The lookup throws NameNotFoundException for an unknown package, and that is turned into
     * false; any package the manager knows gives true.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void loadConfig() {
        // Seeded from the stored copy, so a failed request still leaves the last saved values in
        // the field.
        config = PreferencesHelper.getConfigData(this);
        ApiClient.Companion.getApiService().getConfig().enqueue(new Callback<ConfigData>() {
            @Override
            public void onResponse(Call<ConfigData> call, Response<ConfigData> response) {
                // A non-success reply skips saving, the ad manager update and the update check,
                // and goes straight to the main screen.
                if (!response.isSuccessful()) {
                    openMainActivity();
                    return;
                }

                // The body can be null even on success; checkForUpdate treats a null config as no
                // update and opens the main screen.
                config = response.body();
                // A stored purchase flag overrides the server's ad setting, so a fresh config
                // cannot switch ads back on after ads were bought.
                if (config != null && PreferencesHelper.getBoolean(SplashActivity.this, "isRemoveAdsPurchase", false)) {
                    config.setShowAd(false);
                }
                // Persisted before the ad manager receives it, so the next launch seeds from this
                // copy.
                PreferencesHelper.saveConfigData(config, SplashActivity.this);
                AppController.getAppController().adManager.setConfig(config);

                // Only this success path reaches the update check.
                checkForUpdate();
            }

            @Override
            public void onFailure(Call<ConfigData> call, Throwable t) {
                // On a network or parsing failure the update check is skipped.
                openMainActivity();
            }
        });
    }

    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this,
                MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        SplashActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ((TextView) findViewById(R.id.tvVersion)).setText("Version: 2.3");
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Either the regular or the business WhatsApp package is enough. When neither is
        // installed, only a toast is shown and nothing navigates away from the splash.
        if (isPackageInstalled("com.whatsapp") || isPackageInstalled("com.whatsapp.w4b")) {
            // The permission check runs 100 ms later on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkStoragePermissions();
                }
            }, 100);
        } else {
            ToastHelper.showToast(this, "WhatsApp Messenger not installed.");
        }
        // Written only while no positive value is stored, so the time of the first launch is kept
        // on later launches.
        if (PreferencesHelper.getLong(this, "firstAppLaunchTime", 0l) <= 0) {
            PreferencesHelper.putLong(this, "firstAppLaunchTime", System.currentTimeMillis());
        }

    }

    public void checkStoragePermissions() {
        // Android 13 and up asks for the image and video media permissions, and Android 6 to 12
        // asks for the read and write storage pair. Older versions have no runtime prompt, so
        // config loads directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both permissions must be granted; if either one is missing, the dialog is shown.
            if ((getApplicationContext().checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) ||
                    (getApplicationContext().checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog is not cancelable, so the user has to pick Grant or Exit.
                builder.setCancelable(false);
                View customLayout = View.inflate(this, R.layout.dialog_storage_permission, null);
                builder.setView(customLayout);
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Request code 1 is the value that onRequestPermissionsResult matches.
                        requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 1);
                    }
                });
                builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Exit closes the splash without loading config.
                        finish();
                    }
                });
                builder.create().show();
            } else {
                loadConfig();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                View customLayout = View.inflate(this, R.layout.dialog_storage_permission, null);
                builder.setView(customLayout);
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.create().show();
            } else {
                loadConfig();
            }
        } else {
            loadConfig();
        }

    }

    public void checkForUpdate() {

        // No prompt is shown when there is no config, no update flag or an empty remote version.
        // The same holds when the remote version equals the running "2.3".
        if (config == null || !config.isUpdateApp() || TextUtils.isEmpty(config.getAppVersion())
                || config.getAppVersion().equals("2.3")) {
            openMainActivity();
            return;
        }

        // The update dialog is shown when forced, or once the configured number of days has passed
        long lastUpdateAdShown = PreferencesHelper.getLong(this, "lastUpdateAdShowTime", 0l);
        // A forced update always shows the dialog. Otherwise the dialog appears only once
        // getUpdateDialogDurationInDay multiplied by TimeConstants.maxAgeMillis has passed since
        // lastUpdateAdShowTime.
        if (!(config.isForceUpdateApp() || System.currentTimeMillis() > (lastUpdateAdShown
                + (long) (config.getUpdateDialogDurationInDay() * TimeConstants.maxAgeMillis)))) {
            openMainActivity();
            return;
        }
        // Update finishes and opens this app's store page. Cancel finishes on a forced update and
        // otherwise goes on to the main screen.
        UpdateDialog.create(this, config, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.btnUpdate) {

                    // Finish runs before the store opens, so this activity is not left behind the
                    // store page.
                    finish();
                    PlayStoreHelper.openPlayStore(SplashActivity.this,
                            getPackageName());
                } else if (view.getId() == R.id.btnCancel) {
                    // A forced update gives no way past the dialog: Cancel closes the splash
                    // instead of opening the main screen.
                    if (config.isForceUpdateApp()) {
                        finish();
                    } else {
                        openMainActivity();
                    }
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Only the first result is checked. A denial re-runs checkStoragePermissions,
                // which shows the dialog again, so the loop continues until access is granted or
                // Exit is pressed.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadConfig();
                } else {
                    checkStoragePermissions();
                }
                break;
        }
    }

}
