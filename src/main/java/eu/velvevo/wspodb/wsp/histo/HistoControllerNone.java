/*
 * Turns history off: no snapshot is ever wanted, and newHistoEntry returns null instead of a
 * record, so neither a purge nor a copy happens.
 */
package eu.velvevo.wspodb.wsp.histo;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.IHistoController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Impl de {@link IHistoController} qui ne gère pas l'historique (pas d'écriture histo).
 */
public class HistoControllerNone implements IHistoController {

   @Override
   public boolean isHistoEntryWanted(StatelessSrcNode pSrc) {
      return false;
   }

   @Override
   public IRecordStruct<IValueSrcContent<?>> newHistoEntry(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef) {
      return null;
   }
   
}
