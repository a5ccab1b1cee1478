/*
 * Opens the key for one enrollment so that an alias stays bound to a single request. It stores the
 * 32-byte challenge plus a hardware-bound flag byte through the journal Storage and compares that
 * record on every later open. It calls loadExisting or createKey in an order that writes the
 * record before any new key exists.
 */
package com.lanberex.bankeiz.custodyprobe;

import java.security.MessageDigest;
import java.util.Arrays;

final class OneUseKeyEnrollment {
  @FunctionalInterface
  interface KeyOperation<T> {
    T run() throws Exception;
  }

  static <T> T open(
      OneUseSignatureJournal.Storage storage,
      byte[] enrollmentChallenge,
      boolean trustedHardwareBound,
      KeyOperation<T> loadExisting,
      KeyOperation<T> createKey) throws Exception {
    if (enrollmentChallenge.length != 32) {
      throw new IllegalArgumentException("A 32-byte enrollment challenge is required.");
    }

    // The record is 33 bytes: the challenge, then 1 or 0, so the same challenge with a different
    // flag is still a mismatch.
    byte[] expected = Arrays.copyOf(enrollmentChallenge, enrollmentChallenge.length + 1);
    expected[enrollmentChallenge.length] = (byte) (trustedHardwareBound ? 1 : 0);

    byte[] retained = storage.read();
    if (retained != null) {
      if (!MessageDigest.isEqual(expected, retained)) {
        throw new IllegalStateException("The key was enrolled for a different request.");
      }
      T key = loadExisting.run();
      if (key == null) throw new IllegalStateException("The retained enrollment key is unavailable.");
      return key;
    }

    // An existing key with no record is refused rather than adopted.
    if (loadExisting.run() != null) {
      throw new IllegalStateException("The key alias already exists.");
    }

    // Record the enrollment request before the key is created.
    storage.retain(expected);
    // createKey runs only after the record is stored, so a later open with the same request takes
    // the retained path above.
    return createKey.run();
  }
}
