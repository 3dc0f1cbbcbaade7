package eu.velvevo.wspodb.synch.server;

import eu.velvevo.xml.fastinfoset.sax.PrimitiveTypeContentHandler;
import eu.velvevo.xml.fastinfoset.sax.RestrictedAlphabetContentHandler;

import org.xml.sax.ContentHandler;

/**
 * Marker type that combines a SAX content handler with the typed-content extensions.
 */
public interface ISSynchResponseBuilder extends ContentHandler, PrimitiveTypeContentHandler, RestrictedAlphabetContentHandler {

}
