/*
 * Contract that decides whether a source node needs a history entry, and that builds the entry for
 * a workspace definition.
 */
package eu.velvevo.wspodb.wsp;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;

public interface IHistoController {

  boolean isHistoEntryWanted(StatelessSrcNode pSrcNode);

  IRecordStruct<IValueSrcContent<?>> newHistoEntry(StatelessSrcNode pSrcNode, OdbWspDefinition pWspDef);
}
