// Stand-in for the host's deployment administrator: deploys, redeploys and undeploys stand-alone web modules through the deployer factory the web engine registers.
package jeus.deploy.deployer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

import jeus.deploy.JeusDeploymentException;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.management.JMXUtility;
import jeus.management.j2ee.DeploymentContext;
import jeus.server.Server;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.util.server.config.ConfigurationChange;

public class DeploymentAdministrator implements DeploymentAdministratorMBean {
	private static final DeploymentAdministrator INSTANCE = new DeploymentAdministrator();

	private volatile ModuleDeployerFactory webModuleDeployerFactory;
	private final File workDirectory = new File(System.getProperty("java.io.tmpdir"), "deploy-work");
	/** The version in service of each application, by application id. */
	private final Map<String, ModuleDeployer> deployers = new LinkedHashMap<>();
	/** Old versions still serving after a graceful redeployment. */
	private final Set<ModuleDeployer> retiring = ConcurrentHashMap.newKeySet();
	private final Map<String, Integer> versions = new HashMap<>();
	/** The server's configuration file, read again by applyConfiguration. */
	private volatile File configFile;

	public static DeploymentAdministrator getInstance() {
		return INSTANCE;
	}

	public void setWebModuleDeployerFactory(ModuleDeployerFactory factory) {
		this.webModuleDeployerFactory = factory;
	}

	/**
	 * Registers this administrator on the platform MBeanServer; applyConfiguration reads configFile.
	 * A failed operation throws an exception of the JDK carrying the failure's messages, as a
	 * client has none of the server's exception classes.
	 */
	public void registerMBean(File configFile) throws JMException {
		this.configFile = configFile;
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		mbs.registerMBean(new StandardMBean(this, DeploymentAdministratorMBean.class) {
			@Override
			public Object invoke(String operation, Object[] params, String[] signature) throws MBeanException, ReflectionException {
				try {
					return super.invoke(operation, params, signature);
				} catch (MBeanException | RuntimeException e) {
					StringBuilder messages = new StringBuilder();
					for (Throwable cause = e instanceof MBeanException ? e.getCause() : e; cause != null; cause = cause.getCause()) {
						messages.append(messages.length() == 0 ? "" : "; caused by ").append(cause);
					}
					throw new MBeanException(new Exception(messages.toString()), messages.toString());
				}
			}
		}, new ObjectName(mbs.getDefaultDomain() + ":type=DeploymentAdministrator"));
	}

	@Override
	public String deploy(String module, boolean graceful) throws Exception {
		ApplicationDeploymentDescription description = ApplicationDeploymentDescription.of(module);
		deploy(description, graceful);
		return description.getApplicationId();
	}

	@Override
	public String[] applyConfiguration() throws Exception {
		List<String> lines = new ArrayList<>();
		for (ConfigurationChange change : ConfigurationManagerAgentService.applyChanges(Server.readConfiguration(configFile)).values()) {
			describe(change, "", lines);
		}
		return lines.toArray(new String[0]);
	}

	/** A change and, indented below it, the changes of its parts. */
	private static void describe(ConfigurationChange change, String indent, List<String> lines) {
		lines.add(indent + change);
		for (ConfigurationChange child : change.getChildren()) {
			describe(child, indent + "  ", lines);
		}
	}

	/** Where archives are extracted and deployments keep their generated files. */
	public File getWorkDirectory() {
		return workDirectory;
	}

	/**
	 * Deploys and starts a web module given as an exploded directory or a .war file.
	 * @param graceful whether later redeployments keep this version serving until it can go
	 */
	public synchronized ModuleDeployer deploy(ApplicationDeploymentDescription description, boolean graceful) throws Exception {
		String id = description.getApplicationId();
		if (deployers.containsKey(id)) {
			throw new JeusDeploymentException(id + " is already deployed");
		}
		// a graceful version carries an application index, which its session ids are told apart by
		String index = graceful ? String.valueOf(versions.merge(id, 1, Integer::sum)) : null;
		ModuleDeployer deployer = create(description, index, graceful, DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NONE);
		deployers.put(id, deployer);
		return deployer;
	}

	/**
	 * Deploys the application anew from its path. When it was deployed gracefully, the new version
	 * takes over the requests and the old one serves on until nothing holds it; otherwise the old
	 * one is undeployed first.
	 */
	@Override
	public synchronized void redeploy(String applicationId) throws Exception {
		ModuleDeployer old = getRequired(applicationId);
		ApplicationDeploymentDescription description = old.getApplicationDeploymentDescription();
		boolean graceful = old.getGracefulRedeploymentInformation().isGracefulRedeploymentSupported();
		if (!graceful) {
			undeploy(applicationId, 0);
			deploy(description, false);
			return;
		}
		String index = String.valueOf(versions.merge(applicationId, 1, Integer::sum));
		ModuleDeployer deployer = create(description, index, true, DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NEW);
		retiring.add(old);
		deployers.put(applicationId, deployer);
	}

	/** Undeploys the application, old versions still serving included. */
	@Override
	public synchronized void undeploy(String applicationId, long gracefulTimeMillis) throws Exception {
		ModuleDeployer deployer = getRequired(applicationId);
		deployers.remove(applicationId);
		for (ModuleDeployer old : new ArrayList<>(retiring)) {
			if (applicationId.equals(old.getApplicationID())) {
				if (old.getGracefulUndeployerWorkItem() != null) {
					old.getGracefulUndeployerWorkItem().cancel();
				}
				old.undeploy(0);
				retired(old);
			}
		}
		try {
			deployer.undeploy(gracefulTimeMillis);
		} finally {
			destroyMBean(deployer);
		}
	}

	public synchronized ModuleDeployer getDeployer(String applicationId) {
		return deployers.get(applicationId);
	}

	public synchronized List<String> getApplicationIds() {
		return new ArrayList<>(deployers.keySet());
	}

	/** Called when an old version has been undeployed after a graceful redeployment. */
	void retired(ModuleDeployer old) {
		if (retiring.remove(old)) {
			destroyMBean(old);
		}
	}

	private ModuleDeployer getRequired(String applicationId) throws JeusDeploymentException {
		ModuleDeployer deployer = deployers.get(applicationId);
		if (deployer == null) {
			throw new JeusDeploymentException(applicationId + " is not deployed");
		}
		return deployer;
	}

	private ModuleDeployer create(ApplicationDeploymentDescription description, String index, boolean graceful,
			DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS status) throws Exception {
		ModuleDeployerFactory factory = webModuleDeployerFactory;
		if (factory == null) {
			throw new JeusDeploymentException("no web engine is running");
		}
		String id = description.getApplicationId();
		ModuleDeployer deployer = factory.createModuleDeployer(JMXUtility.toMbeanName(index == null ? id : id + "_" + index),
				Server.getObjectName());
		try {
			deployer.initialize(description, null, new GracefulRedeploymentInformation(graceful));
			deployer.setApplicationIndex(index);
			deployer.getDeploymentContext().setGracefulRedeploymentStatus(status);
			deployer.setDeploymentRootArchive(openRoot(deployer, new File(description.getApplicationPath())));
			deployer.distribute();
			deployer.start();
			return deployer;
		} catch (Exception e) {
			if (deployer.isDeployed) {
				deployer.undeploy(0);
			}
			destroyMBean(deployer);
			throw e;
		}
	}

	/** An exploded directory as it is; an archive file extracted into the deployment's work directory. */
	private static FileArchive openRoot(ModuleDeployer deployer, File path) throws IOException {
		if (path.isDirectory()) {
			return FileArchiveFactory.openArchiveStatic(path);
		}
		File target = new File(deployer.getDeploymentWorkDirectory(), "exploded");
		String root = target.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(path)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				File file = new File(target, entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					throw new IOException(path + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		return FileArchiveFactory.createArchiveStatic(target.getPath());
	}

	private static void destroyMBean(ModuleDeployer deployer) {
		if (deployer.getJ2EEDeployedObject() != null) {
			deployer.getJ2EEDeployedObject().destroyMBean();
		}
	}
}
