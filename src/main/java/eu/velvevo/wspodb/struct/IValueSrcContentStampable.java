/*
 * Adds root and content stamp accessors to identifiable content values.
 */
package eu.velvevo.wspodb.struct;

public interface IValueSrcContentStampable<T> extends IValueSrcContentId<T> {
  IValueStamp getRootStamp();

  IValueStamp getContentStamp();


}
