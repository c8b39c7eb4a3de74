package oracle.spatial.csw;

import java.util.Hashtable;

import oracle.xml.parser.v2.XMLDocument;

/** The records already answered: record id -> record document. */
public class CSWResultSetCache extends Hashtable<String, XMLDocument> {
}
