/*
 * Version-1 request type that adds nothing to its WJPRequest parent.
 */
package jeus.servlet.webtob.v1;

import jeus.servlet.webtob.WJPRequest;

public class WJPRequestV1 extends WJPRequest {
}
