/*
 * Robolectric tests drive ProbeActivity through its buttons, covering enrol, offline sign, resume,
 * restore check and share, and read both its status text and the JSON report it saves in the app's
 * files directory. network() sets internet and airplane mode before each tap because the probe
 * checks them: enrolment needs internet, and signing needs airplane mode with no internet. tap()
 * clicks and then polls until any button is enabled again, which relies on the probe disabling
 * every button while its worker runs. Between openings, some tests edit the saved report to stand
 * for an interrupted signature, a different process or a corrupt file.
 */
package com.lanberex.bankeiz.custodyprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanberex.bankeiz.standin.HardwareKeystore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ProbeActivityTest {
    /**
     * The report file stays in place across open() calls within a test, so a newly opened probe
     * picks up the state an earlier one saved.
     */
    private final File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(),
            "bankeiz-custody-diagnostic.json");

    @Before public void hardware() throws Exception {
        HardwareKeystore.install(true);
    }

    private static void network(boolean internet, boolean airplane) {
        ConnectivityManager manager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Leaving out the INTERNET capability gives a network without internet; airplane mode is
        // written to the global setting as 1 or 0.
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, airplane ? 1 : 0);
    }

    private static ViewGroup layout(Activity probe) {
        ViewGroup content = probe.findViewById(android.R.id.content);
        // The buttons and the status text sit two levels below the content view, inside the single
        // child that the activity places there.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static Button button(Activity probe, String label) {
        for (int i = 0; i < layout(probe).getChildCount(); i++) {
            View child = layout(probe).getChildAt(i);
            if (child instanceof Button b && b.getText().toString().equals(label)) return b;
        }
        throw new AssertionError("No button " + label);
    }

    private static String status(Activity probe) {
        ViewGroup layout = layout(probe);
        // The status text is always the last child of the layout, after all the buttons.
        return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
    }

    /** Taps a button and waits for the worker to hand its result back to the screen. */
    private static void tap(Activity probe, String label) throws InterruptedException {
        button(probe, label).performClick();
        // Up to 1000 rounds of idling and sleeping 10 ms, about ten seconds; the wait ends at the
        // first enabled button, and if none turns on the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < layout(probe).getChildCount(); c++) {
                if (layout(probe).getChildAt(c) instanceof Button b && b.isEnabled()) return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The probe stayed busy.");
    }

    private JSONObject report() throws Exception {
        // The report is read from disk on every call, so each assertion sees the latest saved
        // state.
        return new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    private static Activity open() {
        return Robolectric.buildActivity(ProbeActivity.class).setup().get();
    }

    private Activity enrolled() throws Exception {
        // Enrolment needs internet and no airplane mode; sent() then switches to airplane mode
        // without internet before signing.
        network(true, false);
        Activity probe = open();
        tap(probe, "Enroll test key");
        return probe;
    }

    private Activity sent() throws Exception {
        Activity probe = enrolled();
        network(false, true);
        tap(probe, "Sign offline test payment");
        return probe;
    }

    @Test public void enrollOnlineSavesAttestedKey() throws Exception {
        Activity probe = enrolled();
        JSONObject report = report();
        assertEquals("enrolled", report.getString("stage"));
        assertEquals(2, report.getJSONArray("certificateChain").length());
        assertEquals(1, report.getInt("hardwareUsageCount"));
        assertEquals(2, report.getInt("keySecurityLevel"));
        assertTrue(report.getString("alias").endsWith("-strongbox"));
        assertTrue(status(probe), status(probe).contains("Hardware-enforced uses: 1"));
        assertTrue(status(probe).contains("Verified boot and locked device: Yes"));
        // After a successful enrolment the enrol button stays disabled, so only one key is
        // enrolled for each saved report.
        assertFalse(button(probe, "Enroll test key").isEnabled());
        // Reopened, the probe shows the saved report again.
        assertTrue(status(open()).contains("Hardware-enforced uses: 1"));
    }

    @Test public void enrollWithoutHardwareSingleUseIsUnsupported() throws Exception {
        HardwareKeystore.install(false);
        Activity probe = enrolled();
        // A key without a hardware usage count is saved as unsupported, and the sign button stays
        // off.
        assertEquals("unsupported", report().getString("stage"));
        assertTrue(status(probe).startsWith("This key did not report"));
        assertTrue(status(probe), status(probe).contains("Hardware-enforced uses: Unreported"));
        assertFalse(button(probe, "Sign offline test payment").isEnabled());
    }

    @Test public void enrollOfflineAsksForInternet() throws Exception {
        // No network() call is made here, so the probe sees the default network state and refuses
        // to enrol without writing a report.
        Activity probe = open();
        tap(probe, "Enroll test key");
        assertTrue(status(probe).endsWith("Connect to the internet to enroll."));
        assertFalse(saved.exists());
    }

    @Test public void unreadableReportLocksTheProbe() throws Exception {
        Files.write(saved.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        Activity probe = open();
        // A report that cannot be parsed disables enrolment rather than being overwritten with a
        // new key.
        assertTrue(status(probe).endsWith("The saved diagnostic could not be read."));
        assertFalse(button(probe, "Enroll test key").isEnabled());
    }

    @Test public void signOfflineSendsVerifiedSignature() throws Exception {
        sent();
        JSONObject report = report();
        assertEquals("sent", report.getString("stage"));
        Certificate leaf = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(
                        report.getJSONArray("certificateChain").getString(0))));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(leaf);
        // The report stores the payload and signature in standard base64, and the signature is
        // DER, so it verifies with plain SHA256withECDSA against the leaf certificate.
        verifier.update(Base64.getDecoder().decode(report.getString("testPayload")));
        assertTrue(verifier.verify(Base64.getDecoder().decode(report.getString("testSignature"))));
    }

    @Test public void signNeedsAirplaneModeAndNoInternet() throws Exception {
        Activity probe = enrolled();
        // Airplane mode alone is not enough: with internet still present the sign is refused, and
        // the stage stays enrolled.
        network(true, true);
        tap(probe, "Sign offline test payment");
        assertTrue(status(probe).endsWith(
                "Turn on airplane mode and switch off internet connections."));
        assertEquals("enrolled", report().getString("stage"));
    }

    @Test public void interruptedSignatureResumesWithTheRetainedSignature() throws Exception {
        sent();
        JSONObject report = report();
        String signature = report.getString("testSignature");
        // Removing the signature and setting the stage back to signing makes the report look as if
        // it was saved mid-signature.
        report.remove("testSignature");
        Files.write(saved.toPath(), report.put("stage", "signing").toString()
                .getBytes(StandardCharsets.UTF_8));
        Activity probe = open();
        tap(probe, "Resume offline signature");
        assertEquals("sent", report().getString("stage"));
        // The resumed signature matches the one that was removed.
        assertEquals(signature, report().getString("testSignature"));
    }

    @Test public void restoreCheckAfterReopenFindsConsumedKeyGone() throws Exception {
        Activity probe = sent();
        tap(probe, "Check restored snapshot");
        // A check in the same process that sent is refused with a request to force-stop and reopen
        // first.
        assertTrue(status(probe).endsWith("Force-stop and reopen the app first."));
        // The app reopened in another process: the saved send names that other process.
        Files.write(saved.toPath(), report().put("sendProcess", "another-process")
                .toString().getBytes(StandardCharsets.UTF_8));
        probe = open();
        tap(probe, "Check restored snapshot");
        assertEquals("complete", report().getString("stage"));
        assertEquals("Android Keystore reported the consumed key unavailable after reopening.",
                report().getString("outcome"));
        assertTrue(status(probe).startsWith("Android Keystore reported the consumed key"));
    }

    @Test public void shareSendsTheReport() throws Exception {
        Activity probe = enrolled();
        button(probe, "Share diagnostic evidence").performClick();
        Intent chooser = shadowOf(probe).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent; both sides are parsed as JSONObject before comparison,
        // so only the content has to match, not the exact text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(report().toString(),
                new JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)).toString());
    }
}
