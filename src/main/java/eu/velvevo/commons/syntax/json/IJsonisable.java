/*
 * Lets an object write its own JSON through a given IJsonSerializer.
 */
package eu.velvevo.commons.syntax.json;

public interface IJsonisable {

  public void writeJson(IJsonSerializer pSerializer) throws Exception;
}
