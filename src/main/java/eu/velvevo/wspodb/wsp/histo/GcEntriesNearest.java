/*
 * Thins a history chain by repeatedly deleting the eligible entry that lies closest in time to its
 * younger neighbour, relative to its age, until at most fRemainingEntries eligible entries remain
 * or no candidate is left.
 */
package eu.velvevo.wspodb.wsp.histo;

import java.util.ArrayList;

public class GcEntriesNearest extends GcEntriesAbstract {
   
   protected float fAgeFactor = 1;
   
   public GcEntriesNearest(IGcEntryFilter pFilter, int pRemainingEntries) {
      super(pFilter, pRemainingEntries);
   }
   
   public float getAgeFactor() {
      return fAgeFactor;
   }

   public GcEntriesNearest setAgeFactor(float pAgeFactor) {
      fAgeFactor = pAgeFactor;
      return this;
   }

   @Override
   public EntryHisto gcEntries(EntryHisto pYoungest) {
      ArrayList<EntryHisto> vEntries = new ArrayList<EntryHisto>(fRemainingEntries*3);
      for(EntryHisto vEntry = pYoungest; vEntry != null; vEntry = vEntry.getOlder()) {
         if(fFilter.isEligible(vEntry)) {
            vEntries.add(vEntry);
         }
      }

      long vNow = System.currentTimeMillis();
      // Scores are recomputed each round because deleteEntry relinks neighbours. Example: now
      // 1000, an entry at 900 with its younger at 950 scores 50/100 = 0.5; an entry at 100 with
      // its younger at 500 scores 400/900 ≈ 0.44, so the older one goes first. On a tie the later,
      // older entry in the list wins.
      while(vEntries.size()>fRemainingEntries) {               
         double vWorstScore = Double.MAX_VALUE;
         EntryHisto vEntryToDelete = null;
         for(EntryHisto vEntryHisto:vEntries) {
            // A node without a younger neighbour has nothing to be compared with, so it is never
            // removed.
            if(vEntryHisto.getYounger() == null) {
               continue;
            }
            long vLastModifYounger = vEntryHisto.getYounger().getSrcContent().getLastModif();
            long vLastModif = vEntryHisto.getSrcContent().getLastModif();         
            double vScore = (vLastModifYounger - vLastModif) / ((vNow - vLastModif)*fAgeFactor);
            if(vScore <= vWorstScore) {
               vWorstScore = vScore;
               vEntryToDelete = vEntryHisto;
            }
         }
         
         if(vEntryToDelete == null) {
            break;
         }
         if(vEntryToDelete == pYoungest) {
            pYoungest = vEntryToDelete.getOlder();
         }
         vEntries.remove(vEntryToDelete);
         
         vEntryToDelete.deleteEntry();         
      }
      return pYoungest;
   }
}
