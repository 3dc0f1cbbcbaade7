/*
 * Declares a readable and writable description string for a value.
 */
package eu.velvevo.wspodb.struct;

public interface IValueDescription {

  String getDescription();

  void setDescription(String pDescription);

}
