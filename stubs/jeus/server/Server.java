// Stand-in for the host server: its start (main) and a holder of what the start sets up (name, MBean, admin flag, base transport server).
package jeus.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.management.j2ee.J2EEServer;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.server.DomainContext;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;
import jeus.xml.binding.jeusDD.ClientAuthType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ServerSslType;
import jeus.xml.binding.jeusDD.ServerType;

public class Server {
	private static volatile Server instance;
	private static volatile J2EEServer mbeanInstance;

	private final String serverName;
	private volatile boolean adminServer;
	private volatile UnifiedTransportServer baseUnifiedTransportServer;

	public Server(String serverName) {
		this.serverName = serverName;
	}

	public static Server getInstance() {
		return instance;
	}

	public static void setInstance(Server server) {
		instance = server;
	}

	public static J2EEServer getMBeanInstance() {
		return mbeanInstance;
	}

	public static void setMBeanInstance(J2EEServer mbean) {
		mbeanInstance = mbean;
	}

	/** Name of the server MBean, the parent of the engine's MBeans. */
	public static ObjectName getObjectName() {
		J2EEServer mbean = mbeanInstance;
		return mbean == null ? null : mbean.getObjectName();
	}

	public String getServerName() {
		return serverName;
	}

	public boolean isAdminServer() {
		return adminServer;
	}

	public void setAdminServer(boolean adminServer) {
		this.adminServer = adminServer;
	}

	public UnifiedTransportServer getBaseUnifiedTransportServer() {
		return baseUnifiedTransportServer;
	}

	public void setBaseUnifiedTransportServer(UnifiedTransportServer server) {
		this.baseUnifiedTransportServer = server;
	}

	/**
	 * Starts a server: java jeus.server.Server [-graceful] CONFIG_FILE [WEB_MODULE[@VIRTUAL_HOST] ...].
	 * The configuration's folder is the domain's configuration folder; its servlet/ folder holds
	 * webcommon.xml and users.properties. Each web module (an exploded directory or a .war) is
	 * deployed under its file name, on the named virtual hosts if given, for graceful redeployment
	 * with -graceful; Ctrl-C or SIGTERM stops the server.
	 */
	private static final String ENGINE_CLASS = "jeus.servlet.engine.WebContainer";

	public static void main(String[] args) throws Exception {
		int first = args.length > 0 && args[0].equals("-graceful") ? 1 : 0;
		if (args.length < first + 1) {
			System.err.println("usage: jeus.server.Server [-graceful] CONFIG_FILE [WEB_MODULE[@VIRTUAL_HOST] ...]");
			System.exit(2);
		}
		Runnable shutdown = start(new File(args[first]), Arrays.asList(args).subList(first + 1, args.length), first == 1);
		Runtime.getRuntime().addShutdownHook(new Thread(shutdown, "server-shutdown"));
		new CountDownLatch(1).await();
	}

	/** Reads a server configuration file. */
	public static ServerType readConfiguration(File configFile) throws JAXBException {
		return (ServerType) JAXBContext.newInstance(ServerType.class).createUnmarshaller().unmarshal(configFile);
	}

	/** Starts the server and its web modules (graceful: for graceful redeployment); returns the shutdown to run. */
	public static Runnable start(File configFile, List<String> modules, boolean graceful) throws Exception {
		ServerType serverType = readConfiguration(configFile);
		File configDir = configFile.getAbsoluteFile().getParentFile();
		String serverName = serverType.getName() == null ? "server" : serverType.getName();
		String hostName;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			hostName = "localhost";
		}
		JEUSDomainDescriptor domain = new JEUSDomainDescriptor();
		domain.setEnableWebAdmin(serverType.isEnableWebAdmin());
		JeusEnvironment.setCurrent(new DomainContext(domain.getDomainName(), new File(configDir, "servlet").getPath(), false),
				new ServerContext(serverName, serverType.isAdminServer(), hostName));
		setInstance(new Server(serverName));
		getInstance().setAdminServer(serverType.isAdminServer());
		setMBeanInstance(J2EEServer.createMBean(serverName));
		JEUSConfigurationRoot root = JEUSConfigurationRoot.getInstance();
		root.setServerDescriptor(new JEUSServerDescriptor(serverType));
		root.setDomainDescriptor(domain);
		root.setRuntimeDomainDescriptor(domain);
		ConfigurationManagerAgentService.setRootObject(serverType);

		List<UnifiedTransportServer> transports = new ArrayList<>();
		for (ListenerType listener : serverType.getListeners().getListener()) {
			UnifiedTransportServer transport = UnifiedTransportServer.create(listener.getName(),
					listener.getListenAddress(), listener.isSetListenPort() ? listener.getListenPort() : 0,
					listener.isSetSsl() ? sslContext(listener.getSsl(), configDir) : null);
			if (listener.isSetSsl()) {
				ClientAuthType clientAuth = listener.getSsl().getClientAuth();
				transport.getConfig().setClientAuth(clientAuth == ClientAuthType.REQUIRED, clientAuth == ClientAuthType.OPTIONAL);
			}
			transport.start();
			transports.add(transport);
			if (listener.getName().equals(serverType.getListeners().getBase())) {
				getInstance().setBaseUnifiedTransportServer(transport);
			}
		}

		JeusEngine engine = (JeusEngine) Class.forName(ENGINE_CLASS).getDeclaredConstructor().newInstance();
		engine.validateEngine();
		engine.createEngine(Arrays.asList("web-engine", serverType.getListeners().getBase()));
		engine.startEngine();
		for (UnifiedTransportServer transport : transports) {
			System.out.println("listener " + transport.getConfig().getName() + " on port " + transport.getLocalPort());
		}
		DeploymentAdministrator deployer = DeploymentAdministrator.getInstance();
		deployer.registerMBean(configFile);
		for (String module : modules) {
			ApplicationDeploymentDescription description = ApplicationDeploymentDescription.of(module);
			try {
				deployer.deploy(description, graceful);
				System.out.println("deployed " + description.getApplicationId());
			} catch (Exception e) {
				// the engine refused this module: the server goes on with the others
				e.printStackTrace();
				System.out.println("not deployed " + description.getApplicationId());
			}
		}
		return () -> {
			engine.notifyServerShutdown();
			engine.blockNewRequests();
			for (String id : deployer.getApplicationIds()) {
				try {
					deployer.undeploy(id, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			engine.stopEngine(30000);
			engine.destroyEngine();
			for (UnifiedTransportServer transport : transports) {
				try {
					transport.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println("server " + serverName + " stopped");
		};
	}

	private static SSLContext sslContext(ServerSslType ssl, File configDir) throws Exception {
		KeyManagerFactory kmf = null;
		if (ssl.isSetKeyStoreFilePath()) {
			KeyStore keyStore = load(ssl.getKeyStoreFileType(), ssl.getKeyStoreFilePath(), ssl.getKeyStoreFilePassword(), configDir);
			kmf = KeyManagerFactory.getInstance(ssl.isSetKeyManagerFactoryAlgorithmName()
					? ssl.getKeyManagerFactoryAlgorithmName() : KeyManagerFactory.getDefaultAlgorithm());
			String keyPassword = ssl.isSetPrivateKeyPassword() ? ssl.getPrivateKeyPassword() : ssl.getKeyStoreFilePassword();
			kmf.init(keyStore, keyPassword == null ? null : keyPassword.toCharArray());
		}
		TrustManagerFactory tmf = null;
		if (ssl.getTrustStoreFilePath() != null) {
			tmf = TrustManagerFactory.getInstance(ssl.isSetTrustManagerFactoryAlgorithmName()
					? ssl.getTrustManagerFactoryAlgorithmName() : TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(ssl.getTrustStoreFileType(), ssl.getTrustStoreFilePath(), ssl.getTrustStoreFilePassword(), configDir));
		}
		SSLContext context = SSLContext.getInstance(ssl.getSecureProtocolName());
		context.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
		return context;
	}

	private static KeyStore load(String type, String path, String password, File configDir) throws Exception {
		File file = new File(path);
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(file.isAbsolute() ? file : new File(configDir, path))) {
			keyStore.load(in, password == null ? null : password.toCharArray());
		}
		return keyStore;
	}
}
