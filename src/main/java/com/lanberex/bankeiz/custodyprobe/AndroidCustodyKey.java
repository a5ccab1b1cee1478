/*
 * Creates or reopens an attested Android Keystore P-256 signing key under an alias and signs a
 * message with it, routing both steps through storage-backed helpers. enroll gives
 * OneUseKeyEnrollment two callbacks, one that reads an existing enrollment and one that generates
 * the key, with an AndroidSignatureStorage namespaced by "enrollment:" plus the alias.
 * consumeRetained gives OneUseSignatureJournal a signing callback, with storage keyed by the bare
 * alias. readEnrollment accepts a key only when its leaf certificate's attestation extension
 * carries the exact enrollment challenge. enroll and consumeRetained are synchronized on the
 * class, so within a process those two calls never overlap.
 */
package com.lanberex.bankeiz.custodyprobe;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

/**
 * Creates or opens one non-exportable, single-use P-256 key with Android key attestation
 * and signs with it.
 */
final class AndroidCustodyKey {

    private static final String PROVIDER = "AndroidKeyStore";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    static synchronized Enrollment enroll(
            Context context,
            String alias,
            byte[] challenge,
            boolean strongBox
    ) throws Exception {
        // The copy keeps later changes to the caller's array from altering the challenge that both
        // callbacks use for generation and checking.
        byte[] challengeCopy = challenge.clone();
        // Enrollment storage and signature storage use different namespaces ("enrollment:" + alias
        // versus the alias alone), so they hash to different file names.
        return OneUseKeyEnrollment.open(
                new AndroidSignatureStorage(context, "enrollment:" + alias),
                challengeCopy,
                strongBox,
                () -> readEnrollment(alias, challengeCopy),
                () -> generate(alias, challengeCopy, strongBox)
        );
    }

    private static Enrollment generate(String alias, byte[] challenge, boolean strongBox)
            throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                PROVIDER
        );
        // setMaxUsageCount(1) asks the keystore to allow a single use of the key, and
        // setAttestationChallenge embeds the challenge in the leaf certificate, where
        // readEnrollment compares it.
        generator.initialize(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN
        )
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge)
                .setMaxUsageCount(1)
                .setIsStrongBoxBacked(strongBox)
                .build());
        generator.generateKeyPair();
        // Reading back from the keystore, rather than using the generated pair, puts a new key
        // through the same chain and challenge checks as an existing one; null here means the
        // alias was not stored.
        Enrollment enrollment = readEnrollment(alias, challenge);
        if (enrollment == null) {
            throw new IllegalStateException("Android did not retain the key enrollment.");
        }
        return enrollment;
    }

    private static Enrollment readEnrollment(String alias, byte[] challenge)
            throws Exception {
        KeyStore store = load();
        // A missing alias is the only case that returns null; every other problem throws.
        if (!store.containsAlias(alias)) {
            return null;
        }
        Certificate[] chain = store.getCertificateChain(alias);
        // At least a leaf and one issuer are required, but only the leaf's attestation extension
        // is parsed.
        if (chain == null
                || chain.length < 2
                || !(chain[0] instanceof X509Certificate certificate)) {
            throw new IllegalStateException("Android did not provide a key-attestation chain.");
        }
        AttestationFields fields = AttestationFields.read(
                certificate.getExtensionValue(AttestationFields.OID)
        );
        // This also fails on a length mismatch, e.g. a 32-byte enrollment challenge against an
        // empty attested one.
        if (!Arrays.equals(challenge, fields.challenge())) {
            throw new IllegalStateException("The attestation did not bind the enrollment challenge.");
        }
        return new Enrollment(chain, fields);
    }

    static KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        // The AndroidKeyStore provider is initialised with a null load parameter; there is no
        // stream or password.
        store.load(null);
        return store;
    }

    /** Signs the message and retains the signature through OneUseSignatureJournal. */
    static synchronized ConsumptionSignature consumeRetained(
            Context context,
            String alias,
            byte[] message
    ) throws Exception {
        // The callback opens a fresh KeyStore on each call and returns only the DER bytes, so the
        // bytes the journal returns are parsed again here to build the second field.
        byte[] signatureDer = OneUseSignatureJournal.sign(
                new AndroidSignatureStorage(context, alias),
                message,
                inputMessage -> consume(load(), alias, inputMessage).der()
        );
        return new ConsumptionSignature(
                signatureDer,
                P256Signature.fromDer(signatureDer)
        );
    }

    static ConsumptionSignature consume(KeyStore store, String alias, byte[] message)
            throws Exception {
        // A null password is passed for AndroidKeyStore entries; a null result means no key exists
        // under the alias.
        PrivateKey key = (PrivateKey) store.getKey(alias, null);
        if (key == null) {
            throw new IllegalStateException("The test key is unavailable.");
        }
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(key);
        signature.update(message);
        // SHA256withECDSA hashes the message and then signs it, producing an ASN.1 DER-encoded
        // signature.
        byte[] der = signature.sign();
        return new ConsumptionSignature(der, P256Signature.fromDer(der));
    }

    record Enrollment(Certificate[] chain, AttestationFields attestation) {
        /**
         * True only when both the key and the attestation are at TEE or StrongBox level and the
         * hardware-enforced list records a usage limit of exactly 1; a null count makes the equals
         * check false.
         */
        boolean reportsHardwareSingleUse() {
            return hardware(attestation.keySecurityLevel())
                    && hardware(attestation.attestationSecurityLevel())
                    && Integer.valueOf(1).equals(attestation.hardwareUsageCount());
        }

        private static boolean hardware(int level) {
            return level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                    || level == KeyProperties.SECURITY_LEVEL_STRONGBOX;
        }
    }

    /**
     * Pairs the DER signature with the result of P256Signature.fromDer for the same bytes.
     */
    record ConsumptionSignature(byte[] der, byte[] receiz) {
    }
}
