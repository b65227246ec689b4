/*
 * Asks for a number of ports through a single long count stored on the native object behind
 * refnum. All Java-side behaviour reads that count through getCount.
 */
package renreNo;

import go.Seq;

/** Free ports request. */
public final class GetFreePortsRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    GetFreePortsRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public GetFreePortsRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof GetFreePortsRequest)) {
            return false;
        }
        GetFreePortsRequest that = (GetFreePortsRequest)o;
        // Counts are compared as primitives with !=, so no null case arises.
        if (this.getCount() != that.getCount()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // The long is boxed to Long: a count of 3 hashes to 31 + 3 = 34, since Long.hashCode folds
        // the high and low 32 bits together.
        return java.util.Arrays.hashCode(new Object[] {getCount()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("GetFreePortsRequest").append("{");
        b.append("Count:").append(getCount()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    /** Number of ports. */
    public final native long getCount();
    public final native void setCount(long v);
}
