/*
 * Returns a version string kept on the native object behind refnum, read with getVersion and set
 * with setVersion. All value methods depend on that string alone.
 */
package renreNo;

import go.Seq;

/** Xray version string. */
public final class XrayVersionResponse implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    XrayVersionResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public XrayVersionResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof XrayVersionResponse)) {
            return false;
        }
        XrayVersionResponse that = (XrayVersionResponse)o;
        // Two responses match when both versions are null or the strings are equal character for
        // character.
        String thisVersion = this.getVersion();
        String thatVersion = that.getVersion();
        if (thisVersion == null) {
            if (thatVersion != null) {
                return false;
            }
        } else if (!thisVersion.equals(thatVersion)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // The hash is 31 for a null version, otherwise 31 plus the string's hash.
        return java.util.Arrays.hashCode(new Object[] {getVersion()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("XrayVersionResponse").append("{");
        // A null version prints as Version:null, since StringBuilder.append writes null as that
        // word.
        b.append("Version:").append(getVersion()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    public final native String getVersion();
    public final native void setVersion(String v);
}
