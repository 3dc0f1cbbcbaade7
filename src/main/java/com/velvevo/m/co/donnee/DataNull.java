/*
 * Empty data shared by the agent, service and computed data interfaces. Every read returns null or
 * false, and every write or value assignment is ignored. The methods that derive a new data
 * (compute, initDataForAgent, wSetComposant) return this same object. Serialization keeps it a
 * singleton: readResolve replaces any deserialized copy with IData.NULL, so identity comparisons
 * with the NULL constants still hold after a round trip.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

import java.io.Serializable;
import java.io.Writer;

import org.w3c.dom.Node;

/**
 * La donnée vide (IData.NULL, IAgtData.NULL, IServiceData.NULL) : valeurs null, rien à écrire,
 * aucune affectation retenue.
 */
final class DataNull implements IAgtData, IAgentData, IServiceData, IComputedData, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Package-private, so outside this package the instance is reached only through the NULL
   * constants.
   */
  DataNull() {
  }

  /**
   * Returns itself rather than a wrapper, because there is nothing to evaluate. The dialog, owner
   * and stacking flag are ignored, so nothing is pushed on the execution stack.
   */
  public IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) {
    return this;
  }

  /**
   * Level 0 is the level IData gives to fixed data.
   */
  public int getLevel() {
    return 0;
  }

  public String getMime(IDialog pDialog, Object pOwner, Object pArguments) {
    return null;
  }

  public String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) {
    return null;
  }

  public String getString(IDialog pDialog, Object pOwner, Object pArguments) {
    return null;
  }

  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) {
    return null;
  }

  public boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) {
    return false;
  }

  /**
   * Writes nothing to pWriter and neither flushes nor closes it.
   */
  public void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) {
  }

  public String getMime() {
    return null;
  }

  public String getUrlRes() {
    return null;
  }

  public String getString() {
    return null;
  }

  public Node getNode() {
    return null;
  }

  public boolean isResRef() {
    return false;
  }

  public void writeValue(Writer pWriter) {
  }

  public IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) {
    return this;
  }

  public void wSetMime(String pMimeType) {
  }

  public void wSetValue(IAgtType pAgtType, String pValue, IDataResolver pDataResolver) {
  }

  public void wSetValueParRef(IAgtType pAgtType, ISrcNode pDocSource) {
  }

  /**
   * false states that this data does not read its own content from the parent SAX handler's
   * stream.
   */
  public boolean wSetValueParSaxHandler(IAgtType pAgtType, FragmentSaxHandlerBase pHandlerPere, IDataResolver pDataResolver) {
    return false;
  }

  public void wSetValue(IService pService, String pValue, ISrcNode pDocSourceBase) {
  }

  public void wSetValueParRef(IService pService, ISrcNode pDocSource) {
  }

  public boolean wSetValueParSaxHandler(IService pService, FragmentSaxHandlerBase pHandlerPere, ISrcNode pDocSourceBase) {
    return false;
  }

  public IAgentData wSetComposant(com.velvevo.m.co.composant.IWComposant pComposant, XPathContext pXPathContext) {
    return this;
  }

  public IAgentData wSetComposant(com.velvevo.m.co.composant.IWComposant pComposant, org.w3c.dom.Element pNodeRoot, com.velvevo.s.co.source.IHSource pSource) {
    return this;
  }

  public void wSetValue(com.velvevo.m.co.composant.IHComposantType pCompType, String pValue, IHContextDonnee pContext) {
  }

  public void wSetValueParRef(com.velvevo.m.co.composant.IHComposantType pCompType, com.velvevo.s.co.source.IHSource pDocSource) {
  }

  public boolean wSetValueParSaxHandler(com.velvevo.m.co.composant.IHComposantType pCompType, com.velvevo.s.fw.util.xml.HExtraitSaxHandler pHandlerPere, IHContextDonnee pContext) {
    return false;
  }

  /**
   * Java serialization calls this after reading the object, and returning the shared constant
   * discards the freshly built copy.
   */
  private Object readResolve() {
    return IData.NULL;
  }

  @Override
  public String toString() {
    return "<donnee type=\"null\"/>";
  }
}
