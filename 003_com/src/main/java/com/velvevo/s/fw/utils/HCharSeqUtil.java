package com.velvevo.s.fw.utils;

public class HCharSeqUtil {

   protected final static String[] sCacheIntStringPos = new String[201];

   protected final static String[] sCacheIntStringNeg = new String[201];

   /**
    * Ensemble de caractères déconseillé dans les noms de fichiers. (On ne doit utiliser que des caractères ASCII pour les noms de fichier, ne pas utiliser les accents, espaces, cédilles...)
    */
   private static final char[] ILLEGAL_FILENAME_CHARACTERS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', ' ', '&', '#', '$', '%', '@',';', '=', '[', ']', '(', ')', '^', '{', '}', '~','\'', '+', ','};

   private static final char ILLEGAL_FILENAME_REPLACEMENT = '_';

   /**
    * Results for 0..200 and -200..-1 are built once and shared; other values get a new String on
    * each call.
    */
   public final static String hGetIntToString(final int pInt){
      if(pInt>=0){
         if(pInt<sCacheIntStringPos.length){
            String vRes = sCacheIntStringPos[pInt];
            if(vRes==null)
               sCacheIntStringPos[pInt] = vRes = Integer.toString(pInt);
            return vRes;
         }
      }else if(pInt>-sCacheIntStringNeg.length){
         String vRes = sCacheIntStringNeg[-pInt];
         if(vRes==null)
            sCacheIntStringNeg[-pInt] = vRes = Integer.toString(pInt);
         return vRes;
      }
      return Integer.toString(pInt);
   }

   
   /**
    * Permet de détecter si 2 CharSequence sont identiques
    */
   final static public boolean equals(final CharSequence pFirst, final CharSequence pSecond){
      // Compares content char by char, so a String and a StringBuilder holding the same text are
      // equal, unlike with String.equals.
      final int vLen = pFirst.length();
      if(vLen != pSecond.length())
         return false;
      for(int i=0; i<vLen; i++){
         if(pFirst.charAt(i)!=pSecond.charAt(i))
            return false;
      }
      return true;
   }

   /**
    * A negative start is treated as 0; a start at or past the end returns -1 without scanning.
    */
   final static public int indexOf(final CharSequence pCs, final char pChar, int pFromIdx){
      final int vLen = pCs.length();
      if(pFromIdx<0)
         pFromIdx = 0;
      else if(pFromIdx>=vLen)
         return -1;
      for(int i=pFromIdx; i<vLen; i++){
         if(pCs.charAt(i)==pChar)
            return i;
      }
      return -1;
   }

   /**
    * True when pRegion occurs at pFromIdx. An empty region matches at any pFromIdx not past the
    * length.
    */
   final static public boolean regionMatch(final CharSequence pCs, final CharSequence pRegion, int pFromIdx){
      final int vEnd = pFromIdx+pRegion.length();
      if(pFromIdx+pRegion.length()>pCs.length())
         return false;
      for(int i=pFromIdx; i<vEnd; i++){
         if(pCs.charAt(i)!=pRegion.charAt(i-pFromIdx))
            return false;
      }
      return true;
   }

   /**
    * Scans backward from pFromIdx inclusive, clamped to the last index. A negative start or an
    * empty sequence returns -1.
    */
   final static public int lastIndexOf(final CharSequence pCs, final char pChar, int pFromIdx){
      final int vLen = pCs.length();
      if(pFromIdx>=vLen)
         pFromIdx = vLen-1;
      for(int i=pFromIdx; i>=0; i--){
         if(pCs.charAt(i)==pChar)
            return i;
      }
      return -1;
   }

   /**
    * Transforme une chaine en nom de fichier : les accents sont enlevés et les caractères déconseillés sont remplacés par '_'.
    * @param pCharSeq
    * @return La chaine utilisable comme nom de fichier
    */
   final static public CharSequence stringForFileName(final CharSequence pCharSeq) {
      // Accents are stripped with translation on, so every non-ASCII char yields at least one
      // char. That char can itself be in the illegal set, so the replacement loop must run after.
      // Example: 0x00A0 is not in the switch, 160 % 74 = 12, and 12 + '0' gives '<', which is then
      // replaced by '_'.
      final CharSequence vCharSeq = stringWithoutAccent(pCharSeq, false, true);
      final StringBuilder vBuf = new StringBuilder(vCharSeq.length());
      for(int i=0;i<vCharSeq.length();i++){
         final char vCh = vCharSeq.charAt(i);
         boolean vIllegal = false;
         for(int j=0;j<ILLEGAL_FILENAME_CHARACTERS.length;j++){
            if(ILLEGAL_FILENAME_CHARACTERS[j]==vCh){
               vIllegal = true;
               break;
            }
         }
         vBuf.append(vIllegal?ILLEGAL_FILENAME_REPLACEMENT:vCh);
      }
      // Always a new String, even when nothing changed.
      return vBuf.toString();
   }
   
   /**
    * Currency symbols become letters and unmapped non-ASCII chars are dropped.
    */
   final static public CharSequence stringWithoutAccent(final CharSequence pCharSeq) {
      return stringWithoutAccent(pCharSeq, false, false);
   }

   /**
    * Permet d'enlever les accents, ligatures et autres caractères au dessus de 0x7F d'une chaine de caractère. Par exemple le caractère "é" sera converti en "e".
    * @return La chaine sans caractères accentués ou la chaine d'origine s'il n'y avait pas de caractère étendu
    */
   final static public CharSequence stringWithoutAccent(final CharSequence pCharSeq, final boolean pKeepCurrencySymbols, boolean pTranslateIllegalChars) {
      final int vLen = pCharSeq.length();
      int i=0;
      // Length of the leading pure-ASCII run; this prefix is copied as is.
      while(i<vLen && pCharSeq.charAt(i)<0x80)
         i++;

      if(i<vLen){//Il y a au moins un caractère étendu dans le String
         // The capacity is only a hint; 0x00DF, 0x00C6, 0x0152 and their lowercase forms append
         // two chars each and the builder grows.
         final StringBuilder vBuf = new StringBuilder(pCharSeq.length());//Peu plus long à cause des ligatures
         for(int j=0;j<i;j++){
            vBuf.append(pCharSeq.charAt(j));
         }
         for(int j=i;j<vLen;j++){
            final char vCh = pCharSeq.charAt(j);
            if(vCh<0x80){
               vBuf.append(vCh);
            }else{
              // Length before the switch, compared afterwards to detect that no case appended
              // anything.
              int vBufLen = vBuf.length();
              switch(vCh){
//               En unicode, non alpha numérique  
               case 0x20A4 : vBuf.append(pKeepCurrencySymbols?vCh:'L');break;//Monnaie
               case 0x20AC : vBuf.append(pKeepCurrencySymbols?vCh:'E');break;//Monnaie
               case 0x00A9 : break;//Copy
               case 0x00A2 : vBuf.append(pKeepCurrencySymbols?vCh:'c');break;//Monnaie
               case 0x00A3 : vBuf.append(pKeepCurrencySymbols?vCh:'P');break;//Monnaie
               case 0x00A5 : vBuf.append(pKeepCurrencySymbols?vCh:'Y');break;//Monnaie
               case 0x2154 : break;
               case 0x2155 : break;
               case 0x2156 : break;
               case 0x2157 : break;
               case 0x215B : break;
               case 0x215C : break;
               case 0x215D : break;
               case 0x215E : break;
               case 0x00BE : break;
               case 0x2013 : break;
               case 0x00BD : break;
             // en unicode, caractères alpha numérique
               case 0x00C0: case 0x00C1: case 0x00C2: case 0x00C3: case 0x00C4: case 0x00C5: case 0x0100: case 0x0102: case 0x0104: vBuf.append('A'); break;
               case 0x00AA: case 0x00E0: case 0x00E1: case 0x00E2: case 0x00E3: case 0x00E4: case 0x00E5: case 0x0101: case 0x0103: case 0x0105: vBuf.append('a'); break;
               case 0x00B9 : vBuf.append('1'); break;
               case 0x00B2 : vBuf.append('2'); break;
               case 0x00B3 : vBuf.append('3'); break;
               case 0x00C8: case 0x00C9: case 0x00CA: case 0x00CB: case 0x0112: case 0x0118: vBuf.append('E'); break;
               case 0x00E8: case 0x00E9: case 0x00EA: case 0x00EB: case 0x0113: case 0x0119: vBuf.append('e'); break;
               case 0x00CC: case 0x00CD: case 0x00CE: case 0x00CF: case 0x012A: vBuf.append('I'); break;
               case 0x00EC: case 0x00ED: case 0x00EE: case 0x00EF: case 0x0129: vBuf.append('i'); break;
               case 0x00D2: case 0x00D3: case 0x00D4: case 0x00D5: case 0x00D6: case 0x00D8: vBuf.append('O'); break;
               case 0x00F2: case 0x00F3: case 0x00F4: case 0x00F5: case 0x00F6: case 0x00F8: vBuf.append('o'); break;
               case 0x00D9: case 0x00DA: case 0x00DB: case 0x00DC: case 0x0170: vBuf.append('U'); break;
               case 0x00F9: case 0x00FA: case 0x00FB: case 0x00FC: case 0x0171: vBuf.append('u'); break;
               case 0x00DD: vBuf.append('Y'); break;
               case 0x00FD: case 0x00FF:vBuf.append('y'); break;
               case 0x0106: case 0x010C:vBuf.append('C'); break;
               case 0x0107: case 0x010D:vBuf.append('c'); break;
               case 0x0143: case 0x0147:vBuf.append('N'); break;
               case 0x0144: case 0x0148: vBuf.append('n'); break;
               case 0x0141: case 0x013D: vBuf.append('L'); break;
               case 0x0142: case 0x013E:vBuf.append('l'); break;
               case 0x0154: vBuf.append('R'); break;
               case 0x0155: vBuf.append('r'); break;
               case 0x015A: case 0x0160: vBuf.append('S'); break;
               case 0x015B: case 0x0161: vBuf.append('s'); break;
               case 0x00D1: vBuf.append('N'); break;//Entre N et O dans quelques langues comme l'espagnol et le portugais
               case 0x00F1: vBuf.append('n'); break;//Entre N et O dans quelques langues comme l'espagnol et le portugais
               case 0x0164: vBuf.append('T'); break;//Entre T et U en tchèque et slovaque
               case 0x0165: vBuf.append('t'); break;//Entre T et U en tchèque et slovaque
               case 0x00DE : break;//Entre S et T dans les langue scandinaves
               case 0x00FE : break;//Entre S et T dans les langue scandinaves
               case 0x0179: case 0x017D: vBuf.append('Z'); break;//Entre Y et A en polonais
               case 0x017A: case 0x017E:vBuf.append('z'); break;//Entre Y et A en polonais
               case 0x017B: vBuf.append('Z'); break;//Entre Y et A en polonais
               case 0x017C: vBuf.append('z'); break;//Entre Y et A en polonais
               case 0x010E: vBuf.append('D'); break;//Entre C et D en tchèque et en slovaque
               case 0x010F: vBuf.append('d'); break;//Entre C et D en tchèque et en slovaque
               case 0x0110: vBuf.append('D'); break;//Entre C et D en tchèque et en slovaque
               case 0x0111: vBuf.append('d'); break;//Entre C et D en tchèque et en slovaque
               case 0x00C7: vBuf.append('C'); break; // C majuscule cédille
               case 0x00E7: vBuf.append('c'); break; // C minuscule cédille
               case 0x00DF: vBuf.append('s'); vBuf.append('s');break;// ß Double s minuscule 
               case 0x00C6: vBuf.append('A'); vBuf.append('E'); break;// AE majuscule
               case 0x00E6: vBuf.append('a'); vBuf.append('e'); break;// ae minuscule
               case 0x0152: vBuf.append('O'); vBuf.append('E'); break;// OE majuscule
               case 0x0153: vBuf.append('o'); vBuf.append('e'); break;// oe minuscule
               case 0x011F: vBuf.append('g'); break;//g avec breve
               case 0x011E: vBuf.append('G'); break;//G avec breve (majuscule)
               case 0x0123: vBuf.append('g'); break;//g avec CEDIL
               case 0x0122: vBuf.append('G'); break;//G avec CEDIL (majuscule)
               case 0x015F: vBuf.append('s'); break;//s avec CEDIL
               case 0x015E: vBuf.append('S'); break;//S avec CEDIL (majuscule)
               case 0x0219: vBuf.append('s'); break;//s à queue 
               case 0x0218: vBuf.append('S'); break;//S à queue (majuscule)
               case 0x021B: vBuf.append('t'); break;//t à queue 
               case 0x021A: vBuf.append('T'); break;//T à queue (majuscule)
               }
              // Fires for any char that appended nothing, including the cases that break without
              // appending (fractions, 0x00A9, 0x00DE). With the flag set these are coded instead
              // of dropped. A kept currency symbol changes the length, so it is not coded.
              if(pTranslateIllegalChars && vBufLen==vBuf.length()){
                 // The result lies between '0' and 'y' (0..73 plus 48). Example: 0x00A9 is 169,
                 // 169 % 74 = 21, giving 'E'. Each half of a surrogate pair is coded separately,
                 // so one supplementary character yields two chars.
                 vBuf.append((char)(vCh%74+'0'));//Code car si c'est qqch d'un peu spécial 
              }
            }
         }
         // Reached only with pTranslateIllegalChars false, since otherwise each extended char
         // appends something. For example "©" alone becomes "x". An empty input never gets here
         // and is returned unchanged.
         if(vBuf.length()==0) 
            vBuf.append('x'); // trouver un char occasionnel si la chaine n'a remplacé que des charactères en eux mêmes "invalides"
         return vBuf.toString();
      }
      return pCharSeq;
   }

}
