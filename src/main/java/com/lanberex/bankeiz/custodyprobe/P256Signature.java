/*
 * Validates a DER-encoded ECDSA signature, a SEQUENCE of two INTEGERs, and converts it to the
 * 64-byte r||s layout. Each 32-byte scalar is left-padded with zeros. fromDer checks the outer
 * header and total length. copyScalar then reads each INTEGER in turn and returns the offset after
 * it, so the second read starts where the first ended.
 */
package com.lanberex.bankeiz.custodyprobe;

final class P256Signature {
  private static final int SCALAR_BYTES = 32;

  // Converts a DER ECDSA signature into the fixed 64-byte r || s form.
  static byte[] fromDer(byte[] der) {
    // 8 bytes is the smallest valid form (header plus two 3-byte INTEGERs) and 72 the largest (2 +
    // 2 × 35). der[1] is read as a one-byte length, which covers every size up to 72.
    if (der.length < 8 || der.length > 72 || der[0] != 0x30 ||
        Byte.toUnsignedInt(der[1]) != der.length - 2) {
      throw invalid();
    }

    int offset = 2;
    byte[] signature = new byte[64];
    offset = copyScalar(der, offset, signature, 0);
    offset = copyScalar(der, offset, signature, SCALAR_BYTES);
    // Trailing bytes after s are rejected.
    if (offset != der.length) throw invalid();
    return signature;
  }

  private static int copyScalar(
      byte[] der,
      int offset,
      byte[] signature,
      int signatureOffset) {
    if (der.length - offset < 3 || der[offset] != 0x02) throw invalid();
    int length = Byte.toUnsignedInt(der[offset + 1]);
    offset += 2;
    // Up to 33 bytes is allowed, which leaves room for one leading zero before a 32-byte value.
    if (length == 0 || length > SCALAR_BYTES + 1 || length > der.length - offset) {
      throw invalid();
    }

    int end = offset + length;
    // A first byte with its high bit set would make the INTEGER negative.
    if (der[offset] < 0) throw invalid();
    if (der[offset] == 0) {
      if (length == 1) throw invalid();
      // A DER INTEGER needs this byte only to keep its first magnitude byte
      // from looking negative.
      if (der[offset + 1] >= 0) throw invalid();
      offset += 1;
      length -= 1;
    }
    if (length > SCALAR_BYTES) throw invalid();
    // Right-aligned, e.g. a 31-byte value lands at offset 1 of its half and byte 0 stays zero.
    System.arraycopy(der, offset, signature, signatureOffset + SCALAR_BYTES - length, length);
    // end was taken before the zero byte was skipped, so it still points past the whole INTEGER.
    return end;
  }

  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("Invalid DER P-256 signature.");
  }
}
