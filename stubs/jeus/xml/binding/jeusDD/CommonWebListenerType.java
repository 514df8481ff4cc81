// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class CommonWebListenerType {
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "output-buffer-size")
    protected Integer outputBufferSize;
    @XmlElement(name = "postdata-read-timeout", defaultValue = "30000")
    protected Integer postdataReadTimeout;
    @XmlElement(name = "max-post-size", defaultValue = "-1")
    protected Long maxPostSize;
    @XmlElement(name = "max-parameter-count", defaultValue = "-1")
    protected Integer maxParameterCount;
    @XmlElement(name = "max-header-count", defaultValue = "-1")
    protected Integer maxHeaderCount;
    @XmlElement(name = "max-header-size", defaultValue = "-1")
    protected Integer maxHeaderSize;
    @XmlElement(name = "max-querystring-size", defaultValue = "-1")
    protected Integer maxQuerystringSize;
    @XmlElement(name = "connection-type")
    protected WebConnectionType connectionType;

    public String getName() { return name; }
    public Integer getOutputBufferSize() { return outputBufferSize; }
    public Integer getPostdataReadTimeout() { return postdataReadTimeout == null ? 30000 : postdataReadTimeout; }
    public Long getMaxPostSize() { return maxPostSize == null ? -1L : maxPostSize; }
    public Integer getMaxParameterCount() { return maxParameterCount == null ? -1 : maxParameterCount; }
    public Integer getMaxHeaderCount() { return maxHeaderCount == null ? -1 : maxHeaderCount; }
    public Integer getMaxHeaderSize() { return maxHeaderSize == null ? -1 : maxHeaderSize; }
    public Integer getMaxQuerystringSize() { return maxQuerystringSize == null ? -1 : maxQuerystringSize; }
    public WebConnectionType getConnectionType() { return connectionType; }
}
