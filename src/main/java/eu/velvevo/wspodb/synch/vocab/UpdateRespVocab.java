/*
 * Adds the version 1 update-response element names, updateResp and endDomainUpdate, to a Fast
 * Infoset vocabulary; CommonVocab.fillAll_v1 calls it.
 */
package eu.velvevo.wspodb.synch.vocab;

import org.jvnet.fastinfoset.Vocabulary;

import javax.xml.namespace.QName;

public class UpdateRespVocab {
  public static final String updateResp = "updateResp";
  public static final String endDomainUpdate = "endDomainUpdate";

  public static void fill_v1(Vocabulary pVocab) {
    pVocab.elements.add(new QName(updateResp));
    pVocab.elements.add(new QName(endDomainUpdate));
  }

}
