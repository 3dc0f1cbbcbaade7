/*
 * Turns the root element of a repository service declaration into an SvcRepos declared in the
 * universe under its code, and copies four attributes into its setters. Nested elements are handed
 * to the base loader.
 */
package eu.velvevo.wsp.service.repos;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * <service code="repos" type="eu.velvevo.wsp.service.repos.SvcReposLoader" dataFolder="..." [orientDbDriver="..."] [anchorServices="..."]/> :
 * avec orientDbDriver les ateliers sont dans cette base, sinon dans des dossiers sous dataFolder ; anchorServices : ancre d'url
 * des services des ateliers (déclarés par leur type).
 */
public class SvcReposLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      // Without a code no service is created: the missing attribute is only logged, and parsing
      // goes on with result true.
      if (vCode != null) {
        try {
          SvcRepos vService = new SvcRepos();
          vService.declareInUniverse(fUnivers, vCode);
          // These setters run after declareInUniverse. An absent attribute gives null, which
          // SvcRepos reads as follows: no driver means file-system workspaces under
          // dataFolder/wsp, no ssOfSsFolder means dataFolder/ssOfSs, and no anchor means no
          // contextual service provider is registered.
          vService.setDbDriverName(pAttributes.getValue("orientDbDriver"));
          vService.setDataFolder(pAttributes.getValue("dataFolder"));
          vService.setSsOfSsFolder(pAttributes.getValue("ssOfSsFolder"));
          vService.setAnchorServices(pAttributes.getValue("anchorServices"));
          fCurrentService = vService;
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut 'code'.");
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
