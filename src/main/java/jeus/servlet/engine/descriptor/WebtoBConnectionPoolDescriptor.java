package jeus.servlet.engine.descriptor;

import java.io.Serializable;

/**
 * The connection pool of a WebtoB connector: how many connections it keeps to the web server.
 */
public class WebtoBConnectionPoolDescriptor implements Serializable {
  private int size = 1;

  public int getSize() {
    return size;
  }

  /**
   * At least one connection.
   */
  public void setSize(int size) {
    this.size = Math.max(size, 1);
  }
}
