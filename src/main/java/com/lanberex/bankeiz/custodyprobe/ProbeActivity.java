/*
 * Runs a manual, step-by-step check of whether Android hardware lets a key sign only once. The
 * steps are: enroll a key online, sign one test payment offline, then after a process restart try
 * a second payment built from the same saved snapshot. Each step runs on a single worker thread
 * against a copy of the JSON report and saves the updated report atomically to app storage. The
 * result goes back to the UI thread, which owns report and redraws buttons and guidance from its
 * stage. Stages move through enrolled or unsupported, signing, sent, restoring and complete.
 */
package com.lanberex.bankeiz.custodyprobe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.AtomicFile;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProbeActivity extends Activity {
  /**
   * Receives a copy of the current report, or null before enrollment, and returns the report to
   * show next; throwing reports an error instead.
   */
  @FunctionalInterface
  private interface Operation {
    JSONObject apply(JSONObject current) throws Exception;
  }

  /**
   * Fresh for each process and unchanged when the activity is recreated, so comparing it with the
   * saved sendProcess tells whether the app process really restarted.
   */
  private static final String PROCESS_INSTANCE = UUID.randomUUID().toString();

  /**
   * One thread, so operations never overlap and each one sees the file written by the one before.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private TextView status;
  private Button enroll;
  private Button send;
  private Button restore;
  private Button share;
  /**
   * Read and written only on the UI thread; worker code receives a copy.
   */
  private JSONObject report;
  private String message = "";
  private boolean busy;
  /**
   * Only ever set, never reset, in this activity instance; run returns at once while it is set.
   */
  private boolean storageUnavailable;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      // AtomicFile reads the last completed write, falling back to its backup if a write was
      // interrupted.
      byte[] bytes = reportFile().readFully();
      report = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    } catch (FileNotFoundException ignored) {
      // A fresh installation has no local evidence yet.
    } catch (Exception e) {
      // Block further operations so unreadable evidence is never overwritten.
      storageUnavailable = true;
      message = "The saved diagnostic could not be read.";
    }

    ScrollView scroll = new ScrollView(this);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Converts 24 dp to pixels, e.g. 66 px at density 2.75.
    int padding = Math.round(24 * getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding, padding, padding);
    scroll.addView(layout);

    // The root ScrollView pads itself for system bars and display cutouts.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets systemInsets = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
      // Consuming the insets keeps them from reaching the child layout, so the padding is applied
      // once.
      return WindowInsets.CONSUMED;
    });

    TextView title = new TextView(this);
    title.setTextSize(26);
    title.setText("Offline custody test");
    layout.addView(title);

    TextView explanation = new TextView(this);
    explanation.setText("Check whether Android hardware limits a test key to one offline use. The test uses no Bankeiz account or funds.");
    layout.addView(explanation);

    enroll = button(layout, "Enroll test key", v -> run(this::enrollKey));
    send = button(layout, "Sign offline test payment", v -> run(this::signPayment));
    restore = button(layout, "Check restored snapshot", v -> run(this::tryRestoredSnapshot));
    share = button(layout, "Share diagnostic evidence", v -> shareReport());

    status = new TextView(this);
    status.setTextIsSelectable(true);
    layout.addView(status);

    setContentView(scroll);
    // Must run after every button and the status view exist, since refresh touches all of them.
    refresh();
  }

  @Override
  protected void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }

  private Button button(LinearLayout layout, String text, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(listener);
    layout.addView(button);
    return button;
  }

  private void refresh() {
    // optString gives "" for a missing stage, which falls to the default guidance below.
    String stage = report == null ? "" : report.optString("stage");
    // Enrollment is offered only while no report exists, so the installation keeps a single test
    // key record.
    enroll.setEnabled(!busy && !storageUnavailable && report == null);
    send.setText("signing".equals(stage)
        ? "Resume offline signature"
        : "Sign offline test payment");
    // Signing stays enabled in "signing" so an interrupted attempt can resume with the same
    // payment.
    send.setEnabled(!busy && ("enrolled".equals(stage) || "signing".equals(stage)));
    // No button acts on "restoring", "unsupported" or "complete"; those reports can only be
    // shared.
    restore.setEnabled(!busy && "sent".equals(stage));
    share.setEnabled(!busy && report != null);

    String guidance;
    switch (stage) {
      case "unsupported":
        guidance = "This key did not report a hardware-enforced one-use limit.";
        break;
      case "enrolled":
        guidance = "Turn on airplane mode and turn Wi-Fi off before signing the test payment.";
        break;
      case "signing":
        guidance = "Resume the same test payment while offline. The app will recover its retained signature if available.";
        break;
      case "sent":
        guidance = "Stay offline. Force-stop and reopen this app before checking the saved pre-payment snapshot.";
        break;
      case "restoring":
        guidance = "The restore test was interrupted. The saved evidence shows the operation that started.";
        break;
      case "complete":
        guidance = report.optString("outcome");
        break;
      default:
        guidance = "Use an internet connection to enroll a fresh test key.";
    }

    // isNull is true both for a missing key and for the JSON null stored through nullable.
    String metrics = report == null ? "" : "\nHardware-enforced uses: " +
        (report.isNull("hardwareUsageCount") ? "Unreported" : report.optString("hardwareUsageCount")) +
        "\nRollback resistance attested: " +
        (report.optBoolean("hardwareRollbackResistance") ? "Yes" : "Unreported") +
        "\nVerified boot and locked device: " + verifiedBootDescription(report);
    status.setText(guidance + metrics + (message.isEmpty() ? "" : "\n" + message));
  }

  private static String verifiedBootDescription(JSONObject report) {
    if (report.isNull("hardwareDeviceLocked") ||
        report.isNull("hardwareVerifiedBootState")) {
      return "Unreported";
    }
    // Yes needs a locked device and verified boot state 0; a non-numeric state reads as -1 and
    // gives No.
    return report.optBoolean("hardwareDeviceLocked") &&
        report.optInt("hardwareVerifiedBootState", -1) == 0 ? "Yes" : "No";
  }

  private record ProbeKey(String alias, AndroidCustodyKey.Enrollment enrollment) {}

  /**
   * Returns an existing report unchanged. Otherwise it needs a network with internet access, then
   * creates a random alias and a random 32-byte challenge.
   */
  private JSONObject enrollKey(JSONObject current) throws Exception {
    if (current != null) return current;
    if (!online()) throw new IllegalStateException("Connect to the internet to enroll.");

    String alias = "bankeiz-probe-" + UUID.randomUUID();
    byte[] challenge = new byte[32];
    new SecureRandom().nextBytes(challenge);

    // The chosen alias may carry a "-strongbox" suffix, so actualAlias rather than alias is what
    // gets stored.
    ProbeKey selected = enrollPreferredHardware(alias, challenge);
    String actualAlias = selected.alias();
    AndroidCustodyKey.Enrollment enrollment = selected.enrollment();
    AttestationFields attestation = enrollment.attestation();

    JSONArray chain = new JSONArray();
    for (Certificate certificate : enrollment.chain()) chain.put(encode(certificate.getEncoded()));

    // A key that does not attest single use is still saved, with stage "unsupported", and the test
    // stops there. savedSnapshot keeps the alias for the restore step, and testHead is the
    // predecessor that both test payments share.
    JSONObject stored = new JSONObject()
        .put("schema", "bankeiz.android-key-custody-diagnostic.v1")
        .put("stage", enrollment.reportsHardwareSingleUse() ? "enrolled" : "unsupported")
        .put("deviceModel", Build.MODEL)
        .put("androidApi", Build.VERSION.SDK_INT)
        .put("reportsSingleUseFeature",
            getPackageManager().hasSystemFeature(PackageManager.FEATURE_KEYSTORE_SINGLE_USE_KEY))
        .put("reportsLimitedUseFeature",
            getPackageManager().hasSystemFeature(PackageManager.FEATURE_KEYSTORE_LIMITED_USE_KEY))
        .put("alias", actualAlias)
        .put("challenge", encode(challenge))
        .put("certificateChain", chain)
        .put("attestationSecurityLevel", attestation.attestationSecurityLevel())
        .put("keySecurityLevel", attestation.keySecurityLevel())
        .put("softwareUsageCount", nullable(attestation.softwareUsageCount()))
        .put("hardwareUsageCount", nullable(attestation.hardwareUsageCount()))
        .put("hardwareRollbackResistance", attestation.hardwareRollbackResistance())
        .put("hardwareDeviceLocked", nullable(attestation.hardwareDeviceLocked()))
        .put("hardwareVerifiedBootState", nullable(attestation.hardwareVerifiedBootState()))
        .put("savedSnapshot", new JSONObject()
            .put("alias", actualAlias)
            .put("testHead", UUID.randomUUID().toString()));
    // Saved before returning so the file matches what the UI will show.
    save(stored);
    return stored;
  }

  /**
   * Falls back to the default keystore under the base alias in three cases: StrongBox is not
   * declared, it throws StrongBoxUnavailableException, or it attests no single use. Other
   * exceptions propagate. The fallback enrollment is returned whether or not it attests single
   * use.
   */
  private ProbeKey enrollPreferredHardware(String baseAlias, byte[] challenge) throws Exception {
    // Prefer StrongBox when the device declares it; otherwise use the default
    // hardware keystore.
    boolean preferStrongBox = getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    if (preferStrongBox) {
      String alias = baseAlias + "-strongbox";
      try {
        AndroidCustodyKey.Enrollment enrollment = AndroidCustodyKey.enroll(
            this,
            alias,
            challenge,
            true);
        if (enrollment.reportsHardwareSingleUse()) {
          return new ProbeKey(alias, enrollment);
        }
        // Discard a StrongBox key that does not attest single use before
        // falling back to the default keystore.
        AndroidCustodyKey.load().deleteEntry(alias);
      } catch (StrongBoxUnavailableException ignored) {
        // Fall back to the default keystore.
      }
    }

    return new ProbeKey(
        baseAlias,
        AndroidCustodyKey.enroll(this, baseAlias, challenge, false));
  }

  /**
   * Offline mode is required at the start and again before the final save.
   */
  private JSONObject signPayment(JSONObject current) throws Exception {
    requireOffline();
    String alias = current.getString("alias");
    JSONObject snapshot = current.getJSONObject("savedSnapshot");
    // Rebuilt from the same saved snapshot and recipient on every attempt, then compared below
    // against the stored copy when resuming.
    byte[] payment = payload(snapshot, "receiver-a");

    // Either commit to this exact payment once or load the same commitment.
    // A changed payment while resuming a signing operation is rejected, so the
    // original payment is never replaced.
    switch (current.getString("stage")) {
      case "enrolled" -> {
        current.put("stage", "signing").put("testPayload", encode(payment));
        // Saved before the key is used, so a crash during signing leaves "signing" and the Resume
        // label after restart.
        save(current);
      }
      case "signing" -> {
        if (!encode(payment).equals(current.getString("testPayload"))) {
          throw new IllegalStateException("The saved test payment differs from the original.");
        }
      }
      default -> {
        // Any other stage returns the report unchanged without touching the key.
        return current;
      }
    }

    // Uses the same alias and the same payment bytes as any earlier attempt at this stage.
    AndroidCustodyKey.ConsumptionSignature signature =
        AndroidCustodyKey.consumeRetained(this, alias, payment);
    byte[] derSignature = signature.der();

    // Verify using the first certificate from the public chain. The private
    // operation has already happened inside Android Keystore.
    byte[] certificateBytes = Base64.getDecoder().decode(
        current.getJSONArray("certificateChain").getString(0));
    Certificate certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(certificateBytes));
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    // initVerify with a certificate takes its public key; the DER signature is checked over the
    // raw payment bytes.
    verifier.initVerify(certificate);
    verifier.update(payment);
    if (!verifier.verify(derSignature)) {
      throw new IllegalStateException("The test signature did not verify.");
    }

    // Keep the airplane-mode requirement through the decisive save, not just
    // until the cryptographic operation has returned.
    requireOffline();
    // sendProcess lets the restore step insist that it runs in a different process.
    current.put("stage", "sent")
        .put("testSignature", encode(derSignature))
        .put("testSignatureP1363", encode(signature.receiz()))
        .put("sendProcess", PROCESS_INSTANCE);
    save(current);
    return current;
  }

  private JSONObject tryRestoredSnapshot(JSONObject current) throws Exception {
    requireOffline();
    // Acts only on a "sent" report and otherwise returns it unchanged.
    if (!"sent".equals(current.getString("stage"))) return current;
    if (PROCESS_INSTANCE.equals(current.getString("sendProcess"))) {
      throw new IllegalStateException("Force-stop and reopen the app first.");
    }
    JSONObject snapshot = current.getJSONObject("savedSnapshot");
    String alias = snapshot.getString("alias");
    // Same predecessor as the first payment but a different recipient, standing for a second spend
    // from the saved state.
    byte[] retry = payload(snapshot, "receiver-b");
    current.put("stage", "restoring").put("restorePayload", encode(retry));
    // Saved before the second attempt, so an interruption still leaves a record that the attempt
    // began.
    save(current);

    // A missing key, a KeyPermanentlyInvalidatedException or a second signature each give a named
    // outcome; any other failure is recorded with its exception class.
    KeyStore keyStore = AndroidCustodyKey.load();
    if (!keyStore.containsAlias(alias)) {
      current.put("outcome", "Android Keystore reported the consumed key unavailable after reopening.");
    } else {
      try {
        // Calls consume directly on the new bytes rather than consumeRetained.
        AndroidCustodyKey.ConsumptionSignature second = AndroidCustodyKey.consume(keyStore, alias, retry);
        byte[] secondDer = second.der();
        current.put("unexpectedSecondSignature", encode(secondDer))
            .put("outcome", "The restored snapshot could still sign. The device did not pass this test.");
      } catch (KeyPermanentlyInvalidatedException e) {
        current.put("outcome", "Android Keystore refused to use the consumed key after reopening.");
      } catch (Exception e) {
        current.put("outcome", "The second attempt returned an unclassified error. Review the evidence.")
            .put("restoreErrorType", e.getClass().getName());
      }
    }
    // Still offline when the outcome is recorded.
    requireOffline();
    // restoreProcess records which process ran the check.
    current.put("stage", "complete").put("restoreProcess", PROCESS_INSTANCE);
    save(current);
    return current;
  }

  /**
   * A payment is the UTF-8 text of a small JSON object; only the recipient differs between the two
   * test payments.
   */
  private static byte[] payload(JSONObject snapshot, String recipient) throws Exception {
    return new JSONObject()
        .put("purpose", "bankeiz-custody-diagnostic-only")
        .put("predecessor", snapshot.getString("testHead"))
        .put("recipient", recipient)
        .toString()
        .getBytes(StandardCharsets.UTF_8);
  }

  /**
   * True when any network reports the internet capability; networks whose capabilities come back
   * null are skipped.
   */
  private boolean online() {
    ConnectivityManager manager = getSystemService(ConnectivityManager.class);
    for (Network network : manager.getAllNetworks()) {
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      if (capabilities != null && capabilities.hasCapability(
          NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        return true;
      }
    }
    return false;
  }

  private void requireOffline() {
    // The setting defaults to 0 when absent, so an unknown state counts as not in airplane mode.
    int airplaneMode = Settings.Global.getInt(
        getContentResolver(),
        Settings.Global.AIRPLANE_MODE_ON,
        0);
    // Also reject any network that still offers internet access.
    if (airplaneMode != 1 || online()) {
      throw new IllegalStateException("Turn on airplane mode and switch off internet connections.");
    }
  }

  private static String encode(byte[] value) {
    return Base64.getEncoder().encodeToString(value);
  }

  /**
   * JSONObject.put with null removes the key, so JSONObject.NULL is stored instead to keep an
   * explicit unreported value.
   */
  private static Object nullable(Object value) {
    return value == null ? JSONObject.NULL : value;
  }

  private AtomicFile reportFile() {
    // Every stage reads and writes this one file in app-private storage.
    return new AtomicFile(new File(getFilesDir(), "bankeiz-custody-diagnostic.json"));
  }

  private void save(JSONObject stored) throws Exception {
    // Indented by two spaces for reading on the device; shareReport sends the compact form
    // instead.
    byte[] bytes = stored.toString(2).getBytes(StandardCharsets.UTF_8);
    AtomicFile atomic = reportFile();
    FileOutputStream stream = atomic.startWrite();
    try {
      // finishWrite completes the atomic replacement of the saved file.
      stream.write(bytes);
      atomic.finishWrite(stream);
    } catch (Exception e) {
      // failWrite discards the partial write so the previous report stays in place, and the error
      // is rethrown to run.
      atomic.failWrite(stream);
      throw e;
    }
  }

  private void shareReport() {
    // The shared text includes the alias, challenge, certificate chain and any signatures.
    if (report == null) return;
    Intent send = new Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, report.toString());
    startActivity(Intent.createChooser(send, "Share diagnostic evidence"));
  }

  private void run(Operation operation) {
    // Ignored while an operation is running or while the saved report is unreadable.
    if (busy || storageUnavailable) return;
    busy = true;
    message = "";
    refresh();
    // Captured on the UI thread before the worker starts.
    JSONObject before = report;
    worker.execute(() -> {
      JSONObject updated = before;
      String error = "";
      try {
        // The operation works on a deep copy made by reparsing, so a failure part-way leaves
        // before untouched.
        updated = operation.apply(updated == null ? null : new JSONObject(updated.toString()));
      } catch (Exception e) {
        // Falls back to the exception class name when there is no message.
        error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        try {
          // An operation may have saved an intermediate stage such as "signing" or "restoring"
          // before it failed, so the file is reread to show it; if the read fails, the report from
          // before is kept.
          updated = new JSONObject(new String(reportFile().readFully(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
          // A fresh installation may have no saved record.
        }
      }
      JSONObject finalReport = updated;
      String finalError = error;
      // UI fields change only on the main thread, which is also where busy is cleared.
      runOnUiThread(() -> {
        report = finalReport;
        message = finalError;
        busy = false;
        refresh();
      });
    });
  }
}
