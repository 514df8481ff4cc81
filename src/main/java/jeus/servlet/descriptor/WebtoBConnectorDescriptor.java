/*
 * Holds the settings of one WebtoB connector as a mutable bean that configuration code fills
 * through setters and connector code reads back through getters. Most setters store their value
 * unchanged. The key and trust store paths are instead resolved through WebContainerDescriptor
 * when set. Compression MIME types are lowercased into a fresh list. A descriptor can point to a
 * backup server descriptor of the same type and carry its own thread pool descriptor.
 */
package jeus.servlet.descriptor;

import java.util.ArrayList;
import java.util.List;

import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.util.StringUtil;

/**
 * This class is the descriptor of a WebtoB connector.
 */
public class WebtoBConnectorDescriptor extends ConnectorDescriptor {
    private String registrationId;
    private int wjpVersion;
    /**
     * Starts at 1, so a descriptor whose setter is never called reports one.
     */
    private int hthCount = 1;
    private String webtobHome;
    /**
     * Stays -1 until setWebtobIpcbaseport is called, and the getter returns that -1 unchanged.
     */
    private int webtobIpcbaseport = -1;
    private String trustStoreFilePath;
    private String trustStorePassword;
    private String trustStoreFileType;
    private String keyStoreFilePath;
    private String keyStorePassword;
    private String privateKeyPassword;
    private String keyStoreFileType;
    private String secureProtocol;
    private String keyManagerFactoryAlgorithm;
    private String trustManagerFactoryAlgorithm;
    private int socketSendBufferSize;
    private int socketReceiveBufferSize;
    private boolean useDomainSocket;
    private boolean useCloudAddress;
    /**
     * Starts false and can only be switched on through setBackExist; no method turns it back off.
     */
    private boolean backupExist;
    private int maxNonChunkedCompressSize;
    private List<String> compressMimeTypeList;
    /**
     * Stored with the WebtoB type, but getBackupServerDescriptor hands it out as a
     * ConnectionDescriptor.
     */
    private WebtoBConnectorDescriptor backupServerDesc;
    private ThreadPoolDescriptor threadPoolDescriptor;
    /**
     * Defaults to true, unlike the other boolean flags here, which start false.
     */
    private boolean requestPrefetch=true;

    public void setRegistrationId(String id) {
        this.registrationId = id;
    }

    public String getRegistrationId() {
        return this.registrationId;
    }

    public void setWjpVersion(int wjpVersion) {
        this.wjpVersion = wjpVersion;
    }

    public int getWjpVersion() {
        return this.wjpVersion;
    }

    public void setHthCount(int ports) {
        this.hthCount = ports;
    }

    public int getHthCount() {
        return this.hthCount;
    }

    public void setWebtobHome(String value) {
        this.webtobHome = value;
    }

    public String getWebtobHome() {
        return this.webtobHome;
    }

    public void setWebtobIpcbaseport(int port) {
        this.webtobIpcbaseport = port;
    }

    public int getWebtobIpcbasePort() {
        return this.webtobIpcbaseport;
    }
    
    /**
     * The argument is resolved by findWebEngineConfigurationFile before it is stored. If that
     * lookup throws DescriptorException, the assignment never runs and the earlier path is kept.
     */
    public void setTrustStoreFilePath(String trustStoreFilePath) throws DescriptorException {
        this.trustStoreFilePath = WebContainerDescriptor.findWebEngineConfigurationFile(trustStoreFilePath);
    }

    public String getTrustStoreFilePath() {
        return this.trustStoreFilePath;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getTrustStorePassword() {
        return this.trustStorePassword;
    }

    public void setTrustStoreFileType(String trustStoreFileType) {
        this.trustStoreFileType = trustStoreFileType;
    }

    public String getTrustStoreFileType() {
        return this.trustStoreFileType;
    }

    /**
     * Resolved the same way as the trust store path; a failed lookup leaves the previous key store
     * path in place.
     */
    public void setKeyStoreFilePath(String keyStoreFilePath) throws DescriptorException {
        this.keyStoreFilePath = WebContainerDescriptor.findWebEngineConfigurationFile(keyStoreFilePath);
    }

    public String getKeyStoreFilePath() {
        return this.keyStoreFilePath;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStorePassword() {
        return this.keyStorePassword;
    }

    public void setPrivateKeyPassword(String privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }

    public String getPrivateKeyPassword() {
        return this.privateKeyPassword;
    }

    public void setKeyStoreFileType(String keyStoreFileType) {
        this.keyStoreFileType = keyStoreFileType;
    }

    public String getKeyStoreFileType() {
        return this.keyStoreFileType;
    }

    public void setSecureProtocol(String secureProtocol) {
        this.secureProtocol = secureProtocol;
    }

    public String getSecureProtocol() {
        return this.secureProtocol;
    }

    public void setKeyManagerFactoryAlgorithm(String keyManagerFactoryAlgorithm) {
        this.keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;
    }

    public String getKeyManagerFactoryAlgorithm() {
        return this.keyManagerFactoryAlgorithm;
    }

    public void setTrustManagerFactoryAlgorithm(String trustManagerFactoryAlgorithm) {
        this.trustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;
    }

    public String getTrustManagerFactoryAlgorithm() {
        return this.trustManagerFactoryAlgorithm;
    }
    
    /**
     * Returns 0 when the setter was never called, the int default.
     */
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

    /**
     * Overrides ConnectorDescriptor so that this connector always reports upgrade support,
     * whatever else is configured.
     */
    @Override
    public boolean isUpgradeSupported() {
        return true;
    }

    public void setUseDomainSocket(boolean value) {
        this.useDomainSocket = value;
    }

    public boolean isUseDomainSocket() {
        return this.useDomainSocket;
    }

    public void setUseCloudAddress(boolean value) {
        this.useCloudAddress = value;
    }

    public boolean isUseCloudAddress() {
        return this.useCloudAddress;
    }
    
    /**
     * One-way switch: each call sets the flag to true and none can clear it.
     */
    public void setBackExist() {
        this.backupExist = true;
    }
    
    public boolean isBackupExist() {
        return backupExist;
    }
    
    /**
     * Copies each entry into a new list, lowercased with StringUtil.toLowerCase; for example
     * ["Text/HTML"] is stored as ["text/html"]. The caller's list is not kept, so changes made to
     * it later don't show up here. A null argument fails with NullPointerException at the loop.
     */
    public void setCompressMimeTypeList(List<String> compressMimeTypeList) {
        List<String> toLowerCaseCompressMimeTypeList = new ArrayList<>();
        for(String compressMimeType : compressMimeTypeList){
	        toLowerCaseCompressMimeTypeList.add(StringUtil.toLowerCase(compressMimeType));
       }
        this.compressMimeTypeList= toLowerCaseCompressMimeTypeList;
    }

    /**
     * Returns the stored list itself, or null if the setter was never called.
     */
    public List<String> getCompressMimeTypeList() {
        return this.compressMimeTypeList;
    }
    
    public int getMaxNonChunkedCompressSize(){
    	return this.maxNonChunkedCompressSize;
    }
    
    public void setMaxNonChunkedCompressSize(int maxNonChunkedCompressSize){
    	this.maxNonChunkedCompressSize = maxNonChunkedCompressSize;
    }
    
    public void setBackupServerDescriptor(WebtoBConnectorDescriptor desc)
    {
        this.backupServerDesc = desc;
    }
    
    /**
     * Returns the same object given to setBackupServerDescriptor, or null if none was set.
     */
    public ConnectionDescriptor getBackupServerDescriptor()
    {
        return this.backupServerDesc;
    }
    
    public void setThreadPoolDescriptor(ThreadPoolDescriptor threadPoolDescriptor)
    {
        this.threadPoolDescriptor = threadPoolDescriptor;
    }
    
    public ThreadPoolDescriptor getThreadPoolDescriptor()
    {
        return this.threadPoolDescriptor;
    }
    
    public boolean getRequestPrefetch() { 
    	return this.requestPrefetch; 
    }
    
    public void setRequestPrefetch(boolean value) { 
    	this.requestPrefetch =value; 
    }
   
}
