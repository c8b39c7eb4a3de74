/*
 * Holds the two version inputs of a GetCapabilities request, the AcceptVersions list and the
 * single version, which VersionNegotiation reads.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;

public class GetCapabilitiesRequest {
  private ArrayList acceptVersions;
  private String version;

  public void setAcceptVersions(ArrayList acceptVersions) {
    this.acceptVersions = acceptVersions;
  }

  public ArrayList getAcceptVersions() {
    return acceptVersions;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }
}
