/*
 * JavaBean holding a message, a name and an update time, each exposed through a getter and setter
 * pair.
 */
package oracle.spatial.ws.servlet;

import java.util.Date;

public class LastMessageBean {
  private String message, name;
  private Date updated;

  public String getMessage() { return message; }
  public void setMessage(String message) { this.message = message; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public Date getUpdated() { return updated; }
  public void setUpdated(Date updated) { this.updated = updated; }
}
