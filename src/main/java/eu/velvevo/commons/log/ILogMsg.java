package eu.velvevo.commons.log;

import java.util.Date;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

/**
 * Message de log : description (format java.util.Formatter et ses variables), détails (stack),
 * type, thread et date, et message parent qui forme la pile de messages d'une exception.
 */
public interface ILogMsg {

  /** Types de message, du moins grave au plus grave. */
  public enum LogType {
    /**
     * Declaration order goes from least to most severe; keep it when adding values.
     */
    Info, Warning, Error, Exception, FatalError, Halt
  }

  /** @return Le premier ancêtre de la pile de messages (this si aucun parent). */
  public ILogMsg getFirstAncestorMsg();

  public LogType getMsgType();

  public ILogMsg getParentMsg();

  public String getDescription();

  public String getDetails();

  public Object[] getVariables();

  public String getThreadName();

  public Date getTimeStamp();

  /**
   * LogMgr links an older stack under the first ancestor of a new message, so the chain runs from
   * the newest message to the oldest.
   */
  public void setParentMsg(ILogMsg pParent);

  public void setDescription(String pText);

  public void setDetails(String pDetails);

  /**
   * Set as String[] but read back through getVariables as Object[].
   */
  public void setVariables(String[] pVariables);

  /** @return Le message au format texte, avec ou sans ses ancêtres. */
  public String readAsTextFormat(boolean pWithAncestors);

  public void writeAsTextFormat(StringBuilder pBuf, boolean pWithAncestors);

  public void writeAsXmlFormat(IXmlWriter pWriter, boolean pWithAncestors) throws Exception;

  public void writeJson(IJsonSerializer pJson) throws Exception;
}
