/**
 * Binds JAXB namespace prefixes for the GetCoverage beans: elements default to the qualified WCS
 * 2.0 namespace, and ows, wcs, xlink, xml, swe, gmlcov and gml get fixed prefixes, with ows mapped
 * to the OWS 2.0 namespace.
 */
@XmlSchema(namespace = "http://www.opengis.net/wcs/2.0", xmlns = {@XmlNs(namespaceURI = "http://www.opengis.net/ows/2.0", prefix = "ows"),
        @XmlNs(namespaceURI = "http://www.opengis.net/wcs/2.0", prefix = "wcs"),
        @XmlNs(namespaceURI = "http://www.w3.org/1999/xlink", prefix = "xlink"),
        @XmlNs(namespaceURI = "http://www.w3.org/2001/xml.xsd", prefix = "xml"),
        @XmlNs(namespaceURI = "http://www.opengis.net/swe/2.0", prefix = "swe"),
        @XmlNs(namespaceURI = "http://www.opengis.net/gmlcov/1.0", prefix = "gmlcov"),
        @XmlNs(namespaceURI = "http://www.opengis.net/gml/3.2", prefix = "gml")}, elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.spatial.wcs.beans.getCoverage;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
