/*
 * Builds the shared version 1 Fast Infoset vocabulary: the common attribute names, the version
 * value "1", then each message type's names. Encoder and decoder must use the same vocabulary,
 * because Fast Infoset refers to entries by their index, so adding or reordering entries here
 * changes the indexes both sides rely on.
 */
package eu.velvevo.wspodb.synch.vocab;

import org.jvnet.fastinfoset.Vocabulary;

import javax.xml.namespace.QName;

public class CommonVocab {
  public static final String version = "version";
  public static final String version_1 = "1";

  public static final String objId = "objId";
  public static final String newServerStamp = "newServerStamp";
  public static final String lastServerStamp = "lastServerStamp";
  public static final String sessionToken = "sessionToken";
  /**
   * The attribute name is the literal bloDigest; SynchInput.getEltBlob returns its value when it
   * is present instead of reading inline octets.
   */
  public static final String blobDigest = "bloDigest";

  public static void fillAll_v1(Vocabulary pVocab) {
    pVocab.attributes.add(new QName(version));
    pVocab.attributeValues.add(version_1);

    pVocab.attributes.add(new QName(objId));
    pVocab.attributes.add(new QName(newServerStamp));
    pVocab.attributes.add(new QName(lastServerStamp));
    pVocab.attributes.add(new QName(sessionToken));
    pVocab.attributes.add(new QName(blobDigest));

    MsgVocab.fill_v1(pVocab);
    CommitReqVocab.fill_v1(pVocab);
    CommitRespVocab.fill_v1(pVocab);
    ServerInfoReqVocab.fill_v1(pVocab);
    ServerInfoRespVocab.fill_v1(pVocab);
    UpdateReqVocab.fill_v1(pVocab);
    UpdateRespVocab.fill_v1(pVocab);

  }

}
