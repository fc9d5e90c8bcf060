/*
 * Starts MainActivity under Robolectric and drives the GoogleCalendar plugin by posting messages
 * into the WebView's "androidBridge" interface, the way the page's JavaScript would. post hands
 * over one message and runs the loopers until idle, and answer reads back the last JavaScript
 * evaluated in the WebView. consent stands in for the consent screen, feeding the pending intent's
 * extras back as an activity result. The tests depend on call order: a call still waiting on a
 * screen makes a second call of that method answer "busy".
 */
package com.lanteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, called as its JavaScript calls them: through the bridge of MainActivity as it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Left open on purpose, so each call appends "true}" or "false}" to set interactive; options
     * use single quotes and bare keys.
     */
    private static final String ANA = "{account:'ana@gmail.com',interactive:";
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // The WebView package needs a version name, and it is set before setupActivity so it is
        // already in place while the bridge starts.
        PackageInfo chrome = new PackageInfo();
        chrome.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(chrome);
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.getBridge().getWebView();
        // Added after start-up; this is enough because authorize looks up the accounts in
        // AccountManager on every call.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ana@gmail.com", "com.google"));
    }

    private void post(String method, String options) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{callbackId:'1',pluginId:'GoogleCalendar',methodName:'" + method + "',options:" + options + "}");
        // Idles the bridge's handler thread (reached by reflection) first, so the posted message
        // is processed, then the main looper, so anything it posted back there runs.
        shadowOf(ReflectionHelpers.<HandlerThread>getField(activity.getBridge(), "handlerThread").getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last answer to JavaScript: its data, or its error. */
    private JSONObject answer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Parsing starts after the first '(' and the JSON constructor stops at the object's
        // closing brace, so the text after it is never read; "data" is taken on success, "error"
        // otherwise.
        JSONObject out = new JSONObject(js.substring(js.indexOf('(') + 1)).optJSONObject(
            js.contains("\"success\":true") ? "data" : "error");
        // A resolve with no data gives an empty object, which the clearToken check relies on as
        // "{}".
        return out == null ? new JSONObject() : out;
    }

    private JSONObject call(String method, String options) throws Exception {
        post(method, options);
        return answer();
    }

    /** Answers the consent screen that authorize opened, as Google's would. */
    private JSONObject consent(int result) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Firing the pending intent starts the consent intent, whose extras carry the account name
        // and scopes.
        request.send();
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The result is delivered under the registered request code, with the started intent's
        // extras copied in as a real screen would return them.
        activity.getActivityResultRegistry().dispatchResult(request.requestCode, result, new Intent().putExtras(screen));
        return answer();
    }

    @Test
    public void startsTheBridgeWithThePlugin() {
        assertNotNull(activity.getBridge().getPlugin("GoogleCalendar").getInstance());
        // The trailing slash is stripped so the URL matches with or without it.
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl().replaceAll("/$", ""));
    }

    @Test
    public void chooseAccount() throws Exception {
        post("chooseAccount", "{}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker from the first call is still open, so this second call fails at once.
        assertEquals("busy", call("chooseAccount", "{}").getString("code"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ana@gmail.com"));
        // The first call's answer only arrives once the picker result is received.
        assertEquals("ana@gmail.com", answer().getString("account"));

        post("chooseAccount", "{}");
        shadowOf(activity).receiveResult(
            shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", answer().getString("code"));
    }

    @Test
    public void authorizeAfterConsentAndClearToken() throws Exception {
        // Nothing is granted yet, so a non-interactive call reports needsConsent instead of
        // opening a screen.
        assertEquals(true, call("authorize", ANA + "false}").getBoolean("needsConsent"));
        post("authorize", ANA + "true}");
        JSONObject granted = consent(Activity.RESULT_OK);
        assertEquals(2, granted.getJSONArray("scopes").length());
        String token = granted.getString("accessToken");
        // The token is cached per account, so a second call returns the same one without consent.
        assertEquals(token, call("authorize", ANA + "false}").getString("accessToken"));

        shadowOf(AccountManager.get(activity)).addAccount(new Account("bo@gmail.com", "com.google"));
        post("authorize", "{account:'bo@gmail.com',interactive:true}");
        assertNotEquals(token, consent(Activity.RESULT_OK).getString("accessToken"));

        assertEquals("{}", call("clearToken", "{token:'" + token + "'}").toString());
        // Clearing removes only the token while the grants remain, so this call needs no consent
        // and gets a fresh token.
        assertNotEquals(token, call("authorize", ANA + "false}").getString("accessToken"));
    }

    @Test
    public void authorizeAndClearTokenErrors() throws Exception {
        post("authorize", ANA + "true}");
        assertEquals("busy", call("authorize", ANA + "true}").getString("code"));
        assertEquals("cancelled", consent(Activity.RESULT_CANCELED).getString("code"));
        assertEquals("account missing", call("authorize", "{interactive:true}").getString("message"));
        // The account is not on the device, so authorize's task fails.
        assertEquals("failed", call("authorize", "{account:'eve@gmail.com'}").getString("code"));
        assertEquals("token missing", call("clearToken", "{}").getString("message"));
    }
}
