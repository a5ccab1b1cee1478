/*
 * Plain JUnit tests for the custody rule classes, run without Android. They build key attestation
 * extensions with Bouncy Castle and check that AttestationFields.read picks out the fields and
 * refuses malformed or non-DER input; they convert DER ECDSA signatures to the fixed 64-byte form
 * with P256Signature.fromDer; and they drive OneUseKeyEnrollment and OneUseSignatureJournal
 * through an in-memory Storage to check that the first use is recorded and that any different
 * second request is refused.
 */
package com.lanberex.bankeiz.custodyprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;

public class CustodyRulesTest {
    /**
     * 32 bytes, the size open accepts; the enrolment test shows that a 31-byte challenge is
     * refused with IllegalArgumentException.
     */
    private static final byte[] CHALLENGE = new byte[32];

    /**
     * value stays null until the first retain, which stands for empty storage; retain keeps a
     * clone so a caller that reuses its array cannot change the record.
     */
    private static final class Memory implements OneUseSignatureJournal.Storage {
        byte[] value;
        @Override public byte[] read() { return value; }
        @Override public void retain(byte[] value) { this.value = value.clone(); }
    }

    private static DERSequence seq(ASN1Encodable... items) {
        return new DERSequence(items);
    }

    /**
     * The test reads the second entry back as attestationSecurityLevel 1, the fourth as
     * keySecurityLevel 2 and the fifth as the challenge; the software list is left empty and the
     * hardware list comes last.
     */
    private static byte[] extension(ASN1Encodable hardware) throws Exception {
        return new DEROctetString(seq(new ASN1Integer(200), new ASN1Enumerated(1),
                new ASN1Integer(200), new ASN1Enumerated(2), new DEROctetString(CHALLENGE),
                new DEROctetString(new byte[0]), seq(), hardware)).getEncoded();
    }

    /**
     * An explicit tag 704 wraps a 32-byte octet string, the locked flag and an enumerated state;
     * these come back as hardwareDeviceLocked and hardwareVerifiedBootState.
     */
    private static DERTaggedObject rootOfTrust(ASN1Encodable locked, int state) {
        return new DERTaggedObject(true, 704, seq(new DEROctetString(new byte[32]), locked,
                new ASN1Enumerated(state)));
    }

    @Test public void attestationFieldsReadAndReject() throws Exception {
        // The test reads tag 303, holding NULL, back as rollback resistance true and tag 405,
        // holding the integer 1, back as a hardware usage count of 1.
        AttestationFields fields = AttestationFields.read(extension(seq(
                new DERTaggedObject(true, 1, new ASN1Integer(2)),
                new DERTaggedObject(true, 303, DERNull.INSTANCE),
                new DERTaggedObject(true, 405, new ASN1Integer(1)),
                rootOfTrust(ASN1Boolean.TRUE, 0))));
        assertEquals(1, fields.attestationSecurityLevel());
        assertEquals(2, fields.keySecurityLevel());
        assertArrayEquals(CHALLENGE, fields.challenge());
        // The software list is empty, so its usage count is null rather than zero.
        assertNull(fields.softwareUsageCount());
        assertEquals(Integer.valueOf(1), fields.hardwareUsageCount());
        assertTrue(fields.hardwareRollbackResistance());
        assertTrue(fields.hardwareDeviceLocked());
        assertEquals(Integer.valueOf(0), fields.hardwareVerifiedBootState());
        // With an empty hardware list the usage count and locked flag read as null, while rollback
        // resistance is a plain false.
        AttestationFields bare = AttestationFields.read(extension(seq()));
        assertNull(bare.hardwareUsageCount());
        assertNull(bare.hardwareDeviceLocked());
        assertFalse(bare.hardwareRollbackResistance());

        byte[] valid = extension(seq());
        // Copying to one extra length appends a single zero byte after an otherwise valid
        // encoding.
        byte[] trailing = Arrays.copyOf(valid, valid.length + 1);
        byte[] indefinite = valid.clone();
        // Byte 1 is the outer length byte; 0x80 there means indefinite length, which DER does not
        // allow.
        indefinite[1] = (byte) 0x80;
        // Refused in turn: null, empty, a trailing byte, indefinite length, tag 405 given twice,
        // tag 405 implicitly tagged, a negative usage count, an integer under tag 303, boot state
        // 4, an octet string as the locked flag, and a sequence that ends after its first integer.
        for (byte[] refused : new byte[][] {null, new byte[0], trailing, indefinite,
                extension(seq(new DERTaggedObject(true, 405, new ASN1Integer(1)),
                        new DERTaggedObject(true, 405, new ASN1Integer(1)))),
                extension(seq(new DERTaggedObject(false, 405, new ASN1Integer(1)))),
                extension(seq(new DERTaggedObject(true, 405, new ASN1Integer(-1)))),
                extension(seq(new DERTaggedObject(true, 303, new ASN1Integer(1)))),
                extension(seq(rootOfTrust(ASN1Boolean.TRUE, 4))),
                extension(seq(rootOfTrust(new DEROctetString(new byte[1]), 0))),
                new DEROctetString(seq(new ASN1Integer(200))).getEncoded()}) {
            assertThrows(IllegalArgumentException.class, () -> AttestationFields.read(refused));
        }
        // A non-minimal boolean (0x01) is refused.
        byte[] boolOne = extension(seq(rootOfTrust(ASN1Boolean.TRUE, 0)));
        // Finds a DER BOOLEAN true (tag 1, length 1, content 0xff) and sets the content to 1,
        // which means true under BER but is not the single allowed DER encoding.
        for (int i = 0; i < boolOne.length - 2; i++) {
            if (boolOne[i] == 1 && boolOne[i + 1] == 1 && boolOne[i + 2] == (byte) 0xff) {
                boolOne[i + 2] = 1;
            }
        }
        assertThrows(IllegalArgumentException.class, () -> AttestationFields.read(boolOne));
    }

    @Test public void p256SignatureFromDer() {
        HexFormat hex = HexFormat.of();
        byte[] r = new byte[32];
        Arrays.fill(r, (byte) 0x81);
        // A sequence of 0x26 (38) bytes holding a 33-byte integer, r with a leading zero because
        // 0x81 has its high bit set, and then the integer 1; the output has r in bytes 0 to 31 and
        // s left-padded, so byte 32 is 0 and byte 63 is 1.
        byte[] wide = hex.parseHex("3026" + "022100" + hex.formatHex(r) + "020101");
        byte[] converted = P256Signature.fromDer(wide);
        assertArrayEquals(r, Arrays.copyOf(converted, 32));
        assertEquals(1, converted[63]);
        assertEquals(0, converted[32]);
        // Each of these breaks one DER rule: a trailing byte after the sequence or inside it, a
        // truncated integer or input, a zero or negative value, needless zero padding, or an octet
        // string where an integer belongs.
        for (String refused : new String[] {"3006020101020101" + "00", "3006020201010201",
                "3006020100020101", "3006020180020101",
                "30070202007f020101", "3005020100020101".substring(0, 14), "3006020101040101",
                "30080201010201010000"}) {
            assertThrows(refused, IllegalArgumentException.class,
                    () -> P256Signature.fromDer(hex.parseHex(refused)));
        }
    }

    @Test public void oneUseKeyEnrollmentOpensOnceAndReloads() throws Exception {
        Memory storage = new Memory();
        AtomicInteger created = new AtomicInteger();
        // The one-element array lets both lambdas share and change the current key, and created
        // counts how often a new key is made.
        String[] key = {null};
        OneUseKeyEnrollment.KeyOperation<String> load = () -> key[0];
        OneUseKeyEnrollment.KeyOperation<String> create = () -> {
            created.incrementAndGet();
            return key[0] = "key";
        };
        // The first open on empty storage calls create and writes a 33-byte record whose last byte
        // is 1; the second open loads that key and does not create another.
        assertEquals("key", OneUseKeyEnrollment.open(storage, CHALLENGE, true, load, create));
        assertEquals(33, storage.value.length);
        assertEquals(1, storage.value[32]);
        assertEquals("key", OneUseKeyEnrollment.open(storage, CHALLENGE, true, load, create));
        assertEquals(1, created.get());
        // Another request, another hardware flag, a lost key or a wrong challenge size is refused.
        byte[] other = CHALLENGE.clone();
        other[0] = 1;
        // Each refusal comes after a record exists, and created stays at 1, so none of them leads
        // to a new key being made.
        assertThrows(IllegalStateException.class,
                () -> OneUseKeyEnrollment.open(storage, other, true, load, create));
        assertThrows(IllegalStateException.class,
                () -> OneUseKeyEnrollment.open(storage, CHALLENGE, false, load, create));
        key[0] = null;
        // When load finds no key, open throws instead of calling create, so a lost key is never
        // replaced for the same record.
        assertThrows(IllegalStateException.class,
                () -> OneUseKeyEnrollment.open(storage, CHALLENGE, true, load, create));
        assertThrows(IllegalArgumentException.class,
                () -> OneUseKeyEnrollment.open(new Memory(), new byte[31], true, load, create));
        // Without a record, an existing key is not adopted.
        assertThrows(IllegalStateException.class,
                () -> OneUseKeyEnrollment.open(new Memory(), CHALLENGE, true, () -> "old", create));
        assertEquals(1, created.get());
    }

    @Test public void oneUseSignatureJournalSignsOnce() throws Exception {
        // This DER value, with r 1 and s 2, is what the signer returns; the journal hands it back
        // unchanged.
        byte[] der = HexFormat.of().parseHex("3006020101020102");
        Memory storage = new Memory();
        AtomicInteger signed = new AtomicInteger();
        OneUseSignatureJournal.Signer signer = message -> {
            signed.incrementAndGet();
            return der;
        };
        byte[] message = "payment".getBytes();
        assertArrayEquals(der, OneUseSignatureJournal.sign(storage, message, signer));
        // A repeat returns the retained signature without using the key again.
        assertArrayEquals(der, OneUseSignatureJournal.sign(storage, message, signer));
        assertEquals(1, signed.get());
        // Once a signature is retained for one message, any other message is refused.
        assertThrows(IllegalStateException.class,
                () -> OneUseSignatureJournal.sign(storage, "other".getBytes(), signer));
        // A digest-only record (the signature was never retained) is refused, not signed again.
        Memory interrupted = new Memory();
        // The record holds only the SHA-256 digest of the message, as if signing was interrupted
        // before the signature was stored.
        interrupted.value = MessageDigest.getInstance("SHA-256").digest(message);
        assertThrows(IllegalStateException.class,
                () -> OneUseSignatureJournal.sign(interrupted, message, signer));
        assertEquals(1, signed.get());
    }
}
