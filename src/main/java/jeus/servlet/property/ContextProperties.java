/*
 * Web properties at context scope, built from two maps of changed properties that are passed
 * straight to WebProperties.
 */
package jeus.servlet.property;

import java.util.HashMap;

public class ContextProperties extends WebProperties {
	public ContextProperties(HashMap<String,String> previousChangedProperties, HashMap<String,String> currentChangedProperties) {
		super(previousChangedProperties, currentChangedProperties);
		this.currentScope = PropertyScope.SCOPE_CONTEXT;
	}
}
