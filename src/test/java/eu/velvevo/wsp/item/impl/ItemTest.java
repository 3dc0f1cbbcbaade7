/*
 * Builds items without a parent and drives their content problem list through its two paths:
 * getAllProblems, which walks content problems then those of Ref attributes, and the cap at
 * sMaxNbContentProblems, where a full list gets a truncation warning and new errors push warnings
 * out.
 */
package eu.velvevo.wsp.item.impl;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.wsp.item.IItemProblem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Item's content problems (capped list) and getAllProblems (content problems, then those of Ref attributes). */
class ItemTest {

  @Test
  void allProblemsIncludeThoseOfRefAttributes() throws Exception {
    Item vItem = new Item(null, "/sp/it.xml", "id");
    // The content warning comes before the two Ref attributes, so the expected order is w1, then
    // each attribute's problem in the order the attributes were added.
    vItem.addContentWarning("w1", "Avertissement", null);
    ((ItemAttrRef) vItem.addAttr("Ref", "r1")).addError("ref.broken", "Lien cassé", null);
    ((ItemAttrRef) vItem.addAttr("Ref", "r2")).addWarning("ref.old", "Lien ancien", null);
    List<String> vCodes = new ArrayList<>();
    for (Iterator<?> vIt = vItem.getAllProblems(); vIt.hasNext();) {
      vCodes.add(((IItemProblem) vIt.next()).getProblemCode());
    }
    assertEquals(List.of("w1", "ref.broken", "ref.old"), vCodes);
  }

  @Test
  void errorsAddedOnceTheListIsFullReplaceTheWarnings() throws Exception {
    Item vItem = new Item(null, "/sp/it.xml", "id");
    // The loop adds sMaxNbContentProblems - 2 errors, e1 onwards; the two warnings then bring the
    // list to its cap.
    for (int i = 1; i < Item.sMaxNbContentProblems - 1; i++) {
      vItem.addContentError("e" + i, "Erreur " + i, null);
    }
    vItem.addContentWarning("w1", "Avertissement", null);
    vItem.addContentWarning("w2", "Avertissement", null);
    // The list is full: each new error takes the place of a warning, the truncation warning stays.
    vItem.addContentError("e.new1", "Nouvelle erreur", null);
    vItem.addContentError("e.new2", "Nouvelle erreur", null);
    vItem.addContentError("e.new3", "Nouvelle erreur", null);
    // Only two warnings exist to give way, so e.new1 and e.new2 are checked while e.new3 is not
    // asserted either way.
    assertNotNull(vItem.getContentProblemByCode("e.new1"));
    assertNotNull(vItem.getContentProblemByCode("e.new2"));
    assertNull(vItem.getContentProblemByCode("w1"));
    assertNull(vItem.getContentProblemByCode("w2"));
    assertNotNull(vItem.getContentProblemByCode("system.toomanyproblems"));
    assertNotNull(vItem.getContentProblemByCode("e1"));
  }
}
