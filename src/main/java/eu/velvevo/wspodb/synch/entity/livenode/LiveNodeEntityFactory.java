/*
 * Registers the live-node vocabulary and builds a live-node entity from the objId, srcUri and
 * wspCd attributes of the current element, choosing the server class when the engine is an
 * ISSynchEngine and the client class otherwise.
 */
package eu.velvevo.wspodb.synch.entity.livenode;

import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.server.ISSynchEngine;
import eu.velvevo.wspodb.synch.util.ObjectFactoryAbstract;
import org.jvnet.fastinfoset.Vocabulary;

public class LiveNodeEntityFactory extends ObjectFactoryAbstract {
  @Override
  public void fillVocabulary(Vocabulary pVocab, int pVersion) {
    // Other versions add nothing to the vocabulary.
    if(pVersion == 1) {
      LiveNodeEntityDatas.fillVocab_v1(pVocab);
    }
  }
  
  @Override
  public ISynchObject createObject(ISynchInput pInput) {
    String vScId = pInput.getAttributeValue("", "objId");
    String vSrcUri = pInput.getAttributeValue("", LiveNodeEntityDatas.srcUri);
    String vWspCd = pInput.getAttributeValue("", LiveNodeEntityDatas.wspCd);
    if(fSynchEngine instanceof ISSynchEngine) {
      return new LiveNodeEntityS(vScId, vWspCd, vSrcUri, getOdbWspProvider());
    } else {
      return new LiveNodeEntityC(vScId, vWspCd, vSrcUri, getOdbWspProvider());
    }
  }
}
