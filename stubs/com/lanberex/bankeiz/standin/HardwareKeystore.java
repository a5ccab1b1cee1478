package com.lanberex.bankeiz.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's hardware-backed Android Keystore, which Robolectric does not have. A
 * JCA provider named "AndroidKeyStore" that makes real P-256 keys with a real attestation chain
 * (leaf and root) whose leaf carries the KeyDescription extension, signs with them and enforces
 * their usage count: a used-up key is deleted, as Android Keystore deletes it. Installing it also
 * declares the keystore system features. With hardwareSingleUse false the usage limit is attested
 * as software-enforced, as on a device without single-use hardware.
 */
public final class HardwareKeystore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final String KEY_DESCRIPTION = "1.3.6.1.4.1.11129.2.1.17";
    private static final Provider CRYPTO = new BouncyCastleProvider();

    private final boolean hardwareSingleUse;
    private final KeyPair root;
    private final X509Certificate rootCertificate;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private record Entry(KeyPair pair, X509Certificate[] chain, int[] usesLeft) {}

    /** The keystore's opaque handle to a private key: the key material stays in the keystore. */
    private record HardwareKey(String alias, ECParameterSpec params) implements PrivateKey, ECKey {
        @Override public String getAlgorithm() { return "EC"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
        @Override public ECParameterSpec getParams() { return params; }
    }

    /** Replaces any earlier instance, so each start or test begins with an empty keystore. */
    public static HardwareKeystore install(boolean hardwareSingleUse) throws Exception {
        Security.removeProvider(NAME);
        HardwareKeystore keystore = new HardwareKeystore(hardwareSingleUse);
        Security.addProvider(keystore);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_KEYSTORE_SINGLE_USE_KEY, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_KEYSTORE_LIMITED_USE_KEY, true);
        return keystore;
    }

    private HardwareKeystore(boolean hardwareSingleUse) throws Exception {
        super(NAME, "1.0", "Hardware keystore stand-in");
        this.hardwareSingleUse = hardwareSingleUse;
        root = newPair();
        rootCertificate = certificate("Hardware keystore stand-in root", root.getPublic(), null);
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null,
                null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
        putService(new Service(this, "Signature", "SHA256withECDSA", Signer.class.getName(), null,
                null) {
            @Override public Object newInstance(Object parameter) { return new Signer(); }
            @Override public boolean supportsParameter(Object key) {
                return key instanceof HardwareKey;
            }
        });
    }

    private static KeyPair newPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", CRYPTO);
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private X509Certificate certificate(String subject, PublicKey key, byte[] keyDescription)
            throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name("CN=Hardware keystore stand-in root"),
                BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000L),
                new X500Name("CN=" + subject), key);
        if (keyDescription != null) {
            builder.addExtension(new ASN1ObjectIdentifier(KEY_DESCRIPTION), false, keyDescription);
        }
        return new JcaX509CertificateConverter().setProvider(CRYPTO).getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withECDSA").setProvider(CRYPTO)
                        .build(root.getPrivate())));
    }

    /** The KeyDescription SEQUENCE of Android key attestation. */
    private byte[] keyDescription(KeyGenParameterSpec spec) throws Exception {
        // A StrongBox request only raises the attested security level from 1 to 2; the key itself
        // is made the same way.
        int level = spec.isStrongBoxBacked() ? 2 : 1;
        ASN1EncodableVector software = new ASN1EncodableVector();
        ASN1EncodableVector hardware = new ASN1EncodableVector();
        if (spec.getMaxUsageCount() != KeyProperties.UNRESTRICTED_USAGE_COUNT) {
            (hardwareSingleUse ? hardware : software).add(
                    new DERTaggedObject(true, 405, new ASN1Integer(spec.getMaxUsageCount())));
        }
        byte[] bootKey = ((ECPublicKey) root.getPublic()).getW().getAffineX().toByteArray();
        // rootOfTrust: the verified boot key, a locked device and the Verified boot state (0).
        hardware.add(new DERTaggedObject(true, 704, new DERSequence(new ASN1Encodable[] {
                new DEROctetString(bootKey), ASN1Boolean.TRUE, new ASN1Enumerated(0)})));
        byte[] challenge = spec.getAttestationChallenge();
        // The attestation and Keymaster versions are both 200, and the unique ID is empty. The
        // authorization lists hold only the usage count and rootOfTrust, while a device also
        // attests purpose, algorithm, key size, digests and more.
        return new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(200), new ASN1Enumerated(level), new ASN1Integer(200),
                new ASN1Enumerated(level),
                new DEROctetString(challenge == null ? new byte[0] : challenge),
                new DEROctetString(new byte[0]),
                new DERSequence(software), new DERSequence(hardware)}).getEncoded();
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec keySpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.");
            }
            spec = keySpec;
        }

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required.");
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // Always a software P-256 pair held in this process, whatever key size, curve,
                // purposes or digests the spec names, whereas Android Keystore generates the key
                // to match the spec.
                KeyPair pair = newPair();
                X509Certificate leaf = certificate("Android Keystore Key", pair.getPublic(),
                        keyDescription(spec));
                int uses = spec.getMaxUsageCount();
                entries.put(spec.getKeystoreAlias(), new Entry(pair,
                        new X509Certificate[] {leaf, rootCertificate}, new int[] {uses}));
                return new KeyPair(pair.getPublic(),
                        new HardwareKey(spec.getKeystoreAlias(), ((ECKey) pair.getPrivate()).getParams()));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private final class Signer extends SignatureSpi {
        private String alias;
        private Signature delegate;

        @Override protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            Entry entry = key instanceof HardwareKey handle ? entries.get(handle.alias()) : null;
            if (entry == null) throw new InvalidKeyException("The key is not in the keystore.");
            alias = ((HardwareKey) key).alias();
            try {
                delegate = Signature.getInstance("SHA256withECDSA", CRYPTO);
            } catch (Exception error) {
                throw new InvalidKeyException(error);
            }
            delegate.initSign(entry.pair().getPrivate());
        }

        @Override protected void engineUpdate(byte b) throws SignatureException {
            delegate.update(b);
        }

        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            delegate.update(b, off, len);
        }

        @Override protected byte[] engineSign() throws SignatureException {
            Entry entry = entries.get(alias);
            if (entry == null) throw new SignatureException("The key is not in the keystore.");
            byte[] signature = delegate.sign();
            // Like Android Keystore, the key is deleted once its last permitted use is spent.
            if (entry.usesLeft()[0] != KeyProperties.UNRESTRICTED_USAGE_COUNT
                    && --entry.usesLeft()[0] == 0) {
                entries.remove(alias);
            }
            return signature;
        }

        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            throw new InvalidKeyException("Verification uses the public certificate.");
        }

        @Override protected boolean engineVerify(byte[] signature) {
            throw new UnsupportedOperationException();
        }

        @Override @Deprecated protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override @Deprecated protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null
                    : new HardwareKey(alias, ((ECKey) entry.pair().getPrivate()).getParams());
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain().clone();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain()[0];
        }

        @Override public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override public int engineSize() {
            return entries.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public void engineLoad(InputStream stream, char[] password) {
            // Android Keystore takes no stream or password.
        }

        /**
         * Creation dates are not kept, though Android Keystore returns one.
         */
        @Override public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        /**
         * Importing keys is refused, unlike Android Keystore, which accepts imported private keys.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
                Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        /**
         * Certificate entries are refused, though Android Keystore can store trusted certificates.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
