/*
 * Serializable settings for client connection pools: maximum active connections (default 1) and
 * the per-method call timeout (default 3000).
 */
package drametro.thrift.spring;

import java.io.Serializable;

public class ConnectionPoolConfig implements Serializable {

  /**
   * Used by ClientBean when no pool config bean exists. It is one shared instance, so its setters
   * affect every client using it.
   */
  public static final ConnectionPoolConfig DEFAULT_CONNECTION_POOL_CONFIG = new ConnectionPoolConfig();

  private String id;

  private int maxActive = 1;

  /**
   * Used for any method without an entry in ClientBean's per-method timeout overrides.
   */
  private int methodTimeout = 3000;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public int getMaxActive() {
    return maxActive;
  }

  public void setMaxActive(int maxActive) {
    this.maxActive = maxActive;
  }

  public int getMethodTimeout() {
    return methodTimeout;
  }

  public void setMethodTimeout(int methodTimeout) {
    this.methodTimeout = methodTimeout;
  }

}
