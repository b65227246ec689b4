/*
 * Returns a key pair as two strings, secret and public, stored on a native object behind refnum
 * and reached only through native accessors. equals checks the secret key first and stops at the
 * first mismatch, then checks the public key. hashCode and toString read the same two fields in
 * the same order.
 */
package renreNo;

import go.Seq;

/** Generated AGE key pair. */
public final class GenerateAgeKeyPairResponse implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    GenerateAgeKeyPairResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public GenerateAgeKeyPairResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof GenerateAgeKeyPairResponse)) {
            return false;
        }
        GenerateAgeKeyPairResponse that = (GenerateAgeKeyPairResponse)o;
        // Each getter call goes to native code, so every comparison reads each field from both
        // objects.
        String thisSecretKey = this.getSecretKey();
        String thatSecretKey = that.getSecretKey();
        if (thisSecretKey == null) {
            if (thatSecretKey != null) {
                return false;
            }
        } else if (!thisSecretKey.equals(thatSecretKey)) {
            return false;
        }
        String thisPublicKey = this.getPublicKey();
        String thatPublicKey = that.getPublicKey();
        if (thisPublicKey == null) {
            if (thatPublicKey != null) {
                return false;
            }
        } else if (!thisPublicKey.equals(thatPublicKey)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Two elements give 31*(31 + hash of secret) + hash of public, with a null field counting
        // as 0.
        return java.util.Arrays.hashCode(new Object[] {getSecretKey(), getPublicKey()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("GenerateAgeKeyPairResponse").append("{");
        // The secret key is printed as it is, next to the public key.
        b.append("SecretKey:").append(getSecretKey()).append(",");
        b.append("PublicKey:").append(getPublicKey()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    public final native String getSecretKey();
    public final native void setSecretKey(String v);
    
    public final native String getPublicKey();
    public final native void setPublicKey(String v);
}
