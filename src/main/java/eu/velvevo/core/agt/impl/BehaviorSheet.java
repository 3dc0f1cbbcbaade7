package eu.velvevo.core.agt.impl;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.LoadOnlyRootDefSaxException;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.core.agt.agent.AgtTypeBase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Feuille de comportement lue dans une source (objet en cache de cette source). Son élément racine
 * définit le type de l'agent principal : son nom est le code d'une classe de composant principale de
 * l'univers (balise spul), dont le lecteur (AgtTypeLoaderBase) lit l'élément. Les références de la
 * feuille (href) sont relatives à sa source ; les alias déclarés par addAliasResolver ("bs:x"...) y
 * sont résolus.
 */
public class BehaviorSheet implements IBehaviorSheet, ISrcAliasResolver {

  protected ISrcNode fBsSrcNode;

  protected IWUnivers fUniverse;

  /** Alias (sans ':') vers le début d'uri qui le remplace. */
  protected Map<String, String> fAliases = new LinkedHashMap<String, String>();

  /** Type principal chargé (éventuellement seulement sa définition racine). */
  protected AgtTypeBase fAgtTypePrinc = null;

  public BehaviorSheet(ISrcNode pBsSrcNode, IWUnivers pUniverse) {
    fBsSrcNode = pBsSrcNode;
    fUniverse = pUniverse;
  }

  /**
   * Déclare l'alias pAlias : un chemin "pAlias:suite" devient pUri + suite.
   */
  public void addAliasResolver(String pAlias, String pUri) {
    // Declaring the same alias again replaces its URI.
    fAliases.put(pAlias, pUri);
  }

  @Override
  public String resolveAlias(String pPath) {
    if (pPath == null) return null;
    int vIdx = pPath.indexOf(':');
    // Only a non-empty prefix before ':' can be an alias. A path with no ':', a leading ':' or an
    // unknown alias is returned unchanged. For example, "bs" -> "/lib/" turns "bs:/x.xsl" into
    // "/lib/x.xsl" with a single slash.
    if (vIdx > 0) {
      String vUri = fAliases.get(pPath.substring(0, vIdx));
      if (vUri != null) {
        String vRest = pPath.substring(vIdx + 1);
        if (vUri.endsWith("/") && vRest.startsWith("/")) vRest = vRest.substring(1);
        return vUri.concat(vRest);
      }
    }
    return pPath;
  }

  @Override
  public ISrcNode getBsSrcNode() {
    return fBsSrcNode;
  }

  public IWUnivers getUniverse() {
    return fUniverse;
  }

  @Override
  public synchronized IAgtType.IAgtTypeInternal getAgentTypePrinc(boolean pFullLoad) throws Exception {
    // A root-only load is replaced when a full load is requested. A full load is never downgraded.
    // The method is synchronized so concurrent callers share a single load.
    if (fAgtTypePrinc == null || (pFullLoad && fAgtTypePrinc.isOnlyRootDefinitionLoaded())) {
      // A full load is requested when pFullLoad is true, otherwise only the root definition.
      fAgtTypePrinc = xLoad(!pFullLoad);
    }
    return fAgtTypePrinc;
  }

  /**
   * Lit la feuille (seulement la définition racine si pOnlyRootDefinition).
   */
  protected AgtTypeBase xLoad(boolean pOnlyRootDefinition) throws Exception {
    BsSaxHandler vHandler = new BsSaxHandler(pOnlyRootDefinition);
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    InputStream vInput = null;
    try {
      vInput = fBsSrcNode.newInputStream(false);
      if (vInput == null) throw LogMgr.newException("Behavior sheet '%s' can not be read.", fBsSrcNode.getSrcUri());
      vReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fBsSrcNode, this));
      vHandler.initSaxHandlerForRoot(vReader);
      InputSource vSource = new InputSource(vInput);
      vSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fBsSrcNode));
      vReader.parse(vSource);
    } catch (SAXException e) {
      // In a root-only load, LoadOnlyRootDefSaxException is the expected end of parsing and is
      // swallowed. Every other SAXException is rethrown with the sheet's URI.
      if (!(pOnlyRootDefinition && xIsLoadOnlyRootDef(e))) throw (Exception) LogMgr.addMessage(e, "Loading behavior sheet '%s' failed.", fBsSrcNode.getSrcUri());
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Loading behavior sheet '%s' failed.", fBsSrcNode.getSrcUri());
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
      if (vInput != null) vInput.close();
    }
    // This check also covers the root-only case. A sheet whose root created no type is an error.
    if (vHandler.fLoader == null || vHandler.fLoader.getAgtType() == null) throw LogMgr.newException("Behavior sheet '%s' defines no agent type.", fBsSrcNode.getSrcUri());
    return vHandler.fLoader.getAgtType();
  }

  protected static boolean xIsLoadOnlyRootDef(Throwable pException) {
    // The walk follows a SAXException's embedded exception when it has one, and the cause
    // otherwise.
    for (Throwable vEx = pException; vEx != null; vEx = (vEx instanceof SAXException && ((SAXException) vEx).getException() != null) ? ((SAXException) vEx).getException() : vEx.getCause()) {
      if (vEx instanceof LoadOnlyRootDefSaxException) return true;
      // A throwable that is its own cause ends the walk.
      if (vEx.getCause() == vEx) break;
    }
    return false;
  }

  /**
   * Lecteur de l'élément racine : il passe la main au lecteur de la classe de composant principale.
   */
  protected class BsSaxHandler extends FragmentSaxHandlerBase {

    protected boolean fOnlyRootDefinition;

    protected AgtTypeLoaderBase fLoader = null;

    protected BsSaxHandler(boolean pOnlyRootDefinition) {
      fOnlyRootDefinition = pOnlyRootDefinition;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Only the root element is handled here. Its loader then receives the rest of the document.
      if (!isRootElt()) return false;
      IWClasseComposant vDef = fUniverse != null ? fUniverse.hGetClasseComposantPrincByCode(pLocalName) : null;
      if (vDef == null) throw LogMgr.newException("Principal component class '%s' is not declared in the universe.", pLocalName);
      fLoader = AgtTypeLoaderBase.newLoader(vDef);
      fLoader.initLoader(BehaviorSheet.this, vDef, null, fOnlyRootDefinition);
      fLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      return true;
    }
  }

  @Override
  public String toString() {
    return "<behaviorSheet src=\"" + (fBsSrcNode != null ? fBsSrcNode.getSrcUri() : null) + "\"/>";
  }
}
