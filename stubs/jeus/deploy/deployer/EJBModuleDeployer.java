// Stand-in for the host's EJB module deployer: the EJB container is not rebuilt, so an embedded EJB module holds its settings and has no beans.
package jeus.deploy.deployer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.DescriptorConstants;
import jeus.management.j2ee.EJBModule;
import jeus.xml.binding.j2ee.Persistence;

public class EJBModuleDeployer extends ModuleDeployer {
	private final List<AbstractArchive> otherRootArchives = new ArrayList<>();
	private ClassLoader classLoader;
	private boolean webMetadataComplete;
	private ServletContext servletContext;
	private ModuleDeployer ownerDeployer;
	private Map<String, Persistence> persistenceUnits;
	private NamingEnvironment namingEnvironment;
	private List<?> roleMapping;

	public EJBModuleDeployer(EJBModule mbean) {
		super(mbean);
	}

	public void setDeploymentPlanWithXML(String modulePath) throws IOException {
		setJ2EEDDString(new jeus.deploy.io.WebDeploymentDescriptorFile(DescriptorConstants.WEB_INF, "ejb-jar.xml")
				.getDescriptorString(modulePath));
	}

	public void addAnotherRootArchive(AbstractArchive archive) {
		otherRootArchives.add(archive);
	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setWebMetadataComplete(boolean webMetadataComplete) {
		this.webMetadataComplete = webMetadataComplete;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void setOwnerDeployer(ModuleDeployer ownerDeployer) {
		this.ownerDeployer = ownerDeployer;
	}

	public void setPersistenceUnits(Map<String, Persistence> persistenceUnits) {
		this.persistenceUnits = persistenceUnits;
	}

	public void setNamingEnvironment(NamingEnvironment namingEnvironment) {
		this.namingEnvironment = namingEnvironment;
	}

	public void setRoleMappingFromWebDD(List<?> roleMapping) {
		this.roleMapping = roleMapping;
	}

	/** No beans are ever found without an EJB container. */
	public boolean containsBeans() {
		return false;
	}

	public String getBeanJndiName(String beanName, String beanInterface, Boolean isRemote) {
		return null;
	}

	public void waitUntilCompleteCall(long timeoutMillis) throws InterruptedException {
	}

	@Override
	public void distribute1() throws JeusDeploymentException {
		isDeployed = true;
	}

	@Override
	public void preDistribute2() {
	}

	@Override
	public void postDistribute2() {
		state = ApplicationState.DISTRIBUTED;
	}

	@Override
	public void doStart() {
		state = ApplicationState.RUNNING;
	}

	@Override
	protected void postStart() {
	}

	@Override
	protected void preStop() {
	}

	public void undistribute() throws Exception {
		doUndistribute(true, 0);
	}

	public void doUndistribute(boolean byUserRequest, long gracefulTimeout) throws Exception {
		isDeployed = false;
		state = ApplicationState.INSTALLED;
	}

	@Override
	protected void undeployInternal(long gracefulTimeMillis) throws Exception {
		doUndistribute(true, gracefulTimeMillis);
	}

	@Override
	protected void createDeploymentPlanApplier(AbstractDeployer deployer) {
	}

	@Override
	protected void processSpecificPreparation() {
	}

	@Override
	public JeusModuleType getModuleType() {
		return JeusModuleType.EJB;
	}

	@Override
	public boolean isOldUndeployable(boolean[] sessionExists) {
		return true;
	}

	@Override
	protected void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer) {
	}

	@Override
	public void registerGracefulUndeployerToHttpSessionListener(GracefulUndeployer gracefulUndeployer) {
	}
}
