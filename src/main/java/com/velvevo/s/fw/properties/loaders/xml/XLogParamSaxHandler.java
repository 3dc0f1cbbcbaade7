/*
 * Configures log outputs from the log section of an XML init file. Each recognized start tag acts
 * at once: "logfile" opens a file, with {name} placeholders resolved, and subscribes a writer on
 * it; "logsystem" subscribes or unsubscribes System.out; "logtextip" creates an HLogServerIP. Any
 * other tag gives false.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.i.fw.log.serveurip.HLogServerIP;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Le décodeur de section de Log d'un fichier de properties en XML.
 */
public class XLogParamSaxHandler extends HExtraitSaxHandler {
	public static final String TAG_LOGFILE = "logfile";

	public static final String TAG_LOGFILE_ATT_FILE = "file";

	public static final String TAG_LOGSYSTEM = "logsystem";

	public static final String TAG_LOGSYSTEM_ATT_ACTIVE = "active";

	public static final String TAG_LOGTEXTIP = "logtextip";

	public static final String TAG_LOGTEXTIP_ATT_IP = "ip";

	public static final String TAG_LOGTEXTIP_ATT_PORT = "port";

	/**
	 * Returns whether the tag was recognized. Failures while opening a file or creating the IP log
	 * are logged and not thrown, so parsing continues.
	 */
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
		boolean vResult = true;
		if (pLocalName.equals(TAG_LOGFILE)) {
			String vFileName = pAttributes.getValue(TAG_LOGFILE_ATT_FILE);
			if (vFileName != null) {
				try {
					vFileName = xReplace(vFileName);
					// The path is made canonical, and any missing parent directories are created
					// before the file is opened.
					File vFile = new File(vFileName).getCanonicalFile();
					vFile.getParentFile().mkdirs();
					// FileWriter(File) overwrites an existing file. The writer stays open because
					// it is handed to the log manager.
					PrintWriter fPrintWriter = new PrintWriter(new FileWriter(vFile));
					HLogMgr.hSubscribeString(fPrintWriter);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, "Log file " + vFileName + " defined in the xml init file failed.");
				}
			}
		} else if (pLocalName.equals(TAG_LOGSYSTEM)) {
			String vActive = pAttributes.getValue(TAG_LOGSYSTEM_ATT_ACTIVE);
			// Any value beginning with a capital "N", such as "No", disables console output. Any
			// other value, or a missing attribute, enables it.
			if ((vActive != null) && vActive.startsWith("N")) {
				HLogMgr.hUnsubscribeString(System.out);
			} else {
				HLogMgr.hSubscribeString(System.out);
			}
		} else if (pLocalName.equals(TAG_LOGTEXTIP)) {
			String vIP = pAttributes.getValue(TAG_LOGTEXTIP_ATT_IP);
			String vPort = pAttributes.getValue(TAG_LOGTEXTIP_ATT_PORT);
			// Port 842 is used when the attribute is missing or is not an integer.
			int vPortInt = 842;
			try {
				vPortInt = Integer.parseInt(vPort);
			} catch (Exception e) {
			}
			try {
				// Without an "ip" attribute, only the port is given to the log server.
				if (vIP != null) {
					new HLogServerIP(vIP, vPortInt);
				} else {
					new HLogServerIP(vPortInt);
				}
			} catch (Exception e) {
				// The message shows the raw port attribute, not the number that was actually used.
				HLogMgr.hPublishException(e, "Subscribe log via IP " + vIP + ":" + vPort + " defined in the xml init file failed.");
			}
		} else {
			vResult = false;
		}
		return vResult;
	}

	/** Remplace chaque {nom} par la propriété système correspondante, ou par le nom s'il n'y en a pas. */
	protected String xReplace(String pSrc) {
		StringBuffer vRes = null;
		if (pSrc != null) {
			// With no '{' the input is returned unchanged, and a null input stays null.
			int vIdx = pSrc.indexOf('{');
			if (vIdx >= 0) {
				vRes = new StringBuffer(pSrc.length() + 128);
				if (vIdx > 0) {
					vRes.append(pSrc.substring(0, vIdx));
				}
				// vIdxEnd marks the last character consumed, so the literal text between it and
				// the next '{' is copied.
				int vIdxEnd = vIdx;
				// Example: "{user.home}/logs/{app}.log" with user.home=/home/x and no "app"
				// property gives "/home/x" + "/logs/" + "app" + ".log".
				for (; vIdx >= 0; vIdx = pSrc.indexOf('{', vIdxEnd + 1)) {
					if (vIdx > vIdxEnd + 1) {
						vRes.append(pSrc.substring(vIdxEnd + 1, vIdx));
					}
					vIdxEnd = pSrc.indexOf('}', vIdx + 1);
					// For an unmatched '{', vIdxEnd is set just before it, so the tail, including
					// the brace, is copied literally: "a{b" stays "a{b".
					if (vIdxEnd < 0) {
						vIdxEnd = vIdx - 1;
						break;
					}
					String vKey = pSrc.substring(vIdx + 1, vIdxEnd);
					String vValue = System.getProperty(vKey);
					if (vValue == null) {
						vRes.append(vKey);
					} else {
						vRes.append(vValue);
					}
				}
				// Copies whatever follows the last placeholder, or the unmatched tail.
				vRes.append(pSrc.substring(vIdxEnd + 1, pSrc.length()));
			}
		}
		return vRes != null ? vRes.toString() : pSrc;
	}

}
