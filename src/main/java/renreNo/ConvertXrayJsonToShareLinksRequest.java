/*
 * Holds one Xray JSON string on a native object reached through refnum. The public constructor
 * asks __New for a fresh native object, the package-private one adopts an existing refnum, and
 * both register the pair with Seq.trackGoRef.
 */
package renreNo;

import go.Seq;

/** Xray JSON to share links request. */
public final class ConvertXrayJsonToShareLinksRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    ConvertXrayJsonToShareLinksRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public ConvertXrayJsonToShareLinksRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ConvertXrayJsonToShareLinksRequest)) {
            return false;
        }
        ConvertXrayJsonToShareLinksRequest that = (ConvertXrayJsonToShareLinksRequest)o;
        String thisXrayJson = this.getXrayJson();
        String thatXrayJson = that.getXrayJson();
        // Two null strings count as equal; a null on only one side does not.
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
        b.append("ConvertXrayJsonToShareLinksRequest").append("{");
        // Output looks like ConvertXrayJsonToShareLinksRequest{XrayJson:{...},}, with the raw JSON
        // inline and a comma left before the closing brace.
        b.append("XrayJson:").append(getXrayJson()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    /** Xray JSON text. */
    public final native String getXrayJson();
    public final native void setXrayJson(String v);
}
