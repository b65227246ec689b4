/*
 * Reports one ping outcome as a success flag, a long delay and two error strings, all stored on
 * the native object behind refnum. equals checks the flag and the delay as primitives before the
 * strings, so a differing flag or delay returns false without reading either string. hashCode
 * boxes the two primitives and hashes all four fields in declaration order.
 */
package renreNo;

import go.Seq;

/** Per-entry result for batch ping. */
public final class PingBatchItemResponse implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    PingBatchItemResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public PingBatchItemResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingBatchItemResponse)) {
            return false;
        }
        PingBatchItemResponse that = (PingBatchItemResponse)o;
        if (this.getSuccess() != that.getSuccess()) {
            return false;
        }
        // Delays are compared as longs, so any difference, however small, makes the entries
        // unequal.
        if (this.getDelay() != that.getDelay()) {
            return false;
        }
        String thisError = this.getError();
        String thatError = that.getError();
        if (thisError == null) {
            if (thatError != null) {
                return false;
            }
        } else if (!thisError.equals(thatError)) {
            return false;
        }
        // The location error is a separate field from the main error; both must match, and null
        // matches only null.
        String thisLocationError = this.getLocationError();
        String thatLocationError = that.getLocationError();
        if (thisLocationError == null) {
            if (thatLocationError != null) {
                return false;
            }
        } else if (!thisLocationError.equals(thatLocationError)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Success and delay are boxed to Boolean and Long here, so their hashes follow those
        // classes rather than the raw values.
        return java.util.Arrays.hashCode(new Object[] {getSuccess(), getDelay(), getError(), getLocationError()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PingBatchItemResponse").append("{");
        b.append("Success:").append(getSuccess()).append(",");
        // A delay of 120 prints as Delay:120, between Success and Error, in the same order the
        // fields are compared.
        b.append("Delay:").append(getDelay()).append(",");
        b.append("Error:").append(getError()).append(",");
        b.append("LocationError:").append(getLocationError()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    public final native boolean getSuccess();
    public final native void setSuccess(boolean v);
    
    public final native long getDelay();
    public final native void setDelay(long v);
    
    public final native String getError();
    public final native void setError(String v);
    
    public final native String getLocationError();
    public final native void setLocationError(String v);
}
