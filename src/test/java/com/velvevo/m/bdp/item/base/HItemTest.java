/*
 * Checks the round trip of an item's XML form, the checks on relative references, and how the
 * content problem list handles overflow. The first test builds an item with one attribute of each
 * kind plus a link error and a content warning, writes it with hWriteItem, loads the text into a
 * fresh HItem with xLoad and compares each value.
 */
package com.velvevo.m.bdp.item.base;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHProblem;

import java.io.StringWriter;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

/** An item written by HItem (attributes XAttr*, problems HProblem) is read back by HItem's own SAX loader. */
class HItemTest {

  @Test
  void itemWrittenIsReadBack() throws Exception {
    // The last argument becomes the item code, which is read back at the end as "it.xml".
    HItem vItem = new HItem(null, "/sp", "it.xml");
    // The value holds <, & and double quotes, so the written XML has to escape them for the
    // read-back to match.
    vItem.hAddAttr("String", "ns", "s").hSetStringValue("a<b & \"c\"");
    vItem.hAddAttr("Number", "ns", "n").hSetDoubleValue(2.5);
    IHAttr vRef = vItem.hAddAttr("Ref", "ns", "r");
    ((XAttrRef) vRef).hSetUiiRel("/a/b/c.xml");
    vRef.hSetParamsRel("<p x=\"1\"/>");
    XAttrLink vLink = (XAttrLink) vItem.hAddAttr("Link", "ns", "l");
    // A URI at the root, "/d.xml", gives an empty space, not "/".
    vLink.hSetUiiRel("/d.xml");
    // The error is attached to the link attribute, not to the item's content problems, yet the
    // read-back iterator still returns it.
    vLink.hAddError("link.broken", "Lien cassé", "détail");
    vItem.hAddContentWarning("w1", "Avertissement", null);
    StringWriter vOut = new StringWriter();
    vItem.hWriteItem(vOut);

    HItem vRead = new HItem(null);
    // This item is built with only a null argument, and its code comes entirely from the loaded
    // text.
    vRead.xLoad(vOut.toString());
    assertEquals("it.xml", vRead.hGetCode());
    assertEquals("a<b & \"c\"", vRead.hGetAttr("ns", "s").hGetStringValue());
    assertEquals(2.5, vRead.hGetAttr("ns", "n").hGetDoubleValue());
    IHAttr vReadRef = vRead.hGetAttr("ns", "r");
    assertEquals("/a/b", vReadRef.hGetSpaceItemRel());
    assertEquals("c.xml", vReadRef.hGetCodeItemRel());
    assertEquals("<p x=\"1\"/>", vReadRef.hGetParamsRel());
    IHAttr vReadLink = vRead.hGetAttr("ns", "l");
    assertEquals("Link", vReadLink.hGetTypeAttr());
    assertEquals("", vReadLink.hGetSpaceItemRel());
    // Content problems and link problems all come back through hGetAllProblems.
    int vCount = 0;
    // Each problem must be either the content warning or the link error with its detail kept. The
    // count then confirms that neither was lost or duplicated.
    for (Iterator vIt = vRead.hGetAllProblems(); vIt.hasNext(); vCount++) {
      IHProblem vPb = (IHProblem) vIt.next();
      assertTrue(vPb.hGetCode().equals("w1") || (vPb.hGetCode().equals("link.broken") && vPb.hGetContent().equals("détail")), vPb.toString());
    }
    assertEquals(2, vCount);
  }

  @Test
  void badReferenceUriIsRefused() throws Exception {
    XAttrRef vRef = new XAttrRef(new HItem(null), "ns", "r");
    // A relative URI without a slash is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> vRef.hSetUiiRel("no-slash"));
    // A string attribute has no relative item, so setting one throws. Only the exception's
    // supertype is checked.
    assertThrows(Exception.class, () -> new XAttrString(null, "ns", "s").hSetCodeItemRel("x"));
  }

  @Test
  void errorAddedOnceProblemListIsFullReplacesAWarning() throws Exception {
    HItem vItem = new HItem(null, "/sp", "it.xml");
    vItem.hAddContentWarning("w1", "Avertissement", null);
    // Together with the warning, this loop fills the list to exactly sMaxNbContentProblems
    // entries. For example, with a limit of 10 it holds w1 and e1 to e9.
    for (int i = 1; i < HItem.sMaxNbContentProblems; i++) {
      vItem.hAddContentError("e" + i, "Erreur " + i, null);
    }
    // The list is full: the new error takes the place of the warning, the truncation warning stays.
    vItem.hAddContentError("e.new", "Nouvelle erreur", null);
    assertNotNull(vItem.hGetContentProblemByCode("e.new"));
    assertNull(vItem.hGetContentProblemByCode("w1"));
    assertNotNull(vItem.hGetContentProblemByCode("system.toomanyproblems"));
    // Earlier errors survive, so only warnings are given up to make room.
    assertNotNull(vItem.hGetContentProblemByCode("e1"));
  }
}
