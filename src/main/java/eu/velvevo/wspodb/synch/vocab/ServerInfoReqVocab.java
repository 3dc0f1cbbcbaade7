/*
 * Adds the serverInfoReq element name to a Fast Infoset vocabulary for protocol version 1.
 */
package eu.velvevo.wspodb.synch.vocab;

import org.jvnet.fastinfoset.Vocabulary;

import javax.xml.namespace.QName;

public class ServerInfoReqVocab {
  public static final String serverInfoReq = "serverInfoReq";

  public static void fill_v1(Vocabulary pVocab) {
    pVocab.elements.add(new QName(serverInfoReq));
  }
}
