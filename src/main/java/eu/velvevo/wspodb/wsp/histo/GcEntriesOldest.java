/*
 * Keeps the youngest eligible entries and deletes every eligible entry older than them; ineligible
 * entries stay in place.
 */
package eu.velvevo.wspodb.wsp.histo;

public class GcEntriesOldest extends GcEntriesAbstract {
   
   public GcEntriesOldest(IGcEntryFilter pFilter, int pRemainingEntries) {
      super(pFilter, pRemainingEntries);
   }

   @Override
   public EntryHisto gcEntries(EntryHisto pYoungest) {      
      EntryHisto vEntry = pYoungest;
      int vCount = 0;
      // Stops once more than fRemainingEntries eligible entries have been counted, or at the
      // chain's end; deletion starts where it stopped.
      while(vEntry != null && vCount <= fRemainingEntries) {
         if(fFilter.isEligible(vEntry)) {
            ++vCount;
         }
         vEntry = vEntry.getOlder();         
      }
      while(vEntry != null) {
         EntryHisto vNext = vEntry.getOlder(); //Lu avant deleteEntry() qui retire vEntry de la chaîne.
         if(fFilter.isEligible(vEntry)) {
            vEntry.deleteEntry();
         }
         vEntry = vNext;
      }
      return pYoungest;
   }
}
