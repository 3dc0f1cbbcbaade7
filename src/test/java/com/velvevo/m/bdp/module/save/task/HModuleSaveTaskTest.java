/*
 * Feeds TaskCommandMerger by hand with the SAX events of one stored update holding a comment, and
 * records what reaches its result serializer. The recorder writes bare tags and text, leaving out
 * attributes, so the expected string checks only that the comment stays nested in its update and
 * keeps its text.
 */
package com.velvevo.m.bdp.module.save.task;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.bdp.module.save.task.HModuleSaveTask.STK;
import com.velvevo.serializer.SerializerHandlerAdapter;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The merger of a task's history (history dropped), fed with the events of a stored task.
 */
class HModuleSaveTaskTest {

  @Test
  void aStoredCommentStaysInsideItsUpdateWhenTheHistoryIsDropped() throws Exception {
    StringBuilder vOut = new StringBuilder();
    // DefaultHandler2 gives no-op defaults for every other event, so only these three add to vOut.
    DefaultHandler2 vRecorder = new DefaultHandler2() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        vOut.append('<').append(pQName).append('>');
      }

      @Override
      public void endElement(String pUri, String pLocalName, String pQName) {
        vOut.append("</").append(pQName).append('>');
      }

      @Override
      public void characters(char[] pCh, int pStart, int pLength) {
        vOut.append(pCh, pStart, pLength);
      }
    };
    // The merger is built with three nulls; only the result serializer is set before feeding
    // events.
    HModuleSaveTask.TaskCommandMerger vMerger = new HModuleSaveTask.TaskCommandMerger(null, null, null);
    vMerger.setResultSerializer(new SerializerHandlerAdapter(vRecorder, vRecorder));
    AttributesImpl vAtts = new AttributesImpl();
    vAtts.addAttribute("", "by", "by", "CDATA", "guest");
    vAtts.addAttribute("", "date", "date", "CDATA", "1");
    // <stk:update by="guest" date="1"><stk:addComment>Hello</stk:addComment></stk:update>
    vMerger.startElement(STK.update.ns(), STK.update.lName(), STK.update.qName(), vAtts);
    vMerger.startElement(STK.addComment.ns(), STK.addComment.lName(), STK.addComment.qName(), new AttributesImpl());
    // Length 5 covers all of "Hello".
    vMerger.characters("Hello".toCharArray(), 0, 5);
    vMerger.endElement(STK.addComment.ns(), STK.addComment.lName(), STK.addComment.qName());
    vMerger.endElement(STK.update.ns(), STK.update.lName(), STK.update.qName());
    assertEquals("<stk:update><stk:addComment>Hello</stk:addComment></stk:update>", vOut.toString());
  }
}
