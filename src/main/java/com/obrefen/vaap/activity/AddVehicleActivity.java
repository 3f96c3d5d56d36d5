/*
 * Manages the signed-in customer's list of vehicles and their IU numbers. Opening runs
 * loadLoginStatus, which reads the customer number from the encrypted credential cache and fetches
 * the vehicle list into the recycler adapter. A side panel, opened by the add button or by swiping
 * a row, edits one entry. Saving or deleting changes the adapter's list in place and posts the
 * whole list back. Every close of the panel fetches the list again, so the shared fields
 * vehicleIus, selectedPosition and loginStatus track the server after each save. The subclass
 * hooks isIuNumberValid and getMaxIus set the validation rule and the list size limit.
 */
package com.obrefen.vaap.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obrefen.vaap.adapter.VehicleListAdapter;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.listener.OnDeleteListener;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.setting.SaveVehicleModel;
import com.obrefen.vaap.model.setting.VehicleIUsModel;
import com.obrefen.vaap.model.setting.VehicleModel;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import sg.com.wind.vaap_gwc.R;

public class AddVehicleActivity extends BaseActivity {

    protected AppCompatEditText iuNumberField;

    private RecyclerView recyclerView;
    private VehicleListAdapter vehicleAdapter;
    private FloatingActionButton addButton;
    private View addVehicleWrap;
    private View loadingWrap;
    /**
     * Last list parsed from the server; null until the first non-empty load succeeds, and save
     * does nothing while it is null.
     */
    private VehicleIUsModel vehicleIus;

    private AppCompatEditText nameField;
    private View saveButton;
    private CoordinatorLayout coordinatorLayout;

    /**
     * -1 means the panel is adding a new vehicle; any other value is the index in the adapter's
     * list of the vehicle being edited.
     */
    private int selectedPosition;

    private Toolbar toolbar;

    /**
     * Parsed from the credential cache; its customer number is sent with both the load and the
     * save requests.
     */
    private LoginStatusModel loginStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        nameField = (AppCompatEditText) findViewById(R.id.et_vehicle_name);
        iuNumberField = (AppCompatEditText) findViewById(R.id.et_iu_number);
        saveButton = findViewById(R.id.btn_vehicle_save);

        addButton = (FloatingActionButton) findViewById(R.id.fab);
        addVehicleWrap = findViewById(R.id.wrap_adding_new_vehicle);
        // Both the panel and the loading overlay start hidden; the panel is only shown through
        // showAddVehiclePanel.
        addVehicleWrap.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.settings_vehicle_iu));

        loadingWrap = findViewById(R.id.wrap_loading);
        loadingWrap.setVisibility(View.GONE);

        selectedPosition = -1;

        vehicleAdapter = new VehicleListAdapter(this);
        recyclerView.setAdapter(vehicleAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // This also starts the vehicle fetch, so it must run after the adapter is attached to the
        // list.
        loadLoginStatus();

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the limit of 5 and five vehicles already listed, a snackbar is shown
                // instead of the panel.
                if (vehicleAdapter.getVehicles().size() >= getMaxIus()) {
                    showSnackbar(getString(R.string.settings_max_ius), coordinatorLayout);
                } else {
                    // Switch the panel to add mode and clear the edit fields left from any earlier
                    // edit.
                    selectedPosition = -1;
                    nameField.setText("");
                    iuNumberField.setText("");
                    showAddVehiclePanel();
                    FlurryLogManager.getInstance().logEvent(AddVehicleActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_ADD_IU);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: both fields non-empty, then the IU number rule, then a
                // loaded list.
                if (nameField.getText().length() > 0 && iuNumberField.getText().length() > 0) {
                    if (!isIuNumberValid()) {
                        showSnackbar(getString(R.string.err_iu_number_fit), coordinatorLayout);
                    } else {
                        if (vehicleIus == null) {
                            return;
                        }

                        VehicleModel vehicle = null;
                        // In add mode a new model is appended to the adapter's list; in edit mode
                        // the selected model is changed in place; either way the whole list is
                        // posted.
                        if (selectedPosition < 0) {
                            vehicle = new VehicleModel();
                            vehicleAdapter.getVehicles().add(vehicle);
                        } else {
                            vehicle = vehicleAdapter.getVehicles().get(selectedPosition);
                        }
                        vehicle.setName(nameField.getText().toString());
                        vehicle.setIu(iuNumberField.getText().toString());

                        saveVehicles(loginStatus.getCustomerNumber());
                    }
                } else {
                    showSnackbar(getString(R.string.err_empty), coordinatorLayout);
                }
            }
        });

        // A swipe opens the panel in edit mode, filled from the loaded data at that row's
        // position.
        vehicleAdapter.setSwipeListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                AddVehicleActivity.this.selectedPosition = position;
                nameField.setText(vehicleIus.getData().get(position).getName());
                iuNumberField.setText(vehicleIus.getData().get(position).getIu());

                showAddVehiclePanel();
                FlurryLogManager.getInstance().logEvent(AddVehicleActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_VEHICLE_IU_DETAILS);
            }
        });

        vehicleAdapter.setDeleteListener(new OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                // The row is removed locally and the remaining list is posted at once, with no
                // confirmation step.
                vehicleAdapter.getVehicles().remove(position);
                saveVehicles(loginStatus.getCustomerNumber());
            }
        });
    }

    /**
     * Hook for subclasses; here every IU number passes.
     */
    protected boolean isIuNumberValid() {
        return true;
    }

    /**
     * Hook for subclasses; caps how many vehicles the add button allows.
     */
    protected int getMaxIus() {
        return 5;
    }

    private void loadLoginStatus() {
        // The cached login JSON is decrypted first; when it is absent or empty, loginStatus keeps
        // its old value and no fetch starts.
        String loginCache = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status"));
        if (loginCache != null && loginCache.length() > 0) {
            loginStatus = new com.google.gson.Gson().fromJson(loginCache, LoginStatusModel.class);
            loadVehicleIus(loginStatus.getCustomerNumber());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts like back: it closes an open panel, and only finishes the activity
        // when the panel is hidden.
        if (item.getItemId() == android.R.id.home) {
            if (addVehicleWrap.getVisibility() == View.VISIBLE) {
                hideAddVehiclePanel();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses showAddVehiclePanel: the button grows back, the panel slides off to the right, and
     * the list slides back in from the left, each over 200 ms.
     */
    protected void hideAddVehiclePanel() {
        addButton.setVisibility(View.VISIBLE);
        addButton.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(200)
                .setListener(null)
                .start();

        // The full screen width pushes the panel completely past the right edge.
        int width = getResources().getDisplayMetrics().widthPixels;
        addVehicleWrap.animate()
                .translationX(width)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The panel is set GONE only when the slide ends, so it stays visible
                        // while it moves out.
                        addVehicleWrap.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();

        // Fetching again here makes the list match the server each time the panel closes,
        // including after a successful save.
        loadLoginStatus();

        // The list jumps to -width first so it slides in from the left edge.
        recyclerView.setTranslationX(-width);
        recyclerView.animate()
                .translationX(0)
                .setDuration(200)
                .setListener(null)
                .start();
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_VEHICLE_IUS);
    }

    /**
     * The button shrinks and becomes INVISIBLE, which keeps its layout space, while the panel
     * slides in from the right and the list slides out to the left.
     */
    private void showAddVehiclePanel() {
        addButton.animate()
                .scaleX(0)
                .scaleY(0)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        addButton.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();

        int width = getResources().getDisplayMetrics().widthPixels;
        // Placing the panel off screen before it is made visible makes it slide in rather than
        // appear at once.
        addVehicleWrap.setTranslationX(width);
        addVehicleWrap.animate()
                .translationX(0)
                .setDuration(200)
                .setListener(null)
                .start();
        addVehicleWrap.setVisibility(View.VISIBLE);

        recyclerView.setTranslationX(0);
        recyclerView.animate()
                .translationX(-width)
                .setDuration(200)
                .setListener(null)
                .start();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel before it would leave the activity.
        if (addVehicleWrap.getVisibility() == View.VISIBLE) {
            hideAddVehiclePanel();
        } else {
            super.onBackPressed();
        }
    }

    private void loadVehicleIus(final String cardNumber) {
        // A customer number of 123 gives the vehicle IU URL followed by ?customer_number=123;
        // responses are cached under the key vehicle_iu.
        String url = String.format("%s?customer_number=%s", ApiUrls.getVehicleIusUrl(), cardNumber);
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(this, "vehicle_iu", true, true, Request.Method.GET, url, new ResponseListener() {
            @Override
            public void onResponse(String response, boolean isExpired) {
                // An empty response is ignored, so the earlier list stays on screen.
                if (response != null && response.length() > 0) {
                    vehicleIus = new com.google.gson.Gson().fromJson(response, VehicleIUsModel.class);
                    vehicleAdapter.setVehicles(vehicleIus.getData());

                    // At the limit the add button is hidden rather than disabled.
                    if (vehicleAdapter.getVehicles().size() >= getMaxIus()) {
                        addButton.setVisibility(View.GONE);
                    } else {
                        addButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_error));

                // On failure, the add button follows the list already in the adapter.
                if (vehicleAdapter.getVehicles().size() >= getMaxIus()) {
                    addButton.setVisibility(View.GONE);
                } else {
                    addButton.setVisibility(View.VISIBLE);
                }
            }
        }));
    }

    private void saveVehicles(final String cardNumber) {
        // The loading overlay covers the screen until either callback hides it.
        loadingWrap.setVisibility(View.VISIBLE);
        // The request body is the customer number plus the adapter's full current list, serialized
        // with Gson.
        SaveVehicleModel saveVehicle = new SaveVehicleModel(cardNumber, vehicleAdapter.getVehicles());
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this, "vehicle_iu", false, false, Request.Method.POST, ApiUrls.getVehicleIusUrl(), null, new com.google.gson.Gson().toJson(saveVehicle), new ResponseListener() {
            @Override
            public void onResponse(String response, boolean isExpired) {
                System.out.print(response);
                // Success closes the panel, which fetches the list itself, and then the list is
                // fetched again.
                hideAddVehiclePanel();
                loadingWrap.setVisibility(View.GONE);
                loadLoginStatus();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the panel stays open with the entered values, and the list is fetched
                // from the server again.
                VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_error));
                loadingWrap.setVisibility(View.GONE);
                loadLoginStatus();
            }
        }));

        // The event is logged when the request is queued, whatever its outcome.
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_EDIT_IU);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
