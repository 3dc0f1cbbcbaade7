/*
 * Callback contract with one method called when a reverse link is added, which receives a link
 * value, and one called when it is removed, which receives the link.
 */
package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

public interface IReverseLinkListener {

  public void onReverseLinkAdded(IRecordStruct<IValue<?>> pLinker2, IValueLink pValueLink);

  public void onReverseLinkRemoved(IRecordStruct<IValue<?>> pLinker2, ILink pLink);

}
