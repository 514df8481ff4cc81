/*
 * Builds and supervises the TmaxRequestProcessor workers for one CLH port of a web server.
 * createPool caps the initial count at the connector's CPC count and gives each worker a CPC id.
 * When an XA resource class is configured, each worker announces itself with sendNotify, after
 * recover settles in-doubt transactions if the connector asks for recovery. Workers reach the
 * executor only after these steps. requestProcessors and cpcIds track live workers, so
 * restoreMininumThreads can give new workers unused ids and destroy can terminate them all.
 */
package jeus.servlet.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.TmaxConnector;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ThreadPoolExecutor;

public class TmaxThreadPoolManager extends ThreadPoolManager {
	private final TCPDispatcherConfig dispatcherConfig;
	private final TmaxConnector connector;
	private final int clhId;
	private final int clhPort;
	/* Request processors created by this pool */
	private final Collection<TmaxRequestProcessor> requestProcessors = new Vector<>();
	/* CPC id of each live request processor created by this pool */
	private final Map<GeneralRequestProcessor, Integer> cpcIds = new ConcurrentHashMap<>();

	public TmaxThreadPoolManager(WebContainerManager webContainerMngr, TmaxConnector connector, ConnectionDescriptor desc, int clhId) {
		super(webContainerMngr, desc, makePoolName(desc, clhId, connector.getClhPort(clhId)), true, new ThreadPoolExecutor.DiscardPolicy());

		this.connector = connector;
		this.clhId = clhId;
		this.clhPort = connector.getClhPort(clhId);
		this.dispatcherConfig = connector.getDispatcherConfig();
	}

	/**
	 * For example, listener id L1, CLH id 0, web server address host and port 9999 give
	 * L1-clh0(host:9999).
	 */
	private static String makePoolName(ConnectionDescriptor desc, int clhId, int clhPort) {
		StringBuilder builder = new StringBuilder();
		builder.append(desc.getListenerId()).append("-clh").append(clhId);
		builder.append("(").append(desc.getWebServerAddress()).append(":").append(clhPort).append(")");
		return builder.toString();
	}

	@Override
	public synchronized void createPool() throws ContainerException {
		// The initial count is the smaller of the configured minimum and the CPC count. For
		// example, a minimum of 10 with 4 CPCs gives 4 workers with CPC ids 0 to 3.
		int minThreadNum = threadPoolDescriptor.getMinThreadNum();
		if (minThreadNum > connector.getCpcCount())
			minThreadNum = connector.getCpcCount();

		try {
			// Holds one list of in-doubt Xids per CPC id, read at the same index as the worker, so
			// it needs at least minThreadNum entries.
			Vector xidVector = connector.getXidVector();
			String xaResourceClass = this.connector.getCurrentConnectionDescriptor().getXAResourceClass();
			if (xaResourceClass != null && !xaResourceClass.isEmpty()) {
				if (connector.isRecover()) {
					List<TmaxRequestProcessor> tmaxRequestProcessors = new ArrayList<>();
					for (int i = 0; i < minThreadNum; i++) {
						tmaxRequestProcessors.add(makeTmaxRequestProcessor(i));
					}

					// All workers exist before any recovery, and every recover finishes before any
					// notify. No worker reaches the executor until each pending branch is settled.
					for (int i = 0; i < minThreadNum; i++) {
						Vector xidList = (Vector) xidVector.elementAt(i);
						if (!xidList.isEmpty()) {
							TmaxRequestProcessor tmaxRequestProcessor = tmaxRequestProcessors.get(i);
							tmaxRequestProcessor.recover(xidList);
						}
					}
					for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
						tmaxRequestProcessor.sendNotify();
					}

					for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
						webThreadPoolExecutor.execute(tmaxRequestProcessor);
					}
				} else {
					List<TmaxRequestProcessor> tmaxRequestProcessors = new ArrayList<>();
					for (int i = 0; i < minThreadNum; i++) {
						TmaxRequestProcessor tmaxRequestProcessor = makeTmaxRequestProcessor(i);
						tmaxRequestProcessors.add(tmaxRequestProcessor);
						tmaxRequestProcessor.sendNotify();
					}

					for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
						webThreadPoolExecutor.execute(tmaxRequestProcessor);
					}
				}
			} else {
				List<TmaxRequestProcessor> tmaxRequestProcessors = new ArrayList<>();
				for (int i = 0; i < minThreadNum; i++) {
					tmaxRequestProcessors.add(makeTmaxRequestProcessor(i));
				}

				for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
					webThreadPoolExecutor.execute(tmaxRequestProcessor);
				}
			}
		} catch (Exception e) {
			// Any failure, such as a refused registration or a failed recover, terminates every
			// worker made so far before the exception is wrapped with the pool id.
			destroy();
			throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3058, new Object[] {threadPoolId}), e);
		}
	}

	@Override
	void restoreMininumThreads(int currentPoolSize) {

		// The shortfall is recomputed from the executor. New workers take the lowest CPC ids
		// missing from cpcIds: with ids 0, 1 and 3 in use, two new workers get 2 and then 4.
		int needToIncrease = webThreadPoolExecutor.getCorePoolSize() - webThreadPoolExecutor.getPoolSize();
		if (0 < needToIncrease) {
			List<TmaxRequestProcessor> tmaxRequestProcessors = new ArrayList<>();
			int cpcId = 0;
			for (int i = 0; i < needToIncrease; i++) {
				while (cpcIds.containsValue(cpcId))
					cpcId++;
				tmaxRequestProcessors.add(makeTmaxRequestProcessor(cpcId));
			}

			for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
				webThreadPoolExecutor.execute(tmaxRequestProcessor);
			}
		}
	}

	private TmaxRequestProcessor makeTmaxRequestProcessor(int cpcId) {
		// No socket is opened here; the processor connects on its first createSocket call.
		// Recording it in both collections lets destroy terminate it and keeps its id from being
		// reused until removeRequestProcessor drops it.
		TmaxRequestProcessor tmaxRequestProcessor = newRequestProcessor(null);
		tmaxRequestProcessor.setCpCId(cpcId);
		requestProcessors.add(tmaxRequestProcessor);
		cpcIds.put(tmaxRequestProcessor, cpcId);
		return tmaxRequestProcessor;
	}

	@Override
	public TmaxRequestProcessor newRequestProcessor(final ServletSocket socket) {
		// Every processor connects to this pool's CLH port through the connector shared by the
		// pool.
		return new TmaxRequestProcessor(webContainerMngr, connectionDescriptor, this.dispatcherConfig, this.connector, this.clhPort);
	}

	public TmaxHeader getTmaxHeader() {
		return this.connector.getTmaxHeader();
	}

	public TmaxConnector getConnector() {
		return connector;
	}

	@Override
	public void removeRequestProcessor(GeneralRequestProcessor processor) {
		requestProcessors.remove(processor);
		// Removing the entry frees its CPC id for restoreMininumThreads.
		cpcIds.remove(processor);
	}

	@Override
	public synchronized void destroy() {
		// Holding the Vector's own lock keeps concurrent adds or removals from breaking the
		// iteration.
		synchronized (requestProcessors) {
			for (TmaxRequestProcessor requestProcessor : requestProcessors) {
				requestProcessor.terminate();
			}
		}
		super.destroy();
	}

	public int getClhId(){
		return clhId;
	}
}
