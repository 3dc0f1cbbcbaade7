/*
 * Adds the version 1 commit-response names to a Fast Infoset vocabulary: commitResp and
 * needEntities as elements, conflict as an attribute, and rejected and merged as attribute values.
 */
package eu.velvevo.wspodb.synch.vocab;

import org.jvnet.fastinfoset.Vocabulary;

import javax.xml.namespace.QName;

public class CommitRespVocab {
  public static final String commitResp = "commitResp";
  public static final String needEntities = "needEntities";

  public static final String conflict = "conflict";
  public static final String rejected = "rejected";
  public static final String merged = "merged";

  public static void fill_v1(Vocabulary pVocab) {
    pVocab.elements.add(new QName(commitResp));
    pVocab.elements.add(new QName(needEntities));

    pVocab.attributes.add(new QName(conflict));
    pVocab.attributeValues.add(rejected);
    pVocab.attributeValues.add(merged);
  }
}
