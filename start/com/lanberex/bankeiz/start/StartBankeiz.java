package com.lanberex.bankeiz.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.TrustedWebUtils;

import com.lanberex.bankeiz.R;
import com.lanberex.bankeiz.standin.Chrome;
import com.lanberex.bankeiz.standin.DomainVerification;
import com.lanberex.bankeiz.standin.HardwareKeystore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start, not a test: runs the app in Robolectric as Android would on a phone with the
 * stand-ins (Chrome, the verified app link, the hardware keystore) and prints what it did.
 * -Dstart.url=URL opens a portal link, -Dstart.shortcut opens the device-check shortcut,
 * -Dstart.applink=none leaves the app link unverified, -Dstart.page="message|message" has the
 * portal page post those messages, -Dstart.taps="step,step" taps probe buttons by label, with the
 * steps online, offline and airplane setting the network.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBankeiz {
    @Test public void start() throws Exception {
        Chrome chrome = Chrome.install(true);
        HardwareKeystore.install(true);
        // Only the exact value none leaves the portal host unverified; an absent or any other
        // value reports it as verified.
        DomainVerification.install("portal.example",
                "none".equals(System.getProperty("start.applink"))
                        ? DomainVerificationUserState.DOMAIN_STATE_NONE
                        : DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
        // Begins online with airplane mode off; the online, offline and airplane steps below
        // change this through the same method.
        network(true, false);
        String url = System.getProperty("start.url");
        // The app's launch intent is the default when neither start.shortcut nor start.url is set,
        // and it gives the component a URL intent is sent to, so the app must declare a launcher
        // activity; start.shortcut wins over start.url.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A portal link reaches the activity that the manifest's app-link filter names.
        Intent intent = System.getProperty("start.shortcut") != null ? shortcut()
                : url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setComponent(launcher.getComponent())
                : launcher;
        Activity activity = start(intent);
        // getNextStartedActivity removes the intent it returns, while start() only peeked at it,
        // so each started intent is printed once and followed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The loop ends at the first intent without a component, such as the Chrome intent, which
        // names only a package, or when nothing more was started.
        while (started != null && started.getComponent() != null) {
            // The app started one of its own activities: Android brings it up.
            activity = start(started);
            started = shadowOf(activity).getNextStartedActivity();
        }
        // Any other implicit intent is left unhandled, and the run goes on to the taps.
        if (started != null && Chrome.PACKAGE.equals(started.getPackage())) {
            chrome.open(started);
            // With start.page unset, split gives one empty string, so the loop still runs once and
            // only drains the main looper; "a|b" posts a, waits, drains, then does the same for b.
            for (String message : System.getProperty("start.page", "").split("\\|")) {
                if (!message.isBlank()) chrome.postFromPage(message.trim());
                // Half a second of wall-clock time passes before the drain, so anything posted to
                // the main looper from other threads in that time is run by it.
                Thread.sleep(message.isBlank() ? 0 : 500);
                shadowOf(Looper.getMainLooper()).idle();
            }
            chrome.pageInbox().forEach(message -> System.out.println("page received: " + message));
        }
        // Steps are split on commas and trimmed, so "offline, Pay" turns the network off and then
        // taps the button labelled Pay; an unset property hits the empty case and does nothing.
        for (String step : System.getProperty("start.taps", "").split(",")) {
            switch (step.trim()) {
                case "" -> { }
                case "online" -> network(true, false);
                case "offline" -> network(false, false);
                case "airplane" -> network(false, true);
                default -> {
                    System.out.println("tap: " + step.trim());
                    // The label must equal a button's whole text; when no button matches, find
                    // returns null and performClick throws.
                    find((ViewGroup) activity.findViewById(android.R.id.content), step.trim())
                            .performClick();
                    // About two seconds in 20 ms slices, draining the main looper after each, so
                    // delayed work settles before the result is read.
                    for (int i = 0; i < 100; i++) {
                        Thread.sleep(20);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    // A tap that starts an activity is only printed; later taps and the final
                    // screen still use the same activity.
                    Intent sent = shadowOf(activity).getNextStartedActivity();
                    if (sent != null) print(sent);
                    screen(activity.findViewById(android.R.id.content));
                }
            }
        }
        System.out.println("screen of " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished):" : ":"));
        screen(activity.findViewById(android.R.id.content));
    }

    /**
     * The intent must carry an explicit component whose class is on this run's class path.
     */
    private static Activity start(Intent intent) {
        System.out.println("Android starts " + intent.getComponent().getClassName()
                + (intent.getAction() == null ? "" : " for " + intent.getAction())
                + (intent.getData() == null ? "" : " " + intent.getData()));
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
        // setup takes the activity through create, start, resume and becoming visible, and idling
        // then runs what those callbacks posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) print(started);
        return activity;
    }

    /**
     * Prints the explicit class or else the package, then the action, the data and the
     * trusted-web-activity flag, whether a Custom Tabs session binder is attached, and the action
     * and text of an intent wrapped in EXTRA_INTENT, as a chooser does.
     */
    private static void print(Intent started) {
        Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("the app started: " + (started.getComponent() != null
                ? started.getComponent().getClassName() : "package " + started.getPackage())
                + (started.getAction() == null ? "" : ", " + started.getAction())
                + (started.getData() == null ? "" : ", " + started.getData())
                + (started.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY,
                        false) ? ", trusted web activity" : "")
                + (started.getExtras() != null && started.getExtras().getBinder(
                        "android.support.customtabs.extra.SESSION") != null ? " with session" : "")
                + (chosen == null ? "" : ", " + chosen.getAction() + " text: "
                        + chosen.getStringExtra(Intent.EXTRA_TEXT)));
    }

    /** The intent of the first shortcut in res/xml/bankeiz_shortcuts.xml. */
    private static Intent shortcut() throws Exception {
        // The first intent element wins; an android: attribute that is missing comes back as null
        // in the intent.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources()
                .getXml(R.xml.bankeiz_shortcuts);
        String android = "http://schemas.android.com/apk/res/android";
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.getEventType() == XmlResourceParser.START_TAG && "intent".equals(xml.getName())) {
                return new Intent(xml.getAttributeValue(android, "action")).setClassName(
                        xml.getAttributeValue(android, "targetPackage"),
                        xml.getAttributeValue(android, "targetClass"));
            }
        }
        throw new IllegalStateException("The shortcuts file has no intent.");
    }

    /**
     * Replaces the active network's capabilities: INTERNET and VALIDATED when online, none when
     * not; offline and airplane differ only in the airplane-mode flag.
     */
    private static void network(boolean internet, boolean airplane) {
        ConnectivityManager manager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, airplane ? 1 : 0);
    }

    /**
     * Depth-first in child order; returns the first button whose text equals the label, or null.
     */
    private static Button find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button button && button.getText().toString().equals(label)) {
                return button;
            }
            Button inside = child instanceof ViewGroup inner ? find(inner, label) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    private static void screen(View view) {
        // Button is tested before TextView because Button is a subclass of TextView; views that
        // are neither text nor groups print nothing.
        if (view instanceof Button button) {
            System.out.println("  [" + button.getText() + "]" + (button.isEnabled() ? "" : " (off)"));
        } else if (view instanceof TextView text) {
            System.out.println("  " + text.getText());
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) screen(group.getChildAt(i));
        }
    }
}
