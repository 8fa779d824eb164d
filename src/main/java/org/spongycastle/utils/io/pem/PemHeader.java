/*
 * Holds one PEM header as a name/value pair, with value-based equality and hashing that accept
 * null for either field.
 */
package org.spongycastle.utils.io.pem;

public class PemHeader {
    private String name;
    private String value;

    public PemHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null field counts as 1, so a header with both fields null hashes to 1 + 31 * 1 = 32.
     */
    public int hashCode() {
        return getHashCode(name) + 31 * getHashCode(value);
    }

    public boolean equals(Object o) {
        if (o instanceof PemHeader) {
            PemHeader other = (PemHeader) o;
            return other == this || (isEqual(this.name, other.name) && isEqual(this.value, other.value));
        }

        return false;
    }

    private int getHashCode(String s) {
        if (s == null) {
            return 1;
        }

        return s.hashCode();
    }

    /**
     * Two nulls are equal through the reference check, while a single null is never equal.
     */
    private boolean isEqual(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }

        if (s1 == null || s2 == null) {
            return false;
        }

        return s1.equals(s2);
    }
}
