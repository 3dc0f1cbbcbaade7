/*
 * LogMsg holds one log entry: a type, a description used as a format string when variables are
 * present, details such as a stack trace, the creating thread's name and the creation time. An
 * optional parent link chains messages together. Every constructor reaches xInit first, so the
 * time and thread are those of construction, not of publication. The text, XML and JSON writers
 * each render one message and can also follow the parent chain.
 */
package eu.velvevo.commons.log;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Formatter;

/**
 * Implémentation générale de l'interface ILogMsg.
 *
 */
public class LogMsg implements ILogMsg {

  /**
   * Read once when the class loads; it ends each text line and follows each message written in a
   * chain.
   */
  static protected String sLineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$

  /**
   * These are the attribute names for the first eight variables. Later indexes get names built the
   * same way, so index 8 becomes "var9".
   */
  static protected final String[] NAME_VARS = new String[]{"var1", "var2", "var3", "var4", "var5", "var6", "var7", "var8", };

  protected LogType fMsgType = null;
  protected ILogMsg fParentMsg = null;
  protected String fDescription = null;
  protected Object[] fVariables = null;
  protected String fDetails = null;
  protected String fThreadName = null;
  protected Date fTimeStamp = null;

  /** Construction d'un LogMsg de type erreur. */
  public LogMsg(String pText, Object... pVariables) {
    // A message built without an explicit type is treated as an error.
    this(pText, LogType.Error, pVariables);
  }

  /** Construction d'un LogMsg sans messages parents. */
  public LogMsg(String pText, LogType pType, Object... pVariables) {
    xInit();
    fDescription = pText;
    // A null type falls back to Error. Empty varargs leave fVariables null, so the text writer
    // appends the description as it is and does not run it through Formatter.
    fMsgType = (pType == null) ? LogType.Error : pType;
    if ((pVariables != null) && (pVariables.length > 0)) {
      fVariables = pVariables;
    }
  }

  /** Construction d'un LogMsg à partir d'une Exception. */
  public LogMsg(Throwable pException) {
    // getMessage() may return null, and then the text output has no description line.
    this(pException.getMessage(), LogType.Exception);
    setDetails(xReadStackTrace(pException));
  }

  /**
   * Méthode publique permettant de récupérer le dernier message d'une pile de messages.
   * 
   * @return Le dernier message de la pile.
   */
  @Override
  public ILogMsg getFirstAncestorMsg() {
    // Follows parent links recursively until it reaches a message with no parent. For a chain
    // A→B→C, calling this on A returns C.
    ILogMsg vResultat = this;
    if (fParentMsg != null) {
      vResultat = fParentMsg.getFirstAncestorMsg();
    }
    return vResultat;
  }

  //
  // Implémentation des méthodes ILogMsg
  //

  @Override
  public LogType getMsgType() {
    return fMsgType;
  }

  @Override
  public ILogMsg getParentMsg() {
    return fParentMsg;
  }

  @Override
  public String getDescription() {
    return fDescription;
  }

  @Override
  public String getDetails() {
    return fDetails;
  }

  @Override
  public Object[] getVariables() {
    return fVariables;
  }

  @Override
  public String getThreadName() {
    return fThreadName;
  }

  @Override
  public Date getTimeStamp() {
    return fTimeStamp;
  }

  @Override
  public void setParentMsg(ILogMsg pParent) {
    fParentMsg = pParent;
  }

  @Override
  public void setDescription(String pText) {
    fDescription = pText;
  }

  @Override
  public void setDetails(String pDetails) {
    fDetails = pDetails;
  }

  @Override
  public void setVariables(String[] pVariables) {
    fVariables = pVariables;
  }

  @Override
  public String readAsTextFormat(boolean pWithAncestors) {
    StringBuilder vResult = new StringBuilder(256);
    writeAsTextFormat(vResult, pWithAncestors);
    return vResult.toString();
  }

  @Override
  public void writeAsTextFormat(StringBuilder pBuf, boolean pWithAncestors) {
    if (pWithAncestors) {
      int vHierarchie = 0;
      // Walks the chain without recursion and calls the non-ancestor branch for each message. Each
      // header gets a position prefix, such as "1--- Error : …" for this message and "2--- …" for
      // its parent.
      for (ILogMsg vLogMsg = this; vLogMsg != null; vLogMsg = vLogMsg.getParentMsg()) {
        vHierarchie++;
        pBuf.append(vHierarchie);
        vLogMsg.writeAsTextFormat(pBuf, false);
        pBuf.append(sLineSeparator);
      }
    } else {
      pBuf.append("--- "); //$NON-NLS-1$
      if (fMsgType != null) {
        pBuf.append(fMsgType);
        pBuf.append(" : "); //$NON-NLS-1$
      }
      pBuf.append(fTimeStamp.toString());
      pBuf.append(" ("); //$NON-NLS-1$
      pBuf.append(fThreadName);
      pBuf.append(") ---"); //$NON-NLS-1$
      pBuf.append(sLineSeparator);
      if (fDescription != null) {
        if (fVariables != null) {
          try {
            // Formatter appends straight into pBuf. If the pattern and the variables do not match,
            // the exception is reported through LogMgr and output goes on with the separator.
            new Formatter(pBuf).format(fDescription, fVariables);
          } catch (Exception e) {
            LogMgr.publishException(e, "Malformed message description : %s", fDescription); //$NON-NLS-1$
          }
        } else {
          pBuf.append(fDescription);
        }
        pBuf.append(sLineSeparator);
      }
      if (fDetails != null) {
        pBuf.append(fDetails);
        pBuf.append(sLineSeparator);
      }
    }
  }

  @Override
  public void writeAsXmlFormat(IXmlWriter pWriter, boolean pWithAncestors) throws Exception {
    pWriter.writeStartTag("message"); //$NON-NLS-1$
    pWriter.writeAttribute("type", fMsgType.name()); //$NON-NLS-1$
    pWriter.writeAttribute("thread", fThreadName); //$NON-NLS-1$
    pWriter.writeAttribute("ts", Long.toString(fTimeStamp.getTime())); //$NON-NLS-1$
    if (fDescription != null) {
      pWriter.writeAttribute("desc", fDescription); //$NON-NLS-1$
      if (fVariables != null) {
        // The first loop uses the fixed names for up to eight variables, and the second numbers
        // the rest. Together they give var1…varN, and a null variable is written as an empty
        // string.
        for (int i = 0, len = Math.min(NAME_VARS.length, fVariables.length); i < len; i++) {
          Object vVar = fVariables[i];
          pWriter.writeAttribute(NAME_VARS[i], (vVar == null) ? "" : vVar.toString());
        }
        for (int i = NAME_VARS.length; i < fVariables.length; i++) {
          Object vVar = fVariables[i];
          pWriter.writeAttribute("var".concat(Integer.toString(i + 1)), (vVar == null) ? "" : vVar.toString());
        }
      }
    }
    // When ancestors are wanted, the start tag stays open so that the details and the parent's own
    // message element nest inside this one. Without ancestors, the element is closed empty unless
    // there are details.
    if (pWithAncestors && (fParentMsg != null)) {
      pWriter.writeEndOpenTag();
      if (fDetails != null) {
        pWriter.writeOpenTag("details"); //$NON-NLS-1$
        pWriter.writeText(fDetails);
        pWriter.writeCloseTag("details"); //$NON-NLS-1$
      }
      fParentMsg.writeAsXmlFormat(pWriter, true);
      pWriter.writeCloseTag("message"); //$NON-NLS-1$
    } else if (fDetails != null) {
      pWriter.writeEndOpenTag();
      pWriter.writeOpenTag("details"); //$NON-NLS-1$
      pWriter.writeText(fDetails);
      pWriter.writeCloseTag("details"); //$NON-NLS-1$
      pWriter.writeCloseTag("message"); //$NON-NLS-1$
    } else {
      pWriter.writeEndEmptyTag();
    }
  }

  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("type").valString(fMsgType.name());
    pJson.key("thread").valString(fThreadName);
    pJson.key("ts").valNumber(fTimeStamp.getTime());
    if (fDescription != null) {
      pJson.key("desc").valString(fDescription);
    }
    if (fDetails != null) {
      pJson.key("details").valString(fDetails);
    }
    if (fVariables != null) {
      pJson.key("vars").startArray();
      for (int i = 0; i < fVariables.length; i++) {
        // Each variable becomes one array element, in order.
        pJson.valString(fVariables[i]);
      }
      pJson.endArray();
    }
    // The whole parent chain is always nested under "parent", with no flag to limit it.
    if (fParentMsg != null) {
      pJson.key("parent");
      fParentMsg.writeJson(pJson);
    }
    pJson.endObject();
  }

  //
  // Méthodes protected
  //

  /** Initialisation du LogMsg (timestamp et thread). */
  protected void xInit() {
    // Records when and on which thread the message was created.
    fTimeStamp = new Date();
    fThreadName = Thread.currentThread().getName();
  }

  /** Permettant de lire le contenu de la stack de l'exception. */
  protected String xReadStackTrace(Throwable pThrowable) {
    // The trace is printed into an in-memory buffer. An exception while printing is swallowed, and
    // whatever was already written is returned.
    CharArrayWriter vArray = new java.io.CharArrayWriter();
    try {
      PrintWriter vPrintWriter = new PrintWriter(vArray);
      pThrowable.printStackTrace(vPrintWriter);
      vPrintWriter.close();
    } catch (Exception e) {
    }
    return vArray.toString();
  }
}
