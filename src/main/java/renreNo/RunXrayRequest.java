/*
 * Passes one Xray JSON string to native code through the object behind refnum, set with
 * setXrayJson and read with getXrayJson. equals, hashCode and toString depend on that string
 * alone.
 */
package renreNo;

import go.Seq;

/** Run Xray request. */
public final class RunXrayRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    /**
     * Final and set once in a constructor, so a wrapper never switches to another native object.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    RunXrayRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public RunXrayRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RunXrayRequest)) {
            return false;
        }
        RunXrayRequest that = (RunXrayRequest)o;
        String thisXrayJson = this.getXrayJson();
        String thatXrayJson = that.getXrayJson();
        // A null on both sides counts as a match; otherwise String.equals decides, so whitespace
        // differences in the JSON make requests unequal.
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
        return java.util.Arrays.hashCode(new Object[] {getXrayJson()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RunXrayRequest").append("{");
        b.append("XrayJson:").append(getXrayJson()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    public final native String getXrayJson();
    public final native void setXrayJson(String v);
}
