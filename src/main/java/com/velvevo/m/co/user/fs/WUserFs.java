package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Acteur stocké sous forme d'un document XML dans l'espace 'Acteur'. Ce document contient toutes les données relatives à 1 acteur.
 */
public class WUserFs implements IWUser {

	/**
	 * One switch for the log files of every user.
	 */
	public static boolean	sLogActif									= false;
	// Taille maximale d'un fichier de log "logX.txt" : au-delà, on écrit dans le fichier suivant (X incrémenté).
	// Une valeur de 0 ou moins désactive la recherche d'un fichier suivant.
	public static int sLogFileSize							= 100000;
	/**
	 * Delay in milliseconds added to each password check, whether it matches or not. Zero or less
	 * means no delay.
	 */
	public static long sTimeSleepWhenValidatingPassword = 0;
	protected static DateFormat sFormatDate							= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); //$NON-NLS-1$

	/**
	 * Univers d'appartenance.
	 */
	protected IWUnivers			fUnivers											= null;
	/**
	 * Liste des droits sous la forme "type"
	 */
	protected String[]			fRights										= null;
	/**
	 * Prénom et Nom.
	 */
	protected String				fPrenomNom								= null;
	/**
	 * Son nom.
	 */
	protected String				fNom											= null;
	/**
	 * Son prénom.
	 */
	protected String				fPrenom										= null;
	/**
	 * Son compte.
	 */
	protected String				fCompte										= null;
	/**
	 * Son email.
	 */
	protected String				fEmail										= null;
	/**
	 * Son password.
	 */
	protected String				fPassword									= null;
	/**
	 * Tableau des clés.
	 */
	protected String[]			fAttributsCles						= null;
	/**
	 * Tableau des valeurs.
	 */
	protected String[]			fAttributsValeurs					= null;

	/**
	 * Fichier de log.
	 */
	protected Writer				fLogger										= null;

	/**
	 * Taille locale du fichier de log de ce acteur.
	 */
	protected int						fLoggerSize								= 0;

	/**
	 * Constructeur privé : utiliser wCreate ou wLoad.
	 */
	private WUserFs() {
	}

	/**
	 * Ordering ignores case while equals does not, so "Ab" and "ab" sort as equal but are not
	 * equal. A non-IWUser compares as 0.
	 */
	public int compareTo(Object pObject) {
		int vResult = 0;
		if (pObject instanceof IWUser) {
			IWUser vActeur = (IWUser) pObject;
			vResult = this.hGetAccount().compareToIgnoreCase(vActeur.hGetAccount());
		}
		return vResult;
	}

	public boolean equals(Object pObject) {
		boolean vResult = false;
		if (pObject instanceof IWUser) {
			IWUser vActeur = (IWUser) pObject;
			vResult = this.hGetAccount().equals(vActeur.hGetAccount());
		}
		return vResult;
	}

	public final String hGetAccount() {
		return fCompte;
	}

	/**
	 * Values are matched by key position, and the first matching key wins.
	 */
	public final String hGetAttribute(String pNomAttribute) throws Exception {
		if (pNomAttribute == null || fAttributsCles == null) {
			return null;
		}

		for (int i = 0; i < fAttributsCles.length; i++) {
			if (pNomAttribute.equals(fAttributsCles[i])) {
				return fAttributsValeurs[i];
			}
		}
		return null;
	}

	public final String hGetEmail() {
		return fEmail;
	}

	public final String hGetNom() {
		return fNom;
	}

	public final String hGetPrenom() {
		return fPrenom;
	}

	/**
	 * Cached until hSet resets it. First name "X" and last name "Y" give "X Y". An empty or null
	 * first name gives the last name alone, which may be null.
	 */
	public final String hGetPrenomNom() {
		if (fPrenomNom == null) {
			String vPrenom = hGetPrenom();
			if (vPrenom != null && !vPrenom.equals("")) { //$NON-NLS-1$
				fPrenomNom = vPrenom + " " + hGetNom(); //$NON-NLS-1$
			} else {
				fPrenomNom = hGetNom();
			}
		}

		return fPrenomNom;
	}

	public final List hGetRights() throws Exception {
		return fRights == null ? Collections.EMPTY_LIST : Arrays.asList(fRights);
	}

	public IWUnivers hGetUnivers() {
		return fUnivers;
	}

	/**
	 * The binary search relies on fRights being sorted, as xSetRights leaves it. Returns 1 if the
	 * role is held, else 0.
	 */
	public int hHasRight(String pRole) throws Exception {
		if (fRights != null) {
			return Arrays.binarySearch(fRights, pRole) >= 0 ? 1 : 0;
		}
		return 0;
	}

	/**
	 * Pour écrire dans le le fichier de log de l'actrice (si activé).
	 * @param pEvenement
	 * @throws Exception
	 */
	public void hLog(String pEvenement) throws Exception {
		if (sLogActif) {
			synchronized (this) {
				ISrcNode vDocSrv = fUnivers.hGetEspace(HUserMgrFs.ESPACE_USER);
				int vNum = 0;
				// Starts at log0.txt and skips each file already at or over sLogFileSize. With
				// 100000, log0 at 100000 and log1 at 2000, entries go to log1.
				while (fLogger == null) {
					String vPath = "ac/" + fCompte + "/log" + vNum + ".txt"; //$NON-NLS-1$ //$NON-NLS-2$
					ISrcNode vDoc = SrcFeaturePaths.findNodeByPath(vDocSrv, vPath, false);
					fLoggerSize = (int) vDoc.getContentSize();
					if (sLogFileSize > 0 && fLoggerSize >= sLogFileSize) {
						vNum++;
					} else {
						fLogger = SrcFeatureStreams.newWriterAppend(vDoc, null);
					}
				}
				fLogger.write("<log t=\""); //$NON-NLS-1$
				String vDate = sFormatDate.format(new Date());
				fLogger.write(vDate);
				fLogger.write("\">"); //$NON-NLS-1$
				fLogger.write(pEvenement);
				fLogger.write("</log>\r\n"); //$NON-NLS-1$
				fLogger.flush();
				// 18 is the length of the fixed markup around the date and event. This counts
				// characters, not bytes. A 19-character date and a 30-character event add 67.
				fLoggerSize += 18 + vDate.length() + pEvenement.length();
				// Closing makes the next call search again, and it moves past this file since it
				// is now over the limit. With a size of 0 or less the writer is closed after every
				// entry.
				if (fLoggerSize > sLogFileSize) {
					fLogger.close();
					fLogger = null;
					fLoggerSize = 0;
				}
			}
		}
	}

	/**
	 * A null password keeps the previous one. Rights are always replaced, and null or empty clears
	 * them. Attributes change only when both lists are given. xSave writes under the new account,
	 * and nothing here removes the document under the previous one.
	 */
	public void hSet(String pCodeActeur, String pPassword, String pNom, String pPrenom, String pEmail, List pRoles, List pAttributesKeys, List pAttributesValues) throws Exception {
		fCompte = pCodeActeur;
    if (pPassword != null) {
      fPassword = pPassword;
    }
		fNom = pNom;
		fPrenom = pPrenom;
		fEmail = pEmail;
		xSetRights(pRoles);
    if (pAttributesKeys != null && pAttributesValues != null) {
      xSetAttributs(pAttributesKeys, pAttributesValues);
    }
    fPrenomNom = null;
    xSave();
	}

	public boolean hValidPassword(String pPassword) {
	  // NON SECURE TODO
	  boolean vResult = false;
    // A null or empty stored password never matches.
    vResult = fPassword != null && !"".equals(fPassword) && fPassword.equals(pPassword);
    if (sTimeSleepWhenValidatingPassword>0) {
      try {
        Thread.sleep(sTimeSleepWhenValidatingPassword);
      } catch (Exception e) {
      }
    }
    return vResult;
}

	/**
	 * Création à froid d'un acteur. Cette méthode s'occupe d'enregistrer correctement les propriétés.
	 * @param pUnivers - univers à utiliser.
	 * @param pCompte - compte de l'acteur à créer.
	 * @return la nouvelle instance d'acteur.
	 */
	static IWUser wCreate(IWUnivers pUnivers, String pCompte) throws Exception {
		// Saved at once with only the account set.
		WUserFs vResult = new WUserFs();
		vResult.fUnivers = pUnivers;
		vResult.fCompte = pCompte;
		vResult.xSave();

		return vResult;
	}

	/**
	 * Suppression d'un acteur. Il n'y a plus qu'a supprimer le dossier correspondant.
	 * @param pUnivers univers à utiliser.
	 * @param pCodeActeur code de l'acteur à supprimer.
	 */
	static void wDelete(IWUnivers pUnivers, String pCodeActeur) {
		try {
			ISrcNode vDocServ = pUnivers.hGetEspace("Acteur");
			// Removes the whole account folder. A failure is only logged.
			SrcFeaturePaths.findContentByPath(vDocServ, "ac/".concat(pCodeActeur), false).removeSrc();
		} catch (Exception e) {
			HLogMgr.hPublishException(e, "Erreur lors de la suppression de l'acteur " + pCodeActeur);
		}
	}

	/**
	 * Création à froid d'un acteur connu à partir de la source XML associée.
	 * @param pUnivers
	 * @param pCompte - Compte de l'acteur à charger.
	 * @return null si pas de fichier de définition sous jacent.
	 */
	public static IWUser wLoad(IWUnivers pUnivers, String pCompte) throws Exception {
		if (pCompte == null) {
			return null;
		}
		WUserFs vResult = null;
		ISrcNode vDocServ = pUnivers.hGetEspace(HUserMgrFs.ESPACE_USER);
		// Récupération du document XML de définition de l'acteur + organisation du parsage.
		String vPath = "ac/".concat(pCompte).concat("/acdef.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		ISrcNode vDocSource = SrcFeaturePaths.findNodeByPath(vDocServ, vPath, false);
		// A null stream gives a null result, not an exception.
		InputStream vReader = vDocSource.newInputStream(false);
		if (vReader != null) {
			XMLReader vParser = HPoolXmlReader.hGet().hGetXmlReader(true, false);
			try {
				vResult = new WUserFs();
				vResult.fUnivers = pUnivers;
				XUserSaxHandler vSaxHandler = new XUserSaxHandler();
				vSaxHandler.hSetUser(vResult);
				InputSource vSource = new InputSource(vReader);
				// Lets relative references in the document resolve against its source node.
				vSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vDocSource));
				vParser.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(vDocSource, null));
				vParser.setContentHandler(vSaxHandler);
				vParser.parse(vSource);
				// The document's account must equal the requested one.
				if (vResult.fCompte == null || !vResult.fCompte.equals(pCompte)) {
					vResult = null;
					throw HLogMgr.hNewException("Le fichier Xml '" + vPath + "' dans l'espace 'acteurs' définissant le compte '" + pCompte + "' est mal formé.");
				}
			} catch (SAXException e) {
				// Reports the message of the exception nested in the SAX exception when there is
				// one.
				if (e.getException() != null) {
					throw (Exception) HLogMgr.hAddMessage(e, HLogMgr.hGetMessage(e.getException()));
				}
				throw e;
			} finally {
				vReader.close();
				HPoolXmlReader.hGet().hFreeXmlReader(vParser);
			}
		}
		return vResult;
	}

	protected void xSave() throws Exception {
    String vUriAcDef = null;
    Writer vWriter = null;
    try {
      vUriAcDef = "/ac/".concat(fCompte).concat("/acdef.xml");
		  vWriter = new OutputStreamWriter(fUnivers.hGetEspace("Acteur").findContentByUri(vUriAcDef).newOutputStream(false),"UTF-8");
		  XMLSerializer vSer = new XMLSerializer(vWriter, new OutputFormat("xml", "UTF-8", false));
			AttributesImpl vAtts = new AttributesImpl();
			char[] vBuf = new char[64];
			vSer.startDocument();
      vAtts.addAttribute("", "compte", "", "CDATA", fCompte);
      vAtts.addAttribute("", "version", "", "CDATA", "1.0");
			vSer.startElement("", "acteur", "", vAtts);
      vAtts.clear();
			vSer.startElement("", "identite", "", vAtts);
			vSer.startElement("", "nom", "", vAtts);
			xWriteString(fNom, vBuf, vSer);
			vSer.endElement("", "nom", "");
			vSer.startElement("", "prenom", "", vAtts);
			xWriteString(fPrenom, vBuf, vSer);
			vSer.endElement("", "prenom", "");
			vSer.startElement("", "email", "", vAtts);
			xWriteString(fEmail, vBuf, vSer);
			vSer.endElement("", "email", "");
			vSer.endElement("", "identite", "");
			vSer.startElement("", "acces", "", vAtts);
			vSer.startElement("", "password", "", vAtts);
			xWriteString(fPassword, vBuf, vSer);
			vSer.endElement("", "password", "");
			if (fRights != null) {
				for (int i = 0; i < fRights.length; i++) {
		      // The shared attribute set is cleared right after each start tag, so the next
		      // element starts with none.
		      vAtts.addAttribute("", "type", "", "CDATA", fRights[i]);
					vSer.startElement("", "role", "", vAtts);
		      vAtts.clear();
					vSer.endElement("", "role", "");
				}
			}
			vSer.endElement("", "acces", "");
			// Values are read by key position, so there must be at least as many values as keys.
			if (fAttributsCles != null) {
				vSer.startElement("", "attributs", "", vAtts);
				for (int i = 0; i < fAttributsCles.length; i++) {
	        vAtts.addAttribute("", "code", "", "CDATA", fAttributsCles[i]);
					vSer.startElement("", "attribut", "", vAtts);
					vAtts.clear();
					xWriteString(fAttributsValeurs[i], vBuf, vSer);
					vSer.endElement("", "attribut", "");
				}
				vSer.endElement("", "attributs", "");
			}
			vSer.endElement("", "acteur", "");
			vSer.endDocument();
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Erreur au stockage de l'acteur '" + fCompte + "' à l'url '" + vUriAcDef + "'.");
    } finally {
      if (vWriter != null) vWriter.close();
    }
	}

	/**
	 * Définit les clés et valeurs d'attributs.
	 * @param pCles
	 * @param pValeurs
	 */
	protected void xSetAttributs(List pCles, List pValeurs) throws Exception {
		// Key and value lengths are not checked against each other here.
		fAttributsCles = new String[pCles.size()];
		pCles.toArray(fAttributsCles);

		fAttributsValeurs = new String[pValeurs.size()];
		pValeurs.toArray(fAttributsValeurs);
	}

	/**
	 * Définit les droits associés à l'acteur (triés).
	 * @param pRights
	 */
	protected void xSetRights(List pRights) {
		if (pRights == null || pRights.size() == 0) {
			fRights = null;
		} else {
			fRights = new String[pRights.size()];
			pRights.toArray(fRights);
			Arrays.sort(fRights);
		}
	}

	/**
	 * Writes the value in buffer-sized chunks. A 150-character value with a 64-character buffer
	 * goes out as 64, 64 and 22. Null writes nothing, which leaves the element empty.
	 */
	protected void xWriteString(String pValue, char[] pBuf, XMLSerializer pSer) throws Exception {
		if (pValue == null) {
			return;
		}
		int vOffs = 0;
		int vEndOffs = vOffs + pBuf.length;
		while (vEndOffs < pValue.length()) {
			pValue.getChars(vOffs, vEndOffs, pBuf, 0);
			pSer.characters(pBuf, 0, pBuf.length);
			vOffs = vEndOffs;
			vEndOffs = vOffs + pBuf.length;
		}
		if (vOffs < pValue.length()) {
			pValue.getChars(vOffs, pValue.length(), pBuf, 0);
			pSer.characters(pBuf, 0, pValue.length() - vOffs);
		}

	}

}
