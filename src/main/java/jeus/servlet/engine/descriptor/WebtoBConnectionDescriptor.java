package jeus.servlet.engine.descriptor;

import jeus.servlet.deployment.descriptor.DescriptorException;

/**
 * Connection descriptor for a WebtoB connection.
 */
public class WebtoBConnectionDescriptor extends ConnectionDescriptor {
	/**
	 * A string used to distinguish WebToB servers. 
	 */
	private String registrationId;

	/** The number of HTH Ports needed for WebToB. */
	private int hthCount = 1;

	/** WebToB Home */
	private String webtobHome;

	/** IPC Base Port of WebToB */
	private int webtobIpcbaseport = -1;
	
	/** TLS settings */
	private String trustStoreFilePath;
	/**
	 * The passwords are stored exactly as passed, with no check or transformation.
	 */
	private String trustStorePassword;
	private String trustStoreFileType;
	private String keyStoreFilePath;
	private String keyStorePassword;
	private String privateKeyPassword;
	private String keyStoreFileType;
	private String secureProtocol;
	private String keyManagerFactoryAlgorithm;
	private String trustManagerFactoryAlgorithm;
	/**
	 * Both socket buffer sizes stay 0 until set. No range is enforced here.
	 */
	private int socketSendBufferSize;
	private int socketReceiveBufferSize;
	
	private boolean useDomainSocket;
	
	private boolean useCloudAddress;
	
	/**
	 * Only setBackExist changes this flag, and it only ever sets it to true.
	 */
	private boolean backupExist;
	
	/** wjp version */
	private int wjpVersion;
	
	/** connection pool descriptor */
	private WebtoBConnectionPoolDescriptor connectionPoolDescriptor;
	
	/**
	 * A string used to distinguish WebToB servers.
	 * @param id id to be set
	 */
	public void setRegistrationId(String id) {
		registrationId = id;
	}

	/**
	 * ID used to distinguish the WebToB server.
	 * @return ID value of WebToB server
	 */
	public String getRegistrationId() {
		return registrationId;
	}

	/**
	 * The number of HTH Ports needed for WebToB.
	 * @param ports the hth count to be set
	 */
	public void setHthCount(int ports) {
		// No range check is made. The default of 1 applies until this is called.
		hthCount = ports;
	}

	/** Returns the number of HTH ports required by WebToB. */
	public int getHthCount() {
		return hthCount;
	}

	/**
	 * WebToB Home
	 * @param value the webtob home to set
	 */
	public void setWebtobHome(String value) {
		webtobHome = value;
	}

	/**
	 * Returns the installation location (HOME directory) of WebToB.
	 * @return the WebToB home directory
	 */
	public String getWebtobHome() {
		return webtobHome;
	}

	/**
	 * Sets the IPCBASEPORT value of WebToB.
	 *
	 * @param port the value to set
	 */
	public void setWebtobIpcbaseport(int port) {
		webtobIpcbaseport = port;
	}

	/**
	 * Gets the IPCBASEPORT value of WebToB.
	 * @return the port value or -1 if not set
	 */
	public int getWebtobIpcbasePort() {
		return webtobIpcbaseport;
	}

	/**
	 * The path goes through WebContainerDescriptor.findWebEngineConfigurationFile. The stored
	 * value is therefore an existing path, with a relative name looked up under the server's own
	 * servlet directory first. A missing file throws DescriptorException and leaves the previous
	 * value in place.
	 */
	public void setTrustStoreFilePath(String trustStoreFilePath) throws DescriptorException {
		this.trustStoreFilePath = WebContainerDescriptor.findWebEngineConfigurationFile(trustStoreFilePath);
	}

	public String getTrustStoreFilePath() {
		return trustStoreFilePath;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStoreFileType(String trustStoreFileType) {
		this.trustStoreFileType = trustStoreFileType;
	}

	public String getTrustStoreFileType() {
		return trustStoreFileType;
	}

	/**
	 * Same resolution and failure rule as setTrustStoreFilePath.
	 */
	public void setKeyStoreFilePath(String keyStoreFilePath) throws DescriptorException {
		this.keyStoreFilePath = WebContainerDescriptor.findWebEngineConfigurationFile(keyStoreFilePath);
	}

	public String getKeyStoreFilePath() {
		return keyStoreFilePath;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setPrivateKeyPassword(String privateKeyPassword) {
		this.privateKeyPassword = privateKeyPassword;
	}

	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}

	public void setKeyStoreFileType(String keyStoreFileType) {
		this.keyStoreFileType = keyStoreFileType;
	}

	public String getKeyStoreFileType() {
		return keyStoreFileType;
	}

	public void setSecureProtocol(String secureProtocol) {
		this.secureProtocol = secureProtocol;
	}

	public String getSecureProtocol() {
		return secureProtocol;
	}

	public void setKeyManagerFactoryAlgorithm(String keyManagerFactoryAlgorithm) {
		this.keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;
	}

	public String getKeyManagerFactoryAlgorithm() {
		return keyManagerFactoryAlgorithm;
	}

	public void setTrustManagerFactoryAlgorithm(String trustManagerFactoryAlgorithm) {
		this.trustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;
	}

	public String getTrustManagerFactoryAlgorithm() {
		return trustManagerFactoryAlgorithm;
	}

	public int getSocketSendBufferSize() {
		return socketSendBufferSize;
	}

	public void setSocketSendBufferSize(int socketSendBufferSize) {
		this.socketSendBufferSize = socketSendBufferSize;
	}

	public int getSocketReceiveBufferSize() {
		return socketReceiveBufferSize;
	}

	public void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
		this.socketReceiveBufferSize = socketReceiveBufferSize;
	}

	public void setUseDomainSocket(boolean value) {
		useDomainSocket = value;
	}
	
	public boolean isUseDomainSocket() {
		return useDomainSocket;
	}
	
	public void setUseCloudAddress(boolean value) {
		useCloudAddress = value;
	}
	
	public boolean isUseCloudAddress() {
	    return useCloudAddress;
	}

	/**
	 * This is a one-way flag: there is no way to reset backupExist to false.
	 */
	public void setBackExist() {
		backupExist = true;
	}

	public boolean isBackupExist() {
		return backupExist;
	}

	public void setWjpVersion(int wjpVersion) {
		this.wjpVersion = wjpVersion;
	}

	public int getWjpVersion() {
		return wjpVersion;
	}

	public void setConnectionPoolDescriptor(WebtoBConnectionPoolDescriptor connectionPoolDescriptor) {
		this.connectionPoolDescriptor = connectionPoolDescriptor;
	}

	public WebtoBConnectionPoolDescriptor getConnectionPoolDescriptor() {
		return connectionPoolDescriptor;
	}

	/**
	 * Always true for WebtoB connections, independent of any field in this descriptor.
	 */
	@Override
	public boolean isUpgradeSupported() {
		return true;
	}
}
