// Stand-in for Google Play services' AuthorizationClient. Grants and access tokens are kept on the
// device, in the app's SharedPreferences, per Google account that AccountManager holds; the consent
// screen is Google's, reached through the PendingIntent of a result that needs it.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AuthorizationClient {
    private static final String CONSENT = "com.google.android.gms.auth.CONSENT";
    private static final String SCOPES = "scopes";

    private final Activity activity;
    private final SharedPreferences store;

    AuthorizationClient(Activity activity) {
        this.activity = activity;
        this.store = activity.getSharedPreferences("identity", Context.MODE_PRIVATE);
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        Account account = request.account;
        if (!Arrays.asList(AccountManager.get(activity).getAccountsByType("com.google")).contains(account)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INVALID_ACCOUNT, "no such account")));
        }
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : request.scopes) scopes.add(scope.getScopeUri());
        if (grants(account.name).containsAll(scopes)) return Tasks.forResult(granted(account.name));

        Intent consent = new Intent(CONSENT)
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
            .putStringArrayListExtra(SCOPES, scopes);
        // The task is complete before it is returned; in Play services, authorize completes later,
        // after contacting Google.
        return Tasks.forResult(new AuthorizationResult(null, null, PendingIntent.getActivity(
            activity, 0, consent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
    }

    /** The consent screen's answer: its scopes are granted to its account. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        ArrayList<String> scopes = data.getStringArrayListExtra(SCOPES);
        if (name == null || scopes == null) {
            throw new ApiException(new Status(CommonStatusCodes.INVALID_ACCOUNT, "no account consented"));
        }
        Set<String> all = grants(name);
        all.addAll(scopes);
        store.edit().putStringSet(SCOPES + name, all).apply();
        return granted(name);
    }

    public Task<Void> clearToken(ClearTokenRequest request) {
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            if (entry.getValue().equals(request.token)) editor.remove(entry.getKey());
        }
        editor.apply();
        return Tasks.forResult(null);
    }

    private Set<String> grants(String name) {
        return new HashSet<>(store.getStringSet(SCOPES + name, new HashSet<>()));
    }

    /** The account's cached token, a new one when none is cached, with its granted scopes. */
    private AuthorizationResult granted(String name) {
        String token = store.getString("token" + name, null);
        if (token == null) {
            // A random UUID is used, kept in SharedPreferences; in Play services the access token
            // is issued by Google's OAuth servers.
            token = UUID.randomUUID().toString();
            store.edit().putString("token" + name, token).apply();
        }
        return new AuthorizationResult(token, new ArrayList<>(grants(name)), null);
    }
}
