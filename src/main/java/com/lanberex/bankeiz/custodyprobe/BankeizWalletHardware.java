/*
 * Exposes one hardware-backed single-use signing key per enrollment slot to callers that exchange
 * JSON. enroll checks device support and turns the 64-hex-character slot digest into both the
 * keystore alias and the 32-byte attestation challenge. It returns the attestation chain as
 * unpadded base64url strings. sign reaches the same key through the same alias and consumes it on
 * one of four allowed payload forms. Both calls go through AndroidCustodyKey.
 */
package com.lanberex.bankeiz.custodyprobe;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BankeizWalletHardware {
  /**
   * Exactly 64 lowercase hex characters, so the digest decodes to 32 bytes; uppercase input is
   * rejected.
   */
  private static final Pattern SLOT_DIGEST = Pattern.compile("[a-f0-9]{64}");
  /**
   * A payload must be one of the four listed prefixes, a colon, then 64 lowercase hex characters;
   * matches() requires the whole string to fit, so nothing may follow.
   */
  private static final Pattern SIGNING_PAYLOAD = Pattern.compile(
      "(" +
          "receiz\\.account-financial\\.wallet-android-assertion\\.v1" +
          "|receiz\\.offline-note\\.irreversible-consumption\\.v1" +
          "|receiz\\.offline-note\\.android-activation\\.v1" +
          "|receiz\\.offline-reserve\\.android-consumption\\.v1" +
          "):[a-f0-9]{64}");

  private BankeizWalletHardware() {}

  public static boolean available(Context context) {
    // Requires API 31 or later; after that, any one of the three keystore features is enough.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
    PackageManager packages = context.getPackageManager();
    return packages.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE) ||
      packages.hasSystemFeature(PackageManager.FEATURE_KEYSTORE_SINGLE_USE_KEY) ||
      packages.hasSystemFeature(PackageManager.FEATURE_KEYSTORE_LIMITED_USE_KEY);
  }

  public static JSONArray enroll(Context context, String slotDigest) throws Exception {
    if (!available(context)) throw new IllegalStateException("Hardware custody unavailable.");
    // Computed before the challenge loop so that an invalid digest fails here with a clear message
    // rather than inside substring or parseInt.
    String alias = alias(slotDigest);
    byte[] challenge = new byte[32];
    for (int i = 0; i < challenge.length; i++) {
      // Each pair of hex characters becomes one byte, e.g. "ff" parses to 255 and the cast turns
      // it into -1.
      challenge[i] = (byte) Integer.parseInt(slotDigest.substring(i * 2, i * 2 + 2), 16);
    }
    boolean preferStrongBox = context.getPackageManager()
      .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    AndroidCustodyKey.Enrollment enrollment = AndroidCustodyKey.enroll(
      context,
      alias,
      challenge,
      preferStrongBox);
    // Keys that do not attest hardware single use are refused instead of being returned to the
    // caller.
    if (!enrollment.reportsHardwareSingleUse()) {
      throw new IllegalStateException("The device did not attest hardware single use.");
    }
    JSONArray chain = new JSONArray();
    for (Certificate certificate : enrollment.chain()) chain.put(encoded(certificate.getEncoded()));
    return chain;
  }

  public static JSONObject sign(
      Context context,
      String slotDigest,
      String payload) throws Exception {
    // Only the payload is checked here; the slot digest is validated inside alias.
    if (!available(context) || !SIGNING_PAYLOAD.matcher(payload).matches()) {
      throw new IllegalArgumentException("The hardware request is invalid.");
    }
    // US-ASCII encoding is exact here because the pattern admits only ASCII characters.
    AndroidCustodyKey.ConsumptionSignature signature = AndroidCustodyKey.consumeRetained(
      context,
      alias(slotDigest),
      payload.getBytes(StandardCharsets.US_ASCII));
    return new JSONObject().put("signatureB64u", encoded(signature.receiz()));
  }

  private static String alias(String slotDigest) {
    if (!SLOT_DIGEST.matcher(slotDigest).matches()) {
      throw new IllegalArgumentException("Invalid enrollment slot.");
    }
    return "bankeiz.wallet.v1." + slotDigest;
  }

  private static String encoded(byte[] value) {
    // URL-safe alphabet with no '=' padding, e.g. 32 bytes encode to 43 characters.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }
}
