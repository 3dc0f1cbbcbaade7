package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.LoadOnlyRootDefSaxException;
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

/**
 * Lecture d'une feuille de comportement d'un jeu (CompTypeSet) : la racine nomme une classe de
 * composant principale de l'univers ; le type de composant (code : nom de la feuille sans extension,
 * urn : uri de la feuille) est créé puis le lecteur de la classe lit la feuille. Si seule la
 * définition racine est demandée, le type est laissé ainsi (relu en entier par
 * CompTypeSet.xReLoadCompType au premier besoin) et la lecture s'arrête (LoadOnlyRootDefSaxException).
 */
public class XFcSaxHandler extends DefaultHandler {

  protected XMLReader fXmlReader = null;

  /**
   * startPrefixMapping and endPrefixMapping cast this resolver, so it must stay a
   * PrefixResolverStatic.
   */
  protected HContextDonnee fContextDonnee = new HContextDonnee(null, new PrefixResolverStatic(null));

  protected CompTypeSet fCompTypeSet = null;

  protected boolean fLoadOnlyRootDefinition = false;

  protected IHComposantType fCompType = null;

  public XFcSaxHandler(CompTypeSet pCompTypeSet, boolean pLoadOnlyRootDefinition) {
    fCompTypeSet = pCompTypeSet;
    fLoadOnlyRootDefinition = pLoadOnlyRootDefinition;
  }

  /** A fixer avant la lecture. */
  public void hSetDocSourceFc(IHSource pDocSource) {
    fContextDonnee.fDocSource = pDocSource;
  }

  public void hSetXmlReader(XMLReader pXmlReader) {
    fXmlReader = pXmlReader;
  }

  /** Type de composant créé par la lecture (null si la racine ne nomme aucune classe principale). */
  public IHComposantType hGetCompType() {
    return fCompType;
  }

  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    IWUnivers vUnivers = xGetUnivers();
    // Only an element whose local name is the code of a main component class of the universe
    // creates a type. Other elements are ignored here.
    IWClasseComposant vClasseComp = vUnivers.hGetClasseComposantPrincByCode(pLocalName);
    if (vClasseComp == null) return;
    String vCode = fContextDonnee.fDocSource.hGetName();
    int vPoint = vCode.lastIndexOf('.');
    // The extension is dropped: "doc.xml" gives "doc", and "a.b.xml" gives "a.b". A name with no
    // dot, or with a dot only at index 0, is kept whole.
    if (vPoint > 0) vCode = vCode.substring(0, vPoint);
    try {
      IHComposantTypeLoader vLoader = (IHComposantTypeLoader) vClasseComp.hGetLoaderClasse().newInstance();
      Class vClassCompType = vClasseComp.hGetCompTypeClasse();
      // A type class declared by the component class takes precedence over the loader's default.
      if (vClassCompType == null) vClassCompType = vLoader.xGetClassComposantType();
      fCompType = (IHComposantType) vClassCompType.newInstance();
      fCompType.wInit(vUnivers, vClasseComp, vCode);
      // The urn and XInfoCompType are set before the alias resolver and the loader run, so {re_fc}
      // and {re_fo} can be resolved while the sheet is read.
      xInitCompType(vCode);
      fContextDonnee.fDocSource.hSetAliasResolver((IHAliasResolver) fCompType);
      if (fLoadOnlyRootDefinition) {
        ((HComposantType) fCompType).wSetOnlyRootDefinitionLoaded(true);
      } else {
        vLoader.hSetCompType(fCompType);
        vLoader.hSetXmlReader(fXmlReader);
        vLoader.hSetContextDonnee(fContextDonnee);
        vLoader.startElement(pUri, pLocalName, pQName, pAttributes);
      }
    } catch (Exception e) {
      // Any failure becomes a SAXException that names the code and carries the original message,
      // so parsing stops.
      throw (SAXException) HLogMgr.hAddMessage(new SAXException("Echec à l'instanciation du type de composant '" + vCode + "'."), HLogMgr.hGetMessage(e));
    }
    // This is thrown outside the try so it is not reported as an instantiation failure. It ends
    // parsing right after the root.
    if (fLoadOnlyRootDefinition) throw new LoadOnlyRootDefSaxException();
  }

  protected IWUnivers xGetUnivers() {
    return fCompTypeSet.fContenuMgr.fUnivers;
  }

  /** Urn et infos du gestionnaire de contenu du type de composant créé (fCompType). */
  protected void xInitCompType(String pCode) {
    fCompType.wSetUrn(fContextDonnee.fDocSource.hGetUri());
    XInfoCompType vInfo = new XInfoCompType();
    vInfo.fSourceFc = fContextDonnee.fDocSource;
    vInfo.fUrlSourceReFc = fCompTypeSet.fUriFcs + "/" + pCode;
    vInfo.fUrlSourceReFo = fCompTypeSet.fUriReFo;
    fCompType.wSetContenuMgrInfo(vInfo);
  }

  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    ((PrefixResolverStatic) fContextDonnee.hGetPrefixResolver()).addPrefix(pPrefix, pUri);
  }

  public void endPrefixMapping(String pPrefix) throws SAXException {
    ((PrefixResolverStatic) fContextDonnee.hGetPrefixResolver()).removePrefix(pPrefix);
  }
}
