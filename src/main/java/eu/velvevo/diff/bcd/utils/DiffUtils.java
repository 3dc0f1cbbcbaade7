package eu.velvevo.diff.bcd.utils;

import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext.IDiffContextInternal;
import eu.velvevo.diff.bcd.api.IDiffScore;
import eu.velvevo.diff.bcd.api.IDiffScoreComparator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference.EXpMode;
import eu.velvevo.diff.bcd.difference.AddNode;
import eu.velvevo.diff.bcd.difference.AddRemoveNodes;
import eu.velvevo.diff.bcd.difference.RemoveNode;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.io.IOException;

public class DiffUtils {

  //2 méthodes : l'algo exhaustif n'est pas performant quand le produit des tailles des listes dépasse le seuil ci dessous
  //ca minimise le risque de réserver une matrice trop grande. Un autre algo plus performant dans la recherche de la meilleure
  //opération similitude sera plus efficient 
  public static int sComputeSimilOrderedListsFastAlgoThreshold = 128;
  //au-delà de ce seuil, on utilise un algo où l'on prend le 1er résultat jugé pas trop mauvais (isScoreNotSoBad)
  //attention ça change la sémantique de la comparaison entre deux scores (normalement on veut un résultat qui maximise les équivalences, alors 
  //le 1er est balèze...)
  public static int sComputeSimilOrderedListsVeryFastAlgoThreshold = 1024; // 32*32

  public static enum EResultMatch {
    perfectMatch, onlyAdds, onlyRemoves, someUpdates, noMatch
  }
  

  public static EResultMatch getResultMatch(IDiffScore pScore) {
    // Zero equivalences means noMatch even when adds, removes and changes are all zero as well.
    if(pScore.getEquivalencesScore() == 0)
      return EResultMatch.noMatch;
    if(pScore.getChangesScore() == 0) {
      if(pScore.getRemovesScore() == 0) {
        return (pScore.getAddsScore() == 0) ? EResultMatch.perfectMatch : EResultMatch.onlyAdds;
      }
      else if(pScore.getAddsScore() == 0)
        return EResultMatch.onlyRemoves;
    }
    // Reached when there are changes, or both adds and removes, while some equivalences exist.
    return EResultMatch.someUpdates;
  }

  public static boolean isPerfectMatch(IDiffScore pScore) {
    return pScore.getAddsScore() == 0 && pScore.getRemovesScore() == 0 && pScore.getChangesScore() == 0;
  }

  public static boolean isScoreNotSoBad(IDiffScore pScore) {
    // Holds when equivalences reach twice the changes plus the smaller of adds and removes.
    // Example: eq 10, changes 3, adds 2, removes 4 gives 10 >= (3+2)*2, so true; with eq 9 it is
    // false.
    return pScore.getEquivalencesScore() >= (pScore.getChangesScore() + Math.min(pScore.getAddsScore(), pScore.getRemovesScore())) * 2;
  }
    
  
  /****************************************/
  /*** Calcul de similitude de tableaux ***/
  /****************************************/

  
  
  /**
   * Algo exhaustif qui prend le meilleur score parmi tous les scénarios possibles
   * (délègue à des algos plus rapides pour les grands tableaux).
   */
  
  public static boolean computeSimilOrderedLists(SimilResultChildren pResult, IDiffBNode[] pBases, IDiffCNode[] pCandidates, IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    //selon la taille des tableaux, on délègue à un algo plus rapide (mais moins optimal)
    int vThreshold = pCandidates.length*pBases.length;
    // The product of both sizes picks the algorithm. Example: 20 bases by 10 candidates gives 200,
    // which is above 128 and not above 1024, so the greedy maximising algorithm runs.
    if(vThreshold > sComputeSimilOrderedListsVeryFastAlgoThreshold)
      return computeSimilOrderedListsVeryFast(pResult, pBases, pCandidates, pContext, pPreviousBestResult);
    if(vThreshold > sComputeSimilOrderedListsFastAlgoThreshold)
      return computeSimilOrderedListsFast(pResult, pBases, pCandidates, pContext, pPreviousBestResult);

    
    if(pBases.length==0) {
      for (IDiffCNode vC : pCandidates)
        pResult.addChildResult(new AddNode(vC).autoComputeScores(pContext).setInsertionPointInBase(pResult.getBNode(),0));
      return true;
      
    } else if(pCandidates.length==0) {
      for (IDiffBNode vB : pBases)
        pResult.addChildResult(new RemoveNode(vB).autoComputeScores(pContext));
      return true;
    }

    // initialisation des résultats courants où l'on s'arrete si déjà le plus mauvais
    // les objets sont créés à minima et réutilisés pour minimiser la pression sur le GC
    // On va virtuellement permuter les partitions de Bases et Candidates pour voir les résultats
    IDiffSimilResult vAbortThreshold = pPreviousBestResult;
    // Stays null until one partition completes; a null here at the end makes the method return
    // false and leaves pResult without children.
    SimilResultChildren vTmpBestResult = null;
    SimilResultChildren vCurrResultBase = new SimilResultChildren(pResult.getBNode(), pBases.length + pCandidates.length);
    SimilResultChildren vCurrResult = new SimilResultChildren(pResult.getBNode(), pBases.length + pCandidates.length);
    // matrice des calcul de similitudes, leur résultat lorsqu'il vient d'etre fait
    int vMatrixBase = pCandidates.length+1;
    // One cell per (base, candidate) pair plus row 0 and column 0 for the -1 index, so all three
    // kinds of result share one array. Example: 3 bases by 2 candidates gives 3 * 4 = 12 cells.
    IDiffSimilResult[] vMatrixResults = new IDiffSimilResult[vMatrixBase*(pBases.length+1)];
    

    boolean vAlreadyOnNextBSeries;
    boolean vAlreadyOnNextCSeries;

    SeriesWalker vSeriesWalker = new SeriesWalker(pBases, pCandidates);
    IDiffScoreComparator vSimilComp = pContext.getSimilComparator();
    
    // On parcourt les partitions possibles des séries de B (noeuds cachés = suppressions),
    // puis pour chacune les partitions des séries de C (noeuds cachés = ajouts) ;
    // les noeuds visibles sont opposés deux à deux, les résultats étant mémorisés dans la matrice.

    
    bSeriesLoop:
    do {
     
      vAlreadyOnNextBSeries = false;
      // Each B partition starts again from the children already in pResult, so the caller's
      // existing children go into every scored candidate.
      vCurrResultBase.copyFrom(pResult);
      // d'abord les noeuds cachés de série de bases (càd des suppressions)
      boolean vCancel = false;
      // Bases hidden by the current B partition are counted as removals, using cells in column 0
      // of the matrix.
      for (int vRemovedBNode = vSeriesWalker.getNextHiddenBNode(-1); vRemovedBNode>=0; vRemovedBNode = vSeriesWalker.getNextHiddenBNode(vRemovedBNode))
        if(!vCurrResultBase.addChildResult(getOrCreateResultFromMatrix(vMatrixBase, vMatrixResults, vRemovedBNode, -1, pBases, pCandidates, pContext, vAbortThreshold))) {
          vCancel = true;
          break; // arrêt si le résultat ne peut être ajouté
        }
      // Once a removal cannot be added or the score is already worst, no C partition can recover
      // it, so the whole B partition is skipped.
      if(vCancel || vSimilComp.isAlreadyWorst(vCurrResultBase,vAbortThreshold)) {
        if(vSeriesWalker.nextBranchBNodes()) {
          // The walker has already moved on, so this flag stops the loop condition from moving it
          // a second time.
          vAlreadyOnNextBSeries = true;
          continue; //tests des autres partitions
        }
        else
          break; //fini
      }

      // The C partitions are restarted for each B partition.
      vSeriesWalker.initIteratorForCNodes();
      cSeriesLoop:
      do{
        
        vAlreadyOnNextCSeries = false;
        // Each C partition starts from the removals of the current B partition.
        vCurrResult.copyFrom(vCurrResultBase);
        // d'abord les noeuds cachés de série de candidates (càd des ajouts)
        vCancel=false;
        for (int vAddedCNode = vSeriesWalker.getNextHiddenCNode(-1); vAddedCNode>=0; vAddedCNode = vSeriesWalker.getNextHiddenCNode(vAddedCNode))
          if(!vCurrResult.addChildResult(getOrCreateResultFromMatrix(vMatrixBase, vMatrixResults, -1,vAddedCNode, pBases, pCandidates, pContext, vAbortThreshold))) {
            vCancel = true;
            break; // arrêt si le résultat ne peut être ajouté
          }
        

        
        // A cancelled partition pairs no visible nodes, so both pairing loops are skipped and the
        // check below drops the partition.
        int vCNodeCount = vCancel ? 0 : vSeriesWalker.countVisibleCNodes();
        //on applique les résultats déjà calculés (un résultat ABORTED invalide cette partition)
        for (int i = 0; i < vCNodeCount; i++) {
          // Visible nodes are paired by rank: the i-th visible base faces the i-th visible
          // candidate. Only cached results are applied in this pass, so a cached ABORTED drops the
          // partition before any new similitude is computed.
          IDiffSimilResult vKnownResult = getResultFromMatrix(vMatrixBase, vMatrixResults, vSeriesWalker.getRealIdxVisibleBNode(i), vSeriesWalker.getRealIdxVisibleCNode(i));
          if(vKnownResult != null) {
            if(vKnownResult==IDiffSimilResult.ABORTED) {
              if(!vSeriesWalker.nextSeriesCNodes())
                break cSeriesLoop; //fini la série sur C
              else
                vAlreadyOnNextCSeries = true;
              continue cSeriesLoop; //tests des autres partitions
            }
            vCurrResult.addChildResult(vKnownResult);
          }
        }


        if(vCancel || vSimilComp.isAlreadyWorst(vCurrResult,vAbortThreshold)) {
          if(!vSeriesWalker.nextSeriesCNodes())
            break; //fini la série sur C
          else
            vAlreadyOnNextCSeries = true;
          continue; //tests des autres partitions
        }
        
        
        //on calcule les résultats manquants
        for (int i = 0; i < vCNodeCount; i++) {
          int vRealIdxBNode = vSeriesWalker.getRealIdxVisibleBNode(i);
          assert (vRealIdxBNode >= 0);
          int vRealIdxCNode = vSeriesWalker.getRealIdxVisibleCNode(i);
          assert (vRealIdxCNode >= 0);

          // Pairs applied in the previous pass are skipped so that none is counted twice.
          if(getResultFromMatrix(vMatrixBase, vMatrixResults,  vRealIdxBNode, vRealIdxCNode)==null) {
            IDiffSimilResult vNewResult = getOrCreateResultFromMatrix(vMatrixBase, vMatrixResults,  vRealIdxBNode, vRealIdxCNode, pBases, pCandidates, pContext, vAbortThreshold);
            if(!vCurrResult.addChildResult(vNewResult)   // on passe à la partition suivante si le résultat ne peut être ajouté
              || vSimilComp.isAlreadyWorst(vCurrResult,vAbortThreshold)) { // si score pas assez correct on arrete
              if(!vSeriesWalker.nextSeriesCNodes())
                break cSeriesLoop; //fini la série sur C
              else
                vAlreadyOnNextCSeries = true;
              continue cSeriesLoop; //tests des autres partitions
            }
          }
        }
        
        // on a un résultat meilleur pour cette partition ==> il devient le meilleur résultat temporaire et le seuil d'abandon
        if(vTmpBestResult==null) {
          vTmpBestResult = new SimilResultChildren(pResult.getBNode(), pBases.length + pCandidates.length).copyFrom(vCurrResult);
          // From now on only partitions better than this one are worth finishing, so the best
          // result so far becomes the abort threshold.
          vAbortThreshold=vTmpBestResult;
        } else
          vTmpBestResult.copyFrom(vCurrResult);
        
        //si des ajouts => finir en recherchant leurs infos de placements dans la BNode
        if(vTmpBestResult.getAddsScore()>0) {
          for (int i = 0, vResultCount = vTmpBestResult.getChildrenCount(); i < vResultCount; i++) {
            IDiffSimilResult vResult = vTmpBestResult.getChildResult(i);
            // The exact class is tested, so subclasses of AddNode do not get their insertion point
            // recomputed here.
            if(vResult.getClass() == AddNode.class) {
              AddNode vAdd = (AddNode)vResult;
              // Insertion points depend on the partition, so they are set only once this partition
              // is kept.
              vAdd.setInsertionPointInBase(pResult.getBNode(), vSeriesWalker.findOffsetAddedCNodeInBase(vAdd.getCNodeToAdd()));
            }
          }
        }

        // Perfect, adds-only and removes-only results end the whole search at once; a result with
        // updates lets the search go on.
        switch (getResultMatch(vTmpBestResult)) {
          case perfectMatch:    // perfect => on quitte !
          case onlyAdds:        // si que des ajouts => on quitte
          case onlyRemoves:        // si que des suppressions => on quitte
            break bSeriesLoop;
        }
        
      }while(vAlreadyOnNextCSeries || vSeriesWalker.nextSeriesCNodes());
    }while(vAlreadyOnNextBSeries || vSeriesWalker.nextSeriesBNodes());

    // On success pResult takes the best result, which already starts from its earlier children; on
    // failure pResult keeps only what it held before.
    if(vTmpBestResult != null) {
      pResult.copyFrom(vTmpBestResult);
      return true;
    } else
      return false;
  }
  



  
  // algo glouton : pour chaque base, on retient le candidat suivant qui maximise les équivalences
  // attention ça change la sémantique, on ne peut pas dire si celui-ci est meilleur ou pas...
  public static boolean computeSimilOrderedListsFast(SimilResultChildren pResult, IDiffBNode[] pBases, IDiffCNode[] pCandidates, IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    if(pBases.length==0) {
      for (IDiffCNode vC : pCandidates)
        pResult.addChildResult(new AddNode(vC).autoComputeScores(pContext).setInsertionPointInBase(pResult.getBNode(),0));
      return true;
      
    } else if(pCandidates.length==0) {
      for (IDiffBNode vB : pBases)
        pResult.addChildResult(new RemoveNode(vB).autoComputeScores(pContext));
      return true;
    }
    
    //déclarations
    IDiffBNode vBNode;
    IDiffCNode vCNode;
    IDiffSimilResult vBestBCResult;
    IDiffSimilResult vBCResult;
    int vBestCIdx;

    IDiffScoreComparator vSimilComp = pContext.getSimilComparator();
    
    //parcours de tous les éléments de bases et candidates et construction du résultat
    int vCIdx = 0;
    for (int vBIdx = 0; vBIdx < pBases.length; vBIdx++) {
      vBNode = pBases[vBIdx];
      vBestBCResult = null;
      vBestCIdx = -1;
      
      // Candidates before vCIdx were used by earlier bases, so matched pairs keep the order of
      // both lists.
      for (int c = vCIdx; c < pCandidates.length; c++) {
        vCNode = pCandidates[c];
        IDiffAnalyzer vAnalyzer = vBNode.getAnalyzer(pContext);
        if(vAnalyzer.isSimilComputable(vBNode, vCNode, pContext)) {
          vBCResult = vAnalyzer.computeSimilitude(vBNode, vCNode, pContext, pPreviousBestResult);
          // An abort from the analyzer ends the whole computation with false, and pResult is left
          // partly filled.
          if(vBCResult == IDiffSimilResult.ABORTED)
            return false;
          else if(isPerfectMatch(vBCResult)) {
            vBestBCResult = vBCResult;
            vBestCIdx = c;
            break;
          } else if(isScoreNotSoBad(vBCResult)) {
            if(vBestBCResult!=null) {
              // maximise les equivalences
              if(vBestBCResult.getEquivalencesScore()<vBCResult.getEquivalencesScore()) {
                vBestBCResult = vBCResult;
                vBestCIdx = c;
              }
            } else {
              vBestBCResult = vBCResult;
              vBestCIdx = c;
            }
          }
        }
      }
      
      // si une base suivante est identique au candidat retenu (non parfait), on lui laisse ce candidat
      if(vBestBCResult!=null && !isPerfectMatch(vBestBCResult))
        for (int i = vBIdx+1, vCNodeDeepEq = vBestCIdx; i < pBases.length; i++)
          if(pBases[i].equalsDeep(pCandidates[vCNodeDeepEq])) {
            vBestBCResult = null;
            break;
          }
      
      if(vBestBCResult!=null) {
        //il y a un similar
        //ajout des inserts pas détectés ===> Ils sont en orphelins
        for (int c = vCIdx; c < vBestCIdx; c++)
          pResult.addChildResult(new AddNode(pCandidates[c]).autoComputeScores(pContext).setInsertionPointInBase(pResult.getBNode(),vBIdx));
        // ajout de la meilleure paire opposée
        pResult.addChildResult(vBestBCResult);
        if(vSimilComp.isAlreadyWorst(pResult,pPreviousBestResult))
          return false;
        // The next base only looks at candidates after the chosen one.
        vCIdx = vBestCIdx + 1;
      } else {
        // la paire opposée n'a pas été trouvé ==> la base est considérée comme supprimée
        pResult.addChildResult(new RemoveNode(vBNode).autoComputeScores(pContext));
        if(vSimilComp.isAlreadyWorst(pResult,pPreviousBestResult))
          return false;
      }
    }
    
    //la fin de C ==> on ajoute tous les nouveaux
    if(vCIdx<pCandidates.length) {
      for (int i = vCIdx; i < pCandidates.length; i++)
        pResult.addChildResult(new AddNode(pCandidates[i]).autoComputeScores(pContext).setInsertionPointInBase(pResult.getBNode(),pBases.length));
      if(vSimilComp.isAlreadyWorst(pResult,pPreviousBestResult))
        return false;
    }

    return true;
  }
  
  
  public static boolean computeSimilOrderedListsVeryFast(SimilResultChildren pResult, IDiffBNode[] pBases, IDiffCNode[] pCandidates, IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    //algo glouton : chaque base est opposée au 1er candidat suivant jugé pas trop mauvais
    
    if(pBases.length==0) {
      for (IDiffCNode vC : pCandidates)
        pResult.addChildResult(new AddNode(vC).autoComputeScores(pContext).setInsertionPointInBase(pResult.getBNode(),0));
      return true;
      
    } else if(pCandidates.length==0) {
      for (IDiffBNode vB : pBases)
        pResult.addChildResult(new RemoveNode(vB).autoComputeScores(pContext));
      return true;
    }
    
    //déclarations
    IDiffBNode vBNode;
    IDiffCNode vCNode;
    IDiffSimilResult vBCResult;

    IDiffScoreComparator vSimilComp = pContext.getSimilComparator();
    
    // Holds the candidates skipped for the current base; they become adds only if a later
    // candidate is matched, otherwise they stay available for the next base.
    SimilResultChildren vCurrResult = new SimilResultChildren(pResult.getBNode(), pBases.length + pCandidates.length);
    
    //parcours de tous les éléments de bases et candidates et construction du résultat
    int vCIdx = 0;
    basesLoop:
    for (int vBIdx = 0; vBIdx < pBases.length; vBIdx++) {
      vBNode = pBases[vBIdx];
      // Skipped adds from the previous base that found no match are dropped here; those candidates
      // are seen again by the next base.
      vCurrResult.resetSimilResult();


      for (int c = vCIdx; c < pCandidates.length; c++) {
        vCNode = pCandidates[c];
        IDiffAnalyzer vAnalyzer = vBNode.getAnalyzer(pContext);
        if(!vAnalyzer.isSimilComputable(vBNode, vCNode, pContext))
          vCurrResult.addChildResult(new AddNode(vCNode).autoComputeScores(pContext).setInsertionPointInBase(pResult.getBNode(),vBIdx)); //non opposable => un possible add
        else {
          vBCResult = vAnalyzer.computeSimilitude(vBNode, vCNode, pContext, pPreviousBestResult);
          if(vBCResult == IDiffSimilResult.ABORTED) {
            return false;
          } else if(isScoreNotSoBad(vBCResult)) {
            // on l'utilise
            //ajout des inserts pas détectés ===> Ils sont en orphelins
            pResult.addChildrenFrom(vCurrResult);
            // ajout de la meilleure paire opposée
            pResult.addChildResult(vBCResult);
            if(vSimilComp.isAlreadyWorst(pResult,pPreviousBestResult))
              return false;
            // The next base continues right after the matched candidate.
            vCIdx = c+1;
            continue basesLoop; //base suivante
          } else //on rejette d'emblée les opération qui comptent pour 1 add + 1 rem (càd les autres...) => un possible add
            vCurrResult.addChildResult(new AddNode(vCNode).autoComputeScores(pContext).setInsertionPointInBase(pResult.getBNode(),vBIdx));
        }
      }

      // il n'y a pas d'opposé bon ou passable si on arrive ici ==> on calcule cette paire comme si elle était supprimée
      pResult.addChildResult(new RemoveNode(vBNode).autoComputeScores(pContext));
      if(vSimilComp.isAlreadyWorst(pResult,pPreviousBestResult))
        return false;
    }
    
    //la fin de C ==> on ajoute tous les nouveaux
    if(vCIdx<pCandidates.length) {
      for (int i = vCIdx; i < pCandidates.length; i++)
        pResult.addChildResult(new AddNode(pCandidates[i]).autoComputeScores(pContext).setInsertionPointInBase(pResult.getBNode(),pBases.length));
      if(vSimilComp.isAlreadyWorst(pResult,pPreviousBestResult))
        return false;
    }

    return true;
  }
  
  
  
  /*******************************************/
  /*** Gestion des résultats de similitudes***/
  /*******************************************/

  

  
  public static IDiffSimilResult getResultFromMatrix(int pBase, IDiffSimilResult[] pMapResults, int pBIdx, int pCIdx) {
    // Cell layout: row = pBIdx+1, column = pCIdx+1, row width pBase. Index -1 maps to row or
    // column 0, so (-1, c) holds the add of candidate c and (b, -1) the removal of base b. Example
    // with 3 candidates (pBase 4): (1, 2) gives 2*4+3 = 11.
    int vMapIdx = (pBIdx+1)*pBase + (pCIdx+1);
    return pMapResults[vMapIdx];
  }
  
  public static IDiffSimilResult getOrCreateResultFromMatrix(int pBase, IDiffSimilResult[] pMapResults, int pBIdx, int pCIdx, IDiffBNode[] pBases, IDiffCNode[] pCandidates, IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    // Same layout as getResultFromMatrix; a filled cell is never recomputed, so an ABORTED result
    // stays cached for the rest of the search and keeps blocking any partition that needs that
    // pair.
    int vMapIdx = (pBIdx+1)*pBase + (pCIdx+1);
    IDiffSimilResult vResult = pMapResults[vMapIdx];
    if(vResult==null)
      pMapResults[vMapIdx] = vResult = computeSimilitude(pBIdx>=0 ? pBases[pBIdx] : null, pCIdx >=0 ? pCandidates[pCIdx] : null, pContext, pPreviousBestResult);
    return vResult;
  }

  
  protected static IDiffSimilResult computeSimilitude(final IDiffBNode pBNode, final IDiffCNode pCNode, IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    IDiffSimilResult vResult;
    // With a null base the candidate is an add; with a null candidate the base is a removal.
    // Passing both as null is not handled.
    if(pBNode==null)
      vResult = new AddNode(pCNode).autoComputeScores(pContext);
    else if(pCNode==null)
      vResult = new RemoveNode(pBNode).autoComputeScores(pContext);
    else{
      IDiffAnalyzer vAnalyzer = pBNode.getAnalyzer(pContext);
      if(vAnalyzer.isSimilComputable(pBNode, pCNode, pContext))
        vResult = vAnalyzer.computeSimilitude(pBNode, pCNode, pContext, pPreviousBestResult);
      else
        // pas possible d'opposer les deux noeuds => suppression + ajout
        vResult = new AddRemoveNodes(pBNode, pCNode).setNewScores(0, pBNode.getTotalScore(pContext), 0, pCNode.getTotalScore(pContext));
    }
    return vResult;
  }
  
  
    
    

  /****************************************************/
  /*** utilitaires de navigation dans l'arbre Xdiff ***/
  /****************************************************/


  
  public static <N extends IDiffNode> N firstChild(N pNode) {
    IDiffNode[] vCh = pNode.getChildren();
    // The unchecked cast assumes the children have the same node type as the parent.
    return vCh == null || vCh.length == 0 ? null : (N) vCh[0];
  }

  public static <N extends IDiffNode> N lastChild(N pNode) {
    IDiffNode[] vCh = pNode.getChildren();
    return vCh == null || vCh.length == 0 ? null : (N) vCh[vCh.length - 1];
  }

  public static String getNodeTypeLabel(short pDiffNodeType) {
    switch(pDiffNodeType) {
      case 1:
        return "Element";
      case 3:
        return "Text";
      case 8:
        return "Comment";
      case 7:
        return "PI";
      case 9:
        return "Document";
    }
    return "?" + pDiffNodeType + "?";
  }

  
  

  
  
  
  /*******************************************************************/
  /*** génération des chemins XPath relatifs aux différents noeuds ***/
  /*******************************************************************/

  
  public static <B extends Appendable> B appendXP(B pSb, IDiffNode pNode, EXpMode pMode) throws IOException {
    if(pNode == null)
      return pSb;
    // Type 9 is the document node: the path is just "/", and the parents of the document's
    // children are not written.
    if(pNode.getType() == 9) {
      pSb.append('/');
      return pSb;
    } else {
      if(pNode.getParent() != null && pNode.getParent().getType() != 9)
        appendXP(pSb, pNode.getParent(), pMode);
      pSb.append('/');
    }
    return appendXPPart(pSb, pNode, pMode);
  }

  public static <B extends Appendable> B appendRelativeXP(B pSb, IDiffNode pFromAncestor, IDiffNode pNode, EXpMode pMode) throws IOException {
    if(pNode == null)
      return pSb;
    // Nothing is written for the ancestor itself, so the path is relative to it and has no leading
    // slash.
    if(pNode == pFromAncestor)
      return pSb;
    // Climbs until it reaches pFromAncestor; if that is not an ancestor, the recursion goes up to
    // the root and stops when the parent becomes null.
    if(pNode.getParent() != pFromAncestor) {
      appendRelativeXP(pSb, pFromAncestor, pNode.getParent(), pMode);
      pSb.append('/');
    }
    return appendXPPart(pSb, pNode, pMode);
  }

  public static <B extends Appendable> B appendXPPart(B pSb, IDiffNode pNode, EXpMode pMode) throws IOException {
    switch(pNode.getType()) {
      case 1:
        switch(pMode) {
          case wildcard :
            pSb.append('*');
            break;
          case localName :
            pSb.append('*').append(':').append(pNode.getLName());
            break;
          // on met juste le QName
          case prefix :
            pSb.append(pNode.getQName());
            break;
          // l'URI du namespace entre accolades, puis le nom local
          case namespace :
            if(pNode.getNs() != null)
              pSb.append('{').append(pNode.getNs()).append('}');
            pSb.append(pNode.getLName());

        }
        break;
      case 3:
        pSb.append("#text");
        break;
      case 8:
        pSb.append("#comment");
        break;
      case 7:
        pSb.append("#pi");
        break;
      // Attributes get no position predicate, so this case returns straight away.
      case 2:
        pSb.append('@');
        if(pNode.getNs() != null)
          pSb.append('{').append(pNode.getNs()).append('}');
        pSb.append(pNode.getLName());
        return pSb;
      default:
        throw new ScException("Node type unknown :" + pNode.getType());
    }


    int vCount = 0;
    // Reads the parent's children, so for any node other than an attribute the parent must not be
    // null.
    IDiffNode[] vSiblings = pNode.getParent().getChildren();
    // Non-element nodes and wildcard mode count earlier siblings of the same type; the other modes
    // also compare names.
    if(pMode == EXpMode.wildcard || pNode.getType() != 1) {
      for (int i = pNode.getOffsetInParent() - 1; i >= 0; --i) {
        IDiffNode vSib = vSiblings[i];
        if(vSib.getType() == pNode.getType())
          vCount++;
      }
    } else {
      // on est dans le cas d'un élément et d'un des modes !wildcard
      for (int i = pNode.getOffsetInParent() - 1; i >= 0; --i) {
        IDiffNode vSib = vSiblings[i];
        switch(pMode) {
          case localName :
            // Names are compared with ==, so siblings only match when they share the same string
            // instance.
            if(vSib.getLName() == pNode.getLName())
              vCount++;
            break;
          case prefix :
            if(vSib.getQName() == pNode.getQName())
              vCount++;
            break;
          case namespace :
            if(vSib.getLName() == pNode.getLName() && vSib.getNs() == pNode.getNs())
              vCount++;
            break;
        }
      }
    }
    // The predicate is omitted for the first match; otherwise the position is 1-based. Example:
    // two earlier matches give "[3]".
    if(vCount > 0)
      pSb.append('[').append(Integer.toString(vCount + 1)).append(']');
    return pSb;
  }


  /**********************************************************************/
  /*** génération d'une représentation humainement lisible des noeuds ***/
  /**********************************************************************/

  public static String toHRNode(IDiffNode pNode) {
    if(pNode==null)
      return "null";
    switch(pNode.getType()) {
      case 1:
        return pNode.getQName();
      case 3: {
        String vText = pNode.getValue();
        StringBuilder vSb = new StringBuilder(140);
        vSb.append("#text (");
        // Texts longer than 128 characters are cut to 125 characters plus "...", so the text part
        // is at most 128 characters.
        if(vText.length()>128)
          vSb.append(vText, 0, 125).append("...");
        else
          vSb.append(vText);
        vSb.append(")");
        return vSb.toString();
      }
      case 8: {
        String vText = pNode.getValue();
        StringBuilder vSb = new StringBuilder(140);
        vSb.append("#comment (");
        if(vText.length()>128)
          vSb.append(vText, 0, 125).append("...");
        else
          vSb.append(vText);
        vSb.append(")");
        return vSb.toString();
      }
      case 7: {
        String vText = pNode.getValue();
        StringBuilder vSb = new StringBuilder(140);
        vSb.append("#pi: ")
          .append(pNode.getQName())
          .append(" (");
        if(vText.length()>128)
          vSb.append(vText, 0, 125).append("...");
        else
          vSb.append(vText);
        vSb.append(")");
        return vSb.toString();
      }
      case 9:
        return "#document";
    }
    return "?";
  }
  
  /**********************************************************************/
  /*** Affiche les nodes sans faire crasher la debug sur une exception ***/
  /**********************************************************************/

  
  public static <B extends Appendable> B appendHRNode(B pBuf, IDiffNode pNode) {
    try {
      if(pNode==null) {
        pBuf.append("null");
      } else {
        switch(pNode.getType()) {
          case 1:
            pBuf.append(pNode.getQName());
            break;
          case 3: {
            String vText = pNode.getValue();
            pBuf.append("#text(");
            if(vText.length()>128)
              pBuf.append(vText, 0, 125).append("...");
            else
              pBuf.append(vText);
            pBuf.append(")");
            break;
          }
          case 8: {
            String vText = pNode.getValue();
            pBuf.append("#comment(");
            if(vText.length()>128)
              pBuf.append(vText, 0, 125).append("...");
            else
              pBuf.append(vText);
            pBuf.append(")");
            break;
          }
          case 7: {
            String vText = pNode.getValue();
            pBuf.append("#pi:")
                .append(pNode.getQName())
                .append("(");
            if(vText.length()>128)
              pBuf.append(vText, 0, 125).append("...");
            else
              pBuf.append(vText);
            pBuf.append(")");
            break;
          }
          case 9:
            pBuf.append("#document");
            break;
          default :
            pBuf.append("?");
        }
      }
    } catch(Exception e) {
      LogMgr.publishException(e);
    }
    return pBuf;
  }
  
  
  public static <B extends Appendable> B appendHRValue(B pBuf, String pPrefix, IDiffNode pNode) {
    // Element nodes produce nothing, not even the prefix.
    if(pNode.getType() == 1)
      return pBuf; // on affiche pas la valeur d'un noeud élément
    try {
      pBuf.append(pPrefix);
    } catch(Exception e) {
      LogMgr.publishException(e);
    }
    return appendHRNode(pBuf, pNode);
  }

  public static <B extends Appendable> B appendHRXP(B pSb, IDiffNode pNode) {
    try {
      appendXP(pSb, pNode, EXpMode.prefix);
    } catch(Exception e) {
      LogMgr.publishException(e);
    }
    return pSb;
  }


  public static StringBuilder appendIndexPathNode(StringBuilder pSb, IDiffNode pNode) {
    if(pNode == null)
      return pSb;
    // The document itself adds no step, so paths start at its children. Example: "/0/2" is the
    // third child of the first child of the document.
    if(pNode.getType() == 9) {
      return pSb;
    }
    appendIndexPathNode(pSb, pNode.getParent())
      .append('/')
      .append(pNode.getOffsetInParent());
    return pSb;
  }

  
  public static <B extends Appendable> B appendHRScore(B pSb, IDiffScore pSimilScore) {
    try {
      pSb.append("eq:")
        .append(Integer.toString(pSimilScore.getEquivalencesScore()));
      pSb.append(", adds:")
        .append(Integer.toString(pSimilScore.getAddsScore()));
      pSb.append(", rems:")
        .append(Integer.toString(pSimilScore.getRemovesScore()));
      pSb.append(", changes:")
        .append(Integer.toString(pSimilScore.getChangesScore()));
      pSb.append(", total:")
        .append(Integer.toString(pSimilScore.getTotalScore()));
    }catch(Exception e) {
      LogMgr.publishException(e);
    }
    return pSb;
  }

  public static <B extends Appendable> B appendHROpenTag(B pSb, IDiffNode pElement) {
    try {
      XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(pSb);
      vXmlWriter.writeStartTag(pElement.getQName());
      for (IDiffNode vAttr : pElement.getAttributes())
        vXmlWriter.writeAttribute(vAttr.getQName(), vAttr.getValue());
      vXmlWriter.writeEndOpenTag();
    } catch(Exception e) {
      LogMgr.publishException(e);
    }
    return pSb;
  }

  public static <B extends Appendable> B appendHRCloseTag(B pSb, IDiffNode pElement) {
    try {
      XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(pSb);
      vXmlWriter.writeCloseTag(pElement.getQName());
    } catch(Exception e) {
      LogMgr.publishException(e);
    }
    return pSb;
  }



  
  
  
  /**********************************************************************/
  /*** tests et vérifications                                         ***/
  /**********************************************************************/

  public static boolean assertTotalScores(IDiffBNode pBase, IDiffCNode pCandidate, IDiffScore pSimilScore, IDiffContextInternal pContext) {
    // A result's total must equal the sum of both nodes' totals; when it does not, the details are
    // logged and false is returned instead of throwing.
    if(pSimilScore.getTotalScore() == pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext))
      return true;
    else {
      StringBuilder vSb = new StringBuilder();
      vSb.append("Total Score check failed :\nbase: ");
      DiffUtils.appendHRXP(vSb, pBase);
      vSb.append(" -> ").append(pBase.getTotalScore(pContext));
      vSb.append("\ncandidate: ");
      DiffUtils.appendHRXP(vSb, pCandidate);
      vSb.append(" -> ").append(pCandidate.getTotalScore(pContext));
      vSb.append("\ntotal weight: ").append(pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext));
      vSb.append("\nscore: ");
      DiffUtils.appendHRScore(vSb, pSimilScore);
      LogMgr.publishException(vSb.toString());
    }
    return false;
  }
}
