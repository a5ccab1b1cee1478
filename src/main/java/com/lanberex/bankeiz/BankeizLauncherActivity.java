/*
 * Opens the bank portal from a launch or a new intent. It uses the first of three routes that
 * works: a wallet-enabled Trusted Web Activity through BankeizWalletTab, the library's
 * TwaLauncher, and then an ordinary browser. The trusted routes are tried only when domain
 * verification for the portal host succeeds. Otherwise openInBrowser tries a Custom Tab, then each
 * browser that can view https links, and finally shows a retry button. At most one
 * BankeizWalletTab and one TwaLauncher are kept, and disposeLauncher releases them before every
 * new launch and on destroy.
 */
package com.lanberex.bankeiz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.TwaLauncher;

import java.util.List;

public final class BankeizLauncherActivity extends Activity {
    private TwaLauncher launcher;
    private BankeizWalletTab walletTab;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launch(getIntent());
    }

    /**
     * setIntent keeps getIntent in line with the latest intent, so later reads see the same data
     * that launch gets now.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        launch(intent);
    }

    /**
     * Disposing first means a second intent never leaves an earlier service binding or launcher
     * running next to the new one.
     */
    private void launch(Intent intent) {
        disposeLauncher();
        // The Android launch page is chosen only for a plain MAIN launch with no data while a
        // validated network is up. Any other case, including being offline, gets HOME from
        // resolve.
        boolean verifiedHome = Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.getData() == null
                && hasInternet();
        Uri url = Uri.parse(BankeizLaunchUrl.resolve(
                intent.getDataString(),
                verifiedHome));
        // Without a verified app link the trusted routes are skipped, so the page opens as an
        // ordinary browser tab.
        if (!verifiedAppLink()) {
            openInBrowser(url);
            return;
        }
        try {
            TrustedWebActivityIntentBuilder builder =
                    new TrustedWebActivityIntentBuilder(url)
                            .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
                            .setDefaultColorSchemeParams(navigationColors(0xffffffff))
                            .setColorSchemeParams(
                                    CustomTabsIntent.COLOR_SCHEME_DARK,
                                    navigationColors(0xff192739));
            // A true result only means the wallet tab bound to the browser service. The page opens
            // later in its connection callback, and that callback runs the given fallback if the
            // launch fails.
            walletTab = new BankeizWalletTab(this);
            if (walletTab.launch(builder, () -> {
                openInBrowser(url);
            })) return;
            // The wallet route was refused, so its connection and executor are released before the
            // TwaLauncher route is tried.
            walletTab.close();
            walletTab = null;
            launcher = new TwaLauncher(this);
            // This finishes the activity when the launch completes. If no trusted provider can
            // take it, the fallback strategy opens the ordinary browser instead.
            launcher.launch(
                    builder,
                    null,
                    this::finish,
                    (context, unusedBuilder, unusedProvider, unusedCompletion) -> {
                        openInBrowser(url);
                    });
        } catch (RuntimeException | LinkageError launchError) {
            Log.w("BankeizLauncher", "The trusted browser launch was unavailable.", launchError);
            disposeLauncher();
            openInBrowser(url);
        }
    }

    /**
     * Reports true only when the active network has passed connectivity validation. A missing
     * manager or null capabilities counts as offline.
     */
    private boolean hasInternet() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Returns false when the resource flag is off. Before Android 12 it trusts the flag alone;
     * from Android 12 it needs the portal host recorded as verified.
     */
    private boolean verifiedAppLink() {
        if (!getResources().getBoolean(R.bool.bankeiz_verify_web_links)) return false;
        // Domain verification state can only be queried from Android 12 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try {
            DomainVerificationManager manager = getSystemService(DomainVerificationManager.class);
            DomainVerificationUserState state = manager == null
                    ? null
                    : manager.getDomainVerificationUserState(getPackageName());
            // Comparing through Integer.equals turns a host missing from the map (a null entry)
            // into false instead of an unboxing error.
            return state != null && Integer.valueOf(DomainVerificationUserState.DOMAIN_STATE_VERIFIED)
                    .equals(state.getHostToStateMap().get(BankeizLaunchUrl.HOST));
        } catch (PackageManager.NameNotFoundException | RuntimeException stateError) {
            // A corrupt or unavailable verification record must fail closed to the ordinary browser.
            return false;
        }
    }

    /**
     * The finishing guard stops a late fallback callback from opening a second browser after
     * another route already finished this activity.
     */
    private void openInBrowser(Uri url) {
        if (isFinishing() || isDestroyed()) return;
        try {
            // Takes the default Custom Tabs provider. A null result, or this app itself, skips the
            // tab and goes to the plain intent list.
            String provider = CustomTabsClient.getPackageName(this, null);
            if (provider != null && !getPackageName().equals(provider)) {
                CustomTabsIntent intent = new CustomTabsIntent.Builder()
                        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
                        .setDefaultColorSchemeParams(navigationColors(0xffffffff))
                        .setColorSchemeParams(
                                CustomTabsIntent.COLOR_SCHEME_DARK,
                                navigationColors(0xff192739))
                        .build();
                // Pinning the package stops the system from offering a chooser or sending the tab
                // to a different app.
                intent.intent.setPackage(provider);
                intent.launchUrl(this, url);
                finish();
                return;
            }
        } catch (RuntimeException | LinkageError providerError) {
            Log.w("BankeizLauncher", "The browser tab was unavailable.", providerError);
        }

        // The probe URL only serves to list the activities that handle browsable https links. The
        // real target is sent to each of them in turn.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> browsers = getPackageManager()
                .queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
        Intent target = new Intent(Intent.ACTION_VIEW, url)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo browser : browsers) {
            String packageName = browser.activityInfo.packageName;
            // Skipping this package keeps the view intent from routing back into this app's own
            // link handler.
            if (getPackageName().equals(packageName)) continue;
            try {
                // setPackage changes the shared target on each pass, which is safe because every
                // pass sets it again before starting.
                startActivity(target.setPackage(packageName));
                finish();
                return;
            } catch (ActivityNotFoundException | SecurityException browserError) {
                Log.w("BankeizLauncher", "The selected browser could not open the bank.",
                        browserError);
            }
        }
        // This deliberately replaces the activity UI rather than leaving an invisible no-op.
        Button button = new Button(this);
        button.setText(R.string.bankeiz_open_wallet);
        // A tap runs the whole browser chain again, for example after the user installs or enables
        // a browser.
        button.setOnClickListener(view -> openInBrowser(url));
        setContentView(button);
    }

    /**
     * Applies one colour to both the navigation bar and its divider, so the divider blends in with
     * the bar.
     */
    private static CustomTabColorSchemeParams navigationColors(int color) {
        return new CustomTabColorSchemeParams.Builder()
                .setNavigationBarColor(color)
                .setNavigationBarDividerColor(color)
                .build();
    }

    /**
     * Closes the wallet tab before destroying the TwaLauncher and sets both to null, so calling
     * this again is harmless.
     */
    private void disposeLauncher() {
        if (walletTab != null) {
            walletTab.close();
            walletTab = null;
        }
        if (launcher == null) return;
        launcher.destroy();
        launcher = null;
    }

    @Override protected void onDestroy() {
        disposeLauncher();
        super.onDestroy();
    }
}
