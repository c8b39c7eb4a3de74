/*
 * Bean holding coordinates, an IP address and an update time, each set through a setter.
 */
package oracle.spatial.ws.servlet;

import java.util.Date;

public class LastLocationBean {
  private String coords, ipAddress;
  private Date updated;

  public void setCoords(String coords) { this.coords = coords; }
  public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
  public void setUpdated(Date updated) { this.updated = updated; }
}
