// Stand-in for the host's per-thread deployment context: the data and flags of the deployment the thread works on.
package jeus.management.j2ee;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeploymentContext {
	/** NEW: this deployment replaces a running one gracefully; OLD: this one is being replaced. */
	public enum GRACEFUL_REDEPLOYMENT_STATUS {
		NONE, NEW, OLD
	}

	private static final ThreadLocal<Deque<DeploymentContext>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	private final Map<String, Object> contextData = new ConcurrentHashMap<>();
	private volatile GRACEFUL_REDEPLOYMENT_STATUS gracefulRedeploymentStatus = GRACEFUL_REDEPLOYMENT_STATUS.NONE;
	private volatile boolean undeploymentByUserRequest = true;
	private volatile boolean normalUndeployment = true;

	public static void pushContext(DeploymentContext context) {
		STACK.get().push(context);
	}

	public static DeploymentContext popContext() {
		return STACK.get().poll();
	}

	public static DeploymentContext currentContext() {
		return STACK.get().peek();
	}

	public Object getContextData(String key) {
		return contextData.get(key);
	}

	public void setContextData(String key, Object value) {
		if (value == null) {
			contextData.remove(key);
		} else {
			contextData.put(key, value);
		}
	}

	public Object removeContextData(String key) {
		return contextData.remove(key);
	}

	public GRACEFUL_REDEPLOYMENT_STATUS getGracefulRedeploymentStatus() {
		return gracefulRedeploymentStatus;
	}

	public void setGracefulRedeploymentStatus(GRACEFUL_REDEPLOYMENT_STATUS status) {
		this.gracefulRedeploymentStatus = status;
	}

	public boolean isGracefulRedeploymentProgressing() {
		return gracefulRedeploymentStatus == GRACEFUL_REDEPLOYMENT_STATUS.NEW;
	}

	public boolean isUndeploymentByUserRequest() {
		return undeploymentByUserRequest;
	}

	public void setUndeploymentByUserRequest(boolean undeploymentByUserRequest) {
		this.undeploymentByUserRequest = undeploymentByUserRequest;
	}

	/** False while an old module is removed after a graceful redeployment: its names stay with the new one. */
	public boolean isNormalUndeployment() {
		return normalUndeployment;
	}

	public void setNormalUndeployment(boolean normalUndeployment) {
		this.normalUndeployment = normalUndeployment;
	}
}
