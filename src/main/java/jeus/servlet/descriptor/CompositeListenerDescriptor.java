/*
 * Groups an HTTP listener descriptor and a WebtoB connector descriptor under one server-listener
 * reference name, adding these to the inherited listener settings.
 */
package jeus.servlet.descriptor;

public class CompositeListenerDescriptor extends ListenerDescriptor {

    private HttpListenerDescriptor hld;
    private WebtoBConnectorDescriptor wcd;

    private String serverListenerRefName;

    public void setServerListenerRefName(String name) {
        serverListenerRefName = name;
    }

    public String getServerListenerRefName() {
        return serverListenerRefName;
    }

    public void setHttpListenerDescriptor(HttpListenerDescriptor descriptor) {
        hld = descriptor;
    }

    public HttpListenerDescriptor getHttpListenerDescriptor() {
        return hld;
    }

    public void setWebtoBConnectorDescriptor(WebtoBConnectorDescriptor descriptor) {
        wcd = descriptor;
    }

    public WebtoBConnectorDescriptor getWebtoBConnectorDescriptor() {
        return wcd;
    }

    /**
     * Returns a new empty descriptor without attaching it; the caller must pass it to the matching
     * setter for it to be used.
     */
    public HttpListenerDescriptor makeHttpListenerDescriptor() {
        return new HttpListenerDescriptor();
    }

    public WebtoBConnectorDescriptor makeWebtoBConnectorDescriptor() {
        return new WebtoBConnectorDescriptor();
    }

}
