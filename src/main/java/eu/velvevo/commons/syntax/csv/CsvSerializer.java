package eu.velvevo.commons.syntax.csv;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Date;

/** Pour sérialiser du contenu CSV. */
public class CsvSerializer {

  /** Le caractère qui sert à délimiter et échapper les champs. */
  public static final char CSV_FIELD_ESCAPER  = '"';

  /** Écrit un caractère en l'échappant si nécessaire (en doublant le quote)
   * @param pChar un caractère
   * @param pAppendable où écrire
   * @throws IOException
   */
  public static void writeEscapedCsvChar(char pChar, Appendable pAppendable) throws IOException {
    // Doubling is the CSV escape for a quote inside a field, e.g. a"b becomes a""b. The enclosing
    // quotes are not written here.
    if (pChar == CSV_FIELD_ESCAPER) {
      pAppendable.append(CSV_FIELD_ESCAPER);
    }
    pAppendable.append(pChar);
  }

  /** Écrit des caractères en les échappant si nécessaire (en doublant le quote)
   * @param pChars les caractères
   * @param pAppendable où écrire
   * @throws IOException
   */
  public static void writeEscapedCsvChars(CharSequence pChars, Appendable pAppendable) throws IOException {
    // Applies the same doubling to each char. The enclosing quotes are left to the caller (see
    // writeCsvField).
    for (int i = 0; i < pChars.length(); i++) {
      final char vChar = pChars.charAt(i);
      if (vChar == CSV_FIELD_ESCAPER) {
        pAppendable.append(CSV_FIELD_ESCAPER);
      }
      pAppendable.append(vChar);
    }
  }

  /**
   * Uses a comma unless the default locale already uses a comma as its decimal or grouping
   * separator, in which case it uses a semicolon. For example, a locale whose decimal separator is
   * ',' gives ';'.
   */
  protected char          fFieldSeparator         = DecimalFormatSymbols.getInstance().getDecimalSeparator() != ',' && DecimalFormatSymbols.getInstance().getGroupingSeparator() != ',' ? ',' : ';';
  protected String        fLineSeparator          = "\r\n";
  /**
   * When false, every string field is quoted, even one with no special character.
   */
  protected boolean       fEscapeOnlyIfNeeded     = false;

  protected NumberFormat  fNumberFormat;
  protected DateFormat    fDateFormat;

  protected Appendable    fAppendable;

  /**
   * This flag is true until the first value of a line is written, so writeFieldSeparator skips the
   * separator before that first value.
   */
  protected boolean       fIsStartingNewLine      = true;

  protected static FieldPosition sUnusedFieldPostion = new FieldPosition(0);

  /** Crée un Serializer CSV où écrire dans un StringBuilder */
  public CsvSerializer() {
    // The output is collected in this StringBuilder and read back through getAppendable().
    fAppendable = new StringBuilder();
  }

 /** Crée un Serializer CSV où écrire dans l'{@link Appendable} indiqué
   * @param pAppendable où écrire
   */
  public CsvSerializer(Appendable pAppendable) {
    fAppendable = pAppendable;
  }

 /** Renvoie le caractère utilisé comme séparateur de colonnes (virgule ou point-virgule par défaut, selon la localisation)*/
  public char getFieldSeparator() {
    return fFieldSeparator;
  }

 /** Défini le caractère utilisé comme séparateur de colonnes (virgule ou point-virgule par défaut, selon la localisation).
  * @param pSeparator le nouveau séparateur
  * @return ce sérializer (fluent style)
  */
  public CsvSerializer setFieldSeparator(char pSeparator) {
    fFieldSeparator = pSeparator;
    return this;
  }

 /** Renvoie la chaine de caractères qui définit une nouvelle ligne (CR-LF par défaut) */
  public String getLineSeparator() {
    return fLineSeparator;
  }

 /** Défini LA chaine de caractères qui définit une nouvelle ligne (envoyé tel quel à l'appendable)
  * @param pLineSeparator le nouveau séparateur
  * @return ce sérializer (fluent style)
  */
  public CsvSerializer setLineSeparator(String pLineSeparator) {
    fLineSeparator = pLineSeparator;
    return this;
  }

 /** Indique si les chaines de caractères ne sont échappées que lorsqu'elles contiennent un guillemet,
   * le séparateur de colonnes ou un caractère du séparateur de lignes.<br/>
   * Par défaut cette option est à false.
   * @return true si l'échappement n'est fait que si nécessaire
   */
  public boolean isEscapeOnlyIfNeeded() {
    return fEscapeOnlyIfNeeded;
  }

 /** Défini si les chaines de caractères ne sont échappées que si nécessaire */
  public CsvSerializer setEscapeOnlyIfNeeded(boolean pEscapeOnlyIfNeeded) {
    fEscapeOnlyIfNeeded = pEscapeOnlyIfNeeded;
    return this;
  }

 /** Renvoie le NumberFormat utilisé pour écrire des nombres */
  public NumberFormat getNumberFormat() {
    if (fNumberFormat == null) {
      // The format is created lazily from the default locale on first use.
      fNumberFormat = NumberFormat.getNumberInstance();
    }
    return fNumberFormat;
  }

 /** Defini le NumberFormat utilisé pour écrire des nombres
   * @param pNumberFormat le nouveau format
   * @return ce sérializer (fluent style)
   */
  public CsvSerializer setNumberFormat(NumberFormat pNumberFormat) {
    fNumberFormat = pNumberFormat;
    return this;
  }

 /** Renvoie le DateFormat utilisé pour écrire des dates */
  public DateFormat getDateFormat() {
    if (fDateFormat == null) {
      // The format is created lazily on first use, with a short date, a medium time and the
      // default locale.
      fDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    }
    return fDateFormat;
  }

 /** Defini le DateFormat utilisé pour écrire des dates
   * @param pDateFormat le nouveau format
   * @return ce sérializer (fluent style)
   */
  public CsvSerializer setDateFormat(DateFormat pDateFormat) {
    fDateFormat = pDateFormat;
    return this;
  }

 /** Renvoie l'{@link Appendable} où écrire le CSV. */
  public Appendable getAppendable() {
    return fAppendable;
  }

 /** Défini l'{@link Appendable} où écrire le CSV.
   * @param pAppendable Appendable où écrire.
   * @return ce sérializer (fluent style)
   */
  public CsvSerializer setAppendable(Appendable pAppendable) {
    // reset() runs first because it nulls fAppendable and puts the state back to a new line, so
    // the first value written to the new target gets no leading separator.
    reset();
    fAppendable = pAppendable;
    return this;
  }

  /** Sérialise une valeur.<br/>
   * Si c'est un Nombre, l'écrit avec un {@link NumberFormat} (cf. {@link #valNum(Number)})<br/>
   * Si c'est une Date, l'écrit avec un {@link DateFormat} (cf. {@link #valDate(Date)})<br/>
   * Si c'est un CharSequence ou autre chose qu'un nombre ou Date, l'écrit comme une chaine de caractères (via toString et en utilisant la méthode {@link #valString(CharSequence)})<br/>
   * @param pValue La valeur à écrire
   * @return ce sérializer (fluent style)
   * @throws Exception
   */
  public CsvSerializer val(Object pValue) throws Exception {
    // A null value writes an empty field, which is only the separator.
    if (pValue == null) {
      valNull();
    } else if (pValue instanceof Number) {
      valNum((Number)pValue);
    } else if (pValue instanceof Date) {
      valDate((Date)pValue);
    } else if (pValue instanceof CharSequence) {
      valString((CharSequence)pValue);
    } else {
      valString(pValue.toString());
    }
    return this;
  }

  /** Sérialise une chaine de caractères.<br/>
   *  Si {@link #isEscapeOnlyIfNeeded()} est actif, la valeur n'est échappée que si nécessaire.</br>
   * @param pValue La valeur à écrire
   * @return ce sérializer (fluent style)
   * @throws Exception
   */
  public CsvSerializer valString(CharSequence pValue) throws Exception {
    writeFieldSeparator();
    // A null value leaves an empty field. An empty string becomes "" when every string is quoted,
    // and nothing at all when fEscapeOnlyIfNeeded is set.
    if (pValue != null) {
      if (isEscapeStringNeeded(pValue)) {
        writeCsvField(pValue);
      } else {
        fAppendable.append(pValue);
      }
    }
    return this;
  }

  /**
   * Sérialise un nombre.
   * Protège le nombre si son séparateur décimal (ou de milliers) est le délimiteur de champs.
   * @param pValue La valeur à écrire
   * @return ce sérializer (fluent style)
   * @throws Exception
   */
  public CsvSerializer valNum(Number pValue) throws Exception {
    writeFieldSeparator();
    // A number is quoted only when its decimal (or grouping) separator equals the field separator.
    // For example, 1,5 with separator ',' is written as "1,5".
    if (isEscapeNumberNeeded()) {
      writeCsvField(getNumberFormat().format(pValue));
    } else {
      fAppendable.append(getNumberFormat().format(pValue));
    }
    return this;
  }

  /** Sérialise une date.<br/>
   * {@link #isEscapeOnlyIfNeeded()} n'a pas d'impact ici.
   * @param pValue La valeur à écrire
   * @return ce sérializer (fluent style)
   * @throws Exception
   */
  public CsvSerializer valDate(Date pValue) throws Exception {
    writeFieldSeparator();
    // The date is quoted only when its text holds the field separator, e.g. "12/13/26, 2:11 PM"
    // with separator ','.
    writeDateField(getDateFormat().format(pValue));
    return this;
  }

  /** Sérialise un timestamp.<br/>
   * {@link #isEscapeOnlyIfNeeded()} n'a pas d'impact ici.
   * @param pValue La valeur à écrire
   * @return ce sérializer (fluent style)
   * @throws Exception
   */
  public CsvSerializer valDate(Long pValue) throws Exception {
    writeFieldSeparator();
    // The Long is unboxed to build the Date, so pValue must not be null.
    writeDateField(getDateFormat().format(new Date(pValue)));
    return this;
  }

  /** Sérialise un timestamp.<br/>
   * {@link #isEscapeOnlyIfNeeded()} n'a pas d'impact ici.
   * @param pValue La valeur à écrire
   * @return ce sérializer (fluent style)
   * @throws Exception
   */
  public CsvSerializer valDate(long pValue) throws Exception {
    writeFieldSeparator();
    writeDateField(getDateFormat().format(new Date(pValue)));
    return this;
  }

  /** Écrit une valeur nulle.<br/>
   * {@link #isEscapeOnlyIfNeeded()} n'a pas d'impact ici.
   * @return ce sérializer (fluent style)
   * @throws Exception
   */
 public CsvSerializer valNull() throws Exception {
    // Writing only the separator leaves this field empty.
    writeFieldSeparator();
    return this;
  }

  /** Ecrit un fin de ligne.
   * @return ce sérializer (fluent style)
   * @throws Exception
   * */
  public CsvSerializer newLine() throws Exception {
    // Setting the flag means the next value starts the line without a leading field separator.
    fAppendable.append(fLineSeparator);
    fIsStartingNewLine = true;
    return this;
  }

  /** Réinitialise le sérializer CSV et le détache de son {@link Appendable}. */
  public void reset() {
    // Once reset, fAppendable is null, so writing any value fails until setAppendable is called.
    fIsStartingNewLine = true;
    fAppendable = null;
  }

  /** Créer une copie de ce serializer
   * @return le clone
   */
  public CsvSerializer cloneSerializer() {
    // The copy writes into its own new StringBuilder and starts on a new line. Its format
    // instances are the same objects as this serializer's, and null formats stay null until first
    // use.
    return new CsvSerializer()
    .setDateFormat(fDateFormat)
    .setEscapeOnlyIfNeeded(fEscapeOnlyIfNeeded)
    .setFieldSeparator(fFieldSeparator)
    .setLineSeparator(fLineSeparator)
    .setNumberFormat(fNumberFormat);
  }

  /**
   * Only the first value of a line has no leading separator, so a line of n values holds n-1
   * separators.
   */
  protected void writeFieldSeparator() throws IOException {
    if (fIsStartingNewLine) {
      fIsStartingNewLine = false;
    } else {
      fAppendable.append(fFieldSeparator);
    }
  }

  /**
   * The field is quoted and its inner quotes are doubled, e.g. a"b is written as "a""b".
   */
  protected void writeCsvField(CharSequence pChars) throws IOException {
    fAppendable.append(CSV_FIELD_ESCAPER);
    writeEscapedCsvChars(pChars, fAppendable);
    fAppendable.append(CSV_FIELD_ESCAPER);
  }

  /** Écrit une date formatée, protégée si elle contient le séparateur de colonnes. */
  protected void writeDateField(String pText) throws IOException {
    if (pText.indexOf(fFieldSeparator) >= 0) {
      writeCsvField(pText);
    } else {
      fAppendable.append(pText);
    }
  }

  protected boolean isEscapeStringNeeded(CharSequence pChars) {
    // When escaping is always on, every string is quoted, including an empty one.
    if (!fEscapeOnlyIfNeeded) {
      return true;
    }

    for (int i = 0; i < pChars.length(); i++) {
      final char vChar = pChars.charAt(i);
      if (vChar == CSV_FIELD_ESCAPER) {
        return true;
      } else if (vChar == fFieldSeparator) {
        return true;
      } else {
        // Each char of the line separator counts on its own, so with CR-LF a lone \n in the value
        // also forces quoting.
        for (int j = 0; j < fLineSeparator.length(); j++) {
          if (vChar == fLineSeparator.charAt(j)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  protected boolean isEscapeNumberNeeded() {
    NumberFormat vNumberFormat = getNumberFormat();
    // A format set to integer-only parsing is never quoted.
    if (vNumberFormat.isParseIntegerOnly()) {
      return false;
    } else {
      // This cast requires any format that is not integer-only to be a DecimalFormat. Any other
      // NumberFormat throws ClassCastException here. A grouping separator in use counts too.
      DecimalFormatSymbols vSymbols = ((DecimalFormat)vNumberFormat).getDecimalFormatSymbols();
      return vSymbols.getDecimalSeparator() == fFieldSeparator
          || (vNumberFormat.isGroupingUsed() && vSymbols.getGroupingSeparator() == fFieldSeparator);
    }
  }
}
