package jeus.servlet.connection.unified.http2;

/**
 * The priority of a stream (RFC 7540, 5.3): the stream it depends on, whether that dependency is
 * exclusive, and its weight 1..256. A stream starts depending on stream 0 with weight 16.
 */
public class Http2Priority {
    public static final int DEFAULT_WEIGHT = 16;

    private int weight = DEFAULT_WEIGHT;
    private int dependsOnStreamId;
    private boolean exclusive;

    /**
     * Sets the priority from a PRIORITY frame or the priority fields of HEADERS, whose weight
     * byte is one less than the weight.
     */
    public synchronized void setPriority(int weightField, int dependsOnStreamId, boolean exclusive) {
        this.weight = (weightField & 0xFF) + 1;
        this.dependsOnStreamId = dependsOnStreamId;
        this.exclusive = exclusive;
    }

    @Override
    public synchronized String toString() {
        return "Http2Priority[dependsOn=" + dependsOnStreamId + ", exclusive=" + exclusive + ", weight=" + weight + "]";
    }
}
