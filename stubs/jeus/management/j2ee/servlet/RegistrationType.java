// Stand-in for the host's record of where a servlet, filter or listener was declared.
package jeus.management.j2ee.servlet;

public enum RegistrationType {
	WEB_XML, WEB_FRAGMENT_XML, ANNOTATION, TLD, API, CONTAINER
}
