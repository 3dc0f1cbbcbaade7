/*
 * Scores and compares two elements whose content mixes text, inline elements and other nodes.
 * initNode marks a node's descendants as inline text or inline elements and stores a mixed-content
 * viewer on the node. appendSimilChildren later reads both viewers, diffs their flattened text
 * views and scores the text from the Levenshtein distance of the deltas. A MixCtSimilWalker then
 * replays those deltas with one scanner per side, reporting similar, added and removed text runs
 * and pairing, adding or removing the element marks found between characters. initFromXml may
 * replace the inline filter and build the extra-node filter from configuration child elements.
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.analyzer.EltHomonymAnalyzer;
import eu.velvevo.diff.bcd.analyzer.EltSimilResult;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.bcd.engine.DiffSchema;
import eu.velvevo.diff.bcd.scorecalculator.IFixedValueScore;
import eu.velvevo.diff.bcd.scorecalculator.ILengthRateScore;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffMixCtViewer;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;
import eu.velvevo.diff.tree.api.IDiffNodeTreeWalker;
import eu.velvevo.diff.tree.api.IDiffScanner;
import eu.velvevo.diff.tree.impl.DiffMixCtViewer;
import eu.velvevo.diff.tree.impl.DiffNodeTreeWalker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Classe de calcul de similitude de deux noeuds avec un modèle de contenu mixtes. Le contenu mixte est
 * composé:
 * <ul>
 *   <li>d'un texte ;
 *   <li>d'élément inline défini par un MixCtInlineEltAnalyzer ;
 *   <li>d'autres éléments qui sont considérés comme des noeuds quelconques.
 * </ul>
 */
public class MixCtAnalyzer extends EltHomonymAnalyzer implements ILengthRateScore, IFixedValueScore {

  /**
   * Used both as the data key and as the stored value that mark a node as an inline element;
   * isInlineElt tests the stored value by reference, so only this constant instance counts as the
   * marker.
   */
  public static final String KEY_INLINE_ELT = "inlineElt";

  /** analyseur par défaut pour les éléments inline */
  protected static final MixCtInlineEltAnalyzer DEFAULT_INLINEELT_AN = new MixCtInlineEltAnalyzer();
  /** Filtre associé aux noeuds texte (par défaut). */
  protected static final IDiffNodeFilter DEFAULT_TXTFILTER = new IDiffNodeFilter() {
    // Text nodes (type 3) are accepted as inline text, elements (type 1) return skip and are
    // treated as inline elements, and any other node type is rejected and scored as an opaque
    // node.
    @Override
    public EFilterResult acceptNode(IDiffNode pNode) {
      // 3 : noeud texte, 1 : élément
      if (pNode.getType() == 3) {
        return EFilterResult.accept;
      } else if (pNode.getType() == 1) {
        return EFilterResult.skip;
      } else {
        return EFilterResult.reject;
      }
    }
  };

  protected static final StringDiff.Diff STRINGDIFF_EMPTY = new StringDiff.Diff(StringDiff.Operation.EQUAL, ""); //$NON-NLS-1$

  /**
   * Score per character of the text view; computeTotalScore and appendSimilChildren multiply text
   * length by it.
   */
  protected int fLengthRate;
  /**
   * Fixed score added once per node in computeTotalScore and, for each side, in
   * appendSimilChildren.
   */
  protected int fValueScore;

  /** Filtre associé aux noeuds qui sont édités en inline. */
  protected IDiffNodeFilter fInlineNodeFilter = DEFAULT_TXTFILTER;

  /**
   * Filtre associé aux noeuds supplémentaires affichés.
   */
  protected IDiffNodeFilter fExtraNodeShownFilter = null;
  /**
   * Diff engine shared by every comparison this analyzer makes; appendSimilChildren calls it for
   * each base/candidate pair.
   */
  protected StringDiff fStringDiff = new StringDiff();
  /**
   * Accepts every node the inline filter does not reject, so initNode visits text nodes and inline
   * elements alike.
   */
  protected IDiffNodeFilter fManagedNodeFilter = new IDiffNodeFilter() {
    @Override
    public EFilterResult acceptNode(IDiffNode pNode) {
      if (fInlineNodeFilter.acceptNode(pNode) == EFilterResult.reject) {
        return EFilterResult.reject;
      }
      return EFilterResult.accept;
    }
  };

  /**
   * Defaults: element score 128, value score 512 and 3 points per character of text.
   */
  public MixCtAnalyzer() {
    this(128, 512, 3);
  }

  public MixCtAnalyzer(int pElementScore, int pValueScore, int pLengthRateScore) {
    super(pElementScore);
    fValueScore = pValueScore;
    fLengthRate = pLengthRateScore;
  }

  /**
   * Affecte le filtre correspondant à la définition du contenu mixte (par défaut
   * DEFAULT_TXTFILTER).
   */
  public MixCtAnalyzer setInlineNodeFilter(IDiffNodeFilter pTxtNodeFilter) {
    // fManagedNodeFilter reads this field on each call, so the change reaches initNode and
    // computeTotalScore at once, but not viewers already stored on nodes. Returns this so calls
    // can be chained.
    fInlineNodeFilter = pTxtNodeFilter;
    return this;
  }

  /**
   * Affecte le filtre correspondant aux noeuds supplémentaires affichés.
   */
  public void setExtraNodeShownFilter(IDiffNodeFilter pExtraNodeShownFilter) {
    fExtraNodeShownFilter = pExtraNodeShownFilter;
  }

  /**
   * Retourne le filtre correspondant à la définition du contenu mixte (par défaut DEFAULT_TXTFILTER).
   */
  public IDiffNodeFilter getTxtNodeFilter() {
    return fInlineNodeFilter;
  }

  /**
   * Retourne le filtre correspondant aux noeuds supplémentaires affichés.
   */
  public IDiffNodeFilter getExtraNodeShownFilter() {
    return fExtraNodeShownFilter;
  }

  public StringDiff getStringDiff() {
    return fStringDiff;
  }

  @Override
  public int getLengthRate() {
    return fLengthRate;
  }

  @Override
  public int getValueScore() {
    return fValueScore;
  }

  /**
   * Comparable only when both nodes resolve to the very same analyzer instance in this context;
   * two distinct MixCtAnalyzer objects with equal settings give false.
   */
  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Ne comparer que s'ils ont le même analyseur
    if ((pCandidate.getAnalyzer(pContext) == pBase.getAnalyzer(pContext))) {
      return true;
    }
    return false;
  }

  /**
   * Must run on every node before it is compared, since appendSimilChildren reads the viewer
   * stored here under "MixedContentViewer". Text nodes get the inline text analyzer; every other
   * visited node is marked with KEY_INLINE_ELT and keeps its analyzer only if it already is a
   * MixCtInlineEltAnalyzer, otherwise it gets the shared default one.
   */
  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    IDiffNodeTreeWalker vWalker = new DiffNodeTreeWalker(pNode, fManagedNodeFilter);
    IDiffNode vNode;
    while ((vNode = vWalker.nextNode()) != null) {
      if (vNode.getType() == 3) {
        vNode.setAnalyzer(MixCtInlineTxtAnalyzer.SINGLETON);
      } else {
        vNode.setData(MixCtAnalyzer.KEY_INLINE_ELT, MixCtAnalyzer.KEY_INLINE_ELT);
        if (!(vNode.getAnalyzer(pContext) instanceof MixCtInlineEltAnalyzer)) {
          vNode.setAnalyzer(DEFAULT_INLINEELT_AN);
        }
      }
    }
    // The viewer keeps the inline filter current at this moment, so a filter set later only
    // affects nodes initialized afterwards.
    pNode.setData("MixedContentViewer", new DiffMixCtViewer(pNode, fInlineNodeFilter)); //$NON-NLS-1$
  }

  @Override
  public String getScoreCalculatorName() {
    return "MixedContent"; //$NON-NLS-1$
  }

  /**
   * Total is node score + value score + attribute totals + text characters times the length rate +
   * totals of inline elements and of other nodes. With the defaults, 3 characters of text add 3 ×
   * 3 = 9 to 128 + 512.
   */
  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    int vAttsScore = 0;
    IDiffNode[] vAtts = pNode.getAttributes();
    // Attributes add their own totals; a null array counts as none.
    if (vAtts != null) {
      for (IDiffNode vCh : vAtts) {
        vAttsScore += vCh.getTotalScore(pContext);
      }
    }

    // No filter is given to the walker, so fInlineNodeFilter alone classifies each node below.
    IDiffNodeTreeWalker vWalker = new DiffNodeTreeWalker(pNode, null);
    IDiffNode vNode = vWalker.nextNode();
    int vStringScore = 0;
    int vInlineEltScore = 0;
    int vChildTextScore = 0;
    int vOtherScore = 0;
    while (vNode != null) {
      switch (fInlineNodeFilter.acceptNode(vNode)) {
        // Text counts by its length times the length rate, not through the text node's own score.
        case accept:
          vStringScore += vNode.getValue().length();
          vNode = vWalker.nextNode();
          break;
        case skip:
          vInlineEltScore += vNode.getTotalScore(pContext);
          vNode = vWalker.nextNode();
          break;
        // A rejected node counts through its own total score and its subtree is jumped over with
        // nextSiblingOrUncle, so its descendants are not counted again.
        case reject:
          vOtherScore += vNode.getTotalScore(pContext);
          vNode = vWalker.nextSiblingOrUncle();
          break;
      }
    }
    return fNodeScore + fValueScore + vAttsScore + vStringScore * getLengthRate() + vInlineEltScore + vChildTextScore + vOtherScore;
  }

  /*
   * Attributs lus : lengthInlineTextRate, valueScore.
   * Éléments fils gérés : inlineElt, extraNodeShown.
   */
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    // Values are parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException
    // out of this method; a missing attribute keeps the current value.
    super.initFromXml(pAtts, pNsResolver);
    String vVal;
    if ((vVal = pAtts.getValue("lengthInlineTextRate")) != null) { //$NON-NLS-1$
      fLengthRate = Integer.parseInt(vVal);
    }
    if ((vVal = pAtts.getValue("valueScore")) != null) { //$NON-NLS-1$
      fValueScore = Integer.parseInt(vVal);
    }

    // Charger dynamiquement IDiffNodeFilter pour les matchers
    class InlineEltFilter implements IDiffNodeFilter {
      protected List<DiffSchema.IAnalyzerMatcher> fMatchers = new ArrayList<>();

      /**
       * Text nodes are accepted, elements matching at least one configured matcher are skipped as
       * inline elements, and every other node, including elements matching none, is rejected; with
       * no inlineElt entries no element counts as inline.
       */
      @Override
      public EFilterResult acceptNode(IDiffNode pNode) {
        switch (pNode.getType()) {
          case 1:
            for (DiffSchema.IAnalyzerMatcher vMatcher : fMatchers) {
              if (vMatcher.isMatch(pNode)) {
                return EFilterResult.skip;
              }
            }
            break;
          case 3:
            return EFilterResult.accept;
        }
        return EFilterResult.reject;
      }
    }

    // Filtre des noeuds supplémentaires affichés, alimenté par les éléments extraNodeShown
    class ExtraNodeShownFilter implements IDiffNodeFilter {
      protected List<DiffSchema.IAnalyzerMatcher> fMatchers = new ArrayList<>();

      @Override
      public EFilterResult acceptNode(IDiffNode pNode) {
        // A null matcher, stored when an extraNodeShown entry yields no parsed matcher, accepts
        // every node.
        for (DiffSchema.IAnalyzerMatcher vMatcher : fMatchers) {
          if (vMatcher == null || vMatcher.isMatch(pNode)) {
            return EFilterResult.accept;
          }
        }
        return EFilterResult.reject;
      }
    }

    // The filter is installed at once with an empty matcher list and is filled as the returned
    // handler reads inlineElt children.
    final InlineEltFilter vInlineEltFilter = new InlineEltFilter();
    setInlineNodeFilter(vInlineEltFilter);

    return new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        // Each inlineElt child adds one matcher; when none can be parsed from its attributes the
        // default matcher is used, whereas extraNodeShown stores the null.
        if (pLocalName == "inlineElt") {
          DiffSchema.IAnalyzerMatcher vMatcher = DiffConfigSaxHandler.parseAnalyzerMatcher(pAttributes, pNsResolver);
          vInlineEltFilter.fMatchers.add(vMatcher != null ? vMatcher : new DiffConfigSaxHandler.DefaultMatcher());
        } else if (pLocalName == "extraNodeShown") {
          DiffSchema.IAnalyzerMatcher vMatcher = DiffConfigSaxHandler.parseAnalyzerMatcher(pAttributes, pNsResolver);
          // The extra-node filter is created on the first extraNodeShown child and later children
          // add to the same list.
          if (fExtraNodeShownFilter == null) {
            fExtraNodeShownFilter = new ExtraNodeShownFilter();
          }
          ((ExtraNodeShownFilter) fExtraNodeShownFilter).fMatchers.add(vMatcher);
        }
        return false;
      }
    };
  }

  /**
   * Passes the combined attribute count of base and candidate, with this analyzer, to the
   * mixed-content result.
   */
  @Override
  protected EltSimilResult createSimilResultElement(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    return new MixCtSimilResult(pBase, pBase.getAttributes().length + pCandidate.getAttributes().length, this);
  }

  /**
   * Both nodes must have gone through initNode, whose viewers are read here, and the candidate's
   * score calculator must implement ILengthRateScore and IFixedValueScore because of the casts
   * below. Returns false when the comparison is abandoned because the result is already worse than
   * pPreviousBestResult.
   */
  @Override
  protected boolean appendSimilChildren(IDiffBNode pBase, IDiffCNode pCandidate, EltSimilResult pResult, IDiffContext.IDiffContextInternal pContext,
    IDiffSimilResult pPreviousBestResult) {
    IMixCtSimilResult vResult = (IMixCtSimilResult) pResult;
    IDiffMixCtViewer vBViewer = (IDiffMixCtViewer) pBase.getData("MixedContentViewer"); //$NON-NLS-1$
    IDiffMixCtViewer vCViewer = (IDiffMixCtViewer) pCandidate.getData("MixedContentViewer"); //$NON-NLS-1$

    // The semantically cleaned delta list serves both the text score and the walker, so both see
    // the same deltas.
    LinkedList<StringDiff.Diff> vDeltas = fStringDiff.diff_main(vBViewer.getStringView(), vCViewer.getStringView());
    fStringDiff.diff_cleanupSemantic(vDeltas);

    // When both text views are empty no text score is added and the early stop check is skipped;
    // the walker still pairs the element marks.
    final int vLevMax = Math.max(vBViewer.getStringView().length(), vCViewer.getStringView().length());
    // évaluer des équivalences et des différences dans le texte
    if (vLevMax > 0) {
      int vLev = fStringDiff.diff_levenshtein(vDeltas);

      int vLengthScore = vBViewer.getStringView().length() * getLengthRate();
      vLengthScore += vCViewer.getStringView().length() * ((ILengthRateScore) pCandidate.getTotalScoreCalculator(pContext)).getLengthRate();
      vLengthScore += getValueScore();
      vLengthScore += ((IFixedValueScore) pCandidate.getTotalScoreCalculator(pContext)).getValueScore();

      // Changes take the share of the text score given by distance over the longer length, rounded
      // down by integer division, and equivalences get the remainder, so both add up to
      // vLengthScore. For two 4-character views with rate 3 and value score 512 on both sides,
      // vLengthScore is 12 + 12 + 512 + 512 = 1048; a distance of 1 gives 1048 × 1 / 4 = 262
      // changes and 786 equivalences.
      int vChanges = (vLengthScore * vLev) / vLevMax;
      pResult.addChangesScore(vChanges);
      pResult.addEquivalencesScore(vLengthScore - vChanges);

      // test arrêt anticipé
      if (pContext.getSimilComparator().isAlreadyWorst(pResult, pPreviousBestResult)) {
        return false;
      }
    }
    // The root nodes are set after construction and are only read by getNextElt, to stop its climb
    // at either compared node.
    MixCtSimilWalker vMixCtComputor = new MixCtSimilWalker(vBViewer, vCViewer, vDeltas, vResult, pContext, pPreviousBestResult);
    vMixCtComputor.fBRootNode = pBase;
    vMixCtComputor.fCRootNode = pCandidate;
    return vMixCtComputor.appendSimilChildren();
  }

  /**
   * Walks both mixed-content views in step with the string deltas, using one scanner per side
   * whose current mark is a start, an end, a character or the root, and reports each text run and
   * element pairing to fResult.
   */
  protected class MixCtSimilWalker {
    protected IDiffMixCtViewer<IDiffBNode> fBRoot;
    protected IDiffMixCtViewer<IDiffCNode> fCRoot;
    protected IDiffNode fBRootNode;
    protected IDiffNode fCRootNode;

    protected LinkedList<StringDiff.Diff> fStringDeltas;
    protected IMixCtSimilResult fResult;
    protected IDiffContext.IDiffContextInternal fContext;
    protected IDiffSimilResult fPreviousBestResult;
    protected IDiffScanner<IDiffBNode> fBScanner;
    protected IDiffScanner<IDiffCNode> fCScanner;

    public MixCtSimilWalker(IDiffMixCtViewer<IDiffBNode> pBRoot, IDiffMixCtViewer<IDiffCNode> pCRoot, LinkedList<StringDiff.Diff> pStringDeltas,
      IMixCtSimilResult pResult, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
      fBRoot = pBRoot;
      fCRoot = pCRoot;
      fStringDeltas = pStringDeltas;
      fResult = pResult;
      fContext = pContext;
      fPreviousBestResult = pPreviousBestResult;

      // Each scanner is moved past its starting mark before any delta is read.
      fBScanner = fBRoot.createScanner();
      fBScanner.nextMark();
      fCScanner = fCRoot.createScanner();
      fCScanner.nextMark();
    }

    /**
     * Deltas are consumed in order, each moving the scanners by its text length in characters on
     * the sides it concerns: EQUAL moves both, DELETE only B, INSERT only C. After the last delta,
     * eatBCNodesUntilChar settles the element marks left on both sides.
     */
    protected boolean appendSimilChildren() {
      for (StringDiff.Diff vDelta : fStringDeltas) {
        switch (vDelta.operation) {
          case DELETE:
            if (!evalSimilDeleteString(vDelta)) {
              return false;
            }
            break;
          case INSERT:
            if (!evalSimilInsertString(vDelta)) {
              return false;
            }
            break;
          case EQUAL:
            if (!evalSimilEqualString(vDelta)) {
              return false;
            }
            break;
        }
        // test arrêt anticipé
        if (fContext.getSimilComparator().isAlreadyWorst(fResult, fPreviousBestResult)) {
          return false;
        }
      }

      if (!eatBCNodesUntilChar()) {
        return false;
      }
      // test arrêt anticipé
      if (fContext.getSimilComparator().isAlreadyWorst(fResult, fPreviousBestResult)) {
        return false;
      }
      return true;
    }

    /**
     * Gère les enfants de pBase et pCandidate quand pStringDiff est une equality.
     * <br>Les deux scanners B et C sont positionnés sur un caractère à comparer.
     * Si l'un des scanners sort des caractères avant la fin de pStringDiff.text,
     * il faut appeler onSimilText puis avancer jusqu'au prochain caractère.
     * @return false en cas de problème, true sinon
     */
    protected boolean evalSimilEqualString(StringDiff.Diff pStringDiff) {
      if (!eatBCNodesUntilChar()) {
        return false;
      }

      // initialise la portion de chaine en commun recherchée.
      int vCStartOffset = fCScanner.getCurrentMarkCharOffset();
      int vBStartOffset = fBScanner.getCurrentMarkCharOffset();

      // Example: for equal text "abc" where the base holds "ab" as plain text followed by an
      // inline element containing "c", after i = 1 the base scanner stands on the element start,
      // so the run "ab" is reported, the element is settled, and a new run starts at "c".
      int vLast = pStringDiff.text.length() - 1;
      for (int i = 0; i <= vLast; i++) {
        assert pStringDiff.text.charAt(i) == fBScanner.getCurrentMarkChar();
        assert pStringDiff.text.charAt(i) == fCScanner.getCurrentMarkChar();

        fBScanner.nextMark();
        fCScanner.nextMark();

        if ((fBScanner.getCurrentMark() != IDiffScanner.MarkType.character) || (fCScanner.getCurrentMark() != IDiffScanner.MarkType.character)) {
          // A boundary met after the last character is left to the next eat call, and the final
          // run to the check after the loop.
          if (i == vLast) {
            break;
          }

          // termine la portion de d’équivalence en cours et leur signaler l’info
          fResult.onSimilText(fBScanner.getCurrentMarkNode(), vBStartOffset, fCScanner.getCurrentMarkNode(), vCStartOffset,
            fCScanner.getCurrentMarkCharOffset() - vCStartOffset);
          // Both sides must stand on characters again before new start offsets are taken;
          // onSimilText above receives the run length measured as the C scanner's offset minus its
          // start offset.
          if (!eatBCNodesUntilChar()) { // laisse deux BScanner et CScanner sur des caratères
            return false;
          }
          // New runs start where the scanners now stand on characters.
          vBStartOffset = fBScanner.getCurrentMarkCharOffset();
          vCStartOffset = fCScanner.getCurrentMarkCharOffset();
        }
      }

      // s'il reste une portion de d’équivalence inutilisée, leur le signaler
      if (vCStartOffset < fCScanner.getCurrentMarkCharOffset()) {
        fResult.onSimilText(fBScanner.getCurrentMarkNode(), vBStartOffset, fCScanner.getCurrentMarkNode(), vCStartOffset,
          fCScanner.getCurrentMarkCharOffset() - vCStartOffset);
      }
      return true;
    }

    /**
     * Mirror of evalSimilEqualString for text present only in the candidate, where only the C
     * scanner moves; unlike onSimilText, onAddCText receives start and end offsets rather than a
     * length.
     */
    protected boolean evalSimilInsertString(StringDiff.Diff pStringDiff) {
      if (!eatCNodesUntilChar()) {
        return false;
      }

      int vCStartOffset = fCScanner.getCurrentMarkCharOffset();

      int vLast = pStringDiff.text.length() - 1;
      for (int i = 0; i <= vLast; i++) {
        assert pStringDiff.text.charAt(i) == fCScanner.getCurrentMarkChar();

        if (fCScanner.nextMark() != IDiffScanner.MarkType.character) {
          if (i == vLast) {
            break;
          }
          fResult.onAddCText(fCScanner.getCurrentMarkNode(), vCStartOffset, fCScanner.getCurrentMarkCharOffset());

          if (!eatCNodesUntilChar()) {
            return false;
          }
          vCStartOffset = fCScanner.getCurrentMarkCharOffset();
        }
      }

      if (vCStartOffset < fCScanner.getCurrentMarkCharOffset()) {
        fResult.onAddCText(fCScanner.getCurrentMarkNode(), vCStartOffset, fCScanner.getCurrentMarkCharOffset());
      }
      return true;
    }

    /**
     * Mirror of evalSimilInsertString for text present only in the base, where only the B scanner
     * moves; onRemoveBText also gets start and end offsets.
     */
    protected boolean evalSimilDeleteString(StringDiff.Diff pStringDiff) {
      if (!eatBNodesUntilChar()) {
        return false;
      }

      int vBStartOffset = fBScanner.getCurrentMarkCharOffset();

      int vLast = pStringDiff.text.length() - 1;
      for (int i = 0; i <= vLast; i++) {
        assert pStringDiff.text.charAt(i) == fBScanner.getCurrentMarkChar();

        if (fBScanner.nextMark() != IDiffScanner.MarkType.character) {
          if (i == vLast) {
            break;
          }

          fResult.onRemoveBText(fBScanner.getCurrentMarkNode(), vBStartOffset, fBScanner.getCurrentMarkCharOffset());

          if (!eatBNodesUntilChar()) {
            return false;
          }
          vBStartOffset = fBScanner.getCurrentMarkCharOffset();
        }
      }

      if (vBStartOffset < fBScanner.getCurrentMarkCharOffset()) {
        fResult.onRemoveBText(fBScanner.getCurrentMarkNode(), vBStartOffset, fBScanner.getCurrentMarkCharOffset());
      }
      return true;
    }

    /**
     * Consumes base-side element marks before deleted text until the B scanner stands on a
     * character, matching each element start against the node under the C scanner whatever C's
     * mark is. It returns only true; reaching the root throws ScException, so every DELETE delta
     * must be backed by base characters.
     */
    protected boolean eatBNodesUntilChar() {
      skipStartAndEndTxtNode(fBScanner);
      skipStartAndEndTxtNode(fCScanner);
      do {
        switch (fBScanner.getCurrentMark()) {
          case startNode: {
            IDiffBNode vBElt = fBScanner.getCurrentMarkNode();
            IDiffCNode vCElt = fCScanner.getCurrentMarkNode();
            // Only a perfect match pairs the two elements here; otherwise the base element is
            // reported as removed and the C scanner stays put.
            if (vBElt.getAnalyzer(fContext).isSimilComputable(vBElt, vCElt, fContext)) {
              IDiffSimilResult vRes = vBElt.getAnalyzer(fContext).computeSimilitude(vBElt, vCElt, fContext, null);
              if (DiffUtils.isPerfectMatch(vRes)) {
                if (isInlineElt(vBElt)) {
                  fResult.onStartSimilInlineElt(vBElt, vCElt, vRes);
                } else {
                  fResult.onSimilExtraNode(vBElt, vCElt, vRes);
                  fBScanner.goToEndNode(); // fin sans gérer
                  fCScanner.goToEndNode(); // fin sans gérer
                }
                fBScanner.nextMark();
                skipStartAndEndTxtNode(fBScanner);
                fCScanner.nextMark();
                skipStartAndEndTxtNode(fCScanner);
                // Both scanners were already advanced, so the advance at the loop's end is
                // skipped.
                continue;
              }
            }
            // An inline element is entered so its inner marks get walked; any other node is
            // reported once and its content jumped over.
            if (isInlineElt(fBScanner.getCurrentMarkNode())) {
              fResult.onStartRemoveBInlineElt(vBElt, fContext);
            } else {
              fResult.onRemoveBExtraNode(vBElt, fContext);
              fBScanner.goToEndNode(); // fin sans gérer
              break;
            }
            break;
          }
          case endNode:
            // When the base element being closed was paired with the C node whose end stands under
            // the C scanner, both ends are closed together so the sides stay in step.
            if (fResult.getBindingInlineCNode(fBScanner.getCurrentMarkNode()) == fCScanner.getCurrentMarkNode()) {
              fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
              fCScanner.nextMark();
            }
            fResult.onEndBInlineElt(fBScanner.getCurrentMarkNode(), fContext);
            break;
          case character:
            return true;
          case root:
            throw new ScException("BScanner prematuraly ends !");
        }
        fBScanner.nextMark();
        skipStartAndEndTxtNode(fBScanner);
      } while (true);
    }

    /**
     * Same as eatBNodesUntilChar with the roles swapped, used before inserted text: it stops once
     * the C scanner is on a character, still compares through the base node's analyzer, reports
     * unmatched candidate elements as added and throws ScException if C reaches the root.
     */
    protected boolean eatCNodesUntilChar() {
      skipStartAndEndTxtNode(fBScanner);
      skipStartAndEndTxtNode(fCScanner);
      do {
        switch (fCScanner.getCurrentMark()) {
          case startNode: {
            IDiffBNode vBElt = fBScanner.getCurrentMarkNode();
            IDiffCNode vCElt = fCScanner.getCurrentMarkNode();
            if (vBElt.getAnalyzer(fContext).isSimilComputable(vBElt, vCElt, fContext)) {
              IDiffSimilResult vRes = vBElt.getAnalyzer(fContext).computeSimilitude(vBElt, vCElt, fContext, null);
              if (DiffUtils.isPerfectMatch(vRes)) {
                if (isInlineElt(vBElt)) {
                  fResult.onStartSimilInlineElt(vBElt, vCElt, vRes);
                } else {
                  fResult.onSimilExtraNode(vBElt, vCElt, vRes);
                  fBScanner.goToEndNode(); // fin sans gérer
                  fCScanner.goToEndNode(); // fin sans gérer
                }
                fBScanner.nextMark();
                skipStartAndEndTxtNode(fBScanner);
                fCScanner.nextMark();
                skipStartAndEndTxtNode(fCScanner);
                continue;
              }
            }
            if (isInlineElt(fCScanner.getCurrentMarkNode())) {
              fResult.onStartAddCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
            } else {
              fResult.onAddCExtraNode(fCScanner.getCurrentMarkNode(), fContext);
              fCScanner.goToEndNode(); // fin sans gérer
              break;
            }
            break;
          }
          case endNode:
            if (fResult.getBindingInlineCNode(fBScanner.getCurrentMarkNode()) == fCScanner.getCurrentMarkNode()) {
              fResult.onEndBInlineElt(fBScanner.getCurrentMarkNode(), fContext);
              fBScanner.nextMark();
            }
            fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
            break;
          case character:
            return true;
          case root:
            throw new ScException("CScanner prematuraly ends !");
        }
        fCScanner.nextMark();
        skipStartAndEndTxtNode(fCScanner);
      } while (true);
    }

    /**
     * Settles element marks on both sides until each scanner stands on a character or on the root,
     * and returns only true. It runs before common text, between runs split by element boundaries
     * and once after the last delta.
     */
    protected boolean eatBCNodesUntilChar() {
      skipStartAndEndTxtNode(fBScanner);
      skipStartAndEndTxtNode(fCScanner);
      do {
        switch (fBScanner.getCurrentMark()) {
          case startNode:
            switch (fCScanner.getCurrentMark()) {
              case startNode: {
                IDiffBNode vBElt = fBScanner.getCurrentMarkNode();
                IDiffCNode vCElt = fCScanner.getCurrentMarkNode();
                // Unlike the single-side walks, any comparable pair is treated as similar here
                // whatever its score, and elements are entered or jumped over on both sides.
                if (vBElt.getAnalyzer(fContext).isSimilComputable(vBElt, vCElt, fContext)) {
                  IDiffSimilResult vRes = vBElt.getAnalyzer(fContext).computeSimilitude(vBElt, vCElt, fContext, null);
                  if (isInlineElt(vBElt)) {
                    fResult.onStartSimilInlineElt(vBElt, vCElt, vRes);
                  } else {
                    fResult.onSimilExtraNode(vBElt, vCElt, vRes);
                    fBScanner.goToEndNode(); // fin sans gérer
                    fCScanner.goToEndNode(); // fin sans gérer
                  }
                  fBScanner.nextMark();
                  skipStartAndEndTxtNode(fBScanner);
                  fCScanner.nextMark();
                  skipStartAndEndTxtNode(fCScanner);
                  break;
                }
                // Regarder si l’élément qui suit BNode est similaire à CNode ou inversement,
                // auquel cas faire qu’un seul Remove ou un seul Add
                IDiffBNode vBNext = getNextElt(vBElt);
                // Look-ahead: if the element after the base one is comparable to the candidate,
                // only the base element is removed; failing that, if the element after the
                // candidate is comparable to the base one, only the candidate is added; otherwise
                // both are reported. If the base has an empty inline <i/> then <b>, the candidate
                // has <b>, and only the two <b> are comparable, <i/> is removed and <b> is kept
                // for the next pass.
                boolean vRemoveB = true;
                boolean vAddC = true;
                if ((vBNext == null) || !vBNext.getAnalyzer(fContext).isSimilComputable(vBNext, vCElt, fContext)) {
                  IDiffCNode vCNext = getNextElt(vCElt);
                  if ((vCNext != null) && (vBElt.getAnalyzer(fContext).isSimilComputable(vBElt, vCNext, fContext))) {
                    vRemoveB = false;
                  }
                } else {
                  vAddC = false;
                }
                if (vRemoveB) {
                  if (isInlineElt(vBElt)) {
                    fResult.onStartRemoveBInlineElt(vBElt, fContext);
                  } else {
                    fResult.onRemoveBExtraNode(vBElt, fContext);
                    fBScanner.goToEndNode(); // fin sans gérer
                  }
                  fBScanner.nextMark();
                  skipStartAndEndTxtNode(fBScanner);
                }
                if (vAddC) {
                  if (isInlineElt(vCElt)) {
                    fResult.onStartAddCInlineElt(vCElt, fContext);
                  } else {
                    fResult.onAddCExtraNode(vCElt, fContext);
                    fCScanner.goToEndNode(); // fin sans gérer
                  }
                  fCScanner.nextMark();
                  skipStartAndEndTxtNode(fCScanner);
                }
                break;
              }
              // A candidate inline element closing while the base is on a start is closed first.
              case endNode:
                fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                fCScanner.nextMark();
                skipStartAndEndTxtNode(fCScanner);
                break;
              case character:
              // With no candidate element left to pair with, the base element is reported as
              // removed.
              case root:
                if (isInlineElt(fBScanner.getCurrentMarkNode())) {
                  fResult.onStartRemoveBInlineElt(fBScanner.getCurrentMarkNode(), fContext);
                } else {
                  fResult.onRemoveBExtraNode(fBScanner.getCurrentMarkNode(), fContext);
                  fBScanner.goToEndNode(); // fin sans gérer
                }
                fBScanner.nextMark();
                skipStartAndEndTxtNode(fBScanner);
                break;
            }
            break;
          case endNode:
            // A paired base element is closed only after every pending candidate start and end has
            // been consumed, so the pair's ends line up; an unpaired one is closed at once.
            if (fResult.getBindingInlineCNode(fBScanner.getCurrentMarkNode()) != null) {
              switch (fCScanner.getCurrentMark()) {
                case startNode:
                  if (isInlineElt(fCScanner.getCurrentMarkNode())) {
                    fResult.onStartAddCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                  } else if (fCScanner.getCurrentMarkNode().getType() != 3) {
                    fResult.onAddCExtraNode(fCScanner.getCurrentMarkNode(), fContext);
                    fCScanner.goToEndNode(); // fin sans gérer
                  }
                  fCScanner.nextMark();
                  skipStartAndEndTxtNode(fCScanner);
                  continue;
                case endNode:
                  fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                  fCScanner.nextMark();
                  skipStartAndEndTxtNode(fCScanner);
                  continue;
              }
            }
            fResult.onEndBInlineElt(fBScanner.getCurrentMarkNode(), fContext);
            fBScanner.nextMark();
            skipStartAndEndTxtNode(fBScanner);
            break;
          case character:
          case root:
            // The base side is settled; remaining candidate marks are added or closed until C also
            // reaches a character or the root.
            switch (fCScanner.getCurrentMark()) {
              case startNode:
                if (isInlineElt(fCScanner.getCurrentMarkNode())) {
                  fResult.onStartAddCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                } else if (fCScanner.getCurrentMarkNode().getType() != 3) {
                  fResult.onAddCExtraNode(fCScanner.getCurrentMarkNode(), fContext);
                  fCScanner.goToEndNode(); // fin sans gérer
                  break;
                }
                break;
              case endNode:
                fResult.onEndCInlineElt(fCScanner.getCurrentMarkNode(), fContext);
                break;
              case character:
              case root:
                return true;
            }
            fCScanner.nextMark();
            skipStartAndEndTxtNode(fCScanner);
            break;
        }
      } while (true);
    }

    /**
     * Advances a single mark when the scanner is on the start or end of a text node, so text node
     * boundaries are not taken for element marks.
     */
    protected void skipStartAndEndTxtNode(IDiffScanner<? extends IDiffNode> pScanner) {
      if (pScanner.getCurrentMarkNode().getType() == 3) {
        switch (pScanner.getCurrentMark()) {
          case startNode:
          case endNode:
            pScanner.nextMark();
            break;
        }
      }
    }

    /**
     * True only for nodes marked by initNode; the comparison is by reference to the KEY_INLINE_ELT
     * constant.
     */
    protected boolean isInlineElt(IDiffNode pElt) {
      return pElt.getData(KEY_INLINE_ELT) == KEY_INLINE_ELT;
    }

    /**
     * Finds the node after pBElt in document order, entering an inline element's first child and
     * otherwise climbing to ancestors' next siblings; returns null when the climb reaches the tree
     * top or either compared root, or when the node found is not an element.
     */
    protected <N extends IDiffNode> N getNextElt(N pBElt) {
      IDiffNode vNext = null;
      if (isInlineElt(pBElt)) {
        vNext = DiffUtils.firstChild(pBElt);
      }
      if (vNext == null) {
        vNext = pBElt.getNextSibling();
      }
      {
        IDiffNode vP = pBElt;
        while (vNext == null) {
          vP = vP.getParent();
          if ((vP == null) || (vP == fBRootNode) || (vP == fCRootNode)) {
            return null;
          }
          vNext = vP.getNextSibling();
        }
        // seul un élément peut être retourné
        if (vNext.getType() != 1) {
          return null;
        }
        return (N) vNext;
      }
    }

  }

}
