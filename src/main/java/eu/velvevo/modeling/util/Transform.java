/*
 * Runs a piece of source code of the given MIME type through a TransformerCodeParser and returns
 * the parser's output as a string. Each call is timed on one shared chrono point. The two-argument
 * overload asks for "xml" output. Any exception is logged as a warning, with the MIME type and the
 * code, and the call then returns an empty string.
 */
package eu.velvevo.modeling.util;

import com.velvevo.s.co.transform.HTransformParams;

import eu.velvevo.commons.log.ChronoMgr;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.transform.codeparser.TransformerCodeParser;

public class Transform {
  /**
   * Shared by every call: the begin in codeParser is always matched by the end in its finally
   * block.
   */
  public static ChronoPoint sChrono = ChronoMgr.register(Transform.class.getName() + ".codeParser");

  public static String codeParser(String pCode, String pMimeType, String pOutputType) {
    long vTime = sChrono.begin();
    try {
      TransformerCodeParser vTr = new TransformerCodeParser();
      // The parser reads the requested output format and the source MIME type from these two keys.
      HTransformParams vParams = HTransformParams.hNewParamsTransformOfType("codeParser");
      vParams.hPut("outputFormat", pOutputType);
      vParams.hPut("srcMimeType", pMimeType);
      StringBuilder vBuf = new StringBuilder();
      vTr.hTransform(pCode, vBuf, vParams);
      return vBuf.toString();
    } catch (Exception e) {
      LogMgr.publishTrace("codeParser : error parsing %s code : %s\n\nException : %s", ILogMsg.LogType.Warning, new Object[]{pMimeType, pCode, e.toString()});
      // A failure returns the same empty string as a successful run with no output.
      return "";
    } finally {
      // This runs on both the normal and the exception path, so each timing that was started is
      // closed.
      sChrono.end(vTime);
    }
  }

  public static String codeParser(String pCode, String pMimeType) {
    return codeParser(pCode, pMimeType, "xml");
  }

}
