/*
 * Wraps an accepted socket and its connection descriptor as a ServletSocket whose beforeFinish and
 * afterFinish hooks both do nothing.
 */
package jeus.servlet.tmax;

import java.net.Socket;

import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

public class TmaxSocket extends ServletSocket {

    public TmaxSocket(Socket socket, ConnectionDescriptor descriptor) {
        super(socket, descriptor);
    }

    @Override
    public void beforeFinish() {
        // no-op
    }

    @Override
    public void afterFinish() {
        // no-op
    }
}
