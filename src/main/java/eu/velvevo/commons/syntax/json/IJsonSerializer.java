package eu.velvevo.commons.syntax.json;

import java.util.Collection;
import java.util.Map;

/**
 * Every write method returns an IJsonSerializer so calls can be chained.
 */
public interface IJsonSerializer {
  
  public IJsonSerializer startObject() throws Exception;
  
  public IJsonSerializer startArray() throws Exception;

  public IJsonSerializer endObject() throws Exception;

  public IJsonSerializer endArray() throws Exception;

  public IJsonSerializer key(CharSequence pKey) throws Exception;
  
  public IJsonSerializer valString(Object pValue) throws Exception;
  
  public IJsonSerializer valStringOrNull(Object pValue) throws Exception;
  
  /**
   * Démarre la valeur d'un string, qui sera ultérieurement fermé par {@link #valStringEnd()}
   */
  public IJsonSerializer valStringStart() throws Exception;
  
  /**
   * Ajoute des caractères à une valeur d'un string
   */
  public IJsonSerializer valStringPush(CharSequence pChars) throws Exception;
  
  /**
   * Ferme la valeur d'un string
   */
  public IJsonSerializer valStringEnd() throws Exception;
  
  public IJsonSerializer valNull() throws Exception;
  
  public IJsonSerializer valBoolean(boolean pValue) throws Exception;
  
  /**
   * Overloads for double, int, long and Number are chosen by the static type of the argument at
   * compile time.
   */
  public IJsonSerializer valNumber(double pValue) throws Exception;
  
  public IJsonSerializer valNumber(int pValue) throws Exception;
  
  public IJsonSerializer valNumber(long pValue) throws Exception;
  
  public IJsonSerializer valNumber(Number pValue) throws Exception;
  
  public IJsonSerializer valArray(Object[] pArray) throws Exception;
  
  public IJsonSerializer valArray(Collection<?> pCollection) throws Exception;
  
  public IJsonSerializer valObject(Map<?,?> pMap) throws Exception;
  
  public IJsonSerializer val(Object pValue) throws Exception;
  
  public Appendable getAppendable();
  
  
  /**
   * Reports the setting changed by setRestrictASCIIChars.
   */
  public boolean isRestrictASCIIChars();
  
  /**
   * Défini si la sortie doit se restreindre aux caractères ASCII.
   * @param pRestrictASCIIChars
   */
  public void setRestrictASCIIChars(boolean pRestrictASCIIChars);
}
