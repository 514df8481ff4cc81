/*
 * Drives JKStickyRouter directly, without a server, once for each routing rule and once for an
 * empty routing name.
 */
package jeus.servlet.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import jeus.servlet.session.stickyrouter.JKStickyRouter;

class StickyRoutingRuleTest {
	@Test
	void eachRoutingRuleEncodesTheRoutingNameAndReroutesForeignIds() {
		// Each entry pairs a rule name with the suffix it must append, dot included; a null rule
		// is expected to give the padded Base64 form.
		String[][] rules = {{"RAW", ".dom/srv1"}, {"BASE64_WITHOUT_PADDING", ".ZG9tL3NydjE"}, {null, ".ZG9tL3NydjE="}};
		for (String[] rule : rules) {
			JKStickyRouter router = new JKStickyRouter("dom/srv1", rule[0]);
			assertArrayEquals(new String[] {"dom/srv1", rule[1]}, router.getRoutingInfo(), rule[0]);
			assertEquals("dom/srv1", router.decodeSticky(rule[1].substring(1)), rule[0]);
			assertEquals("abc" + rule[1], router.augment("abc"));
			assertNull(router.rerouteCookie("abc" + rule[1]));
			// An id with another suffix gets this router's suffix; an id that already has it needs
			// no reroute and gives null.
			assertEquals("abc" + rule[1], router.rerouteCookie("abc.b3RoZXI="));
		}
		// With an empty routing name, augment strips any existing suffix and nothing is rerouted.
		JKStickyRouter none = new JKStickyRouter("", "RAW");
		assertEquals("abc", none.augment("abc.x"));
		assertNull(none.rerouteCookie("abc"));
	}
}
