/*
 * Web properties at virtual-host scope, built from two changed-property maps that are passed
 * straight to WebProperties.
 */
package jeus.servlet.property;

import java.util.HashMap;

public class VirtualHostProperties extends WebProperties {
	public VirtualHostProperties(HashMap<String,String> previousChangedProperties, HashMap<String,String> currentChangedProperties) {
		super(previousChangedProperties, currentChangedProperties);
		this.currentScope = PropertyScope.SCOPE_VIRTUAL_HOST;
	}
}
