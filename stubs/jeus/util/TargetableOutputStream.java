// Stand-in for the host server's buffering stream that is flushed into a target stream set later.
package jeus.util;

import java.io.OutputStream;

public abstract class TargetableOutputStream extends OutputStream {
	protected OutputStream target;

	public void setTargetOutputStream(OutputStream target) {
		this.target = target;
	}
}
