package eu.velvevo.wsp.wspsvc.lifecycle;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.lifecycle.LifeCycleBase;
import eu.velvevo.wsp.lifecycle.LifeCycleLoader;
import eu.velvevo.wsp.wspsvc.WspSvcBase;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Service d'atelier du cycle de vie des noeuds : le cycle déclaré dans le service (élément lifeCycle, voir
 * {@link LifeCycleLoader}) ; son dialogue exécute une transition sur des noeuds de l'atelier.
 * <pre>
 * &lt;service code="lifeCycle" type="eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycle$Loader"&gt;
 *   &lt;lifeCycle&gt;...&lt;/lifeCycle&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class WspSvcLifeCycle extends WspSvcBase {

  /** Cycle de vie du service. */
  protected static class SvcLifeCycle extends LifeCycleBase {
    /** Résout les états des transitions, une fois le cycle lu. */
    protected void linkTransitions() {
      for (ILcTransition vTransition : fTransitions.values()) {
        vTransition.initAndLink(this);
      }
    }
  }

  /** Partagé par les clones du service (lu une fois, en lecture seule ensuite). */
  protected SvcLifeCycle fLifeCycle = new SvcLifeCycle();

  public LifeCycleBase getLifeCycle() {
    return fLifeCycle;
  }

  @Override
  public ISvcDialog newDialog() {
    return new WspSvcLifeCycleDialog(this);
  }

  public static class Loader extends WspSvcLoaderBase {

    @Override
    protected WspSvcBase xNewService() throws Exception {
      return new WspSvcLifeCycle();
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // The root element is handled by the base class, which creates fService before any child
      // element.
      if (super.xStartElement(pUri, pLocalName, pQName, pAttributes)) return true;
      if ("lifeCycle".equals(pLocalName)) {
        // The nested loader fills this service's fLifeCycle in place, so fService must already
        // exist.
        new LifeCycleLoader(((WspSvcLifeCycle) fService).fLifeCycle).initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
        return true;
      }
      return false;
    }

    @Override
    public WspSvcLifeCycle getLoadedObject() {
      WspSvcLifeCycle vSvc = (WspSvcLifeCycle) fService;
      // Transitions are linked only here, after the whole document has been read; each call links
      // them again.
      if (vSvc != null) vSvc.fLifeCycle.linkTransitions();
      return vSvc;
    }
  }
}
