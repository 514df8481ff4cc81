/*
 * Passes each scale event to every registered receiver, in the order the receivers were added, and
 * keeps the list of web servers that are currently announced. The one shared instance is reached
 * through getInstance. Its copy-on-write lists let events be delivered and the server list be read
 * while other threads add receivers. Web server events update the list before any receiver is
 * told.
 */
package jeus.servlet.connection;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes every scale event on to each registered receiver, in the order they were added, and
 * keeps the web servers the events have announced.
 */
public class AutoScaleReceiverHandler implements AutoScaleReceiver {
	private static final AutoScaleReceiverHandler instance = new AutoScaleReceiverHandler();

	private final List<AutoScaleReceiver> receivers = new CopyOnWriteArrayList<AutoScaleReceiver>();
	/**
	 * Holds address and port pairs. SimpleEntry compares by key and value, so remove and contains
	 * match a newly built entry against the stored one.
	 */
	private final List<AbstractMap.SimpleEntry<String, Integer>> webServers =
			new CopyOnWriteArrayList<AbstractMap.SimpleEntry<String, Integer>>();

	private AutoScaleReceiverHandler() {
	}

	public static AutoScaleReceiverHandler getInstance() {
		return instance;
	}

	public void addAutoScaleReceiver(AutoScaleReceiver receiver) {
		receivers.add(receiver);
	}

	/**
	 * The web servers announced by scale-out and not yet taken away, as address and port.
	 */
	public List<AbstractMap.SimpleEntry<String, Integer>> getWebServers() {
		// Returns a copy, so callers don't see later changes and can't alter the held list.
		return new ArrayList<AbstractMap.SimpleEntry<String, Integer>>(webServers);
	}

	public void scaleIn(String address) {
		for (AutoScaleReceiver receiver : receivers) {
			receiver.scaleIn(address);
		}
	}

	public void scaleOut(String address) {
		for (AutoScaleReceiver receiver : receivers) {
			receiver.scaleOut(address);
		}
	}

	public void webServerScaleIn(String address, int port) {
		webServers.remove(new AbstractMap.SimpleEntry<String, Integer>(address, port));
		for (AutoScaleReceiver receiver : receivers) {
			receiver.webServerScaleIn(address, port);
		}
	}

	public void webServerScaleOut(String address, int port) {
		AbstractMap.SimpleEntry<String, Integer> webServer = new AbstractMap.SimpleEntry<String, Integer>(address, port);
		// If the same address and port are announced twice, only one entry is kept, but receivers
		// are still told both times.
		if (!webServers.contains(webServer)) {
			webServers.add(webServer);
		}
		for (AutoScaleReceiver receiver : receivers) {
			receiver.webServerScaleOut(address, port);
		}
	}

	public void webServerUnlink(String address, int port) {
		webServers.remove(new AbstractMap.SimpleEntry<String, Integer>(address, port));
		for (AutoScaleReceiver receiver : receivers) {
			receiver.webServerUnlink(address, port);
		}
	}
}
