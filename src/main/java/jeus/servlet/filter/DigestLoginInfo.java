package jeus.servlet.filter;

/**
 * LoginInfo of DIGEST authentication: the fields of the Authorization header and the request
 * method the digest was computed over.
 */
public class DigestLoginInfo extends LoginInfo {
    public String realm;
    public String nonce;
    public String nc;
    public String cnonce;
    public String qop;
    public String uri;
    public String response;
    public String method;
}
