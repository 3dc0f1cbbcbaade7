package eu.velvevo.commons.syntax.csv;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Date;

/**
 * This class converts data to a CSV String with typed values.
 */
public class CsvSerializer {

   public static final char CSV_FIELD_ESCAPER = '"';
   protected char fFieldSeparator;
   protected String fLineSeparator;
   protected boolean fEscapeOnlyIfNeeded = false;
   protected NumberFormat fNumberFormat;
   protected DateFormat fDateFormat;
   protected Appendable fAppendable;
   protected boolean fIsStartingNewLine = true;
   protected static FieldPosition sUnusedFieldPostion = new FieldPosition(0);

   /**
    * Escape a CSV char in order the char can be part of a CSV field.
    * 
    * @param pChar the char to escape
    * @param pAppendable where to write the escape char stream
    * @throws IOException
    */
   public static void writeEscapedCsvChar(char pChar, Appendable pAppendable) throws IOException {
      // A quote inside a field is doubled: a"b becomes a""b.
      if (pChar == '"') {
         pAppendable.append('"');
      }
      pAppendable.append(pChar);
   }

   /**
    * Escape a CSV chars sequence in order the chars sequence be part of a CSV field.
    * 
    * @param pChars the chars sequence to escape
    * @param pAppendable where to write the escape chars stream
    * @throws IOException
    */
   public static void writeEscapedCsvChars(CharSequence pChars, Appendable pAppendable) throws IOException {
      char vChar;
      for (int vOffset = 0; vOffset < pChars.length(); vOffset++) {
         vChar = pChars.charAt(vOffset);
         if (vChar == '"') {
            pAppendable.append('"');
         }
         pAppendable.append(vChar);
      }
   }

   /**
    * Constructor which writes in a new {@link StringBuilder}
    */
   public CsvSerializer() {
      super();
      // Use ';' when the default locale writes decimals with a comma, so a formatted number such
      // as "1,5" does not split into two fields; otherwise use ','.
      fFieldSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator() == ',' ? ';' : ',';
      // CRLF, the usual CSV record terminator.
      fLineSeparator = "\r\n";
      fEscapeOnlyIfNeeded = false;
      fAppendable = new StringBuilder();
   }

   /**
    * Constructor which writes in an Appendable.
    *
    * @param pAppendable
    */
   public CsvSerializer(Appendable pAppendable) {
      super();
      fFieldSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator() == ',' ? ';' : ',';
      fLineSeparator = "\r\n";
      fEscapeOnlyIfNeeded = false;
      fAppendable = pAppendable;
   }

   public char getFieldSeparator() {
      return fFieldSeparator;
   }

   public CsvSerializer setFieldSeparator(char pSeparator) {
      fFieldSeparator = pSeparator;
      return this;
   }

   public String getLineSeparator() {
      return fLineSeparator;
   }

   public CsvSerializer setLineSeparator(String pLineSeparator) {
      fLineSeparator = pLineSeparator;
      return this;
   }

   public boolean isEscapeOnlyIfNeeded() {
      return fEscapeOnlyIfNeeded;
   }

   public CsvSerializer setEscapeOnlyIfNeeded(boolean pEscapeOnlyIfNeeded) {
      fEscapeOnlyIfNeeded = pEscapeOnlyIfNeeded;
      return this;
   }

   public NumberFormat getNumberFormat() {
      if (fNumberFormat == null) {
         fNumberFormat = NumberFormat.getNumberInstance();
      }
      return fNumberFormat;
   }

   public CsvSerializer setNumberFormat(NumberFormat pNumberFormat) {
      fNumberFormat = pNumberFormat;
      return this;
   }

   public DateFormat getDateFormat() {
      if (fDateFormat == null) {
         fDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
      }
      return fDateFormat;
   }

   public CsvSerializer setDateFormat(DateFormat pDateFormat) {
      fDateFormat = pDateFormat;
      return this;
   }

   public Appendable getAppendable() {
      return fAppendable;
   }

   public CsvSerializer setAppendable(Appendable pAppendable) {
      // The new target starts on a fresh line, so its first value gets no leading separator.
      reset();
      fAppendable = pAppendable;
      return this;
   }

   /**
    * Main method that writes the value with the correct method according to its type.
    * 
    * @param pValue
    * @throws Exception
    */
   public CsvSerializer val(Object pValue) throws Exception {
      if (pValue == null) {
         valNull();
      } else if (pValue instanceof Number) {
         valNum((Number) pValue);
      } else if (pValue instanceof Date) {
         valDate((Date) pValue);
      } else if (pValue instanceof CharSequence) {
         valString((CharSequence) pValue);
      } else {
         valString(pValue.toString());
      }
      return this;
   }

   public CsvSerializer valString(CharSequence pValue) throws Exception {
      writeFieldSeparator();
      // A null string still produces an empty field, so later columns keep their place.
      if (pValue != null) {
         if (isEscapeStringNeeded(pValue)) {
            writeCsvField(pValue);
         } else {
            fAppendable.append(pValue);
         }
      }
      return this;
   }

   public CsvSerializer valNum(Number pValue) throws Exception {
      writeFieldSeparator();
      if (isEscapeNumberNeeded()) {
         writeCsvField(getNumberFormat().format(pValue));
      } else {
         fAppendable.append(getNumberFormat().format(pValue));
      }
      return this;
   }

   public CsvSerializer valDate(Date pValue) throws Exception {
      writeFieldSeparator();
      writeDateField(getDateFormat().format(pValue));
      return this;
   }

   public CsvSerializer valDate(Long pValue) throws Exception {
      writeFieldSeparator();
      writeDateField(getDateFormat().format(new Date(pValue.longValue())));
      return this;
   }

   public CsvSerializer valDate(long pValue) throws Exception {
      writeFieldSeparator();
      writeDateField(getDateFormat().format(new Date(pValue)));
      return this;
   }

   public CsvSerializer valNull() throws Exception {
      writeFieldSeparator();
      // Nothing is written
      return this;
   }

   public CsvSerializer newLine() throws Exception {
      // Only the line separator is written; the next value starts without a field separator.
      fAppendable.append(fLineSeparator);
      fIsStartingNewLine = true;
      return this;
   }

   public void reset() {
      fIsStartingNewLine = true;
      // This leaves no target, so setAppendable must be called before writing again.
      fAppendable = null;
   }

   public CsvSerializer cloneSerializer() {
      // The clone writes to its own new StringBuilder and starts on a new line. The number and
      // date format instances are shared with this serializer, not copied.
      return new CsvSerializer()
            .setDateFormat(fDateFormat)
            .setEscapeOnlyIfNeeded(fEscapeOnlyIfNeeded)
            .setFieldSeparator(fFieldSeparator)
            .setLineSeparator(fLineSeparator)
            .setNumberFormat(fNumberFormat);
   }

   protected void writeFieldSeparator() throws IOException {
      // The first field of a line gets no separator before it; every later field does.
      if (fIsStartingNewLine) {
         fIsStartingNewLine = false;
      } else {
         fAppendable.append(fFieldSeparator);
      }
   }

   protected void writeCsvField(CharSequence pChars) throws IOException {
      fAppendable.append('"');
      writeEscapedCsvChars(pChars, fAppendable);
      fAppendable.append('"');
   }

   private void writeDateField(String pText) throws IOException {
      if (pText.indexOf(fFieldSeparator) >= 0) {
         writeCsvField(pText);
      } else {
         fAppendable.append(pText);
      }
   }

   /**
    * 
    * @param pChars the CharSequence to test
    * @return true if and only if the charSequence need to be escaped, if fEscapeOnlyIfNeeded is false, Strings are always escaped
    */
   protected boolean isEscapeStringNeeded(CharSequence pChars) {
      // With quoting forced, an empty string is written as "" and stays distinct from null, which
      // writes nothing. With fEscapeOnlyIfNeeded, both give an empty field.
      if (!fEscapeOnlyIfNeeded) {
         return true;
      }
      char vChar;
      for (int vOffset = 0; vOffset < pChars.length(); vOffset++) {
         vChar = pChars.charAt(vOffset);
         if (vChar == '"') {
            return true;
         } else if (vChar == fFieldSeparator) {
            return true;
         } else {
            // Any single char of the line separator forces quoting, so with "\r\n" a lone '\n' or
            // '\r' in the value is quoted too.
            for (int vOffset2 = 0; vOffset2 < fLineSeparator.length(); vOffset2++) {
               if (vChar == fLineSeparator.charAt(vOffset2)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Check if the Number can be written without quotes: quotes are needed when the decimal separator, or the grouping separator in use, equals the field separator.
    * 
    * @return true is quotes are needed
    */
   protected boolean isEscapeNumberNeeded() {
      NumberFormat vNumberFormat = getNumberFormat();
      // Integer-only formats are never quoted.
      if (vNumberFormat.isParseIntegerOnly()) {
         return false;
      } else {
         // Only DecimalFormat exposes its symbols, so a format set here that is not integer-only
         // must be a DecimalFormat or this cast fails. With separator ',' and a comma-decimal
         // format, 1.5 is written as "1,5" inside quotes.
         DecimalFormatSymbols vSymbols = ((DecimalFormat) vNumberFormat).getDecimalFormatSymbols();
         return vSymbols.getDecimalSeparator() == fFieldSeparator
               || (vNumberFormat.isGroupingUsed() && vSymbols.getGroupingSeparator() == fFieldSeparator);
      }
   }

}
