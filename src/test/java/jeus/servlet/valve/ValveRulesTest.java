/*
 * Tests the rules of the remote address, remote host and method constraint valves. valve() gives
 * each valve its parameters as a map and initializes it, and passes() runs the valve on a proxy
 * request and reports whether it called its next valve. A denied request shows up as a thrown
 * exception whose error code is checked. A conflicting or missing configuration shows up as a
 * ValveException from init.
 */
package jeus.servlet.valve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import jeus.servlet.exception.HttpRuntimeException;
import jeus.servlet.exception.NotAllowedMethodException;

class ValveRulesTest {
	/**
	 * Properties come as name, value pairs, so an odd count fails at the last name. init runs
	 * after the map is set, so configuration errors surface from this call.
	 */
	private static <T extends ValveBase> T valve(T valve, String... properties) throws ValveException {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < properties.length; i += 2) {
			map.put(properties[i], properties[i + 1]);
		}
		valve.setValveParameterMap(map);
		valve.init();
		return valve;
	}

	/** Runs the valve on a request with this method and remote address; true when it passed the request on. */
	private static boolean passes(Valve valve, String method, String address) throws Exception {
		// A one-element array lets the anonymous next valve record the call from inside its
		// method.
		boolean[] passed = {false};
		valve.setNext(new ValveBase() {
			@Override
			public void invoke(HttpServletRequest request, HttpServletResponse response) {
				passed[0] = true;
			}

			@Override
			public void init() {
			}
		});
		// The proxy answers getMethod with the method and every getRemote call, address and host
		// alike, with the address; any other method gets null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(ValveRulesTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> m.getName().equals("getMethod") ? method
						: m.getName().startsWith("getRemote") ? address : null);
		// The response is null, so a denial is seen only as the exception thrown from invoke.
		valve.invoke(request, null);
		return passed[0];
	}

	@Test
	void addressPatternsMatchTheWholeAddressAndDeniedRequestsGetTheDenyStatus() throws Exception {
		RemoteAddressValve allow = valve(new RemoteAddressValve(), "allow", "127\\.0\\.0\\.\\d+|::1");
		assertTrue(allow.isAllowed("127.0.0.10") && allow.isAllowed("::1"));
		// The pattern must match the whole address: an extra octet at the end or a prefix before
		// it fails both alternatives.
		assertFalse(allow.isAllowed("127.0.0.1.5") || allow.isAllowed("10.127.0.0.1"));
		RemoteHostValve deny = valve(new RemoteHostValve(), "deny", ".*\\.example\\.com", "denyStatus", "404");
		assertTrue(passes(deny, "GET", "www.example.org"));
		HttpRuntimeException denied = assertThrows(HttpRuntimeException.class, () -> passes(deny, "GET", "a.example.com"));
		assertEquals(404, denied.getErrorCode());
		// A denyStatus of none is not a number, and the error code falls back to 403.
		assertEquals(403, assertThrows(HttpRuntimeException.class, () -> passes(valve(new RemoteAddressValve(), "deny",
				"10\\..*", "denyStatus", "none"), "GET", "10.0.0.1")).getErrorCode());

		// Setting allow and deny together is rejected at init, and so is a host valve that sets
		// neither.
		assertThrows(ValveException.class, () -> valve(new RemoteAddressValve(), "allow", "a", "deny", "b"));
		assertThrows(ValveException.class, () -> valve(new RemoteHostValve()));
	}

	@Test
	void methodConstraintsCompareTheUpperCasedMethodWithTheListedOnes() throws Exception {
		MethodConstraintValve allow = valve(new MethodConstraintValve(), "allow", "GET , POST");
		assertTrue(passes(allow, "get", "1.2.3.4") && passes(allow, "POST", "1.2.3.4"));
		assertThrows(NotAllowedMethodException.class, () -> passes(allow, "PUT", "1.2.3.4"));
		MethodConstraintValve denyAll = valve(new MethodConstraintValve(), "deny", "ALL");
		assertThrows(NotAllowedMethodException.class, () -> passes(denyAll, "GET", "1.2.3.4"));
		assertTrue(passes(valve(new MethodConstraintValve()), "DELETE", "1.2.3.4"));
		assertThrows(ValveException.class, () -> valve(new MethodConstraintValve(), "allow", "GET", "deny", "PUT"));
	}
}
