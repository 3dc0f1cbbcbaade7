/*
 * Holds a parsed description of a graph walk as a tree of steps, and builds that tree from XML.
 * Branch, Fork and Repeat are lists of steps. Self carries a node filter, and Parents and Children
 * add link filters and an or-self flag. NavigateGraphSaxHandler keeps a stack of open steps with
 * fMainBranch at the bottom; each step element appends a new step to the list on top and pushes
 * it, and its end tag pops it.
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

public class NavigateGraph extends ExpStartPathBase {
  public static String ID = "NavigateGraph";

  static public interface INavStep {

  }

  /**
   * Ordered list of steps; the main branch is one of these, and each nested branch element adds
   * another.
   */
  static public class Branch extends ArrayList<INavStep> implements INavStep {
  }

  static public class Fork extends ArrayList<Branch> implements INavStep {
  }

  static public enum ERepeatOutput {
    each, last
  }

  /**
   * List of steps with an output mode, which is each unless set otherwise.
   */
  static public class Repeat extends ArrayList<INavStep> implements INavStep {
    protected ERepeatOutput fOutput;

    public Repeat() {
      this(ERepeatOutput.each);
    }

    public Repeat(ERepeatOutput pOutput) {
      fOutput = pOutput;
    }

    public ERepeatOutput getOutput() {
      return fOutput;
    }

    public void setOutput(ERepeatOutput pOutput) {
      fOutput = pOutput;
    }
  }

  /**
   * Step with an optional node filter, which stays null until appendExp sets one.
   */
  static public class Self implements INavStep {

    protected ISearchExp fNodeFilter;

    public ISearchExp getNodeFilter() {
      return fNodeFilter;
    }

    public void setNodeFilter(ISearchExp pNodeFilter) {
      fNodeFilter = pNodeFilter;
    }

  }

  /**
   * Step along links with a link trait filter and a name pattern, both ConstantFunc.NULL until XML
   * sets them.
   */
  static public abstract class StepLinkBase extends Self {

    protected boolean fOrSelf;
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

  static public class Parents extends StepLinkBase {

  }

  static public class Children extends StepLinkBase {
  }

  protected INavStep fMainBranch;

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
    initPath(pAtts);
    return new NavigateGraphSaxHandler();
  }

  public class NavigateGraphSaxHandler extends PathSaxHandler {
    /**
     * Stack of open steps; new steps and filters attach to its last entry.
     */
    protected List<INavStep> fCurrentSteps = new ArrayList<>();;

    public NavigateGraphSaxHandler() {
      super();
      // Writes the outer object's field, so each parse starts from an empty main branch.
      fMainBranch = new Branch();
      fCurrentSteps.add(fMainBranch);
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "branch") {
        pushStep(new Branch());
      } else if (pLocalName == "fork") {
        pushStep(new Fork());
      } else if (pLocalName == "repeat") {
        String vOutput = pAttributes.getValue("output");
        // A missing output attribute means each; any other text must match a constant exactly, or
        // valueOf throws IllegalArgumentException.
        pushStep(new Repeat(vOutput == null ? ERepeatOutput.each : ERepeatOutput.valueOf(vOutput)));
      } else if (pLocalName == "self") {
        pushStep(new Self());
      } else if (pLocalName == "parents" || pLocalName == "children" || pLocalName == "parentsOrSelf" || pLocalName == "childrenOrSelf") {
        // The first letter picks the type, so parents and parentsOrSelf both build Parents.
        final StepLinkBase vStep = (StepLinkBase) pushStep(pLocalName.charAt(0) == 'p' ? new Parents() : new Children());
        if (pLocalName == "parentsOrSelf" || pLocalName == "childrenOrSelf") {
          vStep.setOrSelf(true);
        }
        // Attribute values become constants; a later linkTraitFilter or linkNamePattern child
        // element replaces them.
        final String vLinkTraitFilter = pAttributes.getValue("linkTraitFilter");
        if (vLinkTraitFilter != null) {
          vStep.setLinkTraitFilter(new ConstantFunc(vLinkTraitFilter));
        }
        final String vLinkNamePattern = pAttributes.getValue("linkNamePattern");
        if (vLinkNamePattern != null) {
          vStep.setLinkNamePattern(new ConstantFunc(vLinkNamePattern));
        }
      } else if (pLocalName == "linkTraitFilter") {
        // The top step must be a parents or children step, or the cast throws ClassCastException.
        final StepLinkBase vStep = (StepLinkBase) peekStep();
        vStep.setLinkTraitFilter(newFunc(pAttributes));
      } else if (pLocalName == "linkNamePattern") {
        final StepLinkBase vStep = (StepLinkBase) peekStep();
        vStep.setLinkNamePattern(newFunc(pAttributes));
      } else if (pLocalName == "filter") {
        appendExp(newExp(pAttributes.getValue("type"), pAttributes));
      } else if (pLocalName == "and") {
        appendExp(newExp(And.class, pAttributes));
      } else if (pLocalName == "or") {
        appendExp(newExp(Or.class, pAttributes));
      } else if (pLocalName == "not") {
        appendExp(newExp(Not.class, pAttributes));
      } else {
        // Other elements go to the path handler only while fDepthTag is 1; deeper ones are left
        // unhandled here.
        if (fDepthTag == 1) {
          return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
        } else {
          return true;
        }
      }
      return false;
    }

    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      // The same names that push a step pop it here, so the stack stays balanced; filter elements
      // never push.
      if (pLocalName == "branch" || pLocalName == "fork" || pLocalName == "repeat" || pLocalName == "self" || pLocalName == "parents" || pLocalName == "children"
          || pLocalName == "parentsOrSelf" || pLocalName == "childrenOrSelf") {
        popStep();
      }
      super.xEndElement(pNamespaceURI, pLocalName, pQName);
    }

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

    protected void appendExp(ISearchExp pExp) {
      // The top step must be a Self or a link step; a filter placed directly inside a branch, fork
      // or repeat fails this cast.
      final Self vStep = (Self) peekStep();
      ISearchExp vCurrentExp = vStep.getNodeFilter();
      if (vCurrentExp == null) {
        vStep.setNodeFilter(pExp);
      } else {
        // Filters are ANDed: A alone stays A, adding B gives And(A, B), and adding C joins that
        // same And to give And(A, B, C). An exact And from an and element is extended the same
        // way.
        if (vCurrentExp.getClass() == And.class) {
          ((And) vCurrentExp).addMember(pExp);
        } else {
          And vContainer = new And();
          vContainer.addMember(vCurrentExp);
          vContainer.addMember(pExp);
          vStep.setNodeFilter(vContainer);
        }
      }
    }
  }

}
