/*
 * Base class for a service that belongs either to a universe alone or to a prescription inside
 * that universe. wInit picks the owner, records the code and registers the service with that
 * owner. The owner and code then drive the derived anchor and URN, while setters fill the icon,
 * title and description data that toXMLString renders. Subclasses supply hNewDialog(), which
 * hNewDialog(IHDialog) wraps so a new dialog starts from a previous one. On serialization the
 * universe and prescription are written as identifiers and looked up again on reading.
 */
package com.velvevo.m.co.service;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class WService implements IWService {
  
  protected String fCode = null;
  /**
   * Transient, so it is rebuilt in readObject from the universe code written ahead of the default
   * fields.
   */
  protected transient IWUnivers fUnivers = null;
  /**
   * Transient; null means the service belongs to the universe itself, which changes the anchor and
   * the URN.
   */
  protected transient IWPrescription fPrescription = null;
  protected IWSDonnee fIcone = IWSDonnee.NULL;
  protected IWSDonnee fIntitule = IWSDonnee.NULL;
  protected IWSDonnee fDescriptif = IWSDonnee.NULL;
  protected String fUrlPublication = null;
  
  /**
   * Cache for hGetUrn, filled on the first call and returned as is afterwards.
   */
  protected String fUrn = null;

  private static final long serialVersionUID = -7593671407766609648L;

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#hGetAncre()
   */
  public final String hGetAncre() {
    // The anchor is "/p" for a prescription-level service and "/u" for a universe-level one.
    return fPrescription==null ? "/u" : "/p";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#hGetCode()
   */
  public final String hGetCode() {
    return fCode;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#hGetDescriptif()
   */
  public final IWSDonnee hGetDescriptif() {
    return fDescriptif;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#hGetIcone()
   */
  public final IWSDonnee hGetIcone() {
    return fIcone;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#hGetIntitule()
   */
  public final IWSDonnee hGetIntitule() {
    return fIntitule;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#hGetPrescription()
   */
  public final IWPrescription hGetPrescription() {
    return fPrescription;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#hGetUnivers()
   */
  public final IWUnivers hGetUnivers() {
    return fUnivers;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#hGetUrn()
   */
  public final String hGetUrn() {
    // Built only once, so later changes to the code or prescription do not alter a URN already
    // computed. Example: prescription ID "42" and code "edit" give "/p/42/edit"; without a
    // prescription the result is "/u/edit".
    if (fUrn == null) {
      StringBuffer vBuf = new StringBuffer(64);
      vBuf.append(hGetAncre());
      vBuf.append("/");
      if (fPrescription != null) {
        vBuf.append(fPrescription.hGetID());
        vBuf.append("/");
      }
      vBuf.append(fCode);
      fUrn = vBuf.substring(0);
    }
    return fUrn;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#hNewDialog(com.velvevo.m.co.dialog.IHDialog)
   */
  public IWSDialog hNewDialog(IHDialog pDialogBase) {
    // Creates the subclass dialog, then has it initialize itself from pDialogBase before returning
    // it.
    IWSDialog vResult = hNewDialog();
    vResult.hInitFromDialogPrec(pDialogBase);
    return vResult;
  }

  /**
   * @see ObjectInputStream#defaultReadObject()
   */
  private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException {
    // The two strings must be read in the order writeObject wrote them, and before
    // defaultReadObject. An empty prescription ID means no prescription was set.
    String vUniversCd = pIn.readUTF();
    String vPrescID = pIn.readUTF();
    try {
      // Any failure while resolving the universe or the prescription becomes an IOException that
      // carries the original message, so deserialization stops.
      fUnivers = HUniversMgr.hGetUnivers(vUniversCd);
      if (!vPrescID.equals("")) {
        fPrescription = fUnivers.hGetContenuMgr().hGetPrescription(vPrescID);
      }
    } catch (Throwable e) {
      throw (IOException) HLogMgr.hAddMessage(new IOException("Echec à la désérialisation du service."), HLogMgr.hGetMessage(e));
    }

    pIn.defaultReadObject();
  }

  public String toString() {
    return toXMLString();
  }

  /**
   * Builds the XML by string concatenation. The first getter whose value is not IWADonnee.NULL
   * opens the <detail> wrapper, which is closed at the end only if it was opened. Example: code
   * "x" with only a title gives <service
   * code="x"><detail><intitule>…</intitule></detail></service>; with none, the result is <service
   * code="x"></service>.
   */
  public String toXMLString() {
    String vResult = "";

    // definition de la balise <service>
    boolean vHasDetail = false;
    vResult += "<service ";
    vResult += "code=\"";
    vResult += hGetCode();
    vResult += "\">";

    // detail de la balise <service>
    if (hGetIntitule() != IWADonnee.NULL) {
      if (!vHasDetail) {
        vHasDetail = true;
        vResult += "<detail>";
      }
      vResult += "<intitule>";
      vResult += hGetIntitule().toString();
      vResult += "</intitule>";
    }

    if (hGetIcone() != IWADonnee.NULL) {
      if (!vHasDetail) {
        vHasDetail = true;
        vResult += "<detail>";
      }
      vResult += "<icone>";
      vResult += hGetIcone().toString();
      vResult += "</icone>";
    }

    if (hGetDescriptif() != IWADonnee.NULL) {
      if (!vHasDetail) {
        vHasDetail = true;
        vResult += "<detail>";
      }
      vResult += "<descriptif>";
      vResult += hGetDescriptif().toString();
      vResult += "</descriptif>";
    }

    if (vHasDetail) {
      vResult += "</detail>";
    }
    vResult += "</service>";

    return vResult;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#wGetUrlPublication()
   */
  public final String wGetUrlPublication() {
    return fUrlPublication;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#wInit(com.velvevo.m.co.prescription.IWPrescription, java.lang.String)
   */
  public void wInit(IWPrescription pPrescription, String pCode) throws Exception {
    // The universe is taken from the prescription, so pPrescription must not be null. The service
    // registers with the prescription last, after its fields are set.
    fPrescription = pPrescription;
    fUnivers = pPrescription.hGetUnivers();
    fCode = pCode;
    fPrescription.hAddService(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#wInit(com.velvevo.m.co.univers.IWUnivers, java.lang.String)
   */
  public void wInit(IWUnivers pUnivers, String pCode) throws Exception {
    fUnivers = pUnivers;
    // Cleared explicitly so hGetAncre and hGetUrn treat the service as universe-level.
    fPrescription = null;
    fCode = pCode;
    pUnivers.wAddService(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#wNewPublicationRessource(java.lang.String)
   */
  public final String wNewPublicationRessource(String pExtension) throws Exception {
    // The publication URL must be set beforehand. The prefix is that URL plus "xx"; the
    // publication space generates a random file ID for the prefix and extension, and the result is
    // prefix + ID + extension. For example, URL "pub/" with extension ".xml" gives "pub/xx" + ID +
    // ".xml".
    String vPrefix = wGetUrlPublication().concat("xx"); //$NON-NLS-1$
    String vID = hGetUnivers().hGetEspacePublications().hNewRandomFile(vPrefix, pExtension);
    return vPrefix.concat(vID).concat(pExtension);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#wRemoveService()
   */
  public void wRemoveService() throws Exception {

  }

  /**
   * @see ObjectOutputStream#defaultWriteObject()
   */
  private void writeObject(ObjectOutputStream pOut) throws IOException {
    // Writes the universe code and the prescription ID (an empty string when there is none) ahead
    // of the default fields, because the transient references are not serialized directly.
    // readObject reads them back in the same order.
    pOut.writeUTF(fUnivers.hGetCode());
    if (fPrescription == null) {
      pOut.writeUTF("");
    } else {
      pOut.writeUTF(fPrescription.hGetID());
    }
    pOut.defaultWriteObject();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.IWService#wSetUrlPublication(java.lang.String)
   */
  public void wSetUrlPublication(String pUrlPublication) {
    fUrlPublication = pUrlPublication;
  }

  public final void xSetDescriptif(IWSDonnee pDescriptif) {
    fDescriptif = pDescriptif;
  }

  public final void xSetIcone(IWSDonnee pIcone) {
    fIcone = pIcone;
  }

  public final void xSetIntitule(IWSDonnee pIntitule) {
    fIntitule = pIntitule;
  }

}
