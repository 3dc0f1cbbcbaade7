/*
 * Builds from XML the tree of navigation steps held in fMainBranch. Branch, Repeat and Fork hold
 * nested steps (Fork holds branches), while Self, Parents and Children carry a node filter, and
 * the link steps also carry an or-self flag and two link filters. initFromXml reads the path
 * attributes and returns a SAX handler that keeps a stack of open steps: each step element is
 * appended to the step on top and pushed, its end tag pops it, and filter elements are merged into
 * the node filter of the step on top.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpStartPathBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Navigue dans le graphe des items afin de renvoyer ceux qui correspondent à un certain nombre de pas dans le graphe.
 */
public class NavigateGraph extends ExpStartPathBase {

  public static String ID = "NavigateGraph";

  /**
   * Marker type shared by every step kind; it declares no methods.
   */
  public static interface INavStep {}

  public static class Branch extends ArrayList<INavStep> implements INavStep {}

  public static class Fork extends ArrayList<Branch> implements INavStep {}

  public static enum ERepeatOutput {
    each, last;
  }

  public static class Repeat extends ArrayList<INavStep> implements INavStep {
    protected ERepeatOutput fOutput;

    public Repeat() {
      this(ERepeatOutput.each);
    }

    public Repeat(ERepeatOutput pOutput) {
      this.fOutput = pOutput;
    }

    public ERepeatOutput getOutput() {
      return fOutput;
    }

    public void setOutput(ERepeatOutput pOutput) {
      fOutput = pOutput;
    }

  }

  public static class Self implements INavStep {

    protected ISearchExp fNodeFilter;

    public ISearchExp getNodeFilter() {
      return fNodeFilter;
    }

    public void setNodeFilter(ISearchExp pNodeFilter) {
      fNodeFilter = pNodeFilter;
    }

  }

  public static abstract class StepLinkBase extends Self implements INavStep {

    protected boolean fOrSelf;
    /**
     * Both link filters default to ConstantFunc.NULL and change only when given as an attribute or
     * child element.
     */
    protected ISearchFunction fLinkTraitFilter = ConstantFunc.NULL;
    protected ISearchFunction fLinkNamePattern = ConstantFunc.NULL;

    public boolean isOrSelf() {
      return fOrSelf;
    }

    public StepLinkBase setOrSelf(boolean pOrSelf) {
      fOrSelf = pOrSelf;
      return this;
    }

    public ISearchFunction getLinkTraitFilter() {
      return fLinkTraitFilter;
    }

    public void setLinkTraitFilter(ISearchFunction pLinkTraitFilter) {
      fLinkTraitFilter = pLinkTraitFilter;
    }

    public ISearchFunction getLinkNamePattern() {
      return fLinkNamePattern;
    }

    public void setLinkNamePattern(ISearchFunction pLinkNamePattern) {
      fLinkNamePattern = pLinkNamePattern;
    }

  }

  public static class Parents extends StepLinkBase {}

  public static class Children extends StepLinkBase {}

  /**
   * Root of the step tree; each new NavigateGraphSaxHandler replaces it with an empty Branch.
   */
  protected INavStep fMainBranch;

  public class NavigateGraphSaxHandler extends PathSaxHandler {

    /**
     * Stack of open steps whose bottom entry is the main branch, so outer-level step elements are
     * appended to it.
     */
    protected List<INavStep> fCurrentSteps = new ArrayList<>();

    public NavigateGraphSaxHandler() {
      super();
      fMainBranch = new Branch();
      fCurrentSteps.add(fMainBranch);
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Steps
      if (pLocalName == "branch") {
        pushStep(new Branch());
      } else if (pLocalName == "fork") {
        pushStep(new Fork());
      } else if (pLocalName == "repeat") {
        String vOutput = pAttributes.getValue("output");
        // A missing output attribute gives each; any value other than each or last makes valueOf
        // throw IllegalArgumentException.
        pushStep(new Repeat(vOutput == null ? ERepeatOutput.each : ERepeatOutput.valueOf(vOutput)));
      } else if (pLocalName == "self") {
        pushStep(new Self());
      } else if (pLocalName == "parents" || pLocalName == "children" || pLocalName == "parentsOrSelf" || pLocalName == "childrenOrSelf") {
        // The first letter picks the kind: for example childrenOrSelf starts with c, so it becomes
        // a Children step with the or-self flag set.
        StepLinkBase vStep = (StepLinkBase) pushStep(pLocalName.charAt(0) == 'p' ? new Parents() : new Children());
        if (pLocalName == "parentsOrSelf" || pLocalName == "childrenOrSelf") {
          vStep.setOrSelf(true);
        }
        String vLinkTraitFilter = pAttributes.getValue("linkTraitFilter");
        if (vLinkTraitFilter != null) {
          // Pas de vrai parsing du pattern
          vStep.setLinkTraitFilter(new ConstantFunc(vLinkTraitFilter));
        }
        String vLinkNamePattern = pAttributes.getValue("linkNamePattern");
        if (vLinkNamePattern != null) {
          // Pas de vrai parsing du pattern
          vStep.setLinkNamePattern(new ConstantFunc(vLinkNamePattern));
        }
      } else if (pLocalName == "linkTraitFilter") {
        // linkTraitFilter and linkNamePattern elements apply to the step on top, which must be a
        // Parents or Children step or the cast fails.
        StepLinkBase vStep = (StepLinkBase) peekStep();
        vStep.setLinkTraitFilter(newFunc(pAttributes));
      } else if (pLocalName == "linkNamePattern") {
        StepLinkBase vStep = (StepLinkBase) peekStep();
        vStep.setLinkNamePattern(newFunc(pAttributes));
      }
      // Expressions
      else if (pLocalName == "filter") {
        // The type attribute selects the expression class here, while and, or and not use fixed
        // classes.
        appendExp(newExp(pAttributes.getValue("type"), pAttributes));
      } else if (pLocalName == "and") {
        appendExp(newExp(And.class, pAttributes));
      } else if (pLocalName == "or") {
        appendExp(newExp(Or.class, pAttributes));
      } else if (pLocalName == "not") {
        appendExp(newExp(Not.class, pAttributes));
      } else if (fDepthTag == 1) {
        // Éléments de premier niveau gérés par le handler de chemin
        return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      } else {
        // Deeper elements that are neither steps nor expressions are not handled here.
        return true;
      }
      return false;
    }

    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      // Steps
      if (pLocalName == "branch" || pLocalName == "fork" || pLocalName == "repeat" || pLocalName == "self" || pLocalName == "parents"
        || pLocalName == "children" || pLocalName == "parentsOrSelf" || pLocalName == "childrenOrSelf") {
        // Pops only for the element names that pushed, keeping the stack matched to the open
        // elements; linkTraitFilter and linkNamePattern never push, so they never pop.
        popStep();
      }
      super.xEndElement(pNamespaceURI, pLocalName, pQName);
    }

    /**
     * Adds the new step to the container on top, then makes it the new top; the top must be a
     * Branch, Fork or Repeat, since only those are lists.
     */
    protected INavStep pushStep(INavStep pNewStep) {
      ((List) fCurrentSteps.get(fCurrentSteps.size() - 1)).add(pNewStep);
      fCurrentSteps.add(pNewStep);
      return pNewStep;
    }

    protected INavStep peekStep() {
      return fCurrentSteps.get(fCurrentSteps.size() - 1);
    }

    protected INavStep popStep() {
      return fCurrentSteps.remove(fCurrentSteps.size() - 1);
    }

    /**
     * Merges a filter into the node filter of the step on top, which must be a Self or link step.
     * Example: filters A, B and C in turn give A, then And(A, B), then And(A, B, C); an existing
     * filter is extended only when its class is exactly And.
     */
    protected void appendExp(ISearchExp pExp) {
      Self vStep = (Self) peekStep();
      ISearchExp vCurrentExp = vStep.getNodeFilter();
      if (vCurrentExp == null) {
        vStep.setNodeFilter(pExp);
      } else if (vCurrentExp.getClass() == And.class) {
        ((And) vCurrentExp).addMember(pExp);
      } else {
        And vContainer = new And();
        vContainer.addMember(vCurrentExp);
        vContainer.addMember(pExp);
        vStep.setNodeFilter(vContainer);
      }
    }

  }

  @Override
  public String getIdExp() {
    return ID;
  }

  public INavStep getMainBranch() {
    return fMainBranch;
  }

  public void setMainBranch(INavStep pMainBranch) {
    fMainBranch = pMainBranch;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // Path attributes are read first; a handler is always returned, since steps come only from
    // child elements.
    initPath(pAtts);
    return new NavigateGraphSaxHandler();
  }

}
