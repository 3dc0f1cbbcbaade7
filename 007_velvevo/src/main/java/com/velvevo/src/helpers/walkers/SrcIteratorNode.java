package com.velvevo.src.helpers.walkers;

import com.velvevo.s.fw.utils.HIntArrayList;
import com.velvevo.src.ISrcNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Itère sur un l'arbre des ISrcNode(s) dans un itérateur (non thread safe).
 * A chaque appel à nextNode(), retourne le prochain ISrcNode.<br/>
 * <br/>
 * (Ce type de curseur pourrais convenir à d'autres types d'arbre.)
 */
public class SrcIteratorNode {
	protected ISrcNode fRoot = null;
	protected ISrcNode fCurrent = null;
	/**
	 * Parallel stacks: entry i holds a child list and the offset of the current node in it. Both
	 * are always pushed and popped together.
	 */
	protected List<List<ISrcNode>> fStackSiblings = new ArrayList<>();
	protected HIntArrayList fStackOffsets = new HIntArrayList();

	/**
	 * init à null.
	 */
	public SrcIteratorNode() {
	}

	/**
	 * Init sur un noeud.
	 * 
	 * @param pRoot
	 */
	public SrcIteratorNode(ISrcNode pRoot) {
		fRoot = pRoot;
		fCurrent = pRoot;
	}

	/**
	 * Réinitialise sur un node.
	 * 
	 * @param pNewRoot
	 */
	public void reset(ISrcNode pNewRoot) {
		fRoot = pNewRoot;
		fCurrent = pNewRoot;
		// Both stacks are emptied so the walk restarts at the new root, which sits in no stored
		// list.
		fStackSiblings.clear();
		fStackOffsets.clear();
	}

	public ISrcNode getCurrentNode() {
		return fCurrent;
	}

	/**
	 * Cherche le "next node" qui sera enfant, puis sibling, puis oncle du node courant. S'arrête quand l'oncle est le root.
	 * 
	 * @return
	 */
	public ISrcNode nextNode() throws Exception {
		// Pre-order step: descend first, then the next sibling, then climb. Needs a root set via
		// the constructor or reset. At the end it returns null and the current node is the root
		// again.
		ISrcNode vResult = firstChild();
		// si firstChild() retourne un enfant
		if (vResult != null) {
			return vResult;
		}
		vResult = nextSibling();
		// si nextSibling() retourne un sibling
		if (vResult != null) {
			return vResult;
		}
		vResult = nextUncle();
		// si nextUncle() retourne un nextUncle
		if (vResult != null) {
			return vResult;
		}
		return null;
	}

	/**
	 * Premier enfant du node courant.
	 * (enregistre la liste des enfants et l'index sur le premier dans la stack). <br/>
	 * En général après gotoParent() on fait nextSibling().
	 * 
	 * @return
	 */
	public ISrcNode firstChild() throws Exception {
		// recherche des enfants
		List<ISrcNode> vList = fCurrent.listChildrenNodes(null);
		// Si on en a
		if (vList != null && vList.size() > 0) {
			// The child list is stored as returned, and later sibling steps read it by offset.
			fCurrent = vList.get(0);
			fStackSiblings.add(vList);
			fStackOffsets.addInt(0);
			return fCurrent;
		}
		return null;
	}

	/**
	 * Visite le prochain sibling.
	 * 
	 * @return
	 */
	public ISrcNode nextSibling() throws Exception {
		// A depth of -1 means the current node is the root, and the root has no siblings.
		int vStackDepth = fStackSiblings.size() - 1;
		// si on est pas au root
		if (vStackDepth >= 0) {
			int vNextOffset = fStackOffsets.getInt(vStackDepth) + 1;
			List<ISrcNode> vSiblings = fStackSiblings.get(vStackDepth);
			// S'il reste des siblings
			if (vSiblings.size() > vNextOffset) {
				// on incrémente offset et on stocke dans la stack
				fCurrent = vSiblings.get(vNextOffset);
				// Only the offset moves. The stored list stays the same.
				fStackOffsets.setInt(vStackDepth, vNextOffset);
				return fCurrent;
			}
		}
		return null;
	}

	/**
	 * On remonte jusqu'au prochain uncle.
	 * 
	 * @return
	 */
	public ISrcNode nextUncle() throws Exception {
		// Each climb pops one level and then tries that ancestor's next sibling. Climbing stops at
		// the root, which ends the walk.
		ISrcNode vParent = gotoParent();
		// Pour tous les parents qu'on remonte
		while (vParent != null) {
			ISrcNode vNextSibling = nextSibling();
			if (vNextSibling != null) {
				return vNextSibling;
			}
			vParent = gotoParent();
		}
		return null;
	}

	/**
	 * Tente d'itérer sur un sibling d'abord, sinon tente sur l'oncle
	 * 
	 * @return
	 */
	public ISrcNode nextSiblingOrUncle() throws Exception {
		ISrcNode vResult = nextSibling();
		// si nextSibling() retourne un sibling
		if (vResult != null) {
			return vResult;
		}
		vResult = nextUncle();
		// si nextUncle() retourne un nextUncle
		if (vResult != null) {
			return vResult;
		}
		return null;
	}

	/**
	 * Dans la stack on remonte d'un cran
	 * 
	 * @return
	 */
	public ISrcNode gotoParent() throws Exception {
		int vStackDepth = fStackSiblings.size() - 1;
		// check si on est pas au root
		if (vStackDepth >= 0) {
			fStackSiblings.remove(vStackDepth);
			fStackOffsets.remove(vStackDepth);
			// Popping the last level lands on the root, which is not in any stored list.
			if (vStackDepth == 0) {
				fCurrent = fRoot;
			} else {
				vStackDepth--;
				// The parent comes from the remaining top level. For lists [[A,B],[C]] with
				// offsets [1,0], the pop leaves B current.
				int vCurrentOffset = fStackOffsets.getInt(vStackDepth);
				fCurrent = fStackSiblings.get(vStackDepth).get(vCurrentOffset);
			}
			return fCurrent;
		}
		return null;
	}

}
