/*
 * Stores a web fragment's relative ordering as plain strings and two flags, and turns the JAXB
 * identifier lists into trimmed names through toNames. Until a setter runs, both name lists are
 * the shared immutable empty list, so callers should treat what the getters return as read-only.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jeus.xml.binding.j2ee.JavaIdentifierType;

/**
 * The relative ordering of a web fragment: the fragment names it must come after and before, and
 * whether it comes after or before all others.
 */
public class OrderingDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<String> afterNames = Collections.emptyList();

	private List<String> beforeNames = Collections.emptyList();

	private boolean afterOthers;

	private boolean beforeOthers;

	public void setAfterNames(List<JavaIdentifierType> names) {
		afterNames = toNames(names);
	}

	public void setBeforeNames(List<JavaIdentifierType> names) {
		beforeNames = toNames(names);
	}

	public void setAfterOthers(boolean afterOthers) {
		this.afterOthers = afterOthers;
	}

	public void setBeforeOthers(boolean beforeOthers) {
		this.beforeOthers = beforeOthers;
	}

	public List<String> getAfterNames() {
		return afterNames;
	}

	public List<String> getBeforeNames() {
		return beforeNames;
	}

	public boolean isAfterOthers() {
		return afterOthers;
	}

	public boolean isBeforeOthers() {
		return beforeOthers;
	}

	/**
	 * Drops null identifiers and identifiers without a value, and trims the rest, e.g. [" a ",
	 * null] gives ["a"]; the list itself must not be null.
	 */
	private static List<String> toNames(List<JavaIdentifierType> names) {
		List<String> result = new ArrayList<>();
		for (JavaIdentifierType name : names) {
			if (name != null && name.getValue() != null) {
				result.add(name.getValue().trim());
			}
		}
		return result;
	}
}
