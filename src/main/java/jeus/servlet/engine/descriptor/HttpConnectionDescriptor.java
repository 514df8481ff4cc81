package jeus.servlet.engine.descriptor;

/**
 * Settings of an HTTP listener (or of the HTTP side of a composite listener): the common
 * connection settings plus HTTP/2, which is on only when the listener configures it.
 */
public class HttpConnectionDescriptor extends ConnectionDescriptor {
  private boolean supportHttp2;
  private Http2Descriptor http2Descriptor;

  public void setSupportHttp2(boolean supportHttp2) {
    this.supportHttp2 = supportHttp2;
  }

  /**
   * Null when HTTP/2 is not configured; the listener then speaks HTTP/1.x only.
   */
  public Http2Descriptor getHttp2Descriptor() {
    return supportHttp2 ? http2Descriptor : null;
  }

  public void setHttp2Descriptor(Http2Descriptor http2Descriptor) {
    this.http2Descriptor = http2Descriptor;
  }
}
