/*
 * Builds one connection description that can be turned into a separate HTTP descriptor and a
 * separate WebtoB descriptor, copying values from the inherited ConnectionDescriptor fields into
 * each. The two make methods create new objects on every call, while the setters and getters only
 * store and return descriptors supplied from outside. Nothing links the made descriptors to the
 * stored ones, so a caller that wants them kept must pass them to the setters.
 */
package jeus.servlet.engine.descriptor;

public class CompositeConnectionDescriptor extends ConnectionDescriptor {
  private HttpConnectionDescriptor httpConnectionDescritor;
  private WebtoBConnectionDescriptor webtoBConnectionDescriptor;


  public void setHttpConnectionDescriptor(HttpConnectionDescriptor httpConnectionDescritor) {
    this.httpConnectionDescritor = httpConnectionDescritor;
  }

  public HttpConnectionDescriptor getHttpConnectionDescriptor() {
    return httpConnectionDescritor;
  }

  public void setWebtoBConnectionDescriptor(WebtoBConnectionDescriptor webtoBConnectionDescriptor) {
    this.webtoBConnectionDescriptor = webtoBConnectionDescriptor;
  }

  public WebtoBConnectionDescriptor getWebtoBConnectionDescriptor() {
    return webtoBConnectionDescriptor;
  }

  /**
   * Returns a new descriptor with listener identity, timeouts, request limits and access control
   * copied from this one. The listener type is fixed to "HttpListener", which makes
   * isUpgradeSupported return true on the result.
   */
  public HttpConnectionDescriptor makeHttpConnectionDescriptor() {
    HttpConnectionDescriptor httpConnectionDescriptor = new HttpConnectionDescriptor();
    httpConnectionDescriptor.setListenerId(getListenerId());
    httpConnectionDescriptor.setListenerType("HttpListener");
    httpConnectionDescriptor.setServerListenerRefName(getServerListenerRefName());

    httpConnectionDescriptor.setOutputBufferSize(getOutputBufferSize());
    httpConnectionDescriptor.setReadTimeout(getReadTimeout());
    httpConnectionDescriptor.setPostdataReadTimeout(getPostdataReadTimeout());
    httpConnectionDescriptor.setMaxPostSize(getMaxPostSize());
    httpConnectionDescriptor.setMaxParameterCount(getMaxParameterCount());
    httpConnectionDescriptor.setMaxHeaderCount(getMaxHeaderCount());
    httpConnectionDescriptor.setMaxHeaderSize(getMaxHeaderSize());
    httpConnectionDescriptor.setMaxQueryStringSize(getMaxQueryStringSize());

    httpConnectionDescriptor.setAccessControlEnabled(isAccessControlEnabled());
    // Copies each address through addAllowedServer so the new descriptor fills its own list
    // instead of sharing this one's. Entries were already filtered when added here, so the list
    // copies as it is.
    for (String address : getAllowedServers()) {
      httpConnectionDescriptor.addAllowedServer(address);
    }
    return httpConnectionDescriptor;
  }

  /**
   * Copies only the output buffer size, the post-data timeout and the request limits. Listener id,
   * type, read timeout and allowed servers are left at the new object's defaults.
   */
  public WebtoBConnectionDescriptor makeWebtoBConnectionDescriptor() {
    WebtoBConnectionDescriptor webtobConnectionDescriptor = new WebtoBConnectionDescriptor();

    webtobConnectionDescriptor.setOutputBufferSize(getOutputBufferSize());
    webtobConnectionDescriptor.setPostdataReadTimeout(getPostdataReadTimeout());
    webtobConnectionDescriptor.setMaxPostSize(getMaxPostSize());
    webtobConnectionDescriptor.setMaxParameterCount(getMaxParameterCount());
    webtobConnectionDescriptor.setMaxHeaderCount(getMaxHeaderCount());
    webtobConnectionDescriptor.setMaxHeaderSize(getMaxHeaderSize());
    webtobConnectionDescriptor.setMaxQueryStringSize(getMaxQueryStringSize());
    return webtobConnectionDescriptor;
  }
}
