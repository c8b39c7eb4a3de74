// Stand-in for the Oracle database server: one in-memory H2 database (Oracle mode) per JVM,
// with what H2 lacks (spatial types and functions, XMLQuery, the WCS table function, PL/SQL blocks) translated.
package oracle.jdbc.driver;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.transform.stream.StreamSource;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;
import oracle.xdb.XMLType;
import org.h2.tools.RunScript;

public class Database implements InvocationHandler {
  private static final String URL = "jdbc:h2:mem:sdows;MODE=Oracle;DB_CLOSE_DELAY=-1";
  private static final Pattern XMLQUERY = Pattern.compile(
      "(?is)XMLCast\\s*\\(\\s*XMLQuery\\s*\\(\\s*('(?:[^']|'')*')\\s+PASSING\\s+(.+?)\\s+RETURNING\\s+CONTENT\\s*\\)"
      + "\\s*as\\s+VARCHAR2\\s*\\(\\s*\\d+\\s*\\)\\s*\\)");
  private static final Pattern DESC_COVERAGE =
      Pattern.compile("(?i)TABLE\\s*\\(\\s*MDSYS\\.SDO_WCS_PROCESS\\.descCoverage\\s*\\(\\s*\\?\\s*\\)\\s*\\)");
  private static final Pattern BLOCK = Pattern.compile("(?is)\\s*declare\\b.*?\\bbegin\\b(.*)\\bend\\s*;\\s*");
  private static final Pattern ASSIGN = Pattern.compile("(?s)\\?\\s*:=\\s*(\\w+)");
  private static final Pattern INTO = Pattern.compile("(?is)select\\s+(.*?)\\s+into\\s+(.*?)\\s+from\\s+(.*)");
  private static boolean loaded;
  private static Processor saxon;

  private final Object target;

  private Database(Object target) {
    this.target = target;
  }

  public static synchronized OracleConnection open() throws SQLException {
    Connection c = new org.h2.Driver().connect(URL, new Properties());
    if (!loaded) {
      String createAlias = "CREATE ALIAS ", forMethod = " FOR \"" + Database.class.getName() + ".";
      RunScript.execute(c, new StringReader("CREATE DOMAIN SDO_GEOMETRY AS JAVA_OBJECT; CREATE DOMAIN XMLTYPE AS CLOB;"
          + "CREATE SCHEMA SDO_TUNE;" + createAlias + "SDO_GEOMETRY" + forMethod + "geometry\";"
          + createAlias + "SDO_ELEM_INFO_ARRAY" + forMethod + "elemInfo\";"
          + createAlias + "SDO_ORDINATE_ARRAY" + forMethod + "ordinates\";"
          + createAlias + "SDO_FILTER" + forMethod + "filter\";"
          + createAlias + "SDO_TUNE.EXTENT_OF" + forMethod + "extentOf\";"
          + createAlias + "XMLQUERY_TEXT" + forMethod + "xmlQuery\";"));
      for (String script : new String[] {"/mdsys.sql", "/sample-data.sql"})
        RunScript.execute(c, new InputStreamReader(Database.class.getResourceAsStream(script), StandardCharsets.UTF_8));
      loaded = true;
    }
    return wrap(OracleConnection.class, c);
  }

  private static <T> T wrap(Class<T> type, Object target) {
    InvocationHandler h = target instanceof InvocationHandler ? (InvocationHandler) target : new Database(target);
    return type.cast(Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] {type}, h));
  }

  static String translate(String sql) {
    sql = XMLQUERY.matcher(sql).replaceAll("XMLQUERY_TEXT($1, $2)");
    return DESC_COVERAGE.matcher(sql)
        .replaceAll("MDSYS.WCS_Coverage\\$ WHERE INSTR(',' || ? || ',', ',' || coverageId || ',') > 0");
  }

  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    String name = m.getName();
    if (name.equals("getNUMBER")) {
      BigDecimal d = ((ResultSet) target).getBigDecimal((Integer) args[0]);
      return d == null ? null : new NUMBER(d);
    }
    textOfXMLTypes(args);
    if (args != null && args[0] instanceof String && name.matches("prepare.*|execute.*|addBatch")) {
      if (name.equals("prepareCall") && BLOCK.matcher((String) args[0]).matches())
        return wrap(CallableStatement.class, new Block((Connection) target, (String) args[0]));
      args[0] = translate((String) args[0]);
    }
    Object r;
    try {
      r = m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    Class<?> t = m.getReturnType();
    if (r == null || !(t == ResultSet.class || t == Statement.class || t == PreparedStatement.class
        || t == CallableStatement.class))
      return r;
    return wrap((Class<?>) (t == ResultSet.class ? OracleResultSet.class : t), r);
  }

  private static void textOfXMLTypes(Object[] args) {
    for (int i = 0; args != null && i < args.length; i++)
      if (args[i] instanceof XMLType)
        args[i] = ((XMLType) args[i]).getStringVal();
  }

  /** An anonymous PL/SQL block run statement by statement; "? := var" lines fill the out parameters. */
  private static class Block implements InvocationHandler {
    private final Connection conn;
    private final String sql;
    private final Map<Integer, Object> params = new HashMap<>();

    Block(Connection conn, String sql) {
      this.conn = conn;
      this.sql = sql;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      textOfXMLTypes(args);
      if (name.startsWith("set") && args.length >= 2 && args[0] instanceof Integer)
        params.put((Integer) args[0], args[1]);
      else if (name.equals("execute"))
        run();
      else if (name.equals("getTimestamp") || name.equals("getObject"))
        return params.get(args[0]);
      else if (!name.equals("registerOutParameter") && !name.equals("close"))
        throw new SQLFeatureNotSupportedException(name);
      return name.equals("execute") ? Boolean.FALSE : null;
    }

    private void run() throws SQLException {
      Map<String, Object> vars = new HashMap<>();
      Matcher b = BLOCK.matcher(sql);
      b.matches();
      int next = 1;
      for (String s : b.group(1).split(";")) {
        Matcher a = ASSIGN.matcher(s = s.trim()), into = INTO.matcher(s);
        if (a.matches())
          params.put(next++, vars.get(a.group(1).toLowerCase()));
        if (a.matches() || s.isEmpty())
          continue;
        String[] names = into.matches() ? into.group(2).split(",") : null;
        try (PreparedStatement ps = conn.prepareStatement(names == null ? s
            : "select " + into.group(1) + " from " + into.group(3))) {
          for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++)
            ps.setObject(i, params.get(next++));
          if (names == null) {
            ps.executeUpdate();
            continue;
          }
          try (ResultSet rs = ps.executeQuery()) {
            rs.next();
            for (int i = 0; i < names.length; i++)
              vars.put(names[i].trim().toLowerCase(), rs.getObject(i + 1));
          }
        }
      }
    }
  }

  /**
   * The point argument is ignored, so a geometry given only through the SDO_POINT attribute of
   * Oracle's SDO_GEOMETRY keeps only its element info and ordinates here.
   */
  public static JGeometry geometry(int gtype, Integer srid, Object point, Integer[] elemInfo, Double[] ordinates) {
    int[] e = new int[elemInfo.length];
    double[] o = new double[ordinates.length];
    for (int i = 0; i < e.length; i++) e[i] = elemInfo[i];
    for (int i = 0; i < o.length; i++) o[i] = ordinates[i];
    return new JGeometry(gtype, srid == null ? 0 : srid, e, o);
  }

  public static Integer[] elemInfo(Integer... values) {
    return values;
  }

  public static Double[] ordinates(Double... values) {
    return values;
  }

  /** minx, miny, maxx, maxy of the geometries' ordinates. */
  private static double[] box(double[] box, JGeometry g) {
    int d = Math.max(2, g.getDimensions());
    double[] o = g.getOrdinatesArray();
    for (int i = 0; i + 1 < o.length; i += d) {
      box[0] = Math.min(box[0], o[i]);
      box[1] = Math.min(box[1], o[i + 1]);
      box[2] = Math.max(box[2], o[i]);
      box[3] = Math.max(box[3], o[i + 1]);
    }
    return box;
  }

  private static double[] emptyBox() {
    double inf = Double.POSITIVE_INFINITY;
    return new double[] {inf, inf, -inf, -inf};
  }

  public static String filter(JGeometry a, JGeometry b) {
    if (a == null || b == null)
      return "FALSE";
    double[] x = box(emptyBox(), a), y = box(emptyBox(), b);
    return x[0] <= y[2] && y[0] <= x[2] && x[1] <= y[3] && y[1] <= x[3] ? "TRUE" : "FALSE";
  }

  public static JGeometry extentOf(Connection c, String table, String column) throws SQLException {
    double[] box = emptyBox();
    int srid = 0;
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select " + column + " from " + table)) {
      while (rs.next()) {
        JGeometry g = (JGeometry) rs.getObject(1);
        if (g != null) {
          box(box, g);
          srid = g.getSRID();
        }
      }
    }
    return box[0] > box[2] ? null : new JGeometry(2003, srid, new int[] {1, 1003, 3}, box);
  }

  public static synchronized String xmlQuery(String query, String xml) throws SaxonApiException {
    if (xml == null)
      return null;
    if (saxon == null)
      saxon = new Processor(false);
    XQueryEvaluator e = saxon.newXQueryCompiler().compile(query).load();
    e.setContextItem(saxon.newDocumentBuilder().build(new StreamSource(new StringReader(xml))));
    StringBuilder sb = new StringBuilder();
    for (XdmItem i : e.evaluate())
      sb.append(i.getStringValue());
    return sb.toString();
  }
}
