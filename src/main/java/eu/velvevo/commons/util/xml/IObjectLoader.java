/*
 * Fragment handler whose getLoadedObject returns the O built from what it parsed.
 */
package eu.velvevo.commons.util.xml;

public interface IObjectLoader<O> extends IFragmentSaxHandler {

  public O getLoadedObject();
}
