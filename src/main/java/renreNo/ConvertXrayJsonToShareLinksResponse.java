/*
 * Returns share links as a single string held by a native object, read through getLinks and
 * written through setLinks on the refnum handle. equals, hashCode and toString all derive from
 * that one string.
 */
package renreNo;

import go.Seq;

/** Xray JSON to share links response. */
public final class ConvertXrayJsonToShareLinksResponse implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    /**
     * Raises the count Seq keeps for refnum, tying it to this wrapper, then returns the refnum for
     * the caller to pass on.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    ConvertXrayJsonToShareLinksResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public ConvertXrayJsonToShareLinksResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ConvertXrayJsonToShareLinksResponse)) {
            return false;
        }
        ConvertXrayJsonToShareLinksResponse that = (ConvertXrayJsonToShareLinksResponse)o;
        String thisLinks = this.getLinks();
        String thatLinks = that.getLinks();
        if (thisLinks == null) {
            if (thatLinks != null) {
                return false;
            }
        } else if (!thisLinks.equals(thatLinks)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // For links "a" the hash is 31 + 97 = 128, because a one-element array hashes to 31 plus
        // the element's hash.
        return java.util.Arrays.hashCode(new Object[] {getLinks()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ConvertXrayJsonToShareLinksResponse").append("{");
        b.append("Links:").append(getLinks()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();

    /** Share links. */
    public final native String getLinks();
    public final native void setLinks(String v);
}
