/*
 * Registers the blob element in the Fast Infoset vocabulary for protocol version 1 only.
 * createObject builds no object and returns null.
 */
package eu.velvevo.wspodb.synch.entity.blob;

import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.util.ObjectFactoryAbstract;
import org.jvnet.fastinfoset.Vocabulary;

public class BlobEntityFactory extends ObjectFactoryAbstract {

  @Override
  public void fillVocabulary(Vocabulary pVocab, int pVersion) {
    if(pVersion == 1) {
      BlobEntityVocab.fill_v1(pVocab);
    }
  }

  @Override
  public ISynchObject createObject(ISynchInput pInput) {
    return null;
  }

}
