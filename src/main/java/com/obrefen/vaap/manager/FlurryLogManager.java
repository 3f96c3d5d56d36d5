/*
 * Sends page views and user actions to the Flurry analytics agent through one lazily created
 * shared instance. startSession initialises the agent with an API key and turns on its logging.
 * logEvent turns an enum constant into an event name string and hands it to logEventInternal,
 * while logEventWithParams sends a caller-supplied name together with a parameter map. Both
 * logging paths do nothing unless the instance is enabled and a non-null context is given, and
 * both call onStartSession on the agent before each event and b(false) after it.
 */
package com.obrefen.vaap.manager;

import android.content.Context;

import java.util.Map;

public class FlurryLogManager {

    /**
     * The constant names double as the event names Flurry receives, because logEvent maps each
     * constant to a string spelled exactly like it. Renaming a constant therefore changes the
     * reported event name.
     */
    public enum  FLURRY_LOG_EVENT {
        APP_LAUNCH,
        PAGE_LANDING,
        PAGE_LOGIN,
        PAGE_SIGNUP,
        PAGE_FORGOT_PASSWORD,
        PAGE_MOBILE_VERIFICATION,
        PAGE_WALLET,
        PAGE_WALLET_MERCHANT,
        PAGE_DISCOVER,
        PAGE_MERCHANT,
        PAGE_SCAN,
        PAGE_ACTIVITY,
        PAGE_HISTORY,
        PAGE_VOUCHER_DETAILS,
        PAGE_WALLET_VOUCHER_DETAILS,
        PAGE_GIFT_MESSAGE,
        PAGE_GIFT_THEME,
        PAGE_GIFT_PREVIEW,
        PAGE_VOUCHER_QR_CODE,
        PAGE_SETTINGS,
        PAGE_CHANGE_PASSWORD,
        PAGE_VEHICLE_IUS,
        PAGE_VEHICLE_IU_DETAILS,
        PAGE_TERMS_CONDITIONS,
        ACTION_LOGIN,
        ACTION_SIGNUP,
        ACTION_VERIFIY_MOBILE,
        ACTION_RESET_PASSWORD,
        ACTION_RESEND_VERIFICATION,
        ACTION_REDEEM_CARPARK_VOUCHER,
        ACTION_SEND_GIFT,
        ACTION_UPDATE_PROFILE,
        ACTION_UPDATE_AVATAR,
        ACTION_CHANGE_PASSWORD,
        ACTION_ADD_IU,
        ACTION_EDIT_IU,
        ACTION_SEARCH_DISCOVER,
        ACTION_LOGOUT
    }

    /**
     * Singleton instance
     */
    private static FlurryLogManager instance;

    /**
     * instance initialisation
     * @return FlurryLogManager
     */
    public static FlurryLogManager getInstance() {
        // The instance is created on the first call and reused after that, so the enabled flag is
        // shared by every caller that goes through getInstance.
        if (instance == null) {
            instance = new FlurryLogManager();
        }
        return instance;
    }

    /**
     * Enable or disable the usage of Flurry
     */
    private boolean enabled = true;

    /**
     * The constructor is public, so objects can also be created outside getInstance; each such
     * object has its own enabled flag, separate from the shared instance.
     */
    public FlurryLogManager() {

    }

    /**
     * start the Flurry session
     * @param context: Context
     * @param apiKey: String Flurry api key
     */
    public void startSession(Context context, String apiKey) {
        // Agent logging is switched on before init, so it is already in effect while the agent
        // initialises.
        com.flurry.android.FlurryAgent.setLogEnabled(true);
        // The same API key and context set up the agent that the logging methods below then use.
        com.flurry.android.FlurryAgent.init(context, apiKey);
    }

    /**
     * log a Flurry event
     * @param context: Context Flurry require a Context to send the logs
     * @param eventName: String Flurry event (page, impression, etc.)
     */
    private void logEventInternal(Context context, String eventName) {
        // When the context is null or logging is disabled, the event is dropped silently and no
        // exception is raised.
        if (enabled && context != null) {
            // A session start is issued before every single event, so a caller only needs to
            // supply a context and never has to open a session separately.
            com.flurry.android.FlurryAgent.onStartSession(context);
            com.flurry.android.FlurryAgent.logEvent(eventName);
            // The same b(false) call follows each event here and in logEventWithParams, in the
            // same order, so the two logging paths stay alike.
            com.flurry.android.FlurryAgent.b(false);
        }
    }

    /**
     * log a Flurry event
     * @param context: Context Flurry require a Context to send the logs
     * @param eventName: String Flurry event (page, impression, etc.)
     * @param eventsQuery: Map<String, String> query
     */
    public void logEventWithParams(Context context, String eventName, Map<String, String> eventsQuery) {
        // The same guard applies as in logEventInternal: a null context or a disabled instance
        // means nothing is sent.
        if (enabled && context != null) {
            com.flurry.android.FlurryAgent.onStartSession(context);
            // The event name is passed through as given, unlike logEvent, so the caller chooses
            // the name string and its spelling.
            com.flurry.android.FlurryAgent.logEvent(eventName, eventsQuery);
            com.flurry.android.FlurryAgent.b(false);
        }
    }

    /**
     * log a Flurry event
     * @param context: Context Flurry require a Context to send the logs
     * @param eventName: FLURRY_LOG_EVENT Flurry event (page, impression, etc.)
     */
    public void logEvent(Context context, FLURRY_LOG_EVENT eventName) {
        // The name starts out empty and keeps that value if no case below matches.
        String event = "";
        // A null eventName throws NullPointerException at this switch, before any logging check
        // runs. Each case assigns the constant's own name, for example PAGE_SCAN becomes
        // "PAGE_SCAN".
        switch (eventName) {
            case APP_LAUNCH:
                event = "APP_LAUNCH";
                break;
            case PAGE_LANDING:
                event = "PAGE_LANDING";
                break;
            case PAGE_LOGIN:
                event = "PAGE_LOGIN";
                break;
            case PAGE_SIGNUP:
                event = "PAGE_SIGNUP";
                break;
            case PAGE_FORGOT_PASSWORD:
                event = "PAGE_FORGOT_PASSWORD";
                break;
            case PAGE_MOBILE_VERIFICATION:
                event = "PAGE_MOBILE_VERIFICATION";
                break;
            case PAGE_WALLET:
                event = "PAGE_WALLET";
                break;
            case PAGE_WALLET_MERCHANT:
                event = "PAGE_WALLET_MERCHANT";
                break;
            case PAGE_DISCOVER:
                event = "PAGE_DISCOVER";
                break;
            case PAGE_MERCHANT:
                event = "PAGE_MERCHANT";
                break;
            case PAGE_SCAN:
                event = "PAGE_SCAN";
                break;
            case PAGE_ACTIVITY:
                event = "PAGE_ACTIVITY";
                break;
            case PAGE_HISTORY:
                event = "PAGE_HISTORY";
                break;
            case PAGE_VOUCHER_DETAILS:
                event = "PAGE_VOUCHER_DETAILS";
                break;
            case PAGE_WALLET_VOUCHER_DETAILS:
                event = "PAGE_WALLET_VOUCHER_DETAILS";
                break;
            case PAGE_GIFT_MESSAGE:
                event = "PAGE_GIFT_MESSAGE";
                break;
            case PAGE_GIFT_THEME:
                event = "PAGE_GIFT_THEME";
                break;
            case PAGE_GIFT_PREVIEW:
                event = "PAGE_GIFT_PREVIEW";
                break;
            case PAGE_VOUCHER_QR_CODE:
                event = "PAGE_VOUCHER_QR_CODE";
                break;
            case PAGE_SETTINGS:
                event = "PAGE_SETTINGS";
                break;
            case PAGE_CHANGE_PASSWORD:
                event = "PAGE_CHANGE_PASSWORD";
                break;
            case PAGE_VEHICLE_IUS:
                event = "PAGE_VEHICLE_IUS";
                break;
            case PAGE_VEHICLE_IU_DETAILS:
                event = "PAGE_VEHICLE_IU_DETAILS";
                break;
            case PAGE_TERMS_CONDITIONS:
                event = "PAGE_TERMS_CONDITIONS";
                break;
            case ACTION_LOGIN:
                event = "ACTION_LOGIN";
                break;
            case ACTION_SIGNUP:
                event = "ACTION_SIGNUP";
                break;
            case ACTION_VERIFIY_MOBILE:
                event = "ACTION_VERIFIY_MOBILE";
                break;
            case ACTION_RESET_PASSWORD:
                event = "ACTION_RESET_PASSWORD";
                break;
            case ACTION_RESEND_VERIFICATION:
                event = "ACTION_RESEND_VERIFICATION";
                break;
            case ACTION_REDEEM_CARPARK_VOUCHER:
                event = "ACTION_REDEEM_CARPARK_VOUCHER";
                break;
            case ACTION_SEND_GIFT:
                event = "ACTION_SEND_GIFT";
                break;
            case ACTION_UPDATE_PROFILE:
                event = "ACTION_UPDATE_PROFILE";
                break;
            case ACTION_UPDATE_AVATAR:
                event = "ACTION_UPDATE_AVATAR";
                break;
            case ACTION_CHANGE_PASSWORD:
                event = "ACTION_CHANGE_PASSWORD";
                break;
            case ACTION_ADD_IU:
                event = "ACTION_ADD_IU";
                break;
            case ACTION_EDIT_IU:
                event = "ACTION_EDIT_IU";
                break;
            case ACTION_SEARCH_DISCOVER:
                event = "ACTION_SEARCH_DISCOVER";
                break;
            case ACTION_LOGOUT:
                event = "ACTION_LOGOUT";
                break;
            // Every current constant has its own case, so this branch is reached only for a
            // constant added later without a case here; that constant would be sent with the empty
            // name.
            default:
                break;
        }
        // The enabled and context checks are applied inside logEventInternal, after the name has
        // been chosen.
        logEventInternal(context, event);
    }
}
