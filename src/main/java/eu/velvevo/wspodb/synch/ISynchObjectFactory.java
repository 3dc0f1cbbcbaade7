package eu.velvevo.wspodb.synch;

import org.jvnet.fastinfoset.Vocabulary;

/**
 ** Factory pour produire les objets STS depuis le flux de synch
 */
public interface ISynchObjectFactory {

  void initFactory(ISynchEngine pEngine);

  /**
   * Adds the factory's names to pVoc, starting at index pStartIndex.
   */
  void fillVocabulary(Vocabulary pVoc, int pStartIndex);

  ISynchObject createObject(ISynchInput pInput);
}
