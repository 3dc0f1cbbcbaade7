/*
 * SAX handler that builds a component type from a document of an HJeuFc. An element whose local
 * name is a principal component class code in the universe triggers creating the type, naming it
 * after the document's file, and passing the element on to a fresh loader of that class.
 * hSetDocSourceFc must be called before parsing, because startElement reads the source URI.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XFcSaxHandler extends DefaultHandler {
  
  //Partie protegee
  protected XMLReader fXmlReader = null;
  /**
   * Context handed to every loader; its resolver is the PrefixResolverStatic that the two prefix
   * callbacks cast to.
   */
  protected HContextDonnee fContextDonnee = new HContextDonnee (null, new PrefixResolverStatic (null));
  protected HJeuFc fJeuFc = null;
  protected IHComposantType fCompType = null;

  public XFcSaxHandler(HJeuFc pJeuFc){
    fJeuFc = pJeuFc;
  }

  public void hSetDocSourceFc (IHSource pDocSource){
    fContextDonnee.fDocSource = pDocSource;
  }
  
  public void hSetXmlReader (XMLReader pXmlReader){
    fXmlReader = pXmlReader;
  }
  
  public void startElement(String pUri, String pLocalName, String pQName , Attributes pAttributes) throws SAXException{
    IWUnivers vUnivers = fJeuFc.fContenuMgr.fUnivers;
    IWClasseComposant vClasseComp = null;
    try{
      // A failed lookup is only logged, and the element is then ignored like one with no matching
      // class.
      vClasseComp = vUnivers.hGetClasseComposantPrincByCode (pLocalName);
    }catch (Exception e){
      HLogMgr.hPublishException (e, "Echec à la récupération de la classe de composant de code '"+pLocalName+"'.");
    }
    if (vClasseComp != null){
      String vCode = fContextDonnee.fDocSource.hGetUri();
      // The code is the file name without its extension: "a/b/item.xml" gives slash 3 and dot 8,
      // so "item". A dot before the last slash, or at index 0, keeps everything after the slash.
      int vBegin = vCode.lastIndexOf ('/');
      int vEnd = vCode.lastIndexOf ('.');
      if (vEnd > 0 && vEnd > vBegin) vCode= vCode.substring (vBegin+1, vEnd);
      else vCode= vCode.substring (vBegin+1);
      try{
        IHComposantTypeLoader vLoader = (IHComposantTypeLoader) vClasseComp.hGetLoaderClasse().newInstance();
        Class vClassCompType = vClasseComp.hGetCompTypeClasse();
        // Falls back to the loader's type class when the component class names none.
        if (vClassCompType == null) vClassCompType = vLoader.xGetClassComposantType();
        fCompType = (IHComposantType)vClassCompType.newInstance();
        fCompType.wInit (vUnivers, vClasseComp, vCode);
        StringBuffer vBuf = new StringBuffer (64);
        XInfoCompType vInfo = new XInfoCompType();
        vInfo.fSourceFc = fContextDonnee.fDocSource;
        fCompType.wSetContenuMgrInfo (vInfo);
        fCompType.wSetUrn (fContextDonnee.fDocSource.hGetUri());
        vBuf.setLength (0);
        vBuf.append (fJeuFc.fUriFcs);
        vBuf.append ('/');
        vBuf.append (vCode);
        // For example, fUriFcs "x/fcs" and code "item" give "x/fcs/item".
        vInfo.fUrlSourceReFc = vBuf.substring (0);
        vInfo.fUrlSourceReFo = fJeuFc.fUriReFo;
        // The type must implement IHAliasResolver; otherwise the cast fails and is reported like
        // any other error below.
        fContextDonnee.fDocSource.hSetAliasResolver ((IHAliasResolver)fCompType);
        vLoader.hSetCompType (fCompType);
        vLoader.hSetXmlReader (fXmlReader);
        vLoader.hSetContextDonnee (fContextDonnee);
        vLoader.startElement (pUri, pLocalName, pQName, pAttributes);
      }catch (Exception e){
        // Any failure aborts the parse with a SAXException that carries the cause's message.
        throw (SAXException)HLogMgr.hAddMessage (new SAXException("Echec à l'instanciation du SaxHandler."), HLogMgr.hGetMessage (e));
      }
    }
  }
  
    
  public void endPrefixMapping (String pPrefix)throws SAXException{
    ((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver ()).removePrefix (pPrefix);
  }
  
  public void startPrefixMapping (String pPrefix, String pUri)throws SAXException{
    ((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver ()).addPrefix (pPrefix, pUri);
  }


}
