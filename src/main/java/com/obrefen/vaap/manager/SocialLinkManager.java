/*
 * Drives social sign-in and social-account linking. submitMediaCode posts a media code and
 * identifier to the social sign-in endpoint and reports the outcome to a LoginCallback set through
 * setListener. fetchFacebookUserData caches the Facebook profile JSON in the social-link cache,
 * and linkSocialAccountWithBundle later turns that JSON into a profile payload for Facebook. Other
 * media take the profile fields from a Bundle. Both link paths post JSON to the member's
 * social-profile endpoint, store the media code on success and report through an ErrorCallback.
 * For Facebook, fetchFacebookUserData must complete first, or no link request is sent.
 */
package com.obrefen.vaap.manager;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.obrefen.vaap.listener.ErrorCallback;
import com.obrefen.vaap.listener.LoginCallback;
import com.obrefen.vaap.model.social.facebook.FacebookLinkUpModel;
import com.obrefen.vaap.model.social.facebook.FacebookUserDataModel;
import com.obrefen.vaap.model.social.facebook.SocialProfileDetailModel;
import com.obrefen.vaap.model.social.other.SocialLinkUpModel;
import com.obrefen.vaap.network.AuthenticatedRequest;
import com.obrefen.vaap.network.BaseRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SocialLinkManager {
    private static SocialLinkManager instance = null;

    public static SocialLinkManager getInstance() {
        if(instance == null) {
            instance = new SocialLinkManager();
        }

        return instance;
    }

    /**
     * Shared by every submitMediaCode call, so a listener set later receives the results of
     * requests still in flight.
     */
    private LoginCallback listener;

    public void setListener(LoginCallback listener) {
        this.listener = listener;
    }

    public void submitMediaCode(Context context, final String mediaCode, final String identifier) {
        // Goes through BaseRequest rather than AuthenticatedRequest, because no member session
        // exists yet at sign-in.
        BaseRequest request = new BaseRequest(context, Request.Method.POST, ApiUrls.getSocialSigninUrl(), new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(listener != null) {
                    listener.onSuccess(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // The body bytes are decoded with the platform default charset. An empty or
                    // non-JSON body, such as an HTML error page, leaves jsonObject null.
                    com.google.gson.JsonObject jsonObject = null;
                    try {
                        jsonObject = new Gson().fromJson(new String(response.data), com.google.gson.JsonObject.class);
                    } catch (com.google.gson.JsonParseException ex) {
                        ex.printStackTrace();
                    }

                    // A 404, or an ErrorCode of 1000 in the parsed body, goes to onProfileNotFound. Any
                    // other failure goes to onError, including one without a body.
                    if (response.statusCode == 404 || (jsonObject != null && jsonObject.get("ErrorCode") != null && jsonObject.get("ErrorCode").getAsInt() == 1000)) {
                        if(listener != null) {
                            listener.onProfileNotFound();
                        }
                    } else if(listener != null) {
                        listener.onError(error);
                    }
                } else if(listener != null) {
                    listener.onError(error);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Adds Identifier and MediaCode to the params the base request already builds.
                Map<String, String> params = super.getParams();

                params.put("Identifier", identifier);
                params.put("MediaCode", mediaCode);

                return params;
            }
        };

        RequestQueueManager.getInstance().getRequestQueue().add(request);
    }

    public void linkSocialAccount(Context context, String customerNumber, final String mediaCode, final String identifier, final ErrorCallback callback) {
        // Passes an empty Bundle, so for media other than Facebook every profile field except the
        // timestamp is sent as an empty string.
        linkSocialAccountWithBundle(context, customerNumber, mediaCode, identifier, callback, new Bundle());
    }

    public void linkSocialAccountWithBundle(Context context, String customerNumber, final String mediaCode, final String identifier, final ErrorCallback callback, Bundle profileData) {
        // Compares without regard to case. mediaCode must be non-null, or this throws.
        if(mediaCode.equalsIgnoreCase("facebook")) {

            // Written by fetchFacebookUserData. If it is absent or empty, profileDetail stays null
            // and no request is sent.
            String sFacebookUser = CacheManager.getInstance().getSocialLinkCache().get("cache_facebook_user_data");

            SocialProfileDetailModel profileDetail = null;

            if(sFacebookUser != null && sFacebookUser.length() > 0) {
                FacebookUserDataModel userData = new Gson().fromJson(sFacebookUser, FacebookUserDataModel.class);

                if(userData != null) {
                    SimpleDateFormat fullDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                    SimpleDateFormat yearOnlyFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
                    SimpleDateFormat monthDateFormat = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
                    // Only the date part comes from the value. The time and the +08:00 offset are
                    // literal text, so every timestamp and DOB ends in "T00:00:00+08:00" whatever
                    // the device's time zone.
                    SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00+08:00", Locale.ENGLISH);

                    String firstName = userData.getFirst_name();
                    String lastName = userData.getLast_name();
                    // Defaults to today's date, and that value is kept when the birthday is
                    // missing or fails to parse.
                    String dob = targetFormat.format(Calendar.getInstance().getTime());
                    String email = userData.getEmail();
                    // Only "male", in any case, maps to "M". Every other value maps to "F", and a
                    // gender Facebook did not share is sent empty.
                    String gender = userData.getGender() == null ? "" : userData.getGender().equalsIgnoreCase("male") ? "M" : "F";
                    // Today's date in the same target format.
                    String timestamp = targetFormat.format(Calendar.getInstance().getTime());

                    if (userData.getBirthday() != null) {
                        // Facebook birthdays are chosen by length: 4 characters is a year alone, 5
                        // is month and day, and anything else is parsed as MM/dd/yyyy.
                        if (userData.getBirthday().length() == 4) {
                            try {
                                yearOnlyFormat.parse(userData.getBirthday());
                                // After parse, the format's own calendar holds the parsed date,
                                // which getCalendar() reads back. Fields absent from the text
                                // default to January 1, 1970, so "1990" becomes
                                // "1990-01-01T00:00:00+08:00".
                                dob = targetFormat.format(yearOnlyFormat.getCalendar().getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else if (userData.getBirthday().length() == 5) {
                            try {
                                monthDateFormat.parse(userData.getBirthday());
                                // No year is parsed, so it defaults to 1970. For example, "04/15"
                                // becomes "1970-04-15T00:00:00+08:00".
                                dob = targetFormat.format(monthDateFormat.getCalendar().getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                fullDateFormat.parse(userData.getBirthday());
                                // For example, "04/15/1990" becomes "1990-04-15T00:00:00+08:00".
                                dob = targetFormat.format(fullDateFormat.getCalendar().getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    profileDetail = new SocialProfileDetailModel(timestamp, dob, email, firstName, gender, lastName);
                }
            }

            // setup params
            if(profileDetail != null) {
                // The body serialises the identifier, the media code and the profile detail as
                // JSON through Gson.
                final FacebookLinkUpModel params = new FacebookLinkUpModel(identifier, mediaCode, profileDetail);

                // setup request
                AuthenticatedRequest request = new AuthenticatedRequest(context, Request.Method.POST, ApiUrls.getSocialProfileUrl(customerNumber), new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The media code is cached only on success. An error leaves the cache
                        // unchanged and hands callback the error.
                        CacheManager.getInstance().getSocialLinkCache().put("cache_social_link_mediacode", mediaCode);

                        if(callback != null) {
                            callback.onComplete(null);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callback != null) {
                            callback.onComplete(error.toString());
                        }
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() {
                        // The JSON is built from params on every getBody() call, and the bytes use
                        // the platform default charset.
                        return new Gson().toJson(params).getBytes();
                    }
                };

                RequestQueueManager.getInstance().getRequestQueue().add(request);
            }

        } else {
            // This path reformats only the timestamp. DOB and the other Bundle values are sent
            // exactly as the caller supplied them.
            SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00+08:00");

            String timestamp = targetFormat.format(Calendar.getInstance().getTime());
            // Each missing Bundle key falls back to an empty string. For example, a Bundle holding
            // only "email" yields empty first name, last name, DOB and gender.
            String firstName = profileData.getString("first_name", "");
            String lastName = profileData.getString("last_name", "");
            String dob = profileData.getString("DOB", "");
            String email = profileData.getString("email", "");
            String gender = profileData.getString("gender_code", "");

            SocialProfileDetailModel profileDetail = new SocialProfileDetailModel(timestamp, dob, email, firstName, gender, lastName);
            final SocialLinkUpModel params = new SocialLinkUpModel(identifier, mediaCode, profileDetail);

            // setup request
            AuthenticatedRequest request = new AuthenticatedRequest(context, Request.Method.POST, ApiUrls.getSocialProfileUrl(customerNumber), new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // As in the Facebook branch, the media code is cached and callback is called on
                    // success, and handed the error on a failure.
                    CacheManager.getInstance().getSocialLinkCache().put("cache_social_link_mediacode", mediaCode);

                    if(callback != null) {
                        callback.onComplete(null);
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(callback != null) {
                        callback.onComplete(error.toString());
                    }
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    return new Gson().toJson(params).getBytes();
                }
            };

            RequestQueueManager.getInstance().getRequestQueue().add(request);
        }
    }

    public void fetchFacebookUserData(com.facebook.login.LoginResult loginResult, final ErrorCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if(response  != null && response.getJSONObject() != null) {
                    // Every backslash is stripped from the JSON text before it is stored, which
                    // turns escaped slashes such as "\/" into "/". This is the string
                    // linkSocialAccountWithBundle later parses with Gson.
                    CacheManager.getInstance().getSocialLinkCache().put("cache_facebook_user_data", response.getJSONObject().toString().replaceAll("\\\\", ""));
                    // callback runs only when the response carries a JSON object. Otherwise
                    // nothing is cached and callback is never called.
                    if(callback != null) {
                        callback.onComplete(null);
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        // These fields supply the first name, last name, email, gender and birthday that the
        // Facebook link payload reads.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,link,name");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
