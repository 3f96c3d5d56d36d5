/*
 * At most once a week, reminds a logged-in member to complete missing profile details. It reads
 * the login status from the credential cache through EncryptedCache and fetches the profile with
 * VolleyRequestFactory. It acts only on a cached response, comparing the stored next-check time
 * with now. Then it shows a dialog that opens the edit-profile screen when required fields are
 * blank. The required fields and the stored next-check time apply only to SINGAPORE and MYANMAR,
 * and other countries get no prompt.
 */
package com.obrefen.vaap.manager;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.enumerator.Country;
import com.obrefen.vaap.model.AddressModel;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.MemberProfileModel;
import com.obrefen.vaap.util2.EncryptedCache;

import java.util.Calendar;

import sg.com.wind.vaap_gwc.R;

public class ProfileChecker {
    private static ProfileChecker instance = null;

    public static ProfileChecker getInstance() {
        if(instance == null) {
            instance = new ProfileChecker();
        }
        return instance;
    }

    public void checkProfileUpdate(final Context context) {

        // When nothing is cached under "cache_login_status", Gson yields null and no request is
        // made.
        LoginStatusModel loginStatusModel = new Gson().fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);
        if(loginStatusModel != null) {
            VolleyRequestFactory.getInstance().requestWithCacheObject(context, "cache_user_profile", true, true, Request.Method.GET, ApiUrls.getProfileUrl(loginStatusModel.getCustomerNumber()), new ResponseListener() {
                @Override
                public void onResponse(String response, boolean hasCache) {
                    // Only responses with hasCache true are checked, and any other response is
                    // ignored.
                    if(hasCache) {
                        MemberProfileModel profile = new Gson().fromJson(response, MemberProfileModel.class);
                        String sUpdateTime = CacheManager.getInstance().getCache().get("cache_profile_update_time");

                        // The stored value is the epoch-millisecond time of the next allowed
                        // check. For example, a check on day 0 stores day 7, so a call on day 3
                        // returns here and a call on day 8 goes on. With no stored value, the
                        // check always runs.
                        if (sUpdateTime != null) {

                            // Throws NumberFormatException if the cached string is not a decimal
                            // long.
                            long updateTime = Long.parseLong(sUpdateTime);
                            Calendar updateCal = Calendar.getInstance();
                            updateCal.setTimeInMillis(updateTime);

                            if(updateCal.getTime().after(Calendar.getInstance().getTime()))
                                return;
                        }

                        if(AppConfig.defaultCountry == Country.SINGAPORE) {
                            // First name, gender and DOB count as missing when they are null or
                            // blank after trimming. Email is only tested for null or zero length,
                            // so an email of spaces counts as filled.
                            if((profile.getFirstName() == null || (profile.getFirstName() != null && profile.getFirstName().trim().length() <= 0))
                                    || (profile.getGender() == null || (profile.getGender() != null && profile.getGender().trim().length() <= 0))
                                    || (profile.getDOB() == null || (profile.getDOB() != null && profile.getDOB().trim().length() <= 0))
                                    || profile.getEmail() == null || (profile.getEmail() != null && profile.getEmail().length() <= 0)) {
                                new MaterialDialog.Builder(context)
                                        .content(context.getString(R.string.update_profile))
                                        .positiveText(R.string.alert_okay)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                Navigator.startEditProfile(context);
                                            }
                                        })
                                        .negativeText(R.string.alert_cancel)
                                        .show();
                            }

                            // Check again in a week
                            Calendar updateTime = Calendar.getInstance();
                            updateTime.add(Calendar.DAY_OF_YEAR, 7);

                            CacheManager.getInstance().getCache().put("cache_profile_update_time", String.valueOf(updateTime.getTimeInMillis()));
                        } else if(AppConfig.defaultCountry == Country.MYANMAR) {
                            // Only the first HOME address is checked
                            boolean homeAddressNull = true;
                            if(profile != null) {
                                for(AddressModel address : profile.getAddresses()) {
                                    if(address.getAddressType().equalsIgnoreCase("HOME")) {
                                        // The HOME address counts as complete only when address3
                                        // and address4 are both non-empty.
                                        if(address.getAddress3() != null && address.getAddress3().length() > 0
                                                && address.getAddress4() != null && address.getAddress4().length() > 0) {
                                            homeAddressNull = false;
                                        }
                                        break;
                                    }
                                }
                            }

                            // The same blank-field test as the SINGAPORE branch, with the missing
                            // or incomplete HOME address added as a fifth condition.
                            if((profile.getFirstName() == null || (profile.getFirstName() != null && profile.getFirstName().trim().length() <= 0))
                                    || (profile.getGender() == null || (profile.getGender() != null && profile.getGender().trim().length() <= 0))
                                    || (profile.getDOB() == null || (profile.getDOB() != null && profile.getDOB().trim().length() <= 0))
                                    || profile.getEmail() == null || (profile.getEmail() != null && profile.getEmail().length() <= 0)
                                    || homeAddressNull) {
                                new MaterialDialog.Builder(context)
                                        .content(context.getString(R.string.update_profile))
                                        .positiveText(R.string.alert_okay)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                Navigator.startEditProfile(context);
                                            }
                                        })
                                        .negativeText(R.string.alert_cancel)
                                        .show();
                            }

                            // Check again in a week
                            Calendar updateTime = Calendar.getInstance();
                            updateTime.add(Calendar.DAY_OF_YEAR, 7);

                            CacheManager.getInstance().getCache().put("cache_profile_update_time", String.valueOf(updateTime.getTimeInMillis()));
                        }
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }
}
