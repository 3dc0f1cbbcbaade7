/*
 * Value type combining title and description with blob metadata and a stamp.
 */
package eu.velvevo.wspodb.struct;

import eu.velvevo.orient.manager.blob.IValueBlob;

public interface IValueWsp extends IValueTitle, IValueDescription {

  IValueBlob getWspMeta();

  IValueStamp getStamp();

}
