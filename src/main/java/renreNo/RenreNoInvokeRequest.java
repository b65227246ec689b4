/*
 * Holds a single long API version on the native object behind refnum. Equality, hashing and text
 * output all read it through getAPIVersion.
 */
package renreNo;

import go.Seq;

/** Request carrying an API version. */
public final class RenreNoInvokeRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing refnum rather than allocating a new object with __New.
     */
    RenreNoInvokeRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public RenreNoInvokeRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RenreNoInvokeRequest)) {
            return false;
        }
        RenreNoInvokeRequest that = (RenreNoInvokeRequest)o;
        // Versions are compared as primitives, so two requests are equal exactly when their
        // numbers match.
        if (this.getAPIVersion() != that.getAPIVersion()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Boxed to Long, a version of 2 hashes to 31 + 2 = 33.
        return java.util.Arrays.hashCode(new Object[] {getAPIVersion()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RenreNoInvokeRequest").append("{");
        // For version 2 this prints RenreNoInvokeRequest{APIVersion:2,}.
        b.append("APIVersion:").append(getAPIVersion()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    /** Requested API version. */
    public final native long getAPIVersion();
    public final native void setAPIVersion(long v);
}
