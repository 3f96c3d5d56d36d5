/*
 * Startup screen that decides, from remote configuration, whether to block the app with an update
 * prompt. It fetches Firebase Remote Config with a spinner showing. When the fetch succeeds and
 * the isUpdate flag is set, it shows a non-cancelable dialog whose single button opens the
 * configured download link. Any other outcome opens MainActivity and closes this screen. onResume
 * shows the dialog again when the user comes back.
 */
package com.obrefen.vaap.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.obrefen.vaap.util.StringUtil;

import sg.com.wind.vaap_gwc.R;

public class BlankActivity extends AppCompatActivity {

    private ProgressBar progressBar;


    /**
     * Kept so onResume can show the dialog again; it stays null unless an update prompt was built.
     */
    private AlertDialog updateDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blank);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        progressBar.setVisibility(View.VISIBLE);
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfig.getInstance().setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build());
        // Values fetched less than 600 seconds ago are served from the cache instead of the
        // network.
        long cacheExpiration = 600; // 10 minutes in seconds.
        config.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activating makes the fetched values the ones the getters below return.
                    config.activateFetched();
                    if (config.getBoolean("isUpdate")) {
                        AlertDialog.Builder builder;

                        builder = new AlertDialog.Builder(BlankActivity.this);
                        String title = config.getString("updateTitle");
                        // An empty remote title or message is left out of the dialog.
                        if(!StringUtil.isNullOrEmpty(title)){
                            builder.setTitle(title);
                        }
                        String message = config.getString("updateDescription");
                        if (!StringUtil.isNullOrEmpty(message)){
                            builder.setMessage(message);
                        }

                        // The dialog cannot be dismissed and has only the download button, so this
                        // path never reaches MainActivity.
                        updateDialog = builder
                                .setPositiveButton(config.getString("okayButton"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent viewIntent =
                                                new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(config.getString("downloadLink")));
                                        startActivity(viewIntent);
                                    }
                                })
                                .setCancelable(false)
                                .create();
                        if(!updateDialog.isShowing()) {
                            progressBar.setVisibility(View.GONE);
                            updateDialog.show();
                        }
                    }else {
                        openMainActivity();
                    }
                } else {
                    // A failed fetch does not block startup.
                    openMainActivity();
                }
            }
        });
    }

    private void openMainActivity(){
        Intent startIntent = new Intent(this, MainActivity.class);
        startActivity(startIntent);
        // Finishing means back from the main screen does not return here.
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the download link opens in another app and the user returns, the dialog appears
        // again.
        if (updateDialog != null){
            if (!updateDialog.isShowing()){
                updateDialog.show();
            }
        }
    }
}
