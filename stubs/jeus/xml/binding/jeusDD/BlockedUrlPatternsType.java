// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class BlockedUrlPatternsType {
    @XmlElement(name = "deny-last-space-character", defaultValue = "true")
    protected Boolean denyLastSpaceCharacter;
    @XmlElement(name = "deny-null-character", defaultValue = "true")
    protected Boolean denyNullCharacter;
    @XmlElement(name = "encoded-pattern")
    protected List<String> encodedPattern;
    @XmlElement(name = "decoded-pattern")
    protected List<String> decodedPattern;

    public Boolean getDenyLastSpaceCharacter() { return denyLastSpaceCharacter == null ? true : denyLastSpaceCharacter; }
    public boolean isSetDenyLastSpaceCharacter() { return denyLastSpaceCharacter != null; }
    public Boolean getDenyNullCharacter() { return denyNullCharacter == null ? true : denyNullCharacter; }
    public boolean isSetDenyNullCharacter() { return denyNullCharacter != null; }
    public List<String> getEncodedPattern() { if (encodedPattern == null) encodedPattern = new ArrayList<>(); return encodedPattern; }
    public boolean isSetEncodedPattern() { return encodedPattern != null && !encodedPattern.isEmpty(); }
    public List<String> getDecodedPattern() { if (decodedPattern == null) decodedPattern = new ArrayList<>(); return decodedPattern; }
    public boolean isSetDecodedPattern() { return decodedPattern != null && !decodedPattern.isEmpty(); }
}
