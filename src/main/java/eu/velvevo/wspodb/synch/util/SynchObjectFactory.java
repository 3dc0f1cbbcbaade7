/*
 * Composite factory that hands each element to the sub-factory registered for its local name with
 * putFactory, and forwards initFactory and fillVocabulary to every sub-factory in registration
 * order.
 */
package eu.velvevo.wspodb.synch.util;

import eu.velvevo.wspodb.synch.ISynchEngine;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchObjectFactory;
import org.jvnet.fastinfoset.Vocabulary;

import java.util.LinkedHashMap;
import java.util.Map;

public class SynchObjectFactory implements ISynchObjectFactory {

  protected Map<String, ISynchObjectFactory> fMap = new LinkedHashMap<>();

  @Override
  public void initFactory(ISynchEngine pEngine) {
    for( ISynchObjectFactory vSubFactory : fMap.values() ) {
      vSubFactory.initFactory(pEngine);
    }
  }

  @Override
  public void fillVocabulary(Vocabulary pVocab, int pVersion) {
    for( ISynchObjectFactory vSubFactory : fMap.values() ) {
      vSubFactory.fillVocabulary(pVocab, pVersion);
    }    
  }

  @Override
  public ISynchObject createObject(ISynchInput pInput) {
    // The lookup uses the input's current local name; a name with no registered factory gets null
    // back and throws a NullPointerException.
    return fMap.get(pInput.getLocalName()).createObject(pInput);
  }

  public void putFactory(String pLocalName, ISynchObjectFactory pFactory) {
    // Registering a name again replaces its factory but keeps its first iteration position, as
    // LinkedHashMap does.
    fMap.put(pLocalName, pFactory);
  }
}
