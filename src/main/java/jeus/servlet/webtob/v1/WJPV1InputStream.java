/*
 * Wraps a raw stream for a version-1 payload, passing the caller's remaining byte count and true
 * to WJPInputStream. Here updateRemained returns 0.
 */
package jeus.servlet.webtob.v1;

import java.io.InputStream;

import jeus.servlet.webtob.WJPInputStream;

public class WJPV1InputStream extends WJPInputStream {

  public WJPV1InputStream(InputStream is, long remained) {
    super(is, remained, true);
  }

  @Override
  protected long updateRemained() {
    return 0;
  }
}
