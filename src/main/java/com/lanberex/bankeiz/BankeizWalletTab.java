/*
 * Connects the portal page, opened as a Trusted Web Activity in system Chrome, to on-device
 * hardware signing through a postMessage channel. launch binds the Custom Tabs service, and the
 * connection callback creates a session, asks for origin validation and opens the page. The
 * channel is requested only once validation has succeeded and a navigation has finished, in either
 * order. Incoming sign or enroll requests are checked strictly, run on a single background thread,
 * and answered on the main thread. Each answer is tagged with a document counter, so replies meant
 * for an earlier page are dropped.
 */
package com.lanberex.bankeiz;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.lanberex.bankeiz.custodyprobe.BankeizWalletHardware;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class BankeizWalletTab extends CustomTabsCallback {
    private static final String CHROME = "com.android.chrome";
    private static final Uri ORIGIN = Uri.parse("https://portal.example");
    private static final String PROTOCOL = "bankeiz.android-wallet.v1";
    /**
     * Messages longer than this many characters are ignored before any JSON parsing.
     */
    private static final int MAX_MESSAGE = 1024;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread and eight queue slots: with one request running and eight waiting, a tenth
     * request is rejected and answered as busy.
     */
    private final ThreadPoolExecutor hardware =
            new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(8));
    private CustomTabsServiceConnection connection;
    private CustomTabsSession session;
    /**
     * validated and navigated gate the channel request. requested stops a duplicate request, and
     * ready gates message handling and replies.
     */
    private boolean validated, navigated, requested, ready;
    /**
     * Increases on each navigation start, so it identifies which page a pending hardware request
     * belongs to.
     */
    private long document;

    BankeizWalletTab(Activity activity) {
        this.activity = activity;
        // Lets the single worker thread exit after ten idle seconds instead of staying alive for
        // the life of this object.
        hardware.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns false when the hardware is unavailable, system Chrome is missing or binding fails;
     * the caller then takes another route. True means only that binding started.
     */
    boolean launch(TrustedWebActivityIntentBuilder trusted, Runnable ordinaryCustomTab) {
        if (!BankeizWalletHardware.available(activity) || !hasSystemChrome()) return false;
        connection = new CustomTabsServiceConnection() {
            @Override public void onCustomTabsServiceConnected(
                    ComponentName name, CustomTabsClient client) {
                // Comparing with this discards a callback from a connection that close has already
                // replaced or cleared.
                if (connection != this || activity.isDestroyed() || activity.isFinishing()) return;
                try {
                    client.warmup(0);
                    session = client.newSession(BankeizWalletTab.this);
                    // A null session goes through the same catch as other launch errors, so the
                    // caller's fallback tab still opens.
                    if (session == null) throw new IllegalStateException();
                    // The outcome arrives later in onRelationshipValidationResult. The page is
                    // launched without waiting for it, and messages stay blocked until it
                    // succeeds.
                    session.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN,
                            ORIGIN, null);
                    trusted.build(session).launchTrustedWebActivity(activity);
                } catch (RuntimeException | LinkageError launchError) {
                    close();
                    ordinaryCustomTab.run();
                }
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                close();
            }
        };
        try {
            if (CustomTabsClient.bindCustomTabsService(activity, CHROME, connection)) return true;
        } catch (RuntimeException bindingError) {
            // Binding failed; the caller falls back to the ordinary launcher.
        }
        connection = null;
        return false;
    }

    /**
     * Only a Chrome install flagged as a system app or updated system app qualifies. A
     * user-installed package with the same name is refused.
     */
    private boolean hasSystemChrome() {
        try {
            ApplicationInfo provider = activity.getPackageManager()
                    .getApplicationInfo(CHROME, 0);
            return (provider.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException absent) {
            return false;
        }
    }

    @Override public void onRelationshipValidationResult(
            int relation, Uri requestedOrigin, boolean success, Bundle extras) {
        // Results for other relations or origins are ignored. A failed validation sets validated
        // to false, which keeps openChannel and message handling shut.
        if (relation != CustomTabsService.RELATION_USE_AS_ORIGIN || !ORIGIN.equals(requestedOrigin))
            return;
        validated = success;
        openChannel();
    }

    @Override public void onNavigationEvent(int event, Bundle extras) {
        if (event == NAVIGATION_STARTED) {
            // A new navigation starts a new document; the old message channel no longer applies.
            document++;
            navigated = false;
            ready = false;
            requested = false;
        }
        else if (event == NAVIGATION_FINISHED) {
            navigated = true;
            // Whichever of validation and navigation finishes last gets through openChannel's
            // guard and requests the channel.
            openChannel();
        }
    }

    private void openChannel() {
        if (session == null || !validated || !navigated || requested) return;
        // requested takes the call's result, so a refused request can be retried on the next
        // finished navigation.
        requested = session.requestPostMessageChannel(ORIGIN, ORIGIN, new Bundle());
    }

    /**
     * The ready message is sent only after the channel request this object made, so an unrequested
     * channel is never announced.
     */
    @Override public void onMessageChannelReady(Bundle extras) {
        if (session == null || !validated || !requested || !navigated) return;
        ready = true;
        session.postMessage("{\"schema\":\"" + PROTOCOL +
                "\",\"operation\":\"ready\"}", null);
    }

    @Override public void onPostMessage(String message, Bundle extras) {
        // Valid input has exactly these keys. A sign request has five: schema, id, operation,
        // slotDigest and payload. An enroll request has four and no payload. An extra key, an id
        // that is not 36 characters of lowercase letters, digits or hyphens, or a digest that is
        // not 64 lowercase hex digits is dropped without any reply.
        if (!ready || !validated || message.length() > MAX_MESSAGE) return;
        final String id, operation, slotDigest, payload;
        final long started;
        try {
            JSONObject envelope = new JSONObject(message);
            id = envelope.getString("id");
            if (!PROTOCOL.equals(envelope.getString("schema")) ||
                    !id.matches("[a-z0-9-]{36}")) return;
            operation = envelope.getString("operation");
            final boolean sign = "sign".equals(operation);
            if (!sign && !"enroll".equals(operation) ||
                    envelope.length() != (sign ? 5 : 4)) return;
            slotDigest = envelope.getString("slotDigest");
            payload = sign ? envelope.getString("payload") : null;
            if (!slotDigest.matches("[a-f0-9]{64}")) return;
            // Records the current page's counter, so reply can tell whether a navigation happened
            // while the hardware call was running.
            started = document;
            try {
                hardware.execute(() -> {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("result", sign
                                ? BankeizWalletHardware.sign(activity, slotDigest, payload)
                                : BankeizWalletHardware.enroll(activity, slotDigest));
                    } catch (Exception hardwareError) {
                        try {
                            response.put("error", "hardware_custody_unavailable");
                        } catch (JSONException impossible) {
                            throw new IllegalStateException(impossible);
                        }
                    }
                    // The reply runs on the main thread, where the Custom Tabs callbacks also
                    // change the session and flags.
                    main.post(() -> reply(id, started, response));
                });
            } catch (RejectedExecutionException busy) {
                try {
                    reply(id, started, new JSONObject()
                            .put("error", "hardware_custody_busy"));
                } catch (JSONException impossible) {
                    // A literal key cannot be rejected.
                }
            }
        } catch (JSONException ignored) {
            return;
        }
    }

    private void reply(String id, long started, JSONObject response) {
        // Drops the answer if the channel is gone, validation failed, or the page that asked has
        // navigated away.
        if (session == null || !ready || !validated || started != document) return;
        try {
            session.postMessage(response.put("schema", PROTOCOL).put("id", id).toString(), null);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Called from the activity, from failed launches and on service disconnect. It unbinds only
     * while a connection is held. After shutdown the executor rejects new work, so this object
     * cannot serve another launch.
     */
    void close() {
        if (connection != null) activity.unbindService(connection);
        session = null;
        connection = null;
        ready = false;
        hardware.shutdown();
    }
}
