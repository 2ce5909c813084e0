/*
 * Holds the monitor service's version string as a public constant.
 */
package drametro.thrift.monitor;

public class MonitorServiceConstants {

  public static final String version = "0.0.1";
}
