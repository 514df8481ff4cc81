package jeus.servlet.engine.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The custom header fields the engine adds to every response, in the configured order. A field
 * configured more than once keeps all its values.
 */
public class ResponseHeaderDescriptor implements Serializable {
  private final Map<String, List<String>> customHeaders = new LinkedHashMap<>();

  public void addCustomHeaderField(String name, String value) {
    if (name == null || value == null) {
      return;
    }
    customHeaders.computeIfAbsent(name.trim(), k -> new ArrayList<>()).add(value);
  }

  public Map<String, List<String>> getCustomHeaders() {
    return customHeaders;
  }
}
