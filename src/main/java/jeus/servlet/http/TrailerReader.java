/*
 * Reads HTTP trailer fields by reusing the header parsing unchanged under the given policy.
 */
package jeus.servlet.http;

public class TrailerReader extends HeaderReader {

	public TrailerReader(HttpParsingPolicy policy) {
		super(policy);
	}
}
