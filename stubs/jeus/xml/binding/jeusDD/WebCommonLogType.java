// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebCommonLogType {
    @XmlElement(name = "level", defaultValue = "INFO")
    protected String level;
    @XmlElement(name = "use-parent-handlers", defaultValue = "false")
    protected Boolean useParentHandlers;
    @XmlElement(name = "filter-class")
    protected String filterClass;
    @XmlElement(name = "formatter-pattern")
    protected String formatterPattern;
    @XmlElement(name = "handler")
    protected HandlerType handler;

    // A null level reads as "INFO", even when the element is absent. JAXB's defaultValue fills
    // only an element that is present but empty.
    public String getLevel() { return level == null ? "INFO" : level; }
    public void setLevel(String value) { level = value; }
    public Boolean getUseParentHandlers() { return useParentHandlers == null ? false : useParentHandlers; }
    public void setUseParentHandlers(Boolean value) { useParentHandlers = value; }
    public String getFilterClass() { return filterClass; }
    public String getFormatterPattern() { return formatterPattern; }
    public HandlerType getHandler() { return handler; }
}
