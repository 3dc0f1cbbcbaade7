/*
 * Merges the SAX ContentHandler with Fast Infoset's primitive-type and restricted-alphabet
 * handlers, so that one object can receive every kind of event used to build a response.
 */
package eu.velvevo.wspodb.synch.server;

import org.jvnet.fastinfoset.sax.PrimitiveTypeContentHandler;
import org.jvnet.fastinfoset.sax.RestrictedAlphabetContentHandler;

import org.xml.sax.ContentHandler;

public interface ISSynchResponseBuilder extends ContentHandler, PrimitiveTypeContentHandler, RestrictedAlphabetContentHandler {

}
