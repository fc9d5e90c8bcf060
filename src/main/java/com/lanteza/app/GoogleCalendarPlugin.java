package com.lanteza.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.List;

/**
 * Native plugin for the Google Calendar: it presents the Google accounts stored on the
 * phone in the system account picker and obtains an access token for reading the
 * calendars and their events.
 */
@CapacitorPlugin(name = "GoogleCalendar")
public class GoogleCalendarPlugin extends Plugin {

    // The two scopes needed: read the calendars and read the events
    private static final List<Scope> SCOPES = Arrays.asList(
        new Scope("https://www.googleapis.com/auth/calendar.calendarlist.readonly"),
        new Scope("https://www.googleapis.com/auth/calendar.events.readonly")
    );

    /**
     * Google's account type, used both to filter the picker and to build the Account in authorize.
     */
    private static final String GOOGLE = "com.google";

    private ActivityResultLauncher<Intent> picker;
    private ActivityResultLauncher<IntentSenderRequest> consent;

    // The calls waiting for the outcome of the consent screen and of the picker
    private PluginCall waiting;
    private PluginCall choosing;

    @Override
    public void load() {
        // Launchers must be registered before the activity is started, so both are set up in load
        // and reused for every call.
        consent = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                // The call is taken and cleared before anything else, so a stray or repeated
                // result finds nothing to settle and each call is answered once.
                PluginCall call = waiting;
                waiting = null;
                if (call == null) return;

                // A refused screen and a result with no data are both reported as "cancelled".
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    call.reject("cancelled", "cancelled");
                    return;
                }
                try {
                    AuthorizationResult authorized =
                        Identity.getAuthorizationClient(getActivity())
                            .getAuthorizationResultFromIntent(result.getData());
                    call.resolve(answer(authorized));
                } catch (Exception e) {
                    call.reject("google consent failed", "failed", e);
                }
            }
        );

        picker = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                PluginCall call = choosing;
                choosing = null;
                if (call == null) return;

                String name = result.getData() == null
                    ? null
                    : result.getData().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                // An empty account name counts as a cancel, like a missing one.
                if (result.getResultCode() == Activity.RESULT_OK && name != null && !name.isEmpty()) {
                    JSObject out = new JSObject();
                    out.put("account", name);
                    call.resolve(out);
                } else {
                    call.reject("cancelled", "cancelled");
                }
            }
        );
    }

    /**
     * Show the Google account selection and return the chosen address.
     * It does not sign anyone in and does not obtain anything else.
     */
    @PluginMethod
    public void chooseAccount(PluginCall call) {
        // Only one picker at a time: a second call would overwrite choosing and leave the first
        // call never settled.
        if (choosing != null) {
            call.reject("a picker is already open", "busy");
            return;
        }
        choosing = call;
        // Only accounts of the GOOGLE type are offered.
        picker.launch(AccountManager.newChooseAccountIntent(
            null, null, new String[] { GOOGLE }, null, null, null, null));
    }

    /**
     * Obtain an access token for the given Google account - the address chosen above.
     *
     * If Google needs the person's "yes" and the call is interactive, show the native
     * consent screen; otherwise return { needsConsent: true }, without opening anything.
     */
    @PluginMethod
    public void authorize(PluginCall call) {
        // getBoolean may return null; comparing with TRUE turns that into false.
        boolean interactive = Boolean.TRUE.equals(call.getBoolean("interactive", false));
        String account = call.getString("account");

        if (account == null || account.isEmpty()) {
            call.reject("account missing");
            return;
        }

        AuthorizationRequest request = AuthorizationRequest.builder()
            .setRequestedScopes(SCOPES)
            .setAccount(new Account(account, GOOGLE))
            .build();

        Identity.getAuthorizationClient(getActivity())
            .authorize(request)
            .addOnSuccessListener(result -> {
                // With no resolution the token is already granted and no screen is needed.
                if (!result.hasResolution()) {
                    call.resolve(answer(result));
                    return;
                }

                // A non-interactive call never opens any screen.
                if (!interactive) {
                    JSObject out = new JSObject();
                    out.put("needsConsent", true);
                    call.resolve(out);
                    return;
                }

                // A missing pending intent is rejected with the same "busy" code as an open
                // consent.
                if (waiting != null || result.getPendingIntent() == null) {
                    call.reject("a consent is already open", "busy");
                    return;
                }

                // Set before launching so the consent callback finds the call.
                waiting = call;
                consent.launch(new IntentSenderRequest.Builder(
                    result.getPendingIntent().getIntentSender()
                ).build());
            })
            .addOnFailureListener(e -> call.reject("google authorization failed", "failed", e));
    }

    /**
     * Remove the given token from the authorization cache on the device.
     */
    @PluginMethod
    public void clearToken(PluginCall call) {
        String token = call.getString("token");
        if (token == null || token.isEmpty()) {
            call.reject("token missing");
            return;
        }

        Identity.getAuthorizationClient(getActivity())
            .clearToken(ClearTokenRequest.builder().setToken(token).build())
            .addOnSuccessListener(v -> call.resolve())
            .addOnFailureListener(e -> call.reject("clearing the token failed", "failed", e));
    }

    private static JSObject answer(AuthorizationResult result) {
        JSObject out = new JSObject();
        out.put("accessToken", result.getAccessToken());

        JSArray scopes = new JSArray();
        // The granted scopes are returned as given, so the caller can compare them with SCOPES.
        for (String scope : result.getGrantedScopes()) scopes.put(scope);
        out.put("scopes", scopes);

        return out;
    }
}
