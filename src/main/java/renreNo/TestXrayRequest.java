/*
 * Holds the Xray JSON to be tested in a native object behind refnum. The public constructor
 * creates that object with __New, the package-private one wraps a refnum it is given, and both
 * record it with Seq.trackGoRef.
 */
package renreNo;

import go.Seq;

/** Xray JSON config test request. */
public final class TestXrayRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    /**
     * Raises Seq's count for this refnum with this wrapper attached, then returns the refnum.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    TestXrayRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public TestXrayRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TestXrayRequest)) {
            return false;
        }
        TestXrayRequest that = (TestXrayRequest)o;
        String thisXrayJson = this.getXrayJson();
        String thatXrayJson = that.getXrayJson();
        if (thisXrayJson == null) {
            if (thatXrayJson != null) {
                return false;
            }
        } else if (!thisXrayJson.equals(thatXrayJson)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // A null JSON hashes to 31 and any other string to 31 plus its String hash, which matches
        // equals.
        return java.util.Arrays.hashCode(new Object[] {getXrayJson()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TestXrayRequest").append("{");
        b.append("XrayJson:").append(getXrayJson()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    /** Xray JSON config. */
    public final native String getXrayJson();
    public final native void setXrayJson(String v);
}
