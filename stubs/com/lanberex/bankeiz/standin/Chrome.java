package com.lanberex.bankeiz.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Chrome, a host program: installs com.android.chrome as a system app with a browser
 * activity for http and https and this CustomTabsService (androidx.browser's own class), bound
 * through Robolectric. It answers sessions, origin validation, the message channel and
 * postMessage, and plays the page: {@link #open} loads the page that a started intent names,
 * {@link #postFromPage} posts the page's messages to the app, {@link #pageInbox} holds what the app
 * posted to the page. With trustedWebActivities false it is an old Chrome that only has Custom Tabs.
 */
public final class Chrome extends CustomTabsService {
    public static final String PACKAGE = "com.android.chrome";
    /** The origins whose Digital Asset Links name the app. */
    public final Set<String> linkedOrigins = new HashSet<>(Set.of("https://portal.example"));

    private final List<String> pageInbox = new ArrayList<>();
    private CustomTabsSessionToken session;
    private Uri page;
    private boolean channel;

    public static Chrome install(boolean trustedWebActivities) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // Chrome 72 is the first with trusted web activities; this is a later or an older one.
        info.setLongVersionCode(trustedWebActivities ? 600_000_000 : 300_000_000);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        // The launcher stores the provider's signing certificate as its trusted token.
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(
                new Signature[] {new Signature(PACKAGE.getBytes(StandardCharsets.UTF_8))});
        shadowOf(app.getPackageManager()).installPackage(info);

        ComponentName browser = new ComponentName(PACKAGE, "com.google.android.apps.chrome.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);

        ComponentName service = new ComponentName(PACKAGE, Chrome.class.getName());
        IntentFilter connection = new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION);
        if (trustedWebActivities) connection.addCategory(TRUSTED_WEB_ACTIVITY_CATEGORY);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, connection);

        Chrome chrome = Robolectric.buildService(Chrome.class).create().get();
        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, service, chrome.onBind(bind));
        return chrome;
    }

    /** Android hands Chrome the intent that the app started: Chrome loads the page it names. */
    public void open(Intent started) {
        if (!PACKAGE.equals(started.getPackage()) || started.getData() == null) {
            throw new IllegalArgumentException("Not an intent for Chrome: " + started);
        }
        load(started.getData());
    }

    /** A navigation in the tab: the old document's channel closes and the new page loads. */
    public void load(Uri url) {
        // No page is fetched: both navigation events reach the session callback at once, whereas
        // Chrome reports them as a network load proceeds.
        page = url;
        channel = false;
        navigation(CustomTabsCallback.NAVIGATION_STARTED);
        navigation(CustomTabsCallback.NAVIGATION_FINISHED);
    }

    /** The page posts a message on the channel; it reaches the app's session callback. */
    public void postFromPage(String message) {
        if (!channel) throw new IllegalStateException("The page has no message channel.");
        session.getCallback().onPostMessage(message, null);
        idle();
    }

    public List<String> pageInbox() {
        return pageInbox;
    }

    private void navigation(int event) {
        if (session != null) session.getCallback().onNavigationEvent(event, null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override protected boolean warmup(long flags) {
        return true;
    }

    @Override protected boolean newSession(CustomTabsSessionToken sessionToken) {
        session = sessionToken;
        return true;
    }

    /**
     * Nothing is preloaded here, though the call always reports success.
     */
    @Override protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url,
            Bundle extras, List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken,
            Uri postMessageOrigin) {
        return requestPostMessageChannel(sessionToken, postMessageOrigin, null, new Bundle());
    }

    /**
     * The target origin and the extras are ignored in this stub.
     */
    @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken,
            Uri postMessageOrigin, Uri postMessageTargetOrigin, Bundle extras) {
        // The channel opens on the loaded page of the session's tab, for a linked origin.
        if (!sessionToken.equals(session) || page == null
                || !linkedOrigins.contains(postMessageOrigin.toString())) {
            return false;
        }
        channel = true;
        sessionToken.getCallback().onMessageChannelReady(null);
        return true;
    }

    @Override protected int postMessage(CustomTabsSessionToken sessionToken, String message,
            Bundle extras) {
        // A message is only recorded in pageInbox; no page receives it, unlike in Chrome.
        if (!sessionToken.equals(session) || !channel) return RESULT_FAILURE_MESSAGING_ERROR;
        pageInbox.add(message);
        return RESULT_SUCCESS;
    }

    @Override protected boolean validateRelationship(CustomTabsSessionToken sessionToken,
            int relation, Uri origin, Bundle extras) {
        // The verdict comes from the fixed linkedOrigins set and reaches the callback before this
        // method returns, whereas Chrome fetches the origin's Digital Asset Links statement;
        // RELATION_HANDLE_ALL_URLS is never confirmed here.
        sessionToken.getCallback().onRelationshipValidationResult(relation, origin,
                relation == RELATION_USE_AS_ORIGIN && linkedOrigins.contains(origin.toString()),
                null);
        return true;
    }

    @Override protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri,
            int purpose, Bundle extras) {
        return false;
    }
}
