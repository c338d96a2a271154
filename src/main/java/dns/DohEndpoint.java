package dns;

// DoH endpoint that reports the server string it was created with
public final class DohEndpoint extends Endpoint {
    /**
     * Shared across all instances; createEndpoint increments it once per call.
     */
    public static int count;

    @Override
    public final String getAddress() {
        return this.address;
    }

    public DohEndpoint(String address) {
        super(address);
    }
}
