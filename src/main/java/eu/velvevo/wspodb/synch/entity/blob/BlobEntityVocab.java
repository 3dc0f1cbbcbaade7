/*
 * Holds the blob element name and adds it to a Fast Infoset vocabulary.
 */
package eu.velvevo.wspodb.synch.entity.blob;

import org.jvnet.fastinfoset.Vocabulary;

import javax.xml.namespace.QName;

public class BlobEntityVocab {

  public static final String blob = "blob";

  public static void fill_v1(Vocabulary pVocab) {
    pVocab.elements.add(new QName(blob));
  }

}
