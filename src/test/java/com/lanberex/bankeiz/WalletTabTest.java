/*
 * Robolectric tests of the message channel between the portal page, opened as a trusted web
 * activity, and the app's hardware worker. Each test starts with a verified domain, a hardware
 * keystore that supports single-use keys and a Chrome helper; launch() starts the launcher and
 * passes the started intent to chrome.open, which plays the browser side and collects every
 * message the page receives. ask() posts a JSON envelope as if it came from the page and polls
 * that inbox until exactly one reply has arrived. The tests cover the ready message, enrolment,
 * one-time signing, silent dropping of malformed envelopes, an origin with no link, and busy
 * replies or dropped replies once the queue is full or the page navigates away.
 */
package com.lanberex.bankeiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.os.Looper;

import androidx.browser.customtabs.TrustedWebUtils;

import com.lanberex.bankeiz.standin.Chrome;
import com.lanberex.bankeiz.standin.DomainVerification;
import com.lanberex.bankeiz.standin.HardwareKeystore;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletTabTest {
    /**
     * This is the first message the page gets once the channel opens; it has no id, so it is
     * compared as an exact string.
     */
    private static final String READY = "{\"schema\":\"bankeiz.android-wallet.v1\",\"operation\":\"ready\"}";
    private static final String ID = "0b6f8a52-3c1d-4e7a-9f10-2a4b6c8d0e1f";
    private static final String LAST = "7d2e9c41-8a5b-4f36-b0c7-1e3d5f7a9b2c";
    /**
     * 64 hex characters; the malformed test shows that a slot digest two characters shorter gets
     * no answer.
     */
    private static final String SLOT = "ab".repeat(32);
    /**
     * Replacing "cd" with "ef" later builds a second payload of the same form, which the used key
     * must refuse.
     */
    private static final String PAYLOAD =
            "receiz.offline-note.irreversible-consumption.v1:" + "cd".repeat(32);
    private Chrome chrome;
    private Activity activity;

    @Before public void phone() throws Exception {
        DomainVerification.install("portal.example", DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
        HardwareKeystore.install(true);
        chrome = Chrome.install(true);
    }

    /**
     * The activity is kept in a field for later assertions, and chrome.open runs only after the
     * looper is idle so that the launcher has already built the intent and its session.
     */
    private Intent launch() {
        activity = Robolectric.buildActivity(BankeizLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        chrome.open(started);
        return started;
    }

    /**
     * The envelope is built by hand so tests can damage single parts with replace; extra is pasted
     * in raw and has to start with its own comma.
     */
    private static String request(String operation, String extra) {
        return "{\"schema\":\"bankeiz.android-wallet.v1\",\"id\":\"" + ID + "\",\"operation\":\""
                + operation + "\",\"slotDigest\":\"" + SLOT + "\"" + extra + "}";
    }

    /** Posts from the page and waits for the answer that the hardware worker sends back. */
    private JSONObject ask(String message) throws Exception {
        List<String> inbox = chrome.pageInbox();
        int before = inbox.size();
        chrome.postFromPage(message);
        // Polls up to 1000 times at 5 ms, about five seconds, and idles the main looper each round
        // so that anything posted to the main thread can reach the inbox.
        for (int i = 0; i < 1000 && inbox.size() == before; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one new message is required, so an extra or duplicate reply fails here instead
        // of being read by a later ask.
        assertEquals(before + 1, inbox.size());
        JSONObject answer = new JSONObject(inbox.get(before));
        assertEquals("bankeiz.android-wallet.v1", answer.getString("schema"));
        assertEquals(new JSONObject(message).getString("id"), answer.getString("id"));
        return answer;
    }

    @Test public void walletTabLaunchesTrustedActivityAndOpensChannel() {
        Intent started = launch();
        assertEquals("https://portal.example/", started.getDataString());
        assertEquals(Chrome.PACKAGE, started.getPackage());
        assertTrue(started.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
        assertTrue(started.getExtras().getBinder("android.support.customtabs.extra.SESSION") != null);
        // Unlike the launches in LauncherTest, the launcher does not finish in this setup after
        // starting the tab.
        assertFalse(activity.isFinishing());
        assertEquals(List.of(READY), chrome.pageInbox());
    }

    @Test public void enrollAnswersAttestationChain() throws Exception {
        launch();
        JSONObject answer = ask(request("enroll", ""));
        // The enroll result is an array of two strings; the sign test treats the first as the leaf
        // certificate, base64url-encoded.
        assertEquals(2, answer.getJSONArray("result").length());
    }

    @Test public void enrollWithoutHardwareSingleUseIsUnavailable() throws Exception {
        // This replaces the keystore installed in phone() with one that does not support hardware
        // single use, before the launch.
        HardwareKeystore.install(false);
        launch();
        assertEquals("hardware_custody_unavailable",
                ask(request("enroll", "")).getString("error"));
    }

    @Test public void signAnswersVerifiableSignatureOnce() throws Exception {
        launch();
        String leaf = ask(request("enroll", "")).getJSONArray("result").getString(0);
        String sign = request("sign", ",\"payload\":\"" + PAYLOAD + "\"");
        String signature = ask(sign).getJSONObject("result").getString("signatureB64u");
        // The signature is raw r and s, 32 bytes each, and is checked in P1363 form against the
        // leaf's public key over the payload bytes.
        byte[] rs = Base64.getUrlDecoder().decode(signature);
        assertEquals(64, rs.length);
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getUrlDecoder().decode(leaf)));
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(certificate);
        verifier.update(PAYLOAD.getBytes());
        assertTrue(verifier.verify(rs));
        // Repeating the same sign request returns the identical signature, while a different
        // payload on the used key gets hardware_custody_unavailable.
        assertEquals(signature, ask(sign).getJSONObject("result").getString("signatureB64u"));
        assertEquals("hardware_custody_unavailable", ask(request("sign",
                ",\"payload\":\"" + PAYLOAD.replace("cd", "ef") + "\"")).getString("error"));
    }

    /**
     * In order: wrong schema version, an upper-case id, an unknown field, sign without a payload,
     * an unknown operation, a short slot digest and text that is not JSON.
     */
    @Test public void malformedEnvelopesGetNoAnswer() throws Exception {
        launch();
        for (String message : new String[] {
                request("enroll", "").replace("wallet.v1", "wallet.v2"),
                request("enroll", "").replace(ID, ID.toUpperCase()),
                request("enroll", ",\"extra\":1"),
                request("sign", ""),
                request("erase", ""),
                request("enroll", "").replace(SLOT, SLOT.substring(2)),
                "not json"}) {
            chrome.postFromPage(message);
        }
        // The worker answers in order, so a reply to any of those would come before this one.
        ask(request("enroll", "").replace(ID, LAST));
        // Two messages means READY plus the answer to the final request, so none of the seven got
        // any reply.
        assertEquals(2, chrome.pageInbox().size());
    }

    @Test public void unlinkedOriginGetsNoChannel() {
        // With the portal origin unlinked, the page never receives READY, so no channel was
        // opened.
        chrome.linkedOrigins.clear();
        launch();
        assertTrue(chrome.pageInbox().isEmpty());
    }

    @Test public void requestsBeyondTheQueueAreBusyAndLateRepliesAreDropped() throws Exception {
        launch();
        // Holding the custody key's lock keeps the single hardware worker on its first request.
        synchronized (Class.forName("com.lanberex.bankeiz.custodyprobe.AndroidCustodyKey")) {
            // Nine requests are accepted without any immediate reply, and the tenth is answered
            // busy at once while the worker is held.
            for (int i = 0; i < 9; i++) chrome.postFromPage(request("enroll", ""));
            assertEquals(1, chrome.pageInbox().size());
            assertEquals("hardware_custody_busy", ask(request("enroll", "")).getString("error"));
            // Navigating away while the worker is still blocked makes the replies to the nine
            // queued requests belong to the old page.
            chrome.load(android.net.Uri.parse("https://portal.example/next"));
        }
        // The worker answers in order: once a later request is served, the nine replies are due.
        JSONObject after;
        // The retry loop allows for the worker still working through its queue; each busy answer
        // leads to another request after 20 ms.
        do {
            Thread.sleep(20);
            after = ask(request("enroll", "").replace(ID, LAST));
        } while ("hardware_custody_busy".equals(after.optString("error")));
        assertEquals(2, after.getJSONArray("result").length());
        // Only the busy answer carries the old id: the replies after the navigation were dropped.
        assertEquals(1, chrome.pageInbox().stream().filter(m -> m.contains(ID)).count());
    }
}
