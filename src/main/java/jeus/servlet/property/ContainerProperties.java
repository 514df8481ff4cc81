/*
 * Web properties whose scope is fixed at container level, the broadest PropertyScope.
 */
package jeus.servlet.property;

public class ContainerProperties extends WebProperties {
	public ContainerProperties() {
		super();
		this.currentScope = PropertyScope.SCOPE_CONTAINER;
	}
}
