/*
 * Sets shared parameters for a batch ping: a long timeout and two URL strings, held on the native
 * object behind refnum and reached through native getters and setters. equals compares the
 * timeout, then URL, then LocationURL, and returns false at the first difference. hashCode and
 * toString walk the same three fields in that order.
 */
package renreNo;

import go.Seq;

/** Batch ping request. */
public final class PingBatchRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    PingBatchRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public PingBatchRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingBatchRequest)) {
            return false;
        }
        PingBatchRequest that = (PingBatchRequest)o;
        // Timeouts are compared as raw longs; this class does not fix their unit.
        if (this.getTimeout() != that.getTimeout()) {
            return false;
        }
        String thisURL = this.getURL();
        String thatURL = that.getURL();
        if (thisURL == null) {
            if (thatURL != null) {
                return false;
            }
        } else if (!thisURL.equals(thatURL)) {
            return false;
        }
        // A null LocationURL equals only another null, so an unset value never matches a set one.
        String thisLocationURL = this.getLocationURL();
        String thatLocationURL = that.getLocationURL();
        if (thisLocationURL == null) {
            if (thatLocationURL != null) {
                return false;
            }
        } else if (!thisLocationURL.equals(thatLocationURL)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // The timeout is boxed to Long; for a timeout of 5 with both URLs null the hash is
        // 31*(31*(31+5)+0)+0 = 34596.
        return java.util.Arrays.hashCode(new Object[] {getTimeout(), getURL(), getLocationURL()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PingBatchRequest").append("{");
        b.append("Timeout:").append(getTimeout()).append(",");
        b.append("URL:").append(getURL()).append(",");
        b.append("LocationURL:").append(getLocationURL()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    public final native long getTimeout();
    public final native void setTimeout(long v);
    
    public final native String getURL();
    public final native void setURL(String v);
    
    public final native String getLocationURL();
    public final native void setLocationURL(String v);
}
