/*
 * Parses the Android key-attestation certificate extension into the few fields the probe checks:
 * security levels, challenge, usage-count limits, rollback resistance and root-of-trust boot data.
 * read unwraps the extension's OCTET STRING and walks the KeyDescription SEQUENCE in a fixed
 * order. It then hands the two authorization lists to Authorizations, which scans the tagged
 * entries and keeps three tags. Der is a strict cursor over a byte array that rejects non-minimal
 * tag and length encodings and any length running past the buffer. Every format error surfaces as
 * the same IllegalArgumentException from invalid().
 */
package com.lanberex.bankeiz.custodyprobe;

import java.util.Arrays;

/** Minimal DER reader for the Android KeyDescription fields this probe relies on. */
record AttestationFields(
        int attestationSecurityLevel,
        int keySecurityLevel,
        byte[] challenge,
        Integer softwareUsageCount,
        Integer hardwareUsageCount,
        boolean hardwareRollbackResistance,
        Boolean hardwareDeviceLocked,
        Integer hardwareVerifiedBootState
) {
    static final String OID = "1.3.6.1.4.1.11129.2.1.17";

    /**
     * Expects the bytes of getExtensionValue: an OCTET STRING (type 4) wrapping the KeyDescription
     * SEQUENCE (type 48), with trailing bytes rejected at both levels; a null argument, as for an
     * absent extension, fails in the Der constructor.
     */
    static AttestationFields read(byte[] bytes) {
        Der reader = new Der(bytes);
        Der extension = new Der(reader.read(4).contents());
        reader.requireEnd();
        Der key = new Der(extension.read(48).contents());
        extension.requireEnd();

        // Fields are read by position as INTEGER (2) and ENUMERATED (10) values; version and
        // keymasterVersion are decoded only to validate their encoding.
        key.read(2).number(); // version
        int attestationLevel = key.read(10).number();
        key.read(2).number(); // keymasterVersion
        int keyLevel = key.read(10).number();
        byte[] keyChallenge = key.read(4).contents();
        key.read(4); // unique identifier
        // The first authorization list is the software-enforced one and the second the hardware
        // one; rollback and boot data come from the second list only.
        Authorizations software = Authorizations.read(key.read(48).contents());
        Authorizations tee = Authorizations.read(key.read(48).contents());
        key.requireEnd();
        VerifiedBoot boot = tee.verifiedBoot();
        return new AttestationFields(
                attestationLevel,
                keyLevel,
                keyChallenge,
                software.usageCount(),
                tee.usageCount(),
                tee.rollbackResistance(),
                boot == null ? null : boot.deviceLocked(),
                boot == null ? null : boot.state()
        );
    }

    private static final class Authorizations {
        private final Integer usageCount;
        private final boolean rollbackResistance;
        private final VerifiedBoot verifiedBoot;

        private Authorizations(
                Integer usageCount,
                boolean rollbackResistance,
                VerifiedBoot verifiedBoot
        ) {
            this.usageCount = usageCount;
            this.rollbackResistance = rollbackResistance;
            this.verifiedBoot = verifiedBoot;
        }

        /**
         * Unknown tags are skipped, but each recognised tag may appear only once and must carry
         * identifier 191 (0xBF, context-specific constructed in high-tag form); otherwise the
         * whole list is rejected.
         */
        static Authorizations read(byte[] bytes) {
            Der authorization = new Der(bytes);
            Integer usage = null;
            boolean rollback = false;
            VerifiedBoot verifiedBoot = null;
            while (authorization.hasNext()) {
                Value tagged = authorization.read();
                switch (tagged.tag()) {
                    case 405 -> { // USAGE_COUNT_LIMIT
                        if (tagged.type() != 191 || usage != null) {
                            throw invalid();
                        }
                        // The explicit tag wraps an INTEGER; for example, contents 02 01 01 give a
                        // usage count of 1.
                        Der field = new Der(tagged.contents());
                        usage = field.read(2).number();
                        field.requireEnd();
                    }
                    case 303 -> { // ROLLBACK_RESISTANCE
                        if (tagged.type() != 191 || rollback) {
                            throw invalid();
                        }
                        Der field = new Der(tagged.contents());
                        // Rollback resistance is encoded as an empty NULL (type 5), and its
                        // presence alone sets the flag.
                        if (field.read(5).contents().length != 0) {
                            throw invalid();
                        }
                        field.requireEnd();
                        rollback = true;
                    }
                    case 704 -> { // ROOT_OF_TRUST
                        if (tagged.type() != 191 || verifiedBoot != null) {
                            throw invalid();
                        }
                        verifiedBoot = VerifiedBoot.read(tagged.contents());
                    }
                    default -> {
                    }
                }
            }
            return new Authorizations(usage, rollback, verifiedBoot);
        }

        Integer usageCount() {
            return usageCount;
        }

        boolean rollbackResistance() {
            return rollbackResistance;
        }

        VerifiedBoot verifiedBoot() {
            return verifiedBoot;
        }
    }

    private record VerifiedBoot(boolean deviceLocked, int state) {
        static VerifiedBoot read(byte[] bytes) {
            Der reader = new Der(bytes);
            // RootOfTrust is a SEQUENCE of the boot key, a deviceLocked BOOLEAN, a
            // verifiedBootState ENUMERATED value and an optional hash.
            Der root = new Der(reader.read(48).contents());
            reader.requireEnd();
            root.read(4); // verifiedBootKey
            byte[] locked = root.read(1).contents();
            // A DER BOOLEAN must be one byte that is either 0x00 or 0xFF.
            if (locked.length != 1 || (locked[0] != 0 && locked[0] != (byte) 0xff)) {
                throw invalid();
            }
            int verifiedBootState = root.read(10).number();
            // number() already forbids negative values, so only states 0 to 3 pass.
            if (verifiedBootState > 3) {
                throw invalid();
            }
            if (root.hasNext()) {
                root.read(4); // verifiedBootHash
            }
            root.requireEnd();
            return new VerifiedBoot(locked[0] != 0, verifiedBootState);
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Unexpected Android key-attestation extension.");
    }

    private static final class Der {
        private final byte[] data;
        private int offset;

        Der(byte[] bytes) {
            // Capping the input at 65,536 bytes keeps every offset and length well inside int
            // range.
            if (bytes == null || bytes.length > 65_536) {
                throw invalid();
            }
            data = bytes;
        }

        boolean hasNext() {
            return offset < data.length;
        }

        void requireEnd() {
            if (hasNext()) {
                throw invalid();
            }
        }

        Value read(int type) {
            Value value = read();
            if (value.type() != type) {
                throw invalid();
            }
            return value;
        }

        Value read() {
            int identifier = next();
            // The low five bits hold the tag number, and 0x1f marks the multi-byte form, where
            // base-128 groups follow with the top bit meaning "more"; e.g. BF 83 15 gives (3 << 7)
            // | 0x15 = 405.
            int tag = identifier & 0x1f;
            if (tag == 0x1f) {
                // A first group of 0x80 would be a non-minimal tag encoding.
                if (!hasNext() || (data[offset] & 0x7f) == 0) {
                    throw invalid();
                }
                tag = 0;
                int group;
                do {
                    // This check keeps the next 7-bit shift within positive int range.
                    if (tag > 0xffffff) {
                        throw invalid();
                    }
                    group = next();
                    tag = (tag << 7) | (group & 0x7f);
                } while ((group & 0x80) != 0);
                // Tag numbers below 31 must use the single-byte form.
                if (tag < 31) {
                    throw invalid();
                }
            }
            int length = next();
            // Long form: the low seven bits count the length bytes that follow, and 1 to 3 are
            // accepted. A leading zero byte or a value below 128 is non-minimal, so 81 7F fails
            // while 81 80 gives 128.
            if ((length & 0x80) != 0) {
                int bytes = length & 0x7f;
                if (bytes == 0 || bytes > 3) {
                    throw invalid();
                }
                if (!hasNext() || data[offset] == 0) {
                    throw invalid();
                }
                length = 0;
                for (int index = 0; index < bytes; index++) {
                    length = (length << 8) | next();
                }
                if (length < 128) {
                    throw invalid();
                }
            }
            // The length must fit in the bytes left after the header; comparing with the remainder
            // avoids adding to offset.
            if (length > data.length - offset) {
                throw invalid();
            }
            // Contents are copied, so a Value never shares the reader's buffer.
            byte[] value = Arrays.copyOfRange(data, offset, offset + length);
            offset += length;
            return new Value(identifier, tag, value);
        }

        private int next() {
            if (!hasNext()) {
                throw invalid();
            }
            return data[offset++] & 0xff;
        }
    }

    private record Value(int type, int tag, byte[] contents) {
        int number() {
            // Accepts a non-negative DER INTEGER of 1 to 4 bytes, since a set top bit would mean a
            // negative value. The later check rejects a redundant leading zero such as 00 05 but
            // allows 00 80, which is 128.
            if (contents.length == 0
                    || contents.length > 4
                    || (contents[0] & 0x80) != 0) {
                throw invalid();
            }
            int value = 0;
            for (byte part : contents) {
                value = (value << 8) | (part & 0xff);
            }
            if (contents.length > 1 && contents[0] == 0 && (contents[1] & 0x80) == 0) {
                throw invalid();
            }
            return value;
        }
    }
}
