/*
 * Holds one live node's synchronisation data and converts it to and from the element form
 * exchanged between client and server. fillVocab_v1 registers the element and attribute names in a
 * Fast Infoset vocabulary, writeDatas emits a liveNode element, and readDatas parses its children
 * back in the same fixed order. Both sides pick the stamp attribute name from the direction flag,
 * so writer and reader must pass the same value. The wsp block is optional and is written only
 * when at least one workspace field is set.
 */
package eu.velvevo.wspodb.synch.entity.livenode;

import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchOutput;
import org.jvnet.fastinfoset.Vocabulary;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class LiveNodeEntityDatas {
  /**
   * Names used on the wire by writeDatas, readDatas and the factory; renaming one changes the
   * stream format for both ends.
   */
  public static final String liveNode = "liveNode";
  public static final String srcUri = "srcUri";
  public static final String wspCd = "wspCd";
  public static final String content = "content";
  public static final String wsp = "wsp";
  public static final String wspTitle = "wspTitle";
  public static final String wspDesc = "wspDesc";
  public static final String wspMeta = "wspMeta";
  
  /**
   * Sent as lastServerStamp from client to server and as newServerStamp from server to client.
   */
  public long fServerStamp;
  /**
   * Only the value 1 makes fContent part of the element.
   */
  public int fContentStatus;
  public long fLastModif;
  public String fLastUser;
  /**
   * Typed as Object but cast to IBlob when written.
   */
  public Object fContent;
  public String fWspTitle;
  public String fWspDesc;
  public Object fWspMeta;

  /**
   * The objId attribute and the two stamp attribute names are not added here.
   */
  public static void fillVocab_v1(Vocabulary pVocab) {
    pVocab.elements.add(new QName(liveNode));
    pVocab.elements.add(new QName(content));
    pVocab.elements.add(new QName(wsp));
    pVocab.elements.add(new QName(wspTitle));
    pVocab.elements.add(new QName(wspDesc));
    pVocab.elements.add(new QName(wspMeta));
    pVocab.elements.add(new QName(SrcFeatureFields.DATAKEY_CONTENTSTATUS));
    pVocab.elements.add(new QName(SrcFeatureFields.DATAKEY_LASTMODIF));
    pVocab.elements.add(new QName(SrcFeatureFields.DATAKEY_MODIFICATIONUSER));
    pVocab.attributes.add(new QName(srcUri));
    pVocab.attributes.add(new QName(wspCd));
  }
  
  public void writeDatas(ISynchOutput pOutput, String pSrcId, String pWspCd, String pSrcUri, boolean pFromClient2Server) throws XMLStreamException {
    pOutput.writeStartElement(LiveNodeEntityDatas.liveNode);
    pOutput.writeAttribute("objId", pSrcId);
    pOutput.writeAttribute(LiveNodeEntityDatas.wspCd, pWspCd);
    pOutput.writeAttribute(LiveNodeEntityDatas.srcUri, pSrcUri);
    // For example, a client-to-server write names the attribute lastServerStamp, and readDatas on
    // the server must read it with the same flag.
    pOutput.writeAttrLong(pFromClient2Server ? "lastServerStamp" : "newServerStamp", fServerStamp);    
    // Narrowed to a byte, so statuses outside -128..127 would wrap.
    pOutput.writeEltByte(SrcFeatureFields.DATAKEY_CONTENTSTATUS, (byte)fContentStatus);
    pOutput.writeEltLong(SrcFeatureFields.DATAKEY_LASTMODIF, fLastModif);
    pOutput.writeEltText(SrcFeatureFields.DATAKEY_MODIFICATIONUSER, fLastUser);
    // Content status 1: the content is a blob
    if(fContentStatus == 1) {
      pOutput.writeEltBlob(LiveNodeEntityDatas.content, (IBlob)fContent);
    }
    if(isWspDatas()) {
      pOutput.writeStartElement(LiveNodeEntityDatas.wsp);
      pOutput.writeEltText(LiveNodeEntityDatas.wspTitle, fWspTitle);
      pOutput.writeEltText(LiveNodeEntityDatas.wspDesc, fWspDesc);
      pOutput.writeEltBlob(LiveNodeEntityDatas.wspMeta, (IBlob)fWspMeta);
      pOutput.writeEndElement();
    }
    pOutput.writeEndElement();
  }
  
  public void readDatas(ISynchInput pInput, boolean pFromClient2Server) throws XMLStreamException {
    // datas
    fServerStamp = pInput.getAttrLong(pFromClient2Server ? "lastServerStamp" : "newServerStamp", IValueStamp.MIN_VALUE);
    // Each nextTag moves to the next child before its getElt call; the order must match writeDatas
    // exactly.
    pInput.nextTag();
    fContentStatus = pInput.getEltByte(SrcFeatureFields.DATAKEY_CONTENTSTATUS);
    pInput.nextTag();
    fLastModif = pInput.getEltLong(SrcFeatureFields.DATAKEY_LASTMODIF);
    pInput.nextTag();
    fLastUser = pInput.getEltText(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);    
    // Mirrors the writer: the content element exists only for status 1.
    if(fContentStatus == 1) {
      pInput.nextTag();
      fContent = pInput.getEltBlob(LiveNodeEntityDatas.content);
    }    
    // A start element here can only be the wsp block; otherwise this is the liveNode end and the
    // workspace fields stay null, so isWspDatas returns false.
    if((pInput.nextTag()) == XMLStreamConstants.START_ELEMENT) {
      if(pInput.getLocalName() != LiveNodeEntityDatas.wsp) {
        throw new XMLStreamException("Unknown node : "+pInput.getEventDescription());
      }
      pInput.nextTag();
      fWspTitle = pInput.getEltText(LiveNodeEntityDatas.wspTitle);
      pInput.nextTag();
      fWspDesc = pInput.getEltText(LiveNodeEntityDatas.wspDesc);
      pInput.nextTag();
      fWspMeta = pInput.getEltBlob(LiveNodeEntityDatas.wspMeta);
      // This end element closes the wsp block.
      if((pInput.nextTag()) != XMLStreamConstants.END_ELEMENT) {
        throw new XMLStreamException("Unknown node : "+pInput.getEventDescription());
      }
      // After the wsp block, the liveNode element must end here; any other node is rejected.
      if((pInput.nextTag()) != XMLStreamConstants.END_ELEMENT) {
        throw new XMLStreamException("Unknown node : "+pInput.getEventDescription());
      }
    }
  }
  
  /**
   * Drives both whether writeDatas emits the wsp block and whether importWsp overwrites the
   * workspace fields.
   */
  public boolean isWspDatas() {
    return (fWspTitle != null) || (fWspDesc != null) || (fWspMeta != null);
  }
}
