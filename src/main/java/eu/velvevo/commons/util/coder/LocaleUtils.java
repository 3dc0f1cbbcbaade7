package eu.velvevo.commons.util.coder;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

import java.util.Locale;

public class LocaleUtils {

   /**
    * Décompose la <code>String</code> et génère une <code>Locale</code>
    * @param pDef De la forme fr-FR, ou en-US-POSIX ou fr (pour les langues sans pays associé), peut être null
    * @return automatic, jamais null
    */
   public static Locale getLocale(String pDef) {
      // Null or empty input falls back to the JVM default locale rather than building an empty
      // Locale.
      if (pDef != null && pDef.length() != 0) {
         try {
            String vLang= pDef;
            String vCountry= "";
            String vVariant= "";

            int vCountrySep= pDef.indexOf('-');
            // A '-' at index 0 is not taken as a separator, so the whole string is used as the
            // language.
            if (vCountrySep > 0) {
               vCountry= vLang.substring(vCountrySep + 1);
               vLang= vLang.substring(0, vCountrySep);
               // Anything after the second '-' becomes the variant, so "en-US-POSIX" gives en, US,
               // POSIX.
               int vVariantSep= vCountry.indexOf('-');
               if (vVariantSep > 0) {
                  vVariant= vCountry.substring(vVariantSep + 1);
                  vCountry= vCountry.substring(0, vVariantSep);
               }
            }
            return new Locale(vLang, vCountry, vVariant);
         } catch (Exception e) {
            LogMgr.publishException(e, "Parse Locale failed : " + pDef, ILogMsg.LogType.Info);
            return Locale.getDefault();
         }
      }
      return Locale.getDefault();
   }

}
