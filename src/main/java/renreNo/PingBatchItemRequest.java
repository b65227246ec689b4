/*
 * Describes one entry to ping as an Xray JSON string plus an outbound tag, both held on the native
 * object behind refnum. Wrappers built with the public constructor own a new native object from
 * __New; those built from a refnum adopt an existing one. Equality, hashing and printing use both
 * strings, JSON first.
 */
package renreNo;

import go.Seq;

/** One Xray config entry for batch ping. */
public final class PingBatchItemRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Registers the adopted refnum with Seq.trackGoRef so it stays tied to this wrapper.
     */
    PingBatchItemRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public PingBatchItemRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingBatchItemRequest)) {
            return false;
        }
        PingBatchItemRequest that = (PingBatchItemRequest)o;
        String thisXrayJson = this.getXrayJson();
        String thatXrayJson = that.getXrayJson();
        if (thisXrayJson == null) {
            if (thatXrayJson != null) {
                return false;
            }
        } else if (!thisXrayJson.equals(thatXrayJson)) {
            return false;
        }
        // Reached only when the JSON strings match; the tag then decides, with null equal only to
        // null.
        String thisOutboundTag = this.getOutboundTag();
        String thatOutboundTag = that.getOutboundTag();
        if (thisOutboundTag == null) {
            if (thatOutboundTag != null) {
                return false;
            }
        } else if (!thisOutboundTag.equals(thatOutboundTag)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Order matters here: swapping the JSON and tag values between two entries changes the
        // hash even though the same strings appear.
        return java.util.Arrays.hashCode(new Object[] {getXrayJson(), getOutboundTag()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PingBatchItemRequest").append("{");
        b.append("XrayJson:").append(getXrayJson()).append(",");
        b.append("OutboundTag:").append(getOutboundTag()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    public final native String getXrayJson();
    public final native void setXrayJson(String v);
    
    /** Outbound tag for this entry. */
    public final native String getOutboundTag();
    public final native void setOutboundTag(String v);
}
