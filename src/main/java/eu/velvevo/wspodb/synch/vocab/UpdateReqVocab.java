/*
 * Adds the updateReq element name to a Fast Infoset vocabulary for protocol version 1.
 */
package eu.velvevo.wspodb.synch.vocab;

import org.jvnet.fastinfoset.Vocabulary;

import javax.xml.namespace.QName;

public class UpdateReqVocab {
  public static final String updateReq = "updateReq";

  public static void fill_v1(Vocabulary pVocab) {
    pVocab.elements.add(new QName(updateReq));
  }

}
