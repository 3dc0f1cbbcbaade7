/*
 * SAX ErrorHandler that records each warning, error and fatal error as a content error on the
 * given item, with the line and column as detail. If recording fails, the failure is wrapped in a
 * SAXException.
 */
package com.velvevo.m.bdp.module.save;

import eu.velvevo.wsp.item.IItem;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WParseXmlErrorHandler implements ErrorHandler {
  protected IItem fItem = null;

  public WParseXmlErrorHandler(IItem pItemToBuild) {
    fItem = pItemToBuild;
  }

  @Override
  public void error(SAXParseException pException) throws SAXException {
    try {
      fItem.addContentError("system.module.files.parsexml.", pException.getMessage(), "Ligne: " + pException.getLineNumber() + "\nColonne: " + pException.getColumnNumber());
    } catch (Exception e) {
      throw new SAXException("Echec à l'ajout d'un erreur dans l'item" + fItem, e);
    }
  }

  @Override
  public void fatalError(SAXParseException pException) throws SAXException {
    try {
      fItem.addContentError("system.module.files.parsexml.", pException.getMessage(), "Ligne: " + pException.getLineNumber() + "\nColonne: " + pException.getColumnNumber());
    } catch (Exception e) {
      throw new SAXException("Echec à l'ajout d'un erreur dans l'item" + fItem, e);
    }
    // Rethrowing after recording stops the parse. Warnings and errors let parsing continue.
    throw pException;
  }

  @Override
  public void warning(SAXParseException pException) throws SAXException {
    try {
      fItem.addContentError("system.module.files.parsexml.", pException.getMessage(), "Ligne: " + pException.getLineNumber() + "\nColonne: " + pException.getColumnNumber());
    } catch (Exception e) {
      throw new SAXException("Echec à l'ajout d'un erreur dans l'item" + fItem, e);
    }
  }
}
