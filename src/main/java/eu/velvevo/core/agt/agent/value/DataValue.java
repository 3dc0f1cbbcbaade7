/*
 * Supplies an agent's computed value as a MIME type, a string, a DOM node or written output. Each
 * value read pushes the agent on the dialog's execution stack and pops it in a finally block. When
 * the agent's type lists no XSL templates, the source value answers directly. Otherwise xApplyXsl
 * parses the source string and chains the templates, each one feeding its result tree to the next.
 */
package eu.velvevo.core.agt.agent.value;

import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.core.dialog.IDialog;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Implementation of an agent content.
 */

public class DataValue implements IComputedData {
  // Agent (utilisé pour obtenir la réelle value, par le source)
  protected AgtValue fAgent = null;
  // Attributes tranmis dans le share par l'appelant (utilisé pour l'exécution du agent)
  protected Object fArgument = null;
  // Dialog courant
  protected IDialog fDialog = null;

  /**
   * @param pAgent agent concerned
   * @param pDialog current Dialog
   * @param pArgument Arguments
   */
  public DataValue(final AgtValue pAgent, final IDialog pDialog, final Object pArgument) {
    // No argument is checked here, so a null agent or dialog only fails at the first value read.
    fAgent = pAgent;
    fArgument = pArgument;
    fDialog = pDialog;
  }

  /** {@inheritDoc} */
  @Override
  public final String getMime() throws Exception {
    // The MIME type always comes from the source value, even when templates would transform the
    // content.
    return fAgent.getSourceValue().getMime(fDialog, fAgent, fArgument);
  }

  /** {@inheritDoc} */
  @Override
  public final String getUrlRes() throws Exception {
    // The value is computed on each read, so there is no static resource URL; isResRef returns
    // false to match.
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  /** {@inheritDoc} */
  @Override
  public final String getString() throws Exception {
    try {
      // The push happens before anything that can throw, and the finally pops it, so the stack
      // stays balanced even when the source or a transform fails.
      fDialog.execStackPush(fAgent);
      // The agent's type must be an AgtValueType, or this cast throws ClassCastException. A null
      // or empty list means no transformation.
      final List vListTemplates = ((AgtValueType) fAgent.getAgtType()).getTransformsList();
      if ((vListTemplates == null) || (vListTemplates.size() == 0)) {
        return fAgent.getSourceValue().getString(fDialog, fAgent, fArgument);
      } else {
        // The writer comes from a shared pool and must be freed on every path, hence the inner
        // finally.
        final StringWriter vWriter = PoolBuffers.popStringWriter();
        String vResult = "";
        try {
          xApplyXsl(vListTemplates, new StreamResult(vWriter));
          // The text is copied out before the finally hands the writer back to the pool, so the
          // result does not depend on the writer's later reuse. If xApplyXsl returned early on an
          // empty source, this is the empty string.
          vResult = vWriter.getBuffer().substring(0);
        } finally {
          PoolBuffers.freeStringWriter(vWriter);
        }
        return vResult;
      }
    } finally {
      fDialog.execStackPop();
    }
  }

  /** {@inheritDoc} */
  @Override
  public Node getNode() throws Exception {
    try {
      fDialog.execStackPush(fAgent);
      final List vListTemplates = ((AgtValueType) fAgent.getAgtType()).getTransformsList();
      if ((vListTemplates == null) || (vListTemplates.size() == 0)) {
        return fAgent.getSourceValue().getNode(fDialog, fAgent, fArgument);
      } else {
        // The last transform streams SAX events into this in-memory stree document, which is
        // returned as the node. It stays empty if the source was empty.
        final DocumentImpl vDoc = new DocumentImpl(256);
        final Result vResult = new SAXResult(new StreeDOMBuilder(vDoc));
        xApplyXsl(vListTemplates, vResult);
        return vDoc;
      }
    } finally {
      fDialog.execStackPop();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final boolean isResRef() throws Exception {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public final void writeValue(final Writer pWriter) throws Exception {
    try {
      fDialog.execStackPush(fAgent);
      final List vListTemplates = ((AgtValueType) fAgent.getAgtType()).getTransformsList();
      if ((vListTemplates == null) || (vListTemplates.size() == 0)) {
        // Tracing goes through the full string so it can be logged before writing. Without
        // tracing, the source writes straight to pWriter.
        if (AgtValue.sTrace.isEnabled()) {
          // Mode trace (pour debuger les transformations par exmple) on passe par la string
          final String vRes = fAgent.getSourceValue().getString(fDialog, fAgent, fArgument);
          AgtValue.sTrace.publishDebug(vRes);
          pWriter.write(vRes);
        } else {
          // Mode normal
          fAgent.getSourceValue().writeValue(pWriter, fDialog, fAgent, fArgument);
        }
      } else {
        // The final template writes directly to the caller's writer, with no intermediate string.
        xApplyXsl(vListTemplates, new StreamResult(pWriter));
      }
    } finally {
      fDialog.execStackPop();
    }
  }

  /**
   * Precondition: pListTemplates is non-empty, because vLast would be -1 otherwise; the three
   * callers check this before calling. With one template the loop is skipped and only the final
   * transform runs.
   */
  protected void xApplyXsl(final List pListTemplates, final Result pResult) throws Exception {
    try {
      // The source is read as text and trimmed. If nothing remains, or parsing yields no node, the
      // method returns without writing anything to pResult.
      String vSourceStr = fAgent.getSourceValue().getString(fDialog, fAgent, fArgument).trim();
      if ((vSourceStr == null) || (vSourceStr.length() == 0)) return;
      Node vSource = HDonneeUtils.hGetDocumentFromString(vSourceStr);
      if (vSource == null) return;
      // A single resolver and system id serve every step, so relative URIs in all templates
      // resolve against the agent's source.
      final ISrcNodeResolver vResolver = SrcFeaturePaths.newSrcNodeResolver(fAgent.getSrc(), fAgent);
      final String vSystemId = SrcFeaturePaths.getXmlSystemId(vResolver);
      Transformer vTransformer;
      final int vLast = pListTemplates.size() - 1;
      Result vResult;
      // Each template before the last gets a fresh transformer with the same three parameters.
      // vArguments is set only when an argument exists.
      for (int i = 0; i < vLast; i++) {
        vTransformer = ((Templates) pListTemplates.get(i)).newTransformer();
        vTransformer.setParameter("vDialog", fDialog);
        vTransformer.setParameter("vAgent", new XObject(fAgent));
        if (fArgument != null) {
          vTransformer.setParameter("vArguments", fArgument);
        }
        vTransformer.setURIResolver(vResolver);
        vResult = new DOMResult(new DocumentImpl(256));
        vTransformer.transform(new DOMSource(vSource, vSystemId), vResult);
        // The output tree of this step becomes the input of the next. For three templates: source
        // to DOM1, DOM1 to DOM2, then DOM2 to pResult.
        vSource = ((DOMResult) vResult).getNode();
      }
      vTransformer = ((Templates) pListTemplates.get(vLast)).newTransformer();
      vTransformer.setParameter("vDialog", fDialog);
      vTransformer.setParameter("vAgent", new XObject(fAgent));
      if (fArgument != null) {
        vTransformer.setParameter("vArguments", fArgument);
      }
      vTransformer.setURIResolver(vResolver);
      // Only this last step writes to the caller's Result.
      vTransformer.transform(new DOMSource(vSource, vSystemId), pResult);
    } catch (final Exception e) {
      // Any failure, parsing included, is rethrown as what LogMgr.addMessage returns, with a
      // message naming the agent URI.
      throw LogMgr.addMessage(e, "Echec à la transformation de l'agent : " + fAgent.getAgtUri());
    }
  }
}
