package eu.velvevo.diff.bcd.api;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.List;

/**
 * Une trace de différence entre la base (B) et le candidat (C).
 */
public interface IDifference {

  /**
   * Forme des étapes des chemins XPath écrits pour désigner les noeuds :
   * <ul>
   * <li>wildcard : <code>*[n]</code></li>
   * <li>localName : <code>*:lname[n]</code></li>
   * <li>prefix : <code>qname[n]</code></li>
   * <li>namespace : <code>{ns}lname[n]</code></li>
   * </ul>
   */
  public enum EXpMode {
    wildcard, localName, prefix, namespace
  }

  /** Ajout d'un noeud (ou sous-arbre) du candidat dans la base. */
  public interface IAddNode extends IDifference {

    /**
     * An object may implement both IAddNode and IRemoveNode; DiffSchema treats such a difference
     * as a move of the removed base node.
     */
    public IDiffCNode getCNodeToAdd();

    public IDiffBNode getParentInsertBNode();

    /**
     * Index among the children of getParentInsertBNode() where the node goes; DiffSchema reads the
     * child at this index minus one as the preceding sibling.
     */
    public int getOffsetInsertion();

    /**
     * DiffSchema calls this to move the insertion point within the same parent and does not use
     * the returned value.
     */
    public IAddNode setInsertionPointInBase(IDiffBNode pParentBaseNode, int pOffsetInsertion);
  }

  /** Suppression d'un noeud de la base. */
  public interface IRemoveNode extends IDifference {

    public IDiffBNode getBNodeToRemove();
  }

  /** Remplacement d'un noeud de la base par un noeud du candidat. */
  public interface IReplaceNode extends IDifference {

    public IDiffBNode getBNodeToRemove();

    public IDiffCNode getCNodeToAdd();
  }

  /** Renommage d'un noeud de la base. */
  public interface IRenameNode extends IDifference {

    public IDiffBNode getBNodeToRename();

    public IDiffCNode getRenamedCNode();
  }

  /** Ajout, suppression ou modification d'un attribut d'un élément de la base. */
  public interface IUpdateAttr extends IDifference {

    public IDiffBNode getBElt();

    /** null en cas d'ajout. */
    public IDiffBNode getBAttr();

    /** null en cas de suppression. */
    public IDiffCNode getCAttr();
  }

  /** Nouvelle valeur d'un noeud texte (ou commentaire) de la base. */
  public interface IUpdateValue extends IDifference {

    public IDiffBNode getBNodeText();

    public String getNewText();
  }

  /** Modification d'une valeur décrite par ses fragments supprimés et insérés. */
  public interface IUpdateValueDelta extends IDifference {

    public IDiffBNode getBNodeText();

    public List<StringDiff.Diff> getDeltas();
  }

  /** Modification d'un contenu mixte. */
  public interface IUpdateMixCt extends IDifference {

    public IDiffBNode getBElt();
  }

  /**
   * Text meant for display, as opposed to the XML form written by toXmlB2C.
   */
  public String toHumanReadable();

  /**
   * Sérialise la différence (espace de noms velvevo.eu:diff:1.0).
   *
   * @param pBufferAtts Tampon d'attributs réutilisable.
   */
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, EXpMode pXpMode, Object... pOptions) throws Exception;
}
