// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebtobSecureType {
    @XmlElement(name = "key-store-file-path")
    protected String keyStoreFilePath;
    @XmlElement(name = "key-store-file-password")
    protected String keyStoreFilePassword;
    @XmlElement(name = "key-store-file-type", defaultValue = "PKCS12")
    protected String keyStoreFileType;
    @XmlElement(name = "private-key-password")
    protected String privateKeyPassword;
    @XmlElement(name = "trust-store-file-path")
    protected String trustStoreFilePath;
    @XmlElement(name = "trust-store-file-password")
    protected String trustStoreFilePassword;
    @XmlElement(name = "trust-store-file-type", defaultValue = "PKCS12")
    protected String trustStoreFileType;
    @XmlElement(name = "secure-protocol-name", defaultValue = "TLS")
    protected String secureProtocolName;
    @XmlElement(name = "key-manager-factory-algorithm-name")
    protected String keyManagerFactoryAlgorithmName;
    @XmlElement(name = "trust-manager-factory-algorithm-name")
    protected String trustManagerFactoryAlgorithmName;

    public String getKeyStoreFilePath() { return keyStoreFilePath; }
    public boolean isSetKeyStoreFilePath() { return keyStoreFilePath != null; }
    public String getKeyStoreFilePassword() { return keyStoreFilePassword; }
    public boolean isSetKeyStoreFilePassword() { return keyStoreFilePassword != null; }
    public String getKeyStoreFileType() { return keyStoreFileType == null ? "PKCS12" : keyStoreFileType; }
    public boolean isSetKeyStoreFileType() { return keyStoreFileType != null; }
    public String getPrivateKeyPassword() { return privateKeyPassword; }
    public boolean isSetPrivateKeyPassword() { return privateKeyPassword != null; }
    public String getTrustStoreFilePath() { return trustStoreFilePath; }
    public String getTrustStoreFilePassword() { return trustStoreFilePassword; }
    public String getTrustStoreFileType() { return trustStoreFileType == null ? "PKCS12" : trustStoreFileType; }
    public boolean isSetTrustStoreFileType() { return trustStoreFileType != null; }
    public String getSecureProtocolName() { return secureProtocolName == null ? "TLS" : secureProtocolName; }
    public boolean isSetSecureProtocolName() { return secureProtocolName != null; }
    public String getKeyManagerFactoryAlgorithmName() { return keyManagerFactoryAlgorithmName; }
    public boolean isSetKeyManagerFactoryAlgorithmName() { return keyManagerFactoryAlgorithmName != null; }
    public String getTrustManagerFactoryAlgorithmName() { return trustManagerFactoryAlgorithmName; }
    public boolean isSetTrustManagerFactoryAlgorithmName() { return trustManagerFactoryAlgorithmName != null; }
}
