/*
 * Stores one boolean on the native object behind refnum, reached through getRunning and
 * setRunning. Equality, hashing and printing are based on that flag alone.
 */
package renreNo;

import go.Seq;

/** Whether an Xray instance is running. */
public final class GetXrayStateResponse implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    GetXrayStateResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public GetXrayStateResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof GetXrayStateResponse)) {
            return false;
        }
        GetXrayStateResponse that = (GetXrayStateResponse)o;
        if (this.getRunning() != that.getRunning()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // The flag is boxed to Boolean, so true hashes to 31 + 1231 = 1262 and false to 31 + 1237
        // = 1268.
        return java.util.Arrays.hashCode(new Object[] {getRunning()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("GetXrayStateResponse").append("{");
        // Prints as GetXrayStateResponse{Running:true,} with a comma before the closing brace.
        b.append("Running:").append(getRunning()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    public final native boolean getRunning();
    public final native void setRunning(boolean v);
}
