// Stand-in for the maker's JDBC driver: its NUMBER value.
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER {
  private final BigDecimal value;

  public NUMBER(BigDecimal value) {
    this.value = value;
  }

  public int intValue() {
    return value.intValue();
  }
}
