/*
 * Adds the version 1 message names to a Fast Infoset vocabulary: message and var as elements,
 * instruction and msgText as attributes, and instruction names as attribute values.
 */
package eu.velvevo.wspodb.synch.vocab;

import org.jvnet.fastinfoset.Vocabulary;

import javax.xml.namespace.QName;

public class MsgVocab {
  public static final String message = "message";
  public static final String instruction = "instruction";
  public static final String msgText = "msgText";
  public static final String var = "var";

  public static void fill_v1(Vocabulary pVocab) {
    pVocab.elements.add(new QName(message));
    pVocab.elements.add(new QName(var));
    pVocab.attributes.add(new QName(instruction));
    pVocab.attributes.add(new QName(msgText));

    // objectSynchError is not among these values, so it has no vocabulary index and is encoded as
    // a literal string.
    pVocab.attributeValues.add(MsgInstruction.warning.toString());
    pVocab.attributeValues.add(MsgInstruction.debug.toString());
    pVocab.attributeValues.add(MsgInstruction.roundTripError.toString());
    pVocab.attributeValues.add(MsgInstruction.sessionError.toString());
    pVocab.attributeValues.add(MsgInstruction.fatalSynchError.toString());
  }
}
