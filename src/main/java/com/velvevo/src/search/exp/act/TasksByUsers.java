/*
 * Holds the three extra criteria of a task search by user (accounts, how they are expanded, and
 * which responsibilities count) as search functions, alongside the activity criteria read by the
 * base class. Each criterion starts as the empty-string constant. It can be replaced through its
 * setter, by an attribute on the expression element, or by a child element. initFromXml reads the
 * attributes first and then returns a handler that reads the children, so a child element
 * overrides an attribute of the same name.
 */
package com.velvevo.src.search.exp.act;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpActBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Tâches dont des utilisateurs sont responsables : <code>users</code> (comptes), <code>expandUsers</code>
 * ("toMembers", "toGroups") et <code>responsibilities</code> (responsabilités retenues), en plus des critères
 * d'activité de {@link ExpActBase}.
 */
public class TasksByUsers extends ExpActBase {

  public static String ID = "TasksByUsers";

  /**
   * The default is the shared empty-string constant, so an unset criterion evaluates to "" rather
   * than null; the setters only replace the reference held here.
   */
  protected ISearchFunction fUsers = ConstantFunc.EMPTYSTRING;
  protected ISearchFunction fExpandUsers = ConstantFunc.EMPTYSTRING;
  protected ISearchFunction fResps = ConstantFunc.EMPTYSTRING;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getUsers() {
    return fUsers;
  }

  public TasksByUsers setUsers(ISearchFunction pUsers) {
    fUsers = pUsers;
    return this;
  }

  public ISearchFunction getExpandUsers() {
    return fExpandUsers;
  }

  public TasksByUsers setExpandUsers(ISearchFunction pExpandUsers) {
    fExpandUsers = pExpandUsers;
    return this;
  }

  public ISearchFunction getResps() {
    return fResps;
  }

  public TasksByUsers setResps(ISearchFunction pResps) {
    fResps = pResps;
    return this;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // Base activity attributes are read first. The three attributes below only wrap a present
    // value in a constant, so an absent attribute keeps the current function.
    initActFromXml(pAtts);
    String vUsers = pAtts.getValue("users");
    if (vUsers != null) fUsers = new ConstantFunc(vUsers);
    String vExpand = pAtts.getValue("expandUsers");
    if (vExpand != null) fExpandUsers = new ConstantFunc(vExpand);
    String vResps = pAtts.getValue("responsibilities");
    if (vResps != null) fResps = new ConstantFunc(vResps);
    // Child elements are read after the attributes, so users="a" followed by a users child element
    // leaves the function built from the child.
    return new ActSaxHandler() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        if (pLocalName == "users") {
          fUsers = newFunc(pAttributes);
        } else if (pLocalName == "expandUsers") {
          fExpandUsers = newFunc(pAttributes);
        } else if (pLocalName == "responsibilities") {
          fResps = newFunc(pAttributes);
        } else {
          // Any other element goes to the activity handler, whose return value says whether it was
          // consumed.
          return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
        }
        return true;
      }
    };
  }
}
