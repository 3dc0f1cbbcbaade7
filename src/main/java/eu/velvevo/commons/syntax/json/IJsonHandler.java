/*
 * Declares callbacks for JSON events: object and array bounds, keys, and scalar values of each
 * JSON kind.
 */
package eu.velvevo.commons.syntax.json;

public interface IJsonHandler {

  void startObject();

  void endObject();

  void startArray();

  void endArray();

  void setKey(CharSequence pKey);

  void setString(CharSequence pString);

  void setNumber(double pNumber);

  void setBoolean(boolean pBoolean);

  void setNull();
}
