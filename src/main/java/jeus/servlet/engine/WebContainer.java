package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusEngine;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.WebModuleDeployerFactory;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.engine.descriptor.WebContainerJaxbHelper;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.valve.Pipeline;
import jeus.servlet.valve.PipelineImpl;
import jeus.servlet.valve.WebContainerBasicValve;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ThreadPoolThreadFactory;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * A WebContainer is the implementation class of the web container service. A WebContainer processes http
 * requests using the servlet/jsp implementations of the web applications that are installed on this server.
 */
public class WebContainer implements JeusEngine {
	/**
	 * the logger
	 */
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

	/**
	 * Set by validateEngine and kept even if validation then fails. getInstance returns null
	 * before the first call.
	 */
	private static WebContainer webContainer;

	private static final String WEB_CONTAINER_DEFAULTS_PROPERTY_FILE = "META-INF/web-container-defaults.properties";

	/**
	 * a flag showing whether or not this container is started.
	 */
	private final AtomicBoolean started = new AtomicBoolean();

	/**
	 * a flag showing whether or not this container is validated.
	 */
	private final AtomicBoolean validated = new AtomicBoolean();

	/**
	 * decide whether listeners can stop or not.
	 */
	private boolean canStopListeners;

	/**
	 * manages container-level information
	 */
	private WebContainerManager containerManager;

	/**
	 * Static and shared by every instance. createEngine relies on validateEngine having set it.
	 */
	private static WebContainerDescriptor desc;

	private Pipeline pipeline = new PipelineImpl();

	/** 
	 * used to process timeouts for asynchronous request processing
	 */
	private ScheduledThreadPoolExecutor asyncTimeoutProcessorPool;
	
	private int defaultOutputBufferSize;
	private static final int DEFAULT_OUTPUT_BUFFER_SIZE = 8192;

	/** 
	 *  default http version
	 */
	private String defaultHttpVersion;

	private byte[] _100ContinueByteArray;

	/**
	 * Loaded from the defaults file before the send buffer size is clamped against it.
	 */
	int maxDefaultBufferSize;




	/**
	 * Constructor
	 */
	public WebContainer() {
	}

	/**
	 * returns the current WebContainer instance
	 */
	public static WebContainer getInstance() {
		return webContainer;
	}

	/**
	 * returns the WebContainerManager that manages container-level information.
	 */
	public WebContainerManager getContainerManager() {
		return containerManager;
	}

	public ScheduledThreadPoolExecutor getAsyncTimeoutProcessorPool() {
		return asyncTimeoutProcessorPool;
	}

	///////////////////////// JeusEngine interface implementation //////////////////
	
	/**
	 * validates the WebContainer
	 */
	public void validateEngine() throws ContainerException {
		// Returns at once after a successful validation. A failed one leaves the flag false, so
		// the next call retries.
		if (validated.get()) {
			return;
		}
		webContainer = this;
		SecurityCommonService.loginCodeSubjectWithRuntimeException();
		try {
			// Must run first, because it sets maxDefaultBufferSize, which the clamp below uses.
			getContainerDefaultPropertyFile();
			Socket socket = new Socket();
			// Follows an unconnected socket's send buffer, raised to at least 8192 and then
			// capped. For example, 4096 becomes 8192, and 212992 becomes 65536 if the cap is
			// 65536. A cap below 8192 is never applied, because the minimum is checked first.
			defaultOutputBufferSize = socket.getSendBufferSize();
			if(defaultOutputBufferSize < DEFAULT_OUTPUT_BUFFER_SIZE) {
				defaultOutputBufferSize = DEFAULT_OUTPUT_BUFFER_SIZE;
			} else if(defaultOutputBufferSize > maxDefaultBufferSize) {
				defaultOutputBufferSize = maxDefaultBufferSize;
			}
			if(logger.isLoggable(JeusMessage_WebContainer0._1003_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1003_LEVEL, JeusMessage_WebContainer0._1003, socket.getSendBufferSize(), defaultOutputBufferSize);
			}
			IOUtil.closeSilently(socket);

			// A missing ISO-8859-1 charset is only logged and does not stop validation.
			try {
				"test".getBytes("ISO-8859-1"); //$NON-NLS-1$
			} catch(UnsupportedEncodingException e) {
				if(logger.isLoggable(JeusMessage_WebContainer0._1006_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1006_LEVEL, JeusMessage_WebContainer0._1006, e);
				}
			}
			
			ServerType serverType = JEUSConfigurationRoot.getInstance().getServerDescriptor().getServerType();
			desc = WebContainerJaxbHelper.convertJaxbToDescriptor(serverType);

			SessionClusterDescriptor sessionClusterDescriptor = JEUSConfigurationRoot.getInstance().getDomainDescriptor()
				.getSessionClusterDescriptor();
			desc.setStickyRoutingConfig(sessionClusterDescriptor.getStickyEncodingRule());
			validated.compareAndSet(false, true);
		} catch (Throwable e) {
			throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1004), e);
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	/**
	 * loads the container defaults from the bundled property file.
	 */
	private void getContainerDefaultPropertyFile() throws IOException {
		// If the file is not on the class path, the stream is null and Properties.load throws,
		// which validateEngine wraps.
		InputStream stream = this.getClass().getClassLoader().getResourceAsStream(WEB_CONTAINER_DEFAULTS_PROPERTY_FILE);
		try {
			Properties properties = new Properties();
			properties.load(stream);
			
			defaultHttpVersion = (String) properties.get("HTTP_VERSION");
			
			StringBuilder builder = new StringBuilder(30);
			// For example, "HTTP/1.1" gives "HTTP/1.1 100 Continue\r\n\r\n", encoded in the
			// platform charset.
			builder.append(defaultHttpVersion).append(" 100 Continue").append("\r\n\r\n");
			_100ContinueByteArray = builder.toString().getBytes();
			maxDefaultBufferSize = Integer.parseInt((String) properties.get("MAX_DEFAULT_OUTPUT_BUFFER_SIZE"));
			
		} finally {
			IOUtil.closeSilently(stream);
		}
	}

	/**
	 * creates the WebContainer
	 */
	public void createEngine(List<String> servletPath) throws ContainerException
	{
		SecurityCommonService.loginCodeSubjectWithRuntimeException();
		try {
			if (!validated.get())
				validateEngine();
			assert desc != null;
			
			containerManager = new WebContainerManager(servletPath, desc);
			PropertyUtil.setContainerProperties(containerManager.getContainerProperties());
			// create asynchronous request processor pool
			int asyncTimeoutMinThreads = desc.getAsyncTimeoutMinThreads();
			// A configured minimum of 0 is raised to 1, so the pool keeps at least one core
			// thread.
			if (asyncTimeoutMinThreads == 0) asyncTimeoutMinThreads = 1;
			asyncTimeoutProcessorPool = new ScheduledThreadPoolExecutor(asyncTimeoutMinThreads, new ThreadPoolThreadFactory("AsyncTimeoutWork", true));
			// Cancelled timeout tasks leave the queue immediately instead of waiting out their
			// delay.
			asyncTimeoutProcessorPool.setRemoveOnCancelPolicy(true);

			containerManager.startContainer();

			DeploymentAdministrator.getInstance().setWebModuleDeployerFactory(new WebModuleDeployerFactory());
			// Replaces any pipeline given through setPipeline.
			pipeline = desc.getPipeline();
		} catch (Throwable t) {
			// Tears down whatever was created. A ContainerException is rethrown unchanged, and
			// anything else is wrapped.
			destroyEngine();
			if (t instanceof ContainerException) {
				throw (ContainerException)t;
			} else {
				throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1005), t);
			}
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see jeus.server.JeusEngine#startEngine()
	 */
	public void startEngine() throws Exception
	{
		// Does nothing before createEngine has made containerManager. The compareAndSet starts the
		// listeners only once.
		if (containerManager != null && started.compareAndSet(false, true)) {
			containerManager.startWebListeners();
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see jeus.server.JeusEngine#notifyServerShutdown()
	 */
	public void notifyServerShutdown() {
		// Until this is called, blockNewRequests and stopEngine leave the listeners running.
		canStopListeners = true;
	}

	/*
	 * (non-Javadoc)
	 * @see jeus.server.JeusEngine#blockNewRequests()
	 */
	public void blockNewRequests() {
		if (canStopListeners) {
			containerManager.blockNewRequests();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see jeus.server.JeusEngine#stopEngine(long)
	 */
	public long stopEngine(final long shutdownTimeout) {
		long remainedShutdownTimeout = shutdownTimeout;

		// Returns the part of the timeout left after the listeners stop, or the full timeout if
		// nothing was stopped.
		if (containerManager != null && canStopListeners) {
			remainedShutdownTimeout = containerManager.stopWebListeners(shutdownTimeout);
			if (asyncTimeoutProcessorPool !=null) {
				// Pending async timeout tasks are dropped, not run.
				asyncTimeoutProcessorPool.shutdownNow();
			}
			started.compareAndSet(true, false);
		}
		
		return remainedShutdownTimeout;
	}
	

	/**
	 * destroys the WebContainer
	 */
	public void destroyEngine(){
		if (containerManager != null) {
			containerManager.shutdown();
		}
	}

	/**
	 * return the default socket send buffer size.
	 * 
	 * @return default socket send buffer size.
	 */
	public int getSocketSendBufferSize() {
		return defaultOutputBufferSize;
	}

	/**
	 * returns if container is running or not
	 */
	public boolean isRunning() throws Exception
	{
		return started.get();
	}

	/**
	 * return default http version such as 'HTTP/1.1'.
	 * 
	 * @return default http version.
	 */
	public String getDefaultHttpVersion() {
		return defaultHttpVersion;
	}

	public byte[] get_100ContinueByteArray() {
		return _100ContinueByteArray;
	}

	/** 
	 * initialize pipeline. that is, set the basic valve of this pipeline.
	 */
	public void initPipeline() {
		WebContainerBasicValve valve = new WebContainerBasicValve();
		valve.setPipeline(pipeline);
		pipeline.setBasic(valve);
		valve.init();
	}

	/** 
	 * to support pipeline injection(usually for test case)
	 * 
	 * @param pipeline
	 */
	public void setPipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	/** 
	 * return pipeline of this container.
	 * 
	 * @return the pipeline of this container.
	 */
	public Pipeline getPipeline() {
		return pipeline;
	}
}
