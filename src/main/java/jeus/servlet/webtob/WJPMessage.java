/*
 * Base for protocol messages, carrying a version byte and an int type code that are both fixed at
 * construction and printed by toString.
 */
package jeus.servlet.webtob;

public abstract class WJPMessage {
    protected final byte version;

    protected final int type;

    public WJPMessage(byte version, int type) {
        this.version = version;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "WJPMessage[" +
                "version=" + version +
                ", type=" + type +
                ']';
    }
}
