/*
 * Lets the user attach a message to a gift and pick a recipient before moving on to theme
 * selection. On creation it loads the device's phone contacts in a background task and shows them
 * in a filterable list. It then asks the member-search endpoint, in batches, which contacts are
 * members so the list can mark them. Choosing a contact or typing a number starts a single lookup:
 * a match stores the recipient's member number in transferTo and shows the OK button, while no
 * match offers to send an SMS invitation. The OK button parses vouchers out of the QR content and
 * forwards them, the message and the recipient, together with the launch extras, to
 * SelectThemeActivity.
 */
package com.obrefen.vaap.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obrefen.vaap.adapter.ContactAdapter;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.util2.VolleyErrorHandler;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.contact.ContactModel;
import com.obrefen.vaap.model.gift.TransferVoucherModel;
import com.obrefen.vaap.model.search_member.MembersModel;
import com.obrefen.vaap.model.search_member.MobileNumberModel;
import com.obrefen.vaap.model.search_member.SearchMemberModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class AddMessageActivity extends BaseActivity {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private View okButton, wrapGiftTo, wrapSearch, loadingWrap;
    private CoordinatorLayout coordinatorLayout;
    private TextView toText;
    private AppCompatEditText messageInput, searchInput;
    private ContactAdapter adapter;
    private ArrayList<ContactModel> contacts;
    /**
     * Member number of the recipient found by lookupMember. It stays empty until a lookup
     * succeeds, and it is what the OK button sends as TransferTo.
     */
    private String transferTo = "";
    /**
     * Raw voucher payload taken from the launch extras. It is parsed into vouchers only when OK is
     * pressed.
     */
    private String qrContent = "";
    /**
     * Rebuilt from qrContent on every OK press, and cleared first so that repeated presses don't
     * add duplicate entries.
     */
    private ArrayList<TransferVoucherModel> vouchers = new ArrayList<>();
    /**
     * Recipient chosen from the list or built from a typed number. Its name becomes FullName when
     * OK is pressed, or an empty string if nothing was chosen.
     */
    private ContactModel selectedContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_message);
        final Bundle extras = getIntent().getExtras();
        // All view binding and listener setup happens only when the activity was launched with
        // extras. The same Bundle is later extended and forwarded.
        if (extras != null) {
            qrContent = extras.getString("qrcode_content");

            contacts = new ArrayList<>();
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.gift_add_message));

            okButton = findViewById(R.id.btn_okay);
            wrapGiftTo = findViewById(R.id.wrap_gift_to);
            wrapSearch = findViewById(R.id.wrap_search);
            toText = (TextView) findViewById(R.id.tv_to);
            messageInput = (AppCompatEditText) findViewById(R.id.et_gift_message);
            searchInput = (AppCompatEditText) findViewById(R.id.et_search);

            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            adapter = new ContactAdapter(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // The search panel starts hidden. Tapping the gift-to row opens it, and back, up, a
            // list pick or the Done key close it.
            wrapSearch.setVisibility(View.GONE);

            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

            loadingWrap = findViewById(R.id.wrap_loading);
            loadingWrap.setVisibility(View.GONE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the login status from the credential cache through EncryptedCache and
                    // Gson. If that yields null, the press does nothing.
                    LoginStatusModel loginModel = new Gson().fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);

                    if (loginModel != null) {
                        // qrcode_content holds '|'-separated entries of three comma-separated voucher fields
                        vouchers.clear();
                        String[] qrs = qrContent.split("\\|");
                        if (qrs != null && qrs.length > 0) {
                            for (int i = 0; i < qrs.length; i++) {
                                String[] qr = qrs[i].split(",");
                                try {
                                    // Fields are reordered to suit the constructor: an entry
                                    // "a,b,c" becomes TransferVoucherModel(b, a, c).
                                    vouchers.add(new TransferVoucherModel(qr[1], qr[0], qr[2]));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                        String recipientName = (selectedContact != null) ? selectedContact.getName() : "";
                        // Keys are added to the incoming extras, so SelectThemeActivity also
                        // receives whatever the launcher passed, including qrcode_content.
                        extras.putString("MemberNumber", loginModel.getMemberNumber());
                        extras.putString("FullName", recipientName);
                        extras.putString("Message", messageInput.getText().toString());
                        extras.putString("TransferTo", transferTo);
                        extras.putSerializable("Vouchers", vouchers);
                        Intent i = new Intent();
                        i.setClass(AddMessageActivity.this, SelectThemeActivity.class);
                        i.putExtras(extras);
                        startActivity(i);
                    }
                }
            });

            wrapGiftTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wrapSearch.setVisibility(View.VISIBLE);
                    // OK is hidden while searching. In this class it becomes visible again only
                    // after lookupMember finds a member.
                    okButton.setVisibility(View.GONE);
                }
            });

            adapter.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Tapping a contact records it, shows its name, closes the panel and checks
                    // membership for its number, which is already normalised.
                    selectedContact = adapter.getItem(position);
                    toText.setText(adapter.getItem(position).getName());
                    wrapSearch.setVisibility(View.GONE);
                    lookupMember(selectedContact.getPhone(), selectedContact.getName());
                }
            });

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke re-runs the adapter's filter with the current query.
                    adapter.getFilter().filter(s);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        wrapSearch.setVisibility(View.GONE);
                        // Whitespace, hyphens and parentheses are stripped, the same normalisation
                        // used for device contacts, so "(012) 345-6789" becomes "0123456789".
                        String mobileNumber = searchInput.getText().toString().replaceAll("[\\s\\-()]", "");
                        toText.setText(mobileNumber);
                        // A typed number has no contact name, so the number serves as both name
                        // and phone.
                        selectedContact = new ContactModel(mobileNumber, mobileNumber);
                        lookupMember(mobileNumber, mobileNumber);
                        // Returning true consumes Done; other editor actions fall through to
                        // default handling.
                        return true;
                    }
                    return false;
                }
            });

            loadContacts();
        }

    }

    /**
     * Back and up first close an open search panel. Only when the panel is already hidden does the
     * activity leave.
     */
    private void closeSearchOrLeave() {
        if (wrapSearch.getVisibility() == View.VISIBLE) {
            wrapSearch.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 252 is the request code passed by readContacts, so only that permission request reloads
        // the contacts, and only if the permission was granted.
        if (requestCode == 252) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            }
        }
    }

    /**
     * Shows the loading overlay, which onContactsLoaded hides again.
     */
    private void loadContacts() {
        loadingWrap.setVisibility(View.VISIBLE);
        new LoadContactsTask().execute("");
    }

    /**
     * doInBackground fills the shared contacts list off the main thread. onPostExecute then hands
     * the list to the adapter on the main thread once the query has finished.
     */
    private class LoadContactsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            // The return value is always null; the result arrives through the contacts field
            // instead.
            return readContacts(args);
        }

        @Override
        protected void onPostExecute(String result) {
            onContactsLoaded(result);
        }

        /**
         * Runs even when permission was missing and nothing was read. It hides the overlay and
         * shows the list as it stands, empty on first launch, and then starts the membership
         * checks.
         */
        protected void onContactsLoaded(String result) {
            loadingWrap.setVisibility(View.GONE);
            adapter.setItems(contacts);
            adapter.notifyDataSetChanged();
            checkContactMembers();
        }

        protected String readContacts(String... args) {
            // Without READ_CONTACTS this only requests the permission. onRequestPermissionsResult
            // calls loadContacts again once the permission is granted.
            if (ActivityCompat.checkSelfPermission(AddMessageActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(AddMessageActivity.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        252);
            } else {
                ContentResolver cr = getContentResolver();
                // Contacts come sorted by display name, so when two contacts share a number, the
                // alphabetically first name keeps it.
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name ASC");
                if (cur.getCount() > 0) {
                    String phoneNo;
                    // Tracks the normalised numbers already added across all contacts, so each
                    // number appears once in the list.
                    ArrayList<String> phoneNum = new ArrayList<>();
                    // The previous list is emptied before rows are added, so a reload after the
                    // permission grant doesn't duplicate entries.
                    contacts.clear();
                    while (cur.moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        // Only contacts flagged as having a phone number get a second query for
                        // their phone rows. A contact with several numbers yields one entry per
                        // distinct number.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                            while (pCur.moveToNext()) {
                                phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneNo = phoneNo.replaceAll("[\\s\\-()]", "");

                                if (!phoneNum.contains(phoneNo)) {
                                    phoneNum.add(phoneNo);
                                    contacts.add(new ContactModel(name, phoneNo));
                                }
                            }
                            pCur.close();
                        }
                    }
                }
                cur.close();
            }
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        closeSearchOrLeave();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeSearchOrLeave();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the numbers of all loaded contacts to the member-search endpoint and marks those the
     * server returns as members. The list is refreshed as each response arrives.
     */
    private void checkContactMembers() {
        if (contacts != null) {
            SearchMemberModel smm = new SearchMemberModel();

            for (int i = 0; i < contacts.size(); i++) {
                smm.addMobileNumber(new MobileNumberModel(contacts.get(i).getPhone()));
                // Send the collected numbers in batches
                if (i % 90 == 0 || i == contacts.size() - 1) {
                    // A batch is sent at index 0, at every 90th index and at the last index. With
                    // 200 contacts the batches hold numbers 0, 1–90, 91–180 and 181–199, which is
                    // 1, 90, 90 and 19 numbers.
                    addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(
                            this,
                            "cache_none",
                            false,
                            false,
                            Request.Method.POST,
                            ApiUrls.getSearchMemberUrl(),
                            null,
                            new Gson().toJson(smm),
                            new ResponseListener() {
                                @Override
                                public void onResponse(String content, boolean fromCache) {
                                    Gson gson = new Gson();
                                    JsonObject jsonObject = gson.fromJson(content, JsonObject.class);
                                    // The response is read as a JSON object; its Members array is
                                    // serialised again and parsed into a list of MembersModel.
                                    String members = jsonObject.get("Members").getAsJsonArray().toString();

                                    ArrayList<MembersModel> lst = gson.fromJson(members, new TypeToken<ArrayList<MembersModel>>() {
                                    }.getType());
                                    if (lst != null && lst.size() > 0) {
                                        try {
                                            for (int i = 0; i < lst.size(); i++) {
                                                for (int j = 0; j < contacts.size(); j++) {
                                                    // Leading zeros are dropped, and the rest must occur
                                                    // somewhere in a returned member number: contact
                                                    // "0012345" becomes "12345", which matches
                                                    // "6512345". Each returned member marks only the
                                                    // first contact that matches.
                                                    String phone = contacts.get(j).getPhone().replaceFirst("^0*", "");
                                                    if (lst.get(i).getMobileNumber().indexOf(phone) >= 0) {
                                                        contacts.get(j).setMember(true);
                                                        break;
                                                    }
                                                }
                                            }
                                            // Each batch response refreshes the list on its own,
                                            // so member marks appear batch by batch.
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_error));
                                }
                            })
                    );

                    // The same SearchMemberModel is reused for the next batch. It is emptied only
                    // after its JSON has already been built for this request.
                    smm.clearAllMobileNumber();
                }
            }
        }
    }

    /**
     * Checks a single number against the member-search endpoint. recipientName is used only in the
     * invitation texts when no member is found.
     */
    private void lookupMember(final String mobileNumber, final String recipientName) {
        loadingWrap.setVisibility(View.VISIBLE);
        SearchMemberModel smm = new SearchMemberModel();
        smm.addMobileNumber(new MobileNumberModel(mobileNumber));
        VolleyRequestFactory.getInstance().requestWithCacheAndBody(
                this,
                "cache_none",
                false,
                false,
                Request.Method.POST,
                ApiUrls.getSearchMemberUrl(),
                null,
                new Gson().toJson(smm),
                new ResponseListener() {
                    @Override
                    public void onResponse(String content, boolean fromCache) {
                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(content, JsonObject.class);
                        String members = jsonObject.get("Members").getAsJsonArray().toString();

                        ArrayList<MembersModel> lst = gson.fromJson(members, new TypeToken<ArrayList<MembersModel>>() {
                        }.getType());
                        if (lst != null && lst.size() > 0) {
                            try {
                                // The first returned member is taken as the recipient; its member
                                // number is what OK forwards as TransferTo.
                                transferTo = lst.get(0).getMemberNumber();
                                okButton.setVisibility(View.VISIBLE);
                                toText.setTextColor(ContextCompat.getColor(AddMessageActivity.this, R.color.colorPrimary));
                            } catch (Exception e) {
                                e.printStackTrace();
                                showSnackbar(getString(R.string.err_member_not_found), coordinatorLayout);
                            }
                        } else {
                            // The invitation text is built before the dialog so it can be sent if
                            // the user accepts. Cancelling only closes the dialog.
                            final String msg = String.format(getString(R.string.send_gift_non_member), recipientName, "http://shortlink.example/app");
                            new MaterialDialog.Builder(AddMessageActivity.this).title(R.string.alert_title)
                                    .content(String.format(getString(R.string.err_member_not_found_ask_sms), recipientName)).positiveText(R.string.alert_okay)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            sendSms(mobileNumber, msg);
                                        }
                                    })
                                    .negativeText(R.string.alert_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                }
                            })
                                    .show();

                            // Red marks the recipient as not a member, while colorPrimary marks a
                            // found member.
                            toText.setTextColor(ContextCompat.getColor(AddMessageActivity.this, R.color.red));
                        }
                        // The overlay is hidden on both the found and the not-found paths. The
                        // error listener hides it separately.
                        loadingWrap.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        loadingWrap.setVisibility(View.GONE);
                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_error));
                    }
                });
    }

    /**
     * Opens an SMS composer addressed to the encoded number, with msg already filled in. If the
     * composer can't be started, for example because no app handles smsto, the failure is only
     * logged.
     */
    private void sendSms(String phone, String msg) {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)));
            i.putExtra("sms_body", msg);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the gift-message page event each time the screen returns to the foreground, not
        // just when it is first created.
        FlurryLogManager.getInstance().logEvent(AddMessageActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_GIFT_MESSAGE);
    }
}
