package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.HInstanceInMem;
import com.velvevo.m.co.instance.HInstanceSaxHandlerMini;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import java.io.InputStream;
import java.io.Writer;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Instance de formation stockée dans l'espace 'Formations' de l'univers : dossier
 * "in/&lt;id de la prescription&gt;/&lt;dossier&gt;/" créé par XInstancesMgr (l'id de l'instance est l'id de
 * la prescription, '/' remplacés par '.', puis '.' et le nom du dossier). Sa production (états et
 * agents) est écrite dans le fichier FILE_INSTANCE de ce dossier (format de HInstanceSaxHandlerMini)
 * quand elle a changé.
 */
public class WInstFormation extends HInstanceInMem {

  public static final String FILE_INSTANCE = "instance.xml";

  protected IWUnivers fUnivers = null;

  /** Chemin du dossier de l'instance dans l'espace 'Formations'. */
  protected String fFolderPath = null;

  /** La production a changé depuis le dernier enregistrement. */
  protected boolean fModified = false;

  protected WInstFormation(IWPrescription pPresc, IWInstanceDef pInstDef, IWUnivers pUnivers) throws Exception {
    super(pPresc, pInstDef);
    fUnivers = pUnivers;
    fFolderPath = xGetFolderPath(pInstDef);
  }

  /**
   * Charge l'instance de la définition (ses données enregistrées s'il y en a).
   */
  public static IWInstFormation wGetInstance(IWInstanceDef pInstDef, IWUnivers pUnivers) throws Exception {
    IWContenuMgr vContenuMgr = pUnivers.hGetContenuMgr();
    IWPrescription vPresc = vContenuMgr == null ? null : vContenuMgr.hGetPrescription(pInstDef.hGetPrescriptionId());
    WInstFormation vResult = new WInstFormation(vPresc, pInstDef, pUnivers);
    IHSourceElem vFile = pUnivers.hGetEspaceFormations().hFindElemByPath(vResult.fFolderPath.concat(FILE_INSTANCE));
    if (vFile.hGetStatus() > 0) {
      InputStream vInput = vFile.hGetInputStream();
      XMLReader vParser = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      try {
        vParser.setContentHandler(vResult.wGetSaxHandlerForLoadInstance());
        vParser.parse(new InputSource(vInput));
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec au chargement de l'instance '" + pInstDef.hGetID() + "'.");
      } finally {
        vInput.close();
        HPoolXmlReader.hGet().hFreeXmlReader(vParser);
      }
    }
    vResult.fModified = false;
    return vResult;
  }

  /**
   * Supprime le dossier de l'instance de la définition.
   */
  public static void wDeleteInstance(IWInstanceDef pInstDef, IWUnivers pUnivers) throws Exception {
    IHSourceElem vFolder = pUnivers.hGetEspaceFormations().hFindElemByPath(xGetFolderPath(pInstDef));
    if (vFolder.hGetStatus() > 0) vFolder.hRemove();
  }

  protected static String xGetFolderPath(IWInstanceDef pInstDef) throws Exception {
    String vPrescrId = pInstDef.hGetPrescriptionId();
    String vFolder = pInstDef.hGetID().substring(vPrescrId.length() + 1);
    return "in/".concat(vPrescrId).concat("/").concat(vFolder).concat("/");
  }

  public ContentHandler wGetSaxHandlerForLoadInstance() {
    return new HInstanceSaxHandlerMini(this);
  }

  public void hSetEtat(String pCodeEtat, String pValeurEtat) {
    super.hSetEtat(pCodeEtat, pValeurEtat);
    fModified = true;
  }

  public void wProductionUpdated(IWAgent pAgent) {
    fModified = true;
  }

  public void wDeleteInstance() throws Exception {
    IHSourceElem vFolder = fUnivers.hGetEspaceFormations().hFindElemByPath(fFolderPath);
    if (vFolder.hGetStatus() > 0) vFolder.hRemove();
  }

  public synchronized void wSaveIfNecessary(IHDialog pContextDialog) throws Exception {
    if (!fModified) return;
    Writer vWriter = fUnivers.hGetEspaceFormations().hFindElemByPath(fFolderPath.concat(FILE_INSTANCE)).hGetWriter("UTF-8");
    try {
      XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(vWriter);
      vXmlWriter.writeHeaderXml("UTF-8");
      HInstanceSaxHandlerMini.hSerialize(this, vXmlWriter);
      fModified = false;
    } finally {
      vWriter.close();
    }
  }
}
