package oracle.spatial.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The program's logger: messages at or above the level set by WSProperties.setLogProperties
 * (LOG_LEVEL in WSConfig.xml) go to standard error. Levels: 1 finest, 3 debug, 4 info, 5 warn,
 * 6 error, 7 fatal; getLevel() &lt;= 3 means debug output is on.
 */
public class Logger {

  public static final int FINEST = 1, DEBUG = 3, INFO = 4, WARN = 5, ERROR = 6, FATAL = 7;
  private static final String[] NAMES = {"", "FINEST", "", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

  private static int level = INFO;
  private final String name;

  private Logger(String name) {
    this.name = name;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public static void setLevel(int newLevel) {
    level = newLevel;
  }

  public int getLevel() {
    return level;
  }

  public void finest(Object msg) { log(FINEST, msg); }
  public void debug(Object msg) { log(DEBUG, msg); }
  public void info(Object msg) { log(INFO, msg); }
  public void warn(Object msg) { log(WARN, msg); }
  public void error(Object msg) { log(ERROR, msg); }
  public void fatal(Object msg) { log(FATAL, msg); }

  private void log(int msgLevel, Object msg) {
    if (msgLevel < level)
      return;
    if (msg instanceof Throwable) {
      StringWriter sw = new StringWriter();
      ((Throwable) msg).printStackTrace(new PrintWriter(sw));
      msg = sw;
    }
    System.err.println(NAMES[msgLevel] + " " + name + ": " + msg);
  }
}
