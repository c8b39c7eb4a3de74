/*
 * Chooses between WFS 1.1.0 and 1.0.0 for a GetCapabilities request, or throws
 * VersionNegotiationFailedException naming the parameter that failed.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.VersionNegotiationFailedException;
import oracle.spatial.ws.cache.CacheManager;

public class VersionNegotiation {
  private static boolean supported(Object version) {
    // Calling equals on the literals makes a null or non-String version simply unsupported.
    return "1.1.0".equals(version) || "1.0.0".equals(version);
  }

  public static String negotiateVersion(OracleConnection conn, GetCapabilitiesRequest request, Object unused1,
                                        CacheManager cacheMgr, Object unused2) throws OWSException {
    ArrayList accept = request.getAcceptVersions();
    // A non-empty AcceptVersions list takes precedence over the version field. Its first supported
    // entry wins in the client's order, so [2.0.0, 1.0.0, 1.1.0] gives 1.0.0. If no entry is
    // supported, the version field is never consulted.
    if (accept != null && !accept.isEmpty()) {
      for (Object version : accept)
        if (supported(version))
          return (String) version;
      throw new VersionNegotiationFailedException("None of the AcceptVersions " + accept +
          " is supported by this server (1.1.0, 1.0.0)", "AcceptVersions", "VersionNegotiation.negotiateVersion", null);
    }
    // Without AcceptVersions, the version field must itself be supported, so a null version fails.
    if (supported(request.getVersion()))
      return request.getVersion();
    throw new VersionNegotiationFailedException("Version " + request.getVersion() +
        " is not supported by this server (1.1.0, 1.0.0)", "version", "VersionNegotiation.negotiateVersion", null);
  }
}
