package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The absolute-ordering of web.xml: fragment names in the order given, with {@link #othersMarker}
 * standing where the others element is.
 */
public class AbsoluteOrderingDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Stands for the others element in {@link #getOrders()}; compare by identity, which deserialization keeps. */
	public static final Object othersMarker = Others.ELEMENT;

	private enum Others {
		ELEMENT
	}

	private final List<Object> orders = new ArrayList<>();

	public void addName(String name) {
		if (!exist(name)) {
			orders.add(name);
		}
	}

	/** Only the first others element counts. */
	public void addOthers() {
		if (!hasOthers()) {
			orders.add(othersMarker);
		}
	}

	public List<Object> getOrders() {
		return orders;
	}

	public boolean hasOthers() {
		return orders.contains(othersMarker);
	}

	/** Whether the name is listed, ignoring case. A null name is never listed. */
	public boolean exist(String name) {
		if (name == null) {
			return false;
		}
		for (Object order : orders) {
			if (order != othersMarker && name.equalsIgnoreCase((String) order)) {
				return true;
			}
		}
		return false;
	}
}
