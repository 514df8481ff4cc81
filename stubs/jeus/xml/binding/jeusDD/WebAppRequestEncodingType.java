// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebAppRequestEncodingType extends RequestEncodingType {
    @XmlElement(name = "url-mapping")
    protected List<RequestURLMappingEncodingType> urlMapping;

    public List<RequestURLMappingEncodingType> getUrlMapping() { if (urlMapping == null) urlMapping = new ArrayList<>(); return urlMapping; }
}
