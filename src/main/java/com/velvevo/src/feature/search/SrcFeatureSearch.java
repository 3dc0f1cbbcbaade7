package com.velvevo.src.feature.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.DefaultExecutor;
import com.velvevo.src.search.impl.RequestCompiled;
import com.velvevo.src.search.impl.RequestSaxHandler;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Recherche dans les sources : analyse des requêtes XML (<code>request</code>, <code>select</code>,
 * <code>column</code>, <code>where</code>), compilation pour une source (avec les exécuteurs qu'elle fournit, voir
 * {@link ISearchAspect}) et exécution.
 */
public class SrcFeatureSearch {

  /** Aspect d'un dossier : Boolean.TRUE si son contenu ne doit pas être parcouru par les recherches. */
  public static final ISrcAspectDef<Boolean> SKIP_SCANNING_FOLDER_ASPECTTYPE = new SrcAspectDef<Boolean>(Boolean.class);

  /** Analyse une requête XML. */
  public static ISearchRequest parseXmlRequest(Reader pReader) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    // Namespace awareness makes the handlers receive local names and namespace URIs rather than
    // prefixed qualified names.
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    // Les noms d'éléments sont comparés par identité par les handlers : on les veut internés.
    try {
      vReader.setFeature("http://xml.org/sax/features/string-interning", true);
    } catch (Exception e) {
      // le parseur interne déjà (Xerces)
    }
    RequestSaxHandler vHandler = new RequestSaxHandler();
    // The handler registers itself on the reader before parsing. getRequest is read only once
    // parse has returned, so the whole document has been handled.
    vHandler.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(pReader));
    return vHandler.getRequest();
  }

  /** Liste l'exécuteur par défaut et ceux fournis par la source (aspect {@link ISearchAspect}). */
  public static List<ISearchExecutor> listExecutors(ISrcAspectable pSrc) throws Exception {
    List<ISearchExecutor> vExecutors = new ArrayList<ISearchExecutor>();
    // The default executor always comes first, ahead of any executor the source contributes.
    vExecutors.add(DefaultExecutor.DEFAULT_IMPL);
    ISearchAspect vSearch = pSrc.getAspect(ISearchAspect.TYPE);
    if (vSearch != null) vSearch.listExecutors(vExecutors);
    return vExecutors;
  }

  /** Compile la requête pour la source : la source devient la source par défaut des exécutions. */
  public static ISearchRequestCompiled compileRequest(ISearchRequest pRequest, ISrcServer pSrc) throws Exception {
    // Executors are listed once, at compile time. Executors a source adds later are not seen by
    // this compiled request.
    RequestCompiled vCompiled = new RequestCompiled(pRequest, listExecutors(pSrc));
    vCompiled.setSrcFrom(pSrc);
    return vCompiled;
  }

  /** Indique si le noeud satisfait l'expression de la requête. */
  public static boolean executeMatch(ISrcNode pNode, ISearchRequestCompiled pRequest, ISearchContext pContext) throws Exception {
    // Without a caller context, a fresh one is made from the compiled request and used for this
    // single match only.
    ISearchContext vContext = pContext != null ? pContext : pRequest.newContext();
    // The cast requires every context, including one from newContext, to implement
    // ISearchContextInternal. Otherwise a ClassCastException is thrown.
    ISearchResultRow.ISearchResultRowInternal vRow = new ResultRowSrcNode(pNode, (ISearchContext.ISearchContextInternal) vContext);
    return pRequest.executeMatch(vRow, vContext);
  }
}
