/*
 * Holds a fixed result for a component, either as an in-memory string or, when the value is too
 * long, as a resource written once to the publication space. The constructor picks the mode from
 * the size limit given by the content manager. fRessource and fContent, inherited from WDonnee,
 * then mean either that fContent is the text or that it is the resource URI. hGetValue loads a
 * resource into memory on first use and switches to text mode for good. hWriteValue streams the
 * resource without keeping it.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Element;

public class XDonneeResultatStatique extends WDonnee implements IHDonneeCalculate {
    private static final long serialVersionUID = -4821838124249343284L;
    
    public XDonneeResultatStatique(IWComposant pComp, String pValue) throws Exception {
        String vValue = pValue;
        // The comparison is strict: with a limit of 1000, a 1000-character value stays in memory
        // and a 1001-character one goes to a resource.
        if (vValue.length()>pComp.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(pComp)) {
            fRessource = true;
            // A new URI ending in ".htm" is requested from the component; the value is written
            // through the writer found for that URI and closed before the URI is stored.
            String vUri = pComp.wNewPublicationRessource(".htm");
            Writer vWriter = pComp.hGetUnivers().hGetEspacePublications().hFindElemByPath(vUri).hGetWriter();
            vWriter.write(vValue);
            vWriter.close();
            fContent = vUri;
        } else {
            fRessource = false;
            fContent = vValue;
        }
    }
    
    public IHDonneeCalculate hCalculate(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
        // An in-memory result serves as its own calculation, so no wrapper is made; a resource is
        // wrapped in an HDonneeCalculate.
        if (fRessource) return new HDonneeCalculate(pDialog, this, pVTrad, pOptions);
        else return this;
    }
    
    public String hGetValue(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
        if (fRessource) {
            // The flag is checked again inside the lock so that two threads arriving together read
            // the resource only once. After the switch, fContent holds the text, and
            // hIsRessourceRef and hGetUrlRessource treat the item as plain text.
            synchronized(this) {
                if (fRessource) {
                    fContent = HStream.hGetString(pDialog.hGetUnivers().hGetEspacePublications().hFindElemByPath(fContent).hGetReader());
                    fRessource = false;
                }
            }
        }
        return fContent;
    }
    
    public void hWriteValue(Writer pWriter, IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
        if (fRessource) {
            Reader vReader = pDialog.hGetUnivers().hGetEspacePublications().hFindElemByPath(fContent).hGetReader();
            // When no reader is found for the URI, nothing is written and no error is raised.
            if (vReader!=null) HStream.hWrite(vReader, pWriter);
        }
        else pWriter.write(fContent);
    }
    
    public boolean hIsRessourceRef(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
        return fRessource;
    }
    
    public final String hGetUrlRessource(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
        if (fRessource) return fContent;
        else throw new Exception("Cette donnée n'est pas une ressource statique.");
    }
    
    public final int hGetLevel() throws Exception {
        return 2;
    }
    
    public final IWADonnee wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception{throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");}
    final public void wSetValue(IHComposantType pCompType, String pValue) throws Exception                                                {throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");}
    final public void wSetValueParRef(IHComposantType pCompType, String pHRef) throws Exception                                                 {throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");}
    /**
     * These argument-less overloads always treat fContent as text, so for an item still in
     * resource mode they return or write the URI rather than the content.
     */
    public String hGetMime() throws Exception                                                                                {return fMime;}
    public String hGetUrlRessource() throws Exception                                                                        {throw new Exception("Cette donnée n'est pas une ressource statique.");}
    public String hGetValue() throws Exception                                                                               {return fContent;}
    public boolean hIsRessourceRef() throws Exception                                                                                {return false;}
    public void hWriteValue(Writer pWriter) throws Exception                                                                                {pWriter.write(fContent);}
}
