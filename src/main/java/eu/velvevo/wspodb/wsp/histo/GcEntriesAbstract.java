/*
 * Defines the entry filters and the base for history collectors, each of which receives the
 * youngest node of a chain, deletes some nodes and returns the possibly new youngest node. The
 * controller runs collectors in sequence, feeding each the result of the previous one.
 */
package eu.velvevo.wspodb.wsp.histo;

public abstract class GcEntriesAbstract {
   
   /**
    * Unflagged entries whose younger neighbour has the same last user; the youngest entry is never
    * eligible.
    */
   public static final IGcEntryFilter FILTER_STANDARD = new IGcEntryFilter() {
      @Override
      public boolean isEligible(EntryHisto pEntryHisto) {
         if(pEntryHisto.getHistoFlag() != 0) {
            return false;
         }
         if(!pEntryHisto.isYoungerSameUserSeries()) {
            return false;
         }       
         return true;
      }
   };   
   
   /**
    * Unflagged entries that start a new user series, the youngest entry included.
    */
   public static final IGcEntryFilter FILTER_ONUSERCHANGE = new IGcEntryFilter() {
      @Override
      public boolean isEligible(EntryHisto pEntryHisto) {
         if(pEntryHisto.getHistoFlag() != 0) {
            return false;
         }
         return !pEntryHisto.isYoungerSameUserSeries();
      }
   };
   
   public static final IGcEntryFilter FILTER_STANDARDORUSERCHANGE = new IGcEntryFilter() {
      @Override
      public boolean isEligible(EntryHisto pEntryHisto) {
         if(pEntryHisto.getHistoFlag() != 0) {
            return false;
         }
         return true;
      }
   };
   
   public static final IGcEntryFilter FILTER_ALL = new IGcEntryFilter() {
      @Override
      public boolean isEligible(EntryHisto pEntryHisto) {
          return true;
      }
   };

   /**
    * Matches one exact flag value, so a flag of 0 selects the same entries as
    * FILTER_STANDARDORUSERCHANGE.
    */
   public static class FilterFlag implements IGcEntryFilter {
      
      protected byte fFlag;
      
      public FilterFlag(byte pFlag) {
         fFlag = pFlag;
      }
      
      @Override
      public boolean isEligible(EntryHisto pEntryHisto) {
         return pEntryHisto.getHistoFlag() == fFlag;
      }
   };
   
   public interface IGcEntryFilter {
      boolean isEligible(EntryHisto pEntryHisto);
   }
   
   /**
    * Number of eligible entries a collector aims to keep; both collectors here delete only
    * eligible entries.
    */
   protected int fRemainingEntries;
   protected IGcEntryFilter fFilter; 
   
   public GcEntriesAbstract() {      
   }
   
   public GcEntriesAbstract(IGcEntryFilter pFilter, int pRemainingEntries) {
      fFilter = pFilter;
      fRemainingEntries = pRemainingEntries;
   }

   
   public abstract EntryHisto gcEntries(EntryHisto pYoungest);
}
