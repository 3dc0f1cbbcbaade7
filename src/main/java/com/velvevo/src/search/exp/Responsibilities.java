/*
 * Search expression configured by three functions, users, expandUsers and responsibilities, each
 * defaulting to ConstantFunc.EMPTYSTRING. initFromXml builds an anonymous handler and calls
 * startRoot on it right away, so root attributes become constants first. Child elements of the
 * same names are parsed afterwards and replace those constants with functions built by newFunc.
 * Setters return this for chaining.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class Responsibilities extends ExpBase {
  public static final String ID = "Responsibilities";
  public static final String EXPAND_TOMEMBERS = "toMembers";
  public static final String EXPAND_TOGROUPS = "toGroups";

  /**
   * Defaults apply when neither an attribute nor a child element sets the value.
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

  public Responsibilities setUsers(ISearchFunction pUsers) {
    fUsers = pUsers;
    return this;
  }

  /**
   * Wraps the text in a ConstantFunc, the same form the users attribute produces.
   */
  public Responsibilities setUsers(String pUsers) {
    fUsers = new ConstantFunc(pUsers);
    return this;
  }

  public ISearchFunction getExpandUsers() {
    return fExpandUsers;
  }

  public Responsibilities setExpandUsers(ISearchFunction pExpandUsers) {
    fExpandUsers = pExpandUsers;
    return this;
  }

  public ISearchFunction getResps() {
    return fResps;
  }

  public Responsibilities setResps(ISearchFunction pResps) {
    fResps = pResps;
    return this;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) {
    return new SaxHandlerExpBase() {
      // Reads only attributes that are present, so absent ones keep their defaults; it returns the
      // handler itself so initFromXml can return it directly.
      public SaxHandlerExpBase startRoot(Attributes pAttributes) {
        String vUsers = pAttributes.getValue("users");
        if (vUsers != null) {
          Responsibilities.this.fUsers = new ConstantFunc(vUsers);
        }
        String vExpandUsers = pAttributes.getValue("expandUsers");
        if (vExpandUsers != null) {
          Responsibilities.this.fExpandUsers = new ConstantFunc(vExpandUsers);
        }
        // The attribute is named responsibilities but fills fResps.
        String vResps = pAttributes.getValue("responsibilities");
        if (vResps != null) {
          Responsibilities.this.fResps = new ConstantFunc(vResps);
        }
        return this;
      }

      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        // Returns true for the three known elements and false for any other, leaving it unhandled
        // here.
        if (pLocalName == "users") {
          Responsibilities.this.fUsers = newFunc(pAttributes);
        } else if (pLocalName == "expandUsers") {
          Responsibilities.this.fExpandUsers = newFunc(pAttributes);
        } else if (pLocalName == "responsibilities") {
          Responsibilities.this.fResps = newFunc(pAttributes);
        } else {
          return false;
        }
        return true;
      }
    }.startRoot(pAtts);
  }

}
