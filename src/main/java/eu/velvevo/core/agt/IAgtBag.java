package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.core.dialog.IContext;

/**
 * Sac des agents principaux créés sur une source (objet en cache de la source).
 */
public interface IAgtBag {

  /**
   * The bag is kept as a cached object of its source under this aspect.
   */
  public static final ISrcAspectDef<ICachedObjectAspect> AGTBAG_ASPECT_TYPE = new SrcAspectDef<ICachedObjectAspect>(ICachedObjectAspect.class,
      SrcAspectDef.FLAG_READ_CONTENT);

  public String getAgtBagId();

  public IAgtProvider getAgtProvider();

  /**
   * AgtTypeBase passes a null node id for a main agent, with the role and axis of its root type.
   */
  public IAgtPrincRef newAgtPrincRef(CharSequence pNodeId, CharSequence pRole, CharSequence pAxis);

  /**
   * @return l'agent principal de cette référence dans ce contexte.
   */
  public IAgent getAgtPrinc(IAgtPrincRef pAgtPrincRef, IContext pContext) throws Exception;

  /**
   * Partie interne : réserve de contextes XPath des agents du sac.
   */
  public interface IAgtBagInternal extends IAgtBag {

    /**
     * Every context taken here must be given back with freeXPathContext(), even on failure.
     * AgtTypeBase does this in a finally block.
     */
    public XPathContext popXPathContext();

    public void freeXPathContext(XPathContext pXPathContext);
  }
}
