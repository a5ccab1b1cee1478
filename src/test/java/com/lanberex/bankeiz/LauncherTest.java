/*
 * Robolectric tests drive BankeizLauncherActivity and DeviceCheckActivity with launcher and link
 * intents, then read the next intent each one started to check the URL, the target package and
 * whether the Trusted Web Activity extra is set. Chrome.install and DomainVerification.install run
 * before the launch that should see them, and they decide whether a custom tabs browser is
 * present, whether it supports trusted web activities and whether the portal domain is verified.
 * BankeizLaunchUrl.resolve is also called directly to pin down which URLs are kept and which fall
 * back to the portal home.
 */
package com.lanberex.bankeiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.TrustedWebUtils;

import com.lanberex.bankeiz.standin.Chrome;
import com.lanberex.bankeiz.standin.DomainVerification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * setup() takes the activity through create, start and resume; idling the main looper
     * afterwards runs anything the activity posted during that, so the started intent is already
     * recorded when the test asks for it.
     */
    private static Activity launch(Intent intent) {
        Activity activity = Robolectric.buildActivity(BankeizLauncherActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * With a custom tabs browser but no domain verification, the portal home opens as a custom
     * tab: it is pinned to Chrome's package, carries a session extra, and the launcher finishes
     * itself.
     */
    @Test public void launcherIconOpensPortalInCustomTab() {
        Chrome.install(true);
        Activity activity = launch(new Intent(Intent.ACTION_MAIN));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/", started.getDataString());
        assertEquals(Chrome.PACKAGE, started.getPackage());
        assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(activity.isFinishing());
    }

    /**
     * A validated active network changes only the plain MAIN launch, which goes to the
     * android-launch page; a link launch on the same network still opens the link's own URL.
     */
    @Test public void validatedNetworkOpensAndroidLaunchPageOnlyForPlainLaunch() {
        Chrome.install(true);
        ConnectivityManager manager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The VALIDATED capability is set on the capabilities of the current active network, which
        // is the network the launcher is expected to query.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), validated);
        assertEquals("https://portal.example/app/android-launch", shadowOf(
                launch(new Intent(Intent.ACTION_MAIN))).getNextStartedActivity().getDataString());
        assertEquals("https://portal.example/", shadowOf(launch(link("https://portal.example/")))
                .getNextStartedActivity().getDataString());
    }

    /**
     * A portal link keeps its path and query, while a link to any other host is replaced by the
     * portal home rather than refused outright.
     */
    @Test public void portalLinkOpensThatLinkAndOthersOpenHome() {
        Chrome.install(true);
        assertEquals("https://portal.example/pay?x=1", shadowOf(launch(
                link("https://portal.example/pay?x=1"))).getNextStartedActivity().getDataString());
        assertEquals("https://portal.example/", shadowOf(launch(link("https://evil.example/")))
                .getNextStartedActivity().getDataString());
    }

    @Test public void launchUrlRules() {
        // With no URL, the boolean alone chooses the result: false gives the home page and true
        // gives the android-launch page.
        assertEquals("https://portal.example/", BankeizLaunchUrl.resolve(null, false));
        assertEquals("https://portal.example/app/android-launch",
                BankeizLaunchUrl.resolve(null, true));
        // An accepted URL comes back exactly as given, with the upper-case host, the explicit port
        // 443, the query and the fragment unchanged, so host case and the default port pass the
        // check without the string being normalized.
        assertEquals("https://PORTAL.example:443/a?b=1#c",
                BankeizLaunchUrl.resolve("https://PORTAL.example:443/a?b=1#c", true));
        // Each of these falls back to home even with true, so a refused link never gets the launch
        // page: plain http, another host, user info, port 8443, a longer host that begins with the
        // portal name, a bad percent escape, a javascript URL and a URL with no scheme.
        for (String refused : new String[] {"http://portal.example/", "https://evil.example/",
                "https://user@portal.example/", "https://portal.example:8443/",
                "https://portal.example.evil/", "https://portal.example/%zz", "javascript:x",
                "portal.example/pay"}) {
            // The refused URL is the assertion message, so a failure names the input that was let
            // through.
            assertEquals(refused, "https://portal.example/", BankeizLaunchUrl.resolve(refused, true));
        }
    }

    /**
     * With no custom tabs browser installed, the launcher sends a plain VIEW intent pinned to the
     * first browser it finds and then finishes.
     */
    @Test public void withoutCustomTabsTheFirstOtherBrowserIsPinned() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.Browser");
        // This filter mirrors what a browser declares for https links: VIEW with the DEFAULT and
        // BROWSABLE categories; without it the registered activity would not resolve the link.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(browser, view);
        Activity activity = launch(link("https://portal.example/pay"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("org.example.browser", started.getPackage());
        assertEquals("https://portal.example/pay", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * With no browser at all the launcher starts nothing, stays open and shows an Open wallet
     * button as the first child of the content view.
     */
    @Test public void withoutBrowserOpenWalletButtonTriesAgain() {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Button open = (Button) ((android.view.ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        assertEquals("Open wallet", open.getText().toString());
        // The browser is installed only after the first launch, so the click must look for a
        // browser again rather than reuse the empty result from startup.
        Chrome.install(true);
        open.performClick();
        assertEquals("https://portal.example/",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * A verified portal domain together with a provider that supports trusted web activities
     * produces an intent with EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY set to true.
     */
    @Test public void verifiedAppLinkLaunchesTrustedWebActivityThroughTwaLauncher() {
        DomainVerification.install("portal.example", DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
        Chrome.install(true);
        Activity activity = launch(link("https://portal.example/pay"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/pay", started.getDataString());
        assertEquals(Chrome.PACKAGE, started.getPackage());
        assertTrue(started.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
        assertTrue(activity.isFinishing());
    }

    @Test public void providerWithoutTrustedWebActivitiesGetsTheBrowserPath() {
        DomainVerification.install("portal.example", DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
        // install(false) gives a provider that lacks trusted web activity support; the link still
        // opens, but without the trusted extra.
        Chrome.install(false);
        Activity activity = launch(link("https://portal.example/pay"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/pay", started.getDataString());
        assertFalse(started.hasExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY));
        assertTrue(activity.isFinishing());
    }

    @Test public void unverifiedAppLinkNeverTriesTrustedWebActivity() {
        // DOMAIN_STATE_NONE keeps the trusted extra off even though the provider supports it, so
        // domain verification is required as well.
        DomainVerification.install("portal.example", DomainVerificationUserState.DOMAIN_STATE_NONE);
        Chrome.install(true);
        Intent started = shadowOf(launch(link("https://portal.example/pay"))).getNextStartedActivity();
        assertFalse(started.hasExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY));
    }

    /**
     * On the default SDK level, DeviceCheckActivity hands straight over to ProbeActivity by class
     * name and finishes.
     */
    @Test public void deviceCheckShortcutStartsProbe() {
        Activity activity = Robolectric.buildActivity(DeviceCheckActivity.class).setup().get();
        assertEquals("com.lanberex.bankeiz.custodyprobe.ProbeActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test public void deviceCheckBeforeAndroid12ExplainsAndOpensWallet() {
        int sdk = Build.VERSION.SDK_INT;
        // Rewriting SDK_INT to R (API 30) makes the activity take its pre-Android-12 branch; the
        // finally block puts back the value it read, so tests that run later are not left on the
        // lower SDK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            Activity activity = Robolectric.buildActivity(DeviceCheckActivity.class).setup().get();
            LinearLayout layout = (LinearLayout) ((android.view.ViewGroup)
                    activity.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(activity.getString(R.string.bankeiz_device_check_unavailable),
                    ((TextView) layout.getChildAt(0)).getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The layout's second child is the button; clicking it starts the launcher activity
            // and finishes the check screen.
            layout.getChildAt(1).performClick();
            assertEquals(BankeizLauncherActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
