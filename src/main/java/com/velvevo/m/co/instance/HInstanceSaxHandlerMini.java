/*
 * Writes an instance document to XML and reads that XML back through SAX events. hSerialize emits
 * the root in element and an etat element when it has attributes. It then emits one flat agent
 * element, keyed by path, for each agent under the contents element that carries attributes or
 * non-agent content, with nested agents written before their parent. When reading, an agent
 * element is looked up by path. Its inner events then go to a handler the agent supplies, or are
 * rebuilt as DOM nodes under the agent's root element, while etat attributes become instance
 * state. fHierInAgent, fCurrentElement and the delegate carry that state from startElement through
 * characters to endElement.
 */
package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HDomSearch;
import com.velvevo.serializer.simple.IXmlWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HInstanceSaxHandlerMini extends DefaultHandler {

  /**
   * Name of the element that carries one agent's data, both when writing and when reading.
   */
  public static String TAG_AGENT = "agent";

  /**
   * Attribute of the agent element holding the agent path; it is used for lookup and never copied
   * along with the other attributes.
   */
  public static String TAG_AGENT_ATT_PATH = "path";

  /**
   * Instance that receives state values and resolves agent paths while parsing.
   */
  private IWInstFormation fInst = null;

  /** Handler delegue (il prend la main le temps d'une sous hierarchie). **/

  private IHAgentSaxHandler fCurrentSaxHandlerDelegue = null;

  /** Permet de gerer la sous hierarchie de l'element delegue. **/

  private int fHierInAgent = 0;

  /**
   * Element under which parsed nodes are appended when no delegate handler is active; it is null
   * while an unresolved agent element is being skipped.
   */
  private Element fCurrentElement = null;

  // Sérialisation propre de l'instance (production)

  public static void hSerialize(IWInstFormation pInst, IXmlWriter pWriter) throws Exception {
    // The instance must also be a DOM document; the cast throws ClassCastException otherwise.
    Document vDoc = (Document) pInst;
    Element vRoot = vDoc.getDocumentElement();
    Element vElemEtat = HDomSearch.hFindFirst(vRoot, IWInstFormation.TAG_ETAT);

    // Ecriture de l'element racine
    pWriter.writeOpenTag(IWInstFormation.TAG_ROOT_INSTANCE);

    // Si l'instance a un état, on écrit l'element directement --> <etat/>
    if (vElemEtat != null) {
      NamedNodeMap vAtts = vElemEtat.getAttributes();
      int vNbAtts = vAtts.getLength();
      // An etat element with no attributes is left out entirely.
      if (vNbAtts > 0) {
        pWriter.writeStartTag(IWInstFormation.TAG_ETAT);
        for (int i = 0; i < vNbAtts; i++) {
          Node vAtt = vAtts.item(i);
          pWriter.writeAttribute(vAtt.getNodeName(), vAtt.getNodeValue());
        }
        pWriter.writeEndEmptyTag();
      }
    }

    Element vElemCo = HDomSearch.hFindFirst(vRoot, IWInstFormation.TAG_CONTENUS);
    if (vElemCo != null) {
      for (Node vNode = vElemCo.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
        // Only direct agent children of the contents element are examined; other nodes there are
        // not written.
        if (vNode instanceof IWAgent) {
          NamedNodeMap vAtts = ((Element) vNode).getAttributes();
          // Nested agents are written first, as flat agent elements, so a child's agent element
          // comes before its parent's in the output.
          boolean vChildHasProduction = xTreatAgentsChild(vNode, pWriter);
          // A top-level agent is written only if it has non-agent children or more than one
          // attribute, while nested agents in xTreatAgentsChild need just one attribute.
          if (vChildHasProduction || vAtts.getLength() > 1) {
            pWriter.writeStartTag(TAG_AGENT);
            pWriter.writeAttribute(TAG_AGENT_ATT_PATH, ((IWAgent) vNode).hGetAgentPath());
            for (int i = 0; i < vAtts.getLength(); i++) {
              Node vAtt = vAtts.item(i);
              if (!vAtt.getNodeName().equals(TAG_AGENT_ATT_PATH)) {
                pWriter.writeAttribute(vAtt.getNodeName(), vAtt.getNodeValue());
              }
            }
            if (!vChildHasProduction) {
              pWriter.writeEndEmptyTag();
            } else {
              for (Node vProd = vNode.getFirstChild(); vProd != null; vProd = vProd.getNextSibling()) {
                // Child agents were already emitted by xTreatAgentsChild, so only the remaining
                // content nodes are copied here.
                if (!(vProd instanceof IWAgent)) {
                  xWriteNode(vProd, pWriter);
                }
              }
              pWriter.writeCloseTag(TAG_AGENT);
            }
          }
        }
      }
    }
    // Ecriture du noeud de fin
    pWriter.writeCloseTag(IWInstFormation.TAG_ROOT_INSTANCE);
  }

  /**
   * Writes, depth first, an agent element for every descendant agent of pAgent that has attributes
   * or content. It returns whether pAgent itself has any non-agent child, including
   * whitespace-only text nodes.
   */
  private static boolean xTreatAgentsChild(Node pAgent, IXmlWriter pWriter) throws Exception {
    boolean vHasProduction = false;
    for (Node vChild = pAgent.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild instanceof IWAgent) {
        NamedNodeMap vAtts = ((Element) vChild).getAttributes();
        boolean vChildHasProduction = xTreatAgentsChild(vChild, pWriter);
        if (vChildHasProduction || vAtts.getLength() > 0) {
          pWriter.writeStartTag(TAG_AGENT);
          pWriter.writeAttribute(TAG_AGENT_ATT_PATH, ((IWAgent) vChild).hGetAgentPath());
          for (int i = 0; i < vAtts.getLength(); i++) {
            Node vAtt = vAtts.item(i);
            if (!vAtt.getNodeName().equals(TAG_AGENT_ATT_PATH)) {
              pWriter.writeAttribute(vAtt.getNodeName(), vAtt.getNodeValue());
            }
          }
          if (!vChildHasProduction) {
            pWriter.writeEndEmptyTag();
          } else {
            for (Node vProd = vChild.getFirstChild(); vProd != null; vProd = vProd.getNextSibling()) {
              if (!(vProd instanceof IWAgent)) {
                xWriteNode(vProd, pWriter);
              }
            }
            pWriter.writeCloseTag(TAG_AGENT);
          }
        }
      } else vHasProduction = true;
    }
    return vHasProduction;
  }

  private static void xWriteNode(Node pNode, IXmlWriter pWriter) throws Exception {
    switch (pNode.getNodeType()) {
    case Node.ELEMENT_NODE: {
      NamedNodeMap vAtts = pNode.getAttributes();
      pWriter.writeStartTag(pNode.getNodeName());
      if (vAtts.getLength() > 0) {
        for (int i = 0; i < vAtts.getLength(); i++) {
          Node vNode = vAtts.item(i);
          pWriter.writeAttribute(vNode.getNodeName(), vNode.getNodeValue());
        }
      }
      Node vChild = pNode.getFirstChild();
      if (vChild != null) {
        pWriter.writeEndOpenTag();
        for (; vChild != null; vChild = vChild.getNextSibling()) {
          xWriteNode(vChild, pWriter);
        }
        pWriter.writeCloseTag(pNode.getNodeName());
      } else {
        pWriter.writeEndEmptyTag();
      }
      break;
    }
    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE: {
      pWriter.writeText(pNode.getNodeValue());
      break;
    }
    default:
      // Comments, processing instructions and other node kinds are logged and left out of the
      // output, and serialization goes on.
      HLogMgr.hPublishException("Alerte : le type de noeud '" + pNode.getNodeType() + "' n'est pas géré dans la sérialisation de l'instance.");
      break;
    }
  }

  // Reperage des agents

  public HInstanceSaxHandlerMini(IWInstFormation pDoc) {
    super();
    fInst = pDoc;
  }

  @Override
  public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
    // Text outside an agent element, or inside one whose path did not resolve, is dropped. SAX may
    // split one text run over several calls, and each call adds its own text node.
    if (fHierInAgent > 0) {
      if (fCurrentSaxHandlerDelegue != null) {
        fCurrentSaxHandlerDelegue.characters(pChars, pStart, pLength);
      } else {
        if (fCurrentElement != null) {
          Text vText = (fCurrentElement.getOwnerDocument().createTextNode(new String(pChars, pStart, pLength)));
          fCurrentElement.appendChild(vText);
        }
      }
    }
  }

  @Override
  public void endElement(String pNs, String pLocalName, String pQName) throws SAXException {
    if (fHierInAgent > 0) {
      if (fCurrentSaxHandlerDelegue != null) {
        fCurrentSaxHandlerDelegue.endElement(pNs, pLocalName, pQName);
      } else {
        if (fCurrentElement != null) {
          // Climbs back up after each closing tag; at the agent's own closing tag this moves above
          // the agent root, and the next agent element resets it anyway.
          fCurrentElement = (Element) fCurrentElement.getParentNode();
        }
      }
      // Once the depth is back to zero at the agent's closing tag, the next element is tested
      // again for agent, in or etat.
      fHierInAgent--;
    }
  }

  @Override
  public void startElement(String pNs, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    if (fHierInAgent > 0) {
      // Counted before dispatch so that the matching endElement brings the depth back to the agent
      // level.
      fHierInAgent++;
      if (fCurrentSaxHandlerDelegue != null) {
        fCurrentSaxHandlerDelegue.startElement(pNs, pLocalName, pQName, pAtts);
      } else {
        if (fCurrentElement != null) {
          // The element is created by local name without a namespace, and its attributes are also
          // set by local name.
          Element vChild = fCurrentElement.getOwnerDocument().createElement(pLocalName);
          fCurrentElement.appendChild(vChild);
          fCurrentElement = vChild;
          int vNbAtts = pAtts.getLength();
          for (int i = 0; i < vNbAtts; i++) {
            fCurrentElement.setAttribute(pAtts.getLocalName(i), pAtts.getValue(i));
          }
        }
      }
    } else {
      if (TAG_AGENT.equals(pLocalName)) {
        // Depth is set even when path is missing or matches no agent, so that whole subtree is
        // skipped.
        fHierInAgent = 1;
        String vRef = pAtts.getValue(TAG_AGENT_ATT_PATH);
        fCurrentElement = null;
        fCurrentSaxHandlerDelegue = null;
        if (vRef != null) {
          IWAgent vAgent;
          try {
            // A lookup failure is treated like an unknown path.
            vAgent = fInst.hGetAgentParRef(vRef);
          } catch (Exception e) {
            vAgent = null;
          }
          if (vAgent != null) {
            fCurrentElement = vAgent.hGetElementRoot();
            // When the agent supplies its own handler, every event inside the agent element goes
            // to it and no DOM nodes are built here.
            fCurrentSaxHandlerDelegue = vAgent.wPersonalizeAgentSaxHandler(pAtts);
            if (fCurrentSaxHandlerDelegue == null) {
              int vNbAtts = pAtts.getLength();
              // Since vRef is non-null, a single attribute can only be path, so there is nothing
              // to copy.
              if (vNbAtts > 1) {
                // On rajoute les attributs sauf l'attribut path.
                for (int i = 0; i < vNbAtts; i++) {
                  if (!pAtts.getLocalName(i).equals(TAG_AGENT_ATT_PATH)) {
                    fCurrentElement.setAttribute(pAtts.getLocalName(i), pAtts.getValue(i));
                  }
                }
              }
            }
          }
        }
      } else if (IWInstFormation.TAG_ROOT_INSTANCE.equals(pLocalName)) {
        // Element racine : rien a faire
      } else if (IWInstFormation.TAG_ETAT.equals(pLocalName)) {
        for (int i = 0; i < pAtts.getLength(); i++) {
          // Each etat attribute becomes one state entry of the instance, named by its local name.
          fInst.hSetEtat(pAtts.getLocalName(i), pAtts.getValue(i));
        }
      }
    }
  }
}
