/*
 * Sends a text string and an optional AgeDecryptConfig, each stored on the native object named by
 * refnum and reached through native getters and setters. Value equality covers both fields, and
 * the nested config is compared by its own secret-key equals. Two requests are equal when their
 * texts match and their configs are both null or hold the same key.
 */
package renreNo;

import go.Seq;

/** Share links to Xray JSON request. */
public final class ConvertShareLinksToXrayJsonRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing refnum without calling __New, so no new native object is allocated.
     */
    ConvertShareLinksToXrayJsonRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public ConvertShareLinksToXrayJsonRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ConvertShareLinksToXrayJsonRequest)) {
            return false;
        }
        ConvertShareLinksToXrayJsonRequest that = (ConvertShareLinksToXrayJsonRequest)o;
        String thisText = this.getText();
        String thatText = that.getText();
        if (thisText == null) {
            if (thatText != null) {
                return false;
            }
        } else if (!thisText.equals(thatText)) {
            return false;
        }
        // Compares configs by value through AgeDecryptConfig.equals, so distinct wrapper objects
        // holding the same secret key count as equal.
        AgeDecryptConfig thisAge = this.getAge();
        AgeDecryptConfig thatAge = that.getAge();
        if (thisAge == null) {
            if (thatAge != null) {
                return false;
            }
        } else if (!thisAge.equals(thatAge)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // The nested config adds its own key-based hash, or 0 when absent, which keeps hashCode in
        // step with equals.
        return java.util.Arrays.hashCode(new Object[] {getText(), getAge()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ConvertShareLinksToXrayJsonRequest").append("{");
        b.append("Text:").append(getText()).append(",");
        b.append("Age:").append(getAge()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    public final native String getText();
    public final native void setText(String v);
    
    /** AGE decrypt config. */
    public final native AgeDecryptConfig getAge();
    public final native void setAge(AgeDecryptConfig v);
}
