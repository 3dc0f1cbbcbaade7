package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Base des expressions portant sur une liste de sous-expressions (And, Or). En XML, chaque élément fils de premier
 * niveau (<code>exp</code>, <code>and</code>, <code>or</code>, <code>not</code>) est un membre.
 */
public abstract class ExpListSubBase extends ExpBase {

  /**
   * Kept in document order. getMembers returns this list itself, not a copy.
   */
  protected List<ISearchExp> fMembers = new ArrayList<ISearchExp>();

  public List<ISearchExp> getMembers() {
    return fMembers;
  }

  public ExpListSubBase addMember(ISearchExp pExp) {
    fMembers.add(pExp);
    return this;
  }

  /** Visite cette expression puis ses membres, tant que le visiteur le demande. */
  @Override
  public boolean acceptExpVisitor(ISearchExp.IExpVisitor pVisitor) throws Exception {
    // The visit stops at the first false, whether from this node or from any member at any depth,
    // and that false is passed up.
    if (!pVisitor.visitExp(this)) return false;
    for (ISearchExp vMember : fMembers) {
      if (!vMember.acceptExpVisitor(pVisitor)) return false;
    }
    return true;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // Attributes are ignored; without matching child elements the member list stays empty.
    return new ListSubExpSaxHandler();
  }

  /**
   * Ajoute un membre pour chaque élément fils de premier niveau.
   */
  public class ListSubExpSaxHandler extends SaxHandlerExpBase {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // fDepthTag == 1 limits members to direct children; nested elements are not added here.
      if (fDepthTag == 1 && (pLocalName == "exp" || pLocalName == "and" || pLocalName == "or" || pLocalName == "not")) {
        fMembers.add(newExp(pUri, pLocalName, pQName, pAttributes));
        return true;
      }
      return false;
    }
  }
}
