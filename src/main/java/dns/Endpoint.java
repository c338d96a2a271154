/*
 * Holds an immutable DNS server string; toString reports getAddress, which here yields an empty
 * string so that a subclass decides what is shown.
 */
package dns;

// Lightweight DNS Endpoint wrapper
public class Endpoint implements Cloneable {
    public final String address;

    public Endpoint(String address) {
        this.address = address;
    }

    public String getAddress() {
        return ""; // Overridden by DohEndpoint
    }

    @Override
    public final Object clone() {
        try {
            return super.clone();
        } catch (Exception e) {
            return new Endpoint("");
        }
    }

    @Override
    public final String toString() {
        return getAddress();
    }
}
