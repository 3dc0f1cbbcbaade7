/*
 * Decides, per write to a source node, whether a history snapshot is wanted, and builds that
 * snapshot as a new record. isHistoEntryWanted first purges the stored chain once its entry count
 * passes fGcThreshold: it rebuilds the chain as EntryHisto nodes from the live HISTO_ROOT link,
 * runs every configured collector on it in order, then resets the count. newHistoEntry copies the
 * live content and moves its history metadata onto the new record.
 */
package eu.velvevo.wspodb.wsp.histo;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoMeta;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.wsp.IHistoController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Impl de {@link IHistoController} gérée par de la conf.<br>
 * Chargé par {@link HistoControllerLoader}.
 */
public class HistoController implements IHistoController {

   protected boolean fOnUserChange = true;
   protected int fMinEllapseTime = 0;
   /**
    * A negative value disables purging; 0 makes isHistoEntryWanted return false unless the user
    * changed.
    */
   protected int fGcThreshold = 40;
   protected List<GcEntriesAbstract> fGcs = new ArrayList<GcEntriesAbstract>();
   
   /**
    * Appends to fGcs rather than replacing it, so a second call doubles the pipeline. Defaults:
    * nearest-thinning of same-user runs down to 12, oldest-first trimming of user-change entries
    * down to 30, then nearest-thinning of entries flagged 1 down to 50.
    */
   public HistoController initDefault() {
      fOnUserChange = true;
      fMinEllapseTime = 0;
      fGcThreshold = 40;
      fGcs.add(new GcEntriesNearest(GcEntriesAbstract.FILTER_STANDARD, 12));
      fGcs.add(new GcEntriesOldest(GcEntriesAbstract.FILTER_ONUSERCHANGE, 30));
      fGcs.add(new GcEntriesNearest(new GcEntriesAbstract.FilterFlag((byte) 1), 50));
      return this;
   }
   
   @Override
   @SuppressWarnings("unchecked")   
   public boolean isHistoEntryWanted(StatelessSrcNode pSrc) {
      // Purge éventuelle
      IValueSrcContent<?> vWritableSrc = pSrc.getWritableValue(true);
      ValueHistoRoot vHistoRoot = vWritableSrc.getExtension(WspOdbTypes.HISTO_ROOT);
      if(fGcThreshold >= 0 && vHistoRoot != null && vHistoRoot.getCountEntries() > fGcThreshold) {
         IValueLink vLinkOlder = vHistoRoot.getOlderEntry();
         if(vLinkOlder != null) {
            // Il y a des entrées
                        
            EntryHisto vYoungestEntry = null;
            EntryHisto vYoungerEntry = null;
            
            IRecordStruct<IValueSrcContent<?>> vEntryRec = vLinkOlder.getLinked();
            // Stops at the chain's end or at the first non-persistent record; each node takes the
            // previous one as younger neighbour, so the first record read becomes the youngest.
            while(vEntryRec != null && vEntryRec.getIdentity().isPersistent()) {
               vYoungerEntry = new EntryHisto(vWritableSrc, vEntryRec, vYoungerEntry);
               if(vYoungestEntry == null){
                  vYoungestEntry = vYoungerEntry;
               }
               vLinkOlder = vEntryRec.getValue().getExtension(WspOdbTypes.LINK_OLDER_HISTO);
               vEntryRec = (vLinkOlder != null) ? vLinkOlder.getLinked() : null;               
            }
                                             
            for(GcEntriesAbstract vGc:fGcs) {
               vYoungestEntry = vGc.gcEntries(vYoungestEntry);
               // A null youngest means no nodes remain, so later collectors are skipped.
               if(vYoungestEntry == null) {
                  break;
               }
            }
            
            vHistoRoot.setCountEntries(0);
         }
      }
      
      // A different account always wants an entry; otherwise threshold 0 refuses, and so does a
      // change younger than fMinEllapseTime ms. Example: fMinEllapseTime 60000 with the last
      // change 30000 ms ago gives false.
      if(fOnUserChange && !ThreadUser.getUser().getAccount().equals(vWritableSrc.getLastUser())) {
         return true;
      }
      if(fGcThreshold == 0) {
         return false;
      }
      if(fMinEllapseTime > 0 && ((System.currentTimeMillis() - vWritableSrc.getLastModif()) < fMinEllapseTime)) {
         return false;
      }      
      return true;
   }

   @Override
   public IRecordStruct<IValueSrcContent<?>> newHistoEntry(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef) {      
      IValueSrcContent<?> vValueLiveSrc = pLiveSrc.getWritableValue(true);
      IRecordStruct<IValueSrcContent<?>> vHistoRecord = vValueLiveSrc.getDb().newRecord("histo"); 
      // The snapshot keeps the author and time of the state it preserves.
      IValueSrcContent vValueHistoSrc = new ValueSrcContent("", vHistoRecord);       
      vValueHistoSrc.setContentStatus(1);
      vValueHistoSrc.getOrCreateContent().writeFrom(vValueLiveSrc.getContent(), false);
      vValueHistoSrc.setLastUser(vValueLiveSrc.getLastUser());
      vValueHistoSrc.setLastModif(vValueLiveSrc.getLastModif());
      vHistoRecord.setValue(vValueHistoSrc);  


      // History metadata moves from the live content to the snapshot, so the next snapshot starts
      // unflagged unless metadata is set again. No chain link is set here.
      ValueHistoMeta vMeta = vValueLiveSrc.getExtension(WspOdbTypes.HISTO_META);
      if(vMeta != null) {         
         vValueHistoSrc.getOrCreateExtension(WspOdbTypes.HISTO_META).copyFrom(vMeta, IValue.CopyObjective.forDuplicate);
         vValueLiveSrc.deleteExtension(WspOdbTypes.HISTO_META);
      }

      return vHistoRecord;
   }   

}
