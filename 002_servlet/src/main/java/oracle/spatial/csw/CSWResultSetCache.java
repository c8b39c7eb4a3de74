package oracle.spatial.csw;

public class CSWResultSetCache {
}
