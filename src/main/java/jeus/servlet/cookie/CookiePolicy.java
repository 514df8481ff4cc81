/*
 * Read-only holder of cookie flags for expiry use, URL encoding and charset, created only through
 * the nested Builder, whose build returns the instance it holds.
 */
package jeus.servlet.cookie;

public class CookiePolicy {
	private boolean useExpires;
	
	private boolean useUrlEncode;

	private String charset;

	private CookiePolicy() {
	}

	public boolean useExpires() {
		return useExpires;
	}
	
	public boolean useUrlEncode() {
		return useUrlEncode;
	}
	
	public String charset() {
		return charset;
	}
	
	public static class Builder {
		private CookiePolicy policy = new CookiePolicy();
		
		public CookiePolicy build() {
			return policy;
		}
	}
}
