/*
 * Limits a signer to a single message and keeps enough state to recover after a crash. Before
 * signing, the Storage record holds only the SHA-256 digest of the message. After signing, it
 * holds the digest followed by the DER signature. A repeat call with the same message returns the
 * stored signature without signing again, and any other message is refused.
 */
package com.lanberex.bankeiz.custodyprobe;

import java.security.MessageDigest;
import java.util.Arrays;

final class OneUseSignatureJournal {
  private static final int DIGEST_BYTES = 32;

  interface Storage {
    byte[] read() throws Exception;
    void retain(byte[] value) throws Exception;
  }

  interface Signer {
    byte[] sign(byte[] message) throws Exception;
  }

  static byte[] sign(Storage storage, byte[] message, Signer signer) throws Exception {
    byte[] signingMessage = message.clone();
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signingMessage);

    byte[] retained = storage.read();
    if (retained != null) {
      // A record shorter than 32 bytes, or one holding another digest, means a different message
      // used the key.
      if (retained.length < DIGEST_BYTES ||
          !MessageDigest.isEqual(digest, Arrays.copyOf(retained, DIGEST_BYTES))) {
        throw new IllegalStateException("A different operation already used this key.");
      }
      // Digest alone means signing started but its result was never stored, so there is no
      // signature to return.
      if (retained.length == DIGEST_BYTES) {
        throw new IllegalStateException("The previous key operation has no retained signature.");
      }
      byte[] der = Arrays.copyOfRange(retained, DIGEST_BYTES, retained.length);
      // Parsed only to reject malformed DER; the r||s result is discarded.
      P256Signature.fromDer(der);
      return der;
    }

    storage.retain(digest);
    byte[] der = signer.sign(signingMessage);
    P256Signature.fromDer(der);
    // Entry is digest then DER, e.g. a 71-byte DER signature gives a 103-byte entry.
    byte[] entry = Arrays.copyOf(digest, DIGEST_BYTES + der.length);
    System.arraycopy(der, 0, entry, DIGEST_BYTES, der.length);
    storage.retain(entry);
    return der;
  }
}
