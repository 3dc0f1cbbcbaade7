package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.save.HStreamHandler;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTreatIdentif {

  /**
   * When this trace point is disabled, exceptions thrown by individual identification modules are
   * swallowed without any log, and the failing type is simply treated as not matching.
   */
  public static TracePoint sTrace = TraceMgr.register(HTreatIdentif.class.getName(), "Trace l'identification d'un item.");

  /**
   * Cette classe définit une solution d'identification. Associe le nombre de point (résultat de l'identification) par rapport à un type d'item. Cela permet le calcul de la
   * meilleure solution d'identification d'un fichier. Chaque étape d'identification (champs name, xml, stream..) peut relever ce score. Dès qu'un type détecte l'item comme non
   * compatible, il est supprimé du scoring.
   */
  protected static class XSol {
    protected int fResultMatch;
    protected IItemType fItemType;

    public XSol(int pResMath, IItemType pItemType) {
      fResultMatch = pResMath;
      fItemType = pItemType;
    }

    @Override
    public String toString() {
      return fItemType.getItemHolder().getSrcUri() + "(" + fResultMatch + ")";
    }
  }


  /**
   * Algorithme d'identification d'un fichier par rapport aux différents ItemTypes enregistrés dans le module de travail. On descend progressivement le nombre de type d'items
   * proposé à l'utilisateur. Dès qu'un type est détecté comme sûr, on arrête l'analyse. A chaque étape, le score d'un type peut être relevé (si le type est jugé
   * incompatible, il est supprimé de la liste).
   * <ul>
   * <li>sélection des items dont le nom correspond au type demandé (@see {@link IHModuleIdentif#hMatchName}).</li>
   * <li>sélection des items précédents dont la structure XML est exploitable par le module (@see {@link IHModuleIdentif#hMatchXmlTagRoot}).</li>
   * <li>sélection des items précédents dont la requête XPath est exploitable par le module (@see {@link IHModuleIdentif#hMatchXpath}).</li>
   * <li>sélection des items précédents dont l'analyse du stream est exploitable par le module (@see {@link IHModuleIdentif#hMatchStream}).</li>
   * </ul>
   *
   * @param pWsp atelier dont on parcourt les types d'items
   * @param pUri uri du fichier à identifier
   * @param pContentType type de contenu du fichier
   * @param pStream accès au contenu du fichier, peut être null
   * @return le type d'item retenu, ou null si aucun ne convient
   */
  public static final IItemType findItemType(IHWorkspace pWsp, String pUri, String pContentType, HStreamHandler pStream) throws Exception {
    IItemType vResult = null;
    try {
      // On crée un tableau ordonné qui contiendra les solutions d'identification des types d'item et le nombre de points gagnés.
      ArrayList<XSol> vListItemTypes = null;
      // vaut à true si un des modules d'identif indique qu'il semble gérer un type xml, on teste donc si les items ont un dom.
      // sinon, on ne fait pas le test.
      boolean vSomeAreXmlType = false;
      // On récupère le nom de l'item.
      String vName = pUri != null ? HQCode.hGetCodeFromUri(pUri) : null;
      // A ConcurrentModificationException restarts the whole name pass with a fresh list, so no
      // partial result from an interrupted walk over the workspace's item types survives.
      // vSomeAreXmlType is not reset between attempts.
      while (vListItemTypes == null) {
        try {
          vListItemTypes = new ArrayList<>(32);
          Iterator<IItemType> vIt = pWsp.hGetItemTypes();
          while (vIt.hasNext()) {
            IItemType vItemType = vIt.next();
            try {
              IHModuleIdentif vIdentif = vItemType.getModuleIdentif();
              if (vIdentif != null) {
                // On l'identifie par son nom. Cela évite d'avoir à parser l'item s'il n'est pas compatible.
                int vMatch = vIdentif.hMatchName(pUri, vName, pContentType);
                // Integer.MAX_VALUE from any stage means a certain match. It stops the scan at
                // once and skips every later stage. 0 means incompatible, so the type is never
                // added. Any other value is kept as the starting score.
                if (vMatch == Integer.MAX_VALUE) {
                  vResult = vItemType;
                  break;
                } else if (vMatch != 0) {
                  // Ajout : on tient compte du résultat de l'identification sur le nom pour prioriser les résultats suivants.
                  vListItemTypes.add(new XSol(vMatch, vItemType));
                  // hIsXmlType is asked only of types that passed the name test. Once one answers
                  // true, the rest are not asked.
                  if (!vSomeAreXmlType) vSomeAreXmlType = vIdentif.hIsXmlType();
                }
              }
            } catch (Exception e) {
              // An exception here drops only this type. The loop continues with the next one.
              if (sTrace.isEnabled()) {
                LogMgr.publishException(e, "Anomalie lors de l'identification d'un item par son nom (" + pUri + ") dans le module : " + vItemType);
              }
            }
          }
        } catch (ConcurrentModificationException e) {
          // L'arborescence a pu être modifiée et le liste ne peut plus être parcouru dans ces conditions.
          vListItemTypes = null;
        }
      }
      // On ne trouve pas de duck type sûr...
      if (vResult == null) {
        // The DOM is built only when a stream is given and at least one retained type claims XML,
        // so non-XML candidates never pay for parsing.
        if (pStream != null && vSomeAreXmlType && vListItemTypes != null) {

          // Si l'item est de type Xml, on parse et teste la request Xpath.
          Document vDom = pStream.getDom(pUri);
          // A null DOM sends control to the else branch, which drops every XML type and keeps the
          // others for the stream stage.
          if (vDom != null) {
            Element vElemRoot = vDom.getDocumentElement();
            String vTagRoot = vElemRoot.getNodeName();
            String vTagRootNs = vElemRoot.getNamespaceURI();
            String vLocalName = vElemRoot.getLocalName();
            // The index advances only when the current entry is kept. remove(i) shifts the next
            // entry into slot i, so it must be examined without incrementing.
            for (int i = 0; i < vListItemTypes.size();) {
              XSol vSol = vListItemTypes.get(i);
              IItemType vItemType = vSol.fItemType;
              int vResMatch = 0;
              // chaque identificateur nous aide en donne la valeur la plus juste
              try {
                // If the module throws, vResMatch stays 0 and the type is removed below.
                vResMatch = vItemType.getModuleIdentif().hMatchXmlTagRoot(vTagRoot, vTagRootNs, vLocalName);
              } catch (Exception e) {
                if (sTrace.isEnabled()) {
                  LogMgr.publishException(e, "Echec à l'identification du type d'item par le tag racine de l'item " + pUri + " avec le module " + vItemType);
                }
              }
              if (vResMatch == 0) {
                vListItemTypes.remove(i);
                continue;
              } else if (vResMatch == Integer.MAX_VALUE) {
                vResult = vItemType;
                break;
              } else {
                // Scores are only ever raised, never lowered. For example, a name score of 5
                // followed by a tag score of 3 keeps 5, while a tag score of 8 raises it to 8.
                if (vResMatch > vSol.fResultMatch) vSol.fResultMatch = vResMatch;
                i++;
              }
            }
            if (vResult == null && vListItemTypes != null) {
              for (int i = 0; i < vListItemTypes.size();) {
                XSol vSol = vListItemTypes.get(i);
                IItemType vItemType = vSol.fItemType;
                int vResMatch = 0;
                // chaque identificateur nous aide en donne la valeur la plus juste
                try {
                  // Only types that survived the root-tag stage reach the XPath stage, and they
                  // share the same parsed DOM.
                  vResMatch = vItemType.getModuleIdentif().hMatchXpath(pStream.getXPathContext(), vDom);
                } catch (Exception e) {
                  if (sTrace.isEnabled()) {
                    LogMgr.publishException(e, "Echec à l'execution de la requete XPath pour identifier l'item " + pUri + " avec le module " + vItemType);
                  }
                }
                if (vResMatch == 0) {
                  vListItemTypes.remove(i);
                  continue;
                } else if (vResMatch == Integer.MAX_VALUE) {
                  vResult = vItemType;
                  break;
                } else {
                  if (vResMatch > vSol.fResultMatch) vSol.fResultMatch = vResMatch;
                  i++;
                }
              }
            }
          } else {
            // On élimine les items de type xml si le Dom n'a pas pu être déterminé.
            for (int i = 0; i < vListItemTypes.size();) {
              XSol vSol = vListItemTypes.get(i);
              // getModuleIdentif is non-null here because only types with a module were added
              // during the name pass.
              if (vSol.fItemType.getModuleIdentif().hIsXmlType()) {
                // Echec le dom ne peut être parsé => on élimine du tableau d'analyse.
                vListItemTypes.remove(i);
              } else {
                i++;
              }
            }
          }
        }
        // On ne trouve pas encore de type sûr !
        if (vResult == null) {
          // si il y a un flux en données alors on fait appel à la fonction d'analyse sur le stream.
          if (pStream != null && vListItemTypes != null) {
            for (int i = 0; i < vListItemTypes.size();) {
              XSol vSol = vListItemTypes.get(i);
              IItemType vItemType = vSol.fItemType;
              // Unlike the XML stages, this call is not guarded. An exception from hMatchStream
              // aborts the whole identification through the outer catch instead of dropping just
              // this type.
              int vResMatch = vItemType.getModuleIdentif().hMatchStream(pStream.hGetCachedInputStream());
              if (vResMatch == 0) {
                vListItemTypes.remove(i);
                continue;
              } else if (vResMatch == Integer.MAX_VALUE) {
                vResult = vItemType;
                break;
              } else {
                if (vResMatch > vSol.fResultMatch) vSol.fResultMatch = vResMatch;
                i++;
              }
            }
          }
          // Without a certain match, the highest score wins. The strict > keeps the earliest entry
          // on ties, in the order hGetItemTypes returned them. For example, scores [3, 7, 7]
          // select index 1.
          if (vResult == null && vListItemTypes != null && vListItemTypes.size() > 0) {
            // On recherche si une des solutions à obtenu un score plus haut que les autres.
            int vIdxMax = 0;
            // Starting at 0 with vIdxMax at 0 means the first entry is returned when no score
            // exceeds 0.
            int vMaxRes = 0;
            for (int i = 0; i < vListItemTypes.size(); i++) {
              XSol vSol = vListItemTypes.get(i);
              if (vSol.fResultMatch > vMaxRes) {
                vIdxMax = i;
                vMaxRes = vSol.fResultMatch;
              }
            }
            vResult = vListItemTypes.get(vIdxMax).fItemType;
          }
        }
      }
    } catch (Exception e) {
      // Every failure, including one from hMatchStream or getDom, is rethrown with this message
      // added, so callers never get a partial result.
      throw LogMgr.addMessage(e, "Echec lors de l'identification de l'item.");
    }
    // A null result is reported only when tracing is enabled; otherwise it is silent.
    if (vResult == null && sTrace.isEnabled()) {
      sTrace.publishError("Aucun type d'item trouvé pour le fichier " + pUri + ".");
    }
    return vResult;
  }

  /**
   * <p>
   * Algorithme d'identification d'un fichier par rapport aux différents ItemTypes enregistrés dans le module de travail. On descend progressivement le nombre de type d'items
   * proposé à l'utilisateur. A chaque étape, le score d'un type peut être relevé (si le type est jugé incompatible, il est supprimé de la liste). Tous les types ayant obtenu
   * le meilleur score sont retournés.
   * </p>
   * <ul>
   * <li>sélection des items dont le nom correspond au type demandé (@see {@link IHModuleIdentif#hMatchName}).</li>
   * <li>sélection des items précédents dont la structure XML est exploitable par le module (@see {@link IHModuleIdentif#hMatchXmlTagRoot}).</li>
   * <li>sélection des items précédents dont la requête XPath est exploitable par le module (@see {@link IHModuleIdentif#hMatchXpath}).</li>
   * <li>sélection des items précédents dont l'analyse du stream est exploitable par le module (@see {@link IHModuleIdentif#hMatchStream}).</li>
   * </ul>
   *
   * @param pWsp atelier dont on parcourt les types d'items
   * @param pUri uri du fichier à identifier
   * @param pContentType type de contenu du fichier
   * @param pStream accès au contenu du fichier, peut être null
   * @return les types d'items ayant obtenu le meilleur score
   */
  public static final List<IItemType> findItemTypes(IHWorkspace pWsp, String pUri, String pContentType, HStreamHandler pStream) throws Exception {
    // Never null. The list is empty when no type survives or no module matches the name.
    List<IItemType> vResult = new ArrayList<>();
    try {
      // On crée un tableau ordonné qui contiendra les solutions d'identification des types d'item et le nombre de points gagnés.
      ArrayList<XSol> vListSol = null;
      // vaut à true si un des modules d'identif indique qu'il semble gérer un type xml, on teste donc si les items ont un dom.
      // sinon, on ne fait pas le test.
      boolean vSomeAreXmlType = false;
      // On récupère le nom de l'item.
      String vName = pUri != null ? HQCode.hGetCodeFromUri(pUri) : null;
      while (vListSol == null) {
        try {
          vListSol = new ArrayList<>(64);
          Iterator<IItemType> vIt = pWsp.hGetItemTypes();
          while (vIt.hasNext()) {
            IItemType vItemType = vIt.next();
            try {
              IHModuleIdentif vIdentif = vItemType.getModuleIdentif();
              if (vIdentif != null) {
                // On l'identifie par son nom. Cela évite d'avoir à parser l'item s'il n'est pas compatible.
                int vMatch = vIdentif.hMatchName(pUri, vName, pContentType);
                // Here Integer.MAX_VALUE is not a stop signal. It is kept as an ordinary score, so
                // every stage still runs, and such a type dominates the final maximum unless it is
                // removed later.
                if (vMatch != 0) {
                  // Ajout : on tient compte du résultat de l'identification sur le nom pour prioriser les résultats suivants.
                  vListSol.add(new XSol(vMatch, vItemType));
                  if (!vSomeAreXmlType) vSomeAreXmlType = vIdentif.hIsXmlType();
                }
              }
            } catch (Exception e) {
              if (sTrace.isEnabled()) {
                LogMgr.publishException(e, "Anomalie lors de l'identification d'un item par son nom (" + pUri + ") dans le module : " + vItemType);
              }
            }
          }
        } catch (ConcurrentModificationException e) {
          // L'arborescence a pu être modifiée et le liste ne peut plus être parcouru dans ces conditions.
          vListSol = null;
        }
      }
      // Without a stream, only the name scores decide.
      if (pStream != null) {
        if (vSomeAreXmlType) {
          // Si l'item est de type Xml, on parse et teste la request Xpath.
          Document vDom = pStream.getDom(pUri);
          if (vDom != null) {
            Element vElemRoot = vDom.getDocumentElement();
            String vTagRoot = vElemRoot.getNodeName();
            String vTagRootNs = vElemRoot.getNamespaceURI();
            String vLocalName = vElemRoot.getLocalName();
            for (int i = 0; i < vListSol.size(); i++) {
              XSol vSol = vListSol.get(i);
              IItemType vItemType = vSol.fItemType;
              int vResMatch = 0;
              // chaque identificateur nous aide en donne la valeur la plus juste
              try {
                vResMatch = vItemType.getModuleIdentif().hMatchXmlTagRoot(vTagRoot, vTagRootNs, vLocalName);
              } catch (Exception e) {
                if (sTrace.isEnabled()) {
                  LogMgr.publishException(e, "Echec à l'identification du type d'item par le tag racine de l'item " + pUri + " avec le module " + vItemType);
                }
              }
              // A module exception leaves vResMatch at 0, so the type is removed just as an
              // explicit mismatch would be.
              if (vResMatch == 0) {
                vListSol.remove(i);
                // i-- offsets the loop's i++ after removal, so the entry shifted into slot i is
                // not skipped.
                i--;
              } else {
                if (vResMatch > vSol.fResultMatch) vSol.fResultMatch = vResMatch;
              }
            }
            // Only types that survived the root-tag stage are tested against the XPath context.
            for (int i = 0; i < vListSol.size(); i++) {
              XSol vSol = vListSol.get(i);
              IItemType vItemType = vSol.fItemType;
              int vResMatch = 0;
              // chaque identificateur nous aide en donne la valeur la plus juste
              try {
                vResMatch = vItemType.getModuleIdentif().hMatchXpath(pStream.getXPathContext(), vDom);
              } catch (Exception e) {
                if (sTrace.isEnabled()) {
                  LogMgr.publishException(e, "Echec à l'execution de la requete XPath pour identifier l'item " + pUri + " avec le module " + vItemType);
                }
              }
              if (vResMatch == 0) {
                vListSol.remove(i);
                i--;
              } else {
                if (vResMatch > vSol.fResultMatch) vSol.fResultMatch = vResMatch;
              }
            }
          } else {
            // On élimine les items de type xml si le Dom n'a pas pu être déterminé.
            for (int i = 0; i < vListSol.size(); i++) {
              XSol vSol = vListSol.get(i);
              if (vSol.fItemType.getModuleIdentif().hIsXmlType()) {
                // Echec le dom ne peut être parsé => on élimine du tableau d'analyse.
                vListSol.remove(i);
                i--;
              }
            }
          }
        }
        // si il y a un flux en données alors on fait appel à la fonction d'analyse sur le stream.
        for (int i = 0; i < vListSol.size(); i++) {
          XSol vSol = vListSol.get(i);
          IItemType vItemType = vSol.fItemType;
          int vResMatch = vItemType.getModuleIdentif().hMatchStream(pStream.hGetCachedInputStream());
          if (vResMatch == 0) {
            vListSol.remove(i);
            i--;
          } else {
            if (vResMatch > vSol.fResultMatch) vSol.fResultMatch = vResMatch;
          }
        }
      }
      // All entries sharing the top score are returned, in list order. For example, scores 4, 9, 9
      // return the two types scoring 9.
      if (vListSol.size() > 0) {
        // On recherche le score le plus haut et on retient toutes les solutions qui l'ont obtenu.
        int vMaxRes = 0;
        for (int i = 0; i < vListSol.size(); i++) {
          XSol vSol = vListSol.get(i);
          if (vSol.fResultMatch > vMaxRes) vMaxRes = vSol.fResultMatch;
        }
        for (int i = 0; i < vListSol.size(); i++) {
          XSol vSol = vListSol.get(i);
          if (vSol.fResultMatch == vMaxRes) vResult.add(vSol.fItemType);
        }
      }
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Echec lors de l'identification de l'item.");
    }
    return vResult;
  }

  /**
   * Algorithme d'identification d'un fichier par rapport aux différents ItemTypes enregistrés dans le module de travail. On descend progressivement le nombre de type d'items
   * proposé à l'utilisateur. A chaque étape, les types jugés incompatibles sont supprimés de la liste.
   * <ul>
   * <li>sélection des items dont le nom correspond au type demandé (@see {@link IHModuleIdentif#hMatchName}).</li>
   * <li>sélection des items dont la structure XML est exploitable par le module (@see {@link IHModuleIdentif#hMatchXmlTagRoot}).</li>
   * <li>sélection des items dont la requête XPath est exploitable par le module (@see {@link IHModuleIdentif#hMatchXpath}).</li>
   * <li>sélection des items dont l'analyse du stream est réussi (@see {@link IHModuleIdentif#hMatchStream}).</li>
   * </ul>
   *
   * @param pWsp atelier dont on parcourt les types d'items
   * @param pUri uri du fichier à identifier
   * @param pContentType type de contenu du fichier
   * @param pStream accès au contenu du fichier, peut être null
   * @return tous les types d'items compatibles
   */
  public static final List<IItemType> findAllItemTypes(IHWorkspace pWsp, String pUri, String pContentType, HStreamHandler pStream) throws Exception {
    // Holds item types directly, without scores. The result is every type that no stage rejected,
    // in workspace iteration order.
    ArrayList<IItemType> vListItemTypes = null;
    try {
      // vaut à true si un des modules d'identif indique qu'il semble gérer un type xml, on teste donc si les items ont un dom.
      // sinon, on ne fait pas le test.
      boolean vSomeAreXmlType = false;
      // On récupère le nom de l'item.
      String vName = pUri != null ? HQCode.hGetCodeFromUri(pUri) : null;
      // As in the other methods, a concurrent change to the item types discards the partial list
      // and restarts the name pass.
      while (vListItemTypes == null) {
        try {
          vListItemTypes = new ArrayList<>(64);
          Iterator<IItemType> vIt = pWsp.hGetItemTypes();
          while (vIt.hasNext()) {
            IItemType vItemType = vIt.next();
            try {
              IHModuleIdentif vIdentif = vItemType.getModuleIdentif();
              if (vIdentif != null) {
                // On l'identifie par son nom. Cela évite d'avoir à parser l'item s'il n'est pas compatible.
                int vMatch = vIdentif.hMatchName(pUri, vName, pContentType);
                // Any non-zero value, Integer.MAX_VALUE included, only means "keep". Nothing is
                // ranked and nothing stops early.
                if (vMatch != 0) {
                  // Ajout : le type est retenu pour les tests suivants.
                  vListItemTypes.add(vItemType);
                  if (!vSomeAreXmlType) vSomeAreXmlType = vIdentif.hIsXmlType();
                }
              }
            } catch (Exception e) {
              if (sTrace.isEnabled()) {
                LogMgr.publishException(e, "Anomalie lors de l'identification d'un item par son nom (" + pUri + ") dans le module : " + vItemType);
              }
            }
          }
        } catch (ConcurrentModificationException e) {
          // L'arborescence a pu être modifiée et le liste ne peut plus être parcouru dans ces conditions.
          vListItemTypes = null;
        }
      }
      // XML stages apply only when a stream is given and some retained type claims XML. Otherwise
      // every retained type goes straight to the stream stage.
      if (pStream != null && vSomeAreXmlType && vListItemTypes != null) {
        // Si l'item est de type Xml, on parse et teste la request Xpath.
        Document vDom = pStream.getDom(pUri);
        if (vDom != null) {
          Element vElemRoot = vDom.getDocumentElement();
          String vTagRoot = vElemRoot.getNodeName();
          String vTagRootNs = vElemRoot.getNamespaceURI();
          String vLocalName = vElemRoot.getLocalName();
          // The index advances only on keep, because remove(i) moves the next type into slot i.
          for (int i = 0; i < vListItemTypes.size();) {
            IItemType vItemType = vListItemTypes.get(i);
            int vResMatch = 0;
            // chaque identificateur nous aide en donne la valeur la plus juste
            try {
              // A module exception leaves vResMatch at 0, so the type is rejected.
              vResMatch = vItemType.getModuleIdentif().hMatchXmlTagRoot(vTagRoot, vTagRootNs, vLocalName);
            } catch (Exception e) {
              if (sTrace.isEnabled()) {
                LogMgr.publishException(e, "Echec à l'identification du type d'item par le tag racine de l'item " + pUri + " avec le module " + vItemType);
              }
            }
            if (vResMatch == 0) {
              vListItemTypes.remove(i);
            } else {
              i++;
            }
          }
          for (int i = 0; i < vListItemTypes.size();) {
            IItemType vItemType = vListItemTypes.get(i);
            int vResMatch = 0;
            // chaque identificateur nous aide en donne la valeur la plus juste
            try {
              // Runs only on types that passed the root-tag test. A 0 or an exception removes the
              // type.
              vResMatch = vItemType.getModuleIdentif().hMatchXpath(pStream.getXPathContext(), vDom);
            } catch (Exception e) {
              if (sTrace.isEnabled()) {
                LogMgr.publishException(e, "Echec à l'execution de la requete XPath pour identifier l'item " + pUri + " avec le module " + vItemType);
              }
            }
            if (vResMatch == 0) {
              vListItemTypes.remove(i);
            } else {
              i++;
            }
          }
        } else {
          // On élimine les items de type xml si le Dom n'a pas pu être déterminé.
          for (int i = 0; i < vListItemTypes.size();) {
            IItemType vItemType = vListItemTypes.get(i);
            if (vItemType.getModuleIdentif().hIsXmlType()) {
              // Echec le dom ne peut être parsé => on élimine du tableau d'analyse.
              vListItemTypes.remove(i);
            } else {
              i++;
            }
          }
        }
      }
      // Si il y a un flux en données alors on fait appel à la fonction d'analyse sur le stream.
      if (pStream != null && vListItemTypes != null) {
        for (int i = 0; i < vListItemTypes.size();) {
          IItemType vItemType = vListItemTypes.get(i);
          // Exceptions from hMatchStream are not caught per type and abort the call through the
          // outer catch.
          int vResMatch = vItemType.getModuleIdentif().hMatchStream(pStream.hGetCachedInputStream());
          if (vResMatch == 0) {
            vListItemTypes.remove(i);
          } else {
            i++;
          }
        }
      }
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Echec lors de l'identification de l'item.");
    }
    // Non-null whenever this line is reached, since the name loop runs until a list is built. The
    // list may be empty.
    return vListItemTypes;
  }
}
