/*
 * Checks when CsvSerializer wraps a field in double quotes. With escape-only-if-needed, a field is
 * quoted when it holds the separator or a quote, and that quote is doubled. Without that setting,
 * every field is quoted. The same rule covers numbers and dates whose formatted text contains the
 * separator.
 */
package eu.velvevo.commons.syntax.csv;

import static org.junit.jupiter.api.Assertions.*;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class CsvSerializerTest {

  @Test
  void fieldsAreQuotedWhereNeeded() throws Exception {
    StringBuilder vSb = new StringBuilder();
    CsvSerializer vCsv = new CsvSerializer(vSb).setEscapeOnlyIfNeeded(true).setLineSeparator("\n");
    // A null value writes an empty field, so two separators appear in a row: ";;7".
    vCsv.val("a;b").val("plain").val("q\"x").val(null).val(7).newLine().val("z").newLine();
    assertEquals("\"a;b\";plain;\"q\"\"x\";;7\nz\n", vSb.toString());

    vSb.setLength(0);
    vCsv = new CsvSerializer(vSb).setFieldSeparator(',').setNumberFormat(NumberFormat.getInstance(Locale.FRANCE));
    vCsv.val(1.5).val("s");
    assertEquals("\"1,5\",\"s\"", vSb.toString(), "a decimal comma is quoted when ',' separates the fields");
  }

  @Test
  void numberGroupingAndDateWithTheSeparatorAreQuoted() throws Exception {
    StringBuilder vSb = new StringBuilder();
    SimpleDateFormat vDf = new SimpleDateFormat("M/d/yy, HH:mm", Locale.US);
    vDf.setTimeZone(TimeZone.getTimeZone("UTC"));
    CsvSerializer vCsv = new CsvSerializer(vSb).setFieldSeparator(',').setNumberFormat(NumberFormat.getNumberInstance(Locale.US)).setDateFormat(vDf);
    // valDate(0L) is the epoch instant; formatted in UTC with the US pattern it gives "1/1/70,
    // 00:00", and its comma forces the quotes.
    vCsv.val(1234.5).valDate(0L);
    assertEquals("\"1,234.5\",\"1/1/70, 00:00\"", vSb.toString(), "a grouping comma or a comma in a date is quoted when ',' separates the fields");
  }
}
