// Stand-in for the host's session counter of a module that may be replaced gracefully: the old version waits for its sessions to end.
package jeus.deploy.deployer;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public abstract class AbstractGracefulRedeploymentHttpSessionListener implements HttpSessionListener {
	private final AtomicInteger sessionCount = new AtomicInteger();
	private volatile GracefulUndeployer gracefulUndeployer;

	public void sessionCreated(HttpSessionEvent event) {
		sessionCount.incrementAndGet();
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		sessionCount.decrementAndGet();
		GracefulUndeployer undeployer = gracefulUndeployer;
		if (undeployer != null) {
			undeployer.notifyChanged();
		}
	}

	public int getCurrentSessionCount() {
		return sessionCount.get();
	}

	public void setGracefulUndeployer(GracefulUndeployer gracefulUndeployer) {
		this.gracefulUndeployer = gracefulUndeployer;
	}
}
