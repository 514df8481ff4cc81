/*
 * Version 2 request type that adds nothing to WJPRequest.
 */
package jeus.servlet.webtob.v2;

import jeus.servlet.webtob.WJPRequest;

public class WJPRequestV2 extends WJPRequest {
}
