/*
 * Builds workspace-domain synch objects from input and registers the wspDomain element name in the
 * Fast Infoset vocabulary, for protocol version 1 only; other versions add nothing.
 */
package eu.velvevo.wspodb.synch.domain.wsp;

import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.server.ISSynchEngine;
import eu.velvevo.wspodb.synch.util.ObjectFactoryAbstract;
import org.jvnet.fastinfoset.Vocabulary;

import javax.xml.namespace.QName;

public class WspDomainFactory extends ObjectFactoryAbstract {
  public static final String wspDomain = "wspDomain";

  public static void fillVocab_v1(Vocabulary pVocab) {
    pVocab.elements.add(new QName(wspDomain));
  }

  @Override
  public void fillVocabulary(Vocabulary pVocab, int pVersion) {
    if (pVersion == 1) {
      fillVocab_v1(pVocab);
    }
  }

  @Override
  public ISynchObject createObject(ISynchInput pInput) {
    String vWspCd = pInput.getAttributeValue("", "objId");
    // The engine's kind picks the side: a server engine gets WspDomainS and any other engine gets
    // WspDomainC. Both are keyed by the objId attribute read from the input.
    if(fSynchEngine instanceof ISSynchEngine) {
      return new WspDomainS(vWspCd, getOdbWspProvider());
    } else {
      return new WspDomainC(vWspCd, getOdbWspProvider());
    }
  }

}
