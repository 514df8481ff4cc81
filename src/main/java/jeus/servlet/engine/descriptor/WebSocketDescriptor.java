/*
 * Holds the WebSocket settings: message buffer sizes, blocking and async send timeouts, the
 * session idle timeout, a monitoring period, an executor descriptor, a write-through flag and
 * free-form init parameters. It only stores and returns values, so every numeric field stays 0,
 * every flag false and the executor descriptor null until a setter is called. The init parameter
 * map is created once per instance, and the getter exposes it directly.
 */
package jeus.servlet.engine.descriptor;

import java.util.HashMap;
import java.util.Map;

public class WebSocketDescriptor {

	private int maxIncomdingBinaryMessageBufferSize;
	private int maxIncomdingTextMessageBufferSize;
	private long blockingSendTimeoutInMillis;
	private long asyncSendTimeoutInMillis;
	private long maxSessionIdleTimeoutInMillis;
	private long monitoringPeriodInMillis;
	/**
	 * Null until setWebSocketExecutorDescriptor is called; no default pool is created here.
	 */
	private ThreadPoolDescriptor webSocketExecutorDescriptor;
	private boolean isUseWriteThroughPolicy;
	/**
	 * Final and created with the object, so getInitParams never returns null, even when no
	 * parameter has been put.
	 */
	private final Map<String, String> initParams = new HashMap<>();
	private boolean distributedUserPropertiesEnabled;

	public void setMaxIncomdingBinaryMessageBufferSize(int size) {
		this.maxIncomdingBinaryMessageBufferSize = size;
	}

	public int getMaxIncomdingBinaryMessageBufferSize() {
		return this.maxIncomdingBinaryMessageBufferSize;
	}

	public void setMaxIncomdingTextMessageBufferSize(int size) {
		this.maxIncomdingTextMessageBufferSize = size;
	}

	public int getMaxIncomdingTextMessageBufferSize() {
		return this.maxIncomdingTextMessageBufferSize;
	}

	public void setAsyncSendTimeoutInMillis(long asyncSendTimeoutInMillis) {
		this.asyncSendTimeoutInMillis = asyncSendTimeoutInMillis;
	}

	public long getAsyncSendTimeoutInMillis() {
		return this.asyncSendTimeoutInMillis;
	}

	public void setMaxSessionIdleTimeoutInMillis(long maxSessionIdleTimeoutInMillis) {
		this.maxSessionIdleTimeoutInMillis = maxSessionIdleTimeoutInMillis;
	}

	public long getMaxSessionIdleTimeoutInMillis() {
		return this.maxSessionIdleTimeoutInMillis;
	}

	public void setWebSocketExecutorDescriptor(ThreadPoolDescriptor webSocketExecutorDescriptor) {
		this.webSocketExecutorDescriptor = webSocketExecutorDescriptor;
	}

	public ThreadPoolDescriptor getWebSocketExecutorDescriptor() {
		return this.webSocketExecutorDescriptor;
	}

	public void setIsUseWriteThroughPolicy(boolean isUseWriteThroughPolicy) {
		this.isUseWriteThroughPolicy = isUseWriteThroughPolicy;
	}

	public boolean isUseWriteThroughPolicy() {
		return this.isUseWriteThroughPolicy;
	}

	/**
	 * Returns the value previously stored under the name, or null if there was none; putting the
	 * same name again overwrites the earlier value.
	 */
	public String putInitParam(String name, String value) {
		return initParams.put(name, value);
	}

	/**
	 * Returns the live map, so entries added or removed by callers change this descriptor's
	 * parameters.
	 */
	public Map<String, String> getInitParams() {
		return initParams;
	}

	public void setBlockingSendTimeoutInMillis(long blockingSendTimeoutInMillis) {
		this.blockingSendTimeoutInMillis = blockingSendTimeoutInMillis;
	}

	public long getBlockingSendTimeoutInMillis() {
		return blockingSendTimeoutInMillis;
	}

	public void setMonitoringPeriodInMillis(long monitoringPeriodInMillis) {
		this.monitoringPeriodInMillis = monitoringPeriodInMillis;
	}

	public long getMonitoringPeriodInMillis() {
		return monitoringPeriodInMillis;
	}

	public void setDistributedUserPropertiesEnabled(boolean distributedUserPropertiesEnabled) {
		this.distributedUserPropertiesEnabled = distributedUserPropertiesEnabled;
	}

	public boolean isDistributedUserPropertiesEnabled() {
		return distributedUserPropertiesEnabled;
	}
}
