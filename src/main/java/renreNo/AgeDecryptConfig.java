/*
 * Holds one secret key string on a native-side object addressed by an integer refnum. Each
 * constructor records that refnum with Seq.trackGoRef. The key is read and written only through
 * the native accessors, so equals, hashCode and toString fetch it afresh on every call.
 */
package renreNo;

import go.Seq;

/** AGE decryption config. */
public final class AgeDecryptConfig implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    /**
     * Identifies the native object for this wrapper's whole life; equals never compares it.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    AgeDecryptConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public AgeDecryptConfig() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AgeDecryptConfig)) {
            return false;
        }
        AgeDecryptConfig that = (AgeDecryptConfig)o;
        String thisSecretKey = this.getSecretKey();
        String thatSecretKey = that.getSecretKey();
        if (thisSecretKey == null) {
            if (thatSecretKey != null) {
                return false;
            }
        } else if (!thisSecretKey.equals(thatSecretKey)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Matches equals by hashing only the key: a null key gives 31, any other key gives 31 plus
        // its String hash.
        return java.util.Arrays.hashCode(new Object[] {getSecretKey()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AgeDecryptConfig").append("{");
        b.append("SecretKey:").append(getSecretKey()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    public final native String getSecretKey();
    public final native void setSecretKey(String v);
}
