/*
 * Holds one node of a doubly linked, in-memory view of a source's history chain, ordered from
 * youngest to oldest, each node wrapping a stored history record and the live content it belongs
 * to. Nodes built youngest first get linked both ways, because each constructor registers itself
 * as the older neighbour of the node passed in. deleteEntry splices a node out of both this view
 * and the stored links, and the collectors read flags, users and neighbours from nodes to choose
 * what to delete.
 */
package eu.velvevo.wspodb.wsp.histo;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoMeta;

public class EntryHisto {
      
   /**
    * Live content shared by every node of one chain; its HISTO_ROOT extension holds the link to
    * the youngest stored entry.
    */
   protected IValueSrcContent<?> fLive;
   protected IRecordStruct<IValueSrcContent<?>> fRecord;   
   protected EntryHisto fYounger;
   protected EntryHisto fOlder;

   
   public EntryHisto(IValueSrcContent<?> pLive, IRecordStruct<IValueSrcContent<?>> pRecord, EntryHisto pYounger) {      
      fLive = pLive;
      fRecord = pRecord;
      fYounger = pYounger;
      if(fYounger != null) {
         fYounger.initOlder(this);
      }
   }
   
   protected void initOlder(EntryHisto pOlder) {
      fOlder = pOlder;
   }
   
   public IRecordStruct<IValueSrcContent<?>> getRecord() {
      return fRecord;
   }
   
   public IValueSrcContent<?> getSrcContent() {
      return fRecord.getValue();
   }
   
   public byte getHistoFlag() {
      ValueHistoMeta vMeta = fRecord.getValue().getExtension(WspOdbTypes.HISTO_META);
      if(vMeta == null) {
         return 0;
      }
      return vMeta.getFlag();      
   }

   /**
    * Two null last users count as the same user; the youngest node has no younger neighbour, so it
    * always gives false.
    */
   public boolean isYoungerSameUserSeries() {
      EntryHisto vYounger = getYounger();
      if(vYounger == null) {
         return false;
      }
      String vYoungerUser = vYounger.getSrcContent().getLastUser();
      String vThisUser = getSrcContent().getLastUser();
      if(vYoungerUser == null) {
         return (vThisUser == null);
      }
      return vYoungerUser.equals(vThisUser);
   }
   
   public EntryHisto getOlder() {
      return fOlder;
   }
   
   public EntryHisto getYounger() {
      return fYounger;
   }
   
   /**
    * The younger neighbour's stored older link is repointed and that record saved; when this is
    * the youngest node, the live root link is repointed instead and nothing is saved here. Expects
    * the younger record to carry LINK_OLDER_HISTO.
    */
   public void deleteEntry() {      
      ValueLinkTiny vLink = getLinkOlder();
      if(vLink != null) {
         vLink.setLinkedIsSlaveForNextSave(false);
      }  
      if(fYounger != null) {         
         fYounger.fOlder = fOlder;
         if(fOlder != null) {
            fOlder.fYounger = fYounger;
            fYounger.getLinkOlder().setLinked(fOlder.getRecord());
         }
         else {
            fYounger.getLinkOlder().setLinked(null);
         }
         fYounger.getRecord().save();
      }
      else if(fOlder != null){
         fOlder.fYounger = null;
         fLive.getOrCreateExtension(WspOdbTypes.HISTO_ROOT).getOrCreateOlderEntry().setLinked(fOlder.getRecord());
      }
      else {
         fLive.getOrCreateExtension(WspOdbTypes.HISTO_ROOT).getOrCreateOlderEntry().setLinked(null);
      }
      
   }
   
   protected ValueLinkTiny getLinkOlder() {
      return fRecord.getValue().getExtension(WspOdbTypes.LINK_OLDER_HISTO);
   }
   
}
