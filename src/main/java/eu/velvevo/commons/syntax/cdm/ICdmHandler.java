package eu.velvevo.commons.syntax.cdm;

/**
 * Handler recevant les événements de parsing d'un CDM.
 */
public interface ICdmHandler {

  /**
   * During parse, each startObject or startArray is matched by exactly one endObject or endArray,
   * as checked by the parser.
   */
  void startObject(CharSequence pName) throws Exception;

  void endObject() throws Exception;

  /**
   * Le nom et la valeur peuvent être des CharSequence mutables réutilisés par le parser : les copier pour les conserver.
   */
  void property(CharSequence pName, CharSequence pValue) throws Exception;

  /** @see #startObject(CharSequence) */
  void startArray(CharSequence pName) throws Exception;

  void endArray() throws Exception;
}
