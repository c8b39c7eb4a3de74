// Stand-in for Oracle's XML parser library: a top-level element declaration of a schema.
package oracle.xml.parser.schema;

public class XSDElement {
  private final String name;

  XSDElement(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
