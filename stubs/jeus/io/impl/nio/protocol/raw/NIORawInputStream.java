// Stand-in for the host's base of input streams fed by selector read events.
package jeus.io.impl.nio.protocol.raw;

import java.io.IOException;
import java.io.InputStream;

/** A blocking stream that is woken by read events (onRead) and failures (onException). */
public abstract class NIORawInputStream extends InputStream {
    public abstract void onRead(int data);

    public abstract void onException(IOException e);
}
