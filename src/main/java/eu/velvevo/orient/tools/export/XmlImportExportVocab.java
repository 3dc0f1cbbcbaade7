/*
 * Element and attribute names shared by XmlExportHelper when writing records and XmlImportHandler
 * when reading them.
 */
package eu.velvevo.orient.tools.export;

public class XmlImportExportVocab {
  public static final String REC = "REC";
  public static final String rid = "rid";
  public static final String type = "type";
  public static final String REVLINKS = "REVLINKS";
}
