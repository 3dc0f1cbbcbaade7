/*
 * Merges the fragment SAX handler with Fast Infoset's primitive-type content handler into one
 * request-handler type.
 */
package eu.velvevo.wspodb.synch.server;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import org.jvnet.fastinfoset.sax.PrimitiveTypeContentHandler;

public interface ISSynchRequestHandler extends IFragmentSaxHandler, PrimitiveTypeContentHandler {

}
