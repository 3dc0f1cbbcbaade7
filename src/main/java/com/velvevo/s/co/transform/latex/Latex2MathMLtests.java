/*
 * Command-line harness that reads LaTeX formulas, one per line, from the file named by args[0] and
 * writes an XHTML comparison page to args[1]. Each non-empty line becomes a table row holding its
 * number, the MathML built in Java by Latex2MathML, the formula between dollar signs for the
 * page's script to render in the browser, and the raw text. The whole page is built as a DOM
 * first, then serialized with a default TransformerFactory transformer into a UTF-8 writer. Any
 * failure is printed to standard error.
 */
package com.velvevo.s.co.transform.latex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an XHTML table comparing Java and JS transformations of the LaTeX lines in a file.
 */
public class Latex2MathMLtests {

  public static void main(String[] args) {
  	// Every element is created in this namespace so the output is XHTML.
  	String        XHTML_NS = "http://www.w3.org/1999/xhtml";
    try {

      File vSrc = new File(args[0]);
      File vResult = new File(args[1]);

      Latex2MathML vLatex2MathML = new Latex2MathML();

      Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element vHtml = (Element) vDoc.appendChild(vDoc.createElementNS(XHTML_NS, "html"));
      Element vHead = (Element) vHtml.appendChild(vDoc.createElementNS(XHTML_NS, "head"));
      Element vTitle = (Element) vHead.appendChild(vDoc.createElementNS(XHTML_NS, "title"));
      vTitle.appendChild(vDoc.createTextNode("Latex tests from "+vSrc.getCanonicalPath()));
      // The script path is relative, so ASCIIMathML.js must sit next to the output page for the JS
      // column to render.
      Element vScript = (Element) vHead.appendChild(vDoc.createElementNS(XHTML_NS, "script"));
      vScript.setAttribute("src", "ASCIIMathML.js");
      Element vBody = (Element) vHtml.appendChild(vDoc.createElementNS(XHTML_NS, "body"));
      Element vTable = (Element) vBody.appendChild(vDoc.createElementNS(XHTML_NS, "table"));
      vTable.setAttribute("border", "2");
      Element vTrHead = (Element) vTable.appendChild(vDoc.createElementNS(XHTML_NS, "tr"));
      Element vTh = (Element) vTrHead.appendChild(vDoc.createElementNS(XHTML_NS, "th"));
      vTh.appendChild(vDoc.createTextNode("N"));
      vTh = (Element) vTrHead.appendChild(vDoc.createElementNS(XHTML_NS, "th"));
      vTh.appendChild(vDoc.createTextNode("Java ransformation"));
      vTh = (Element) vTrHead.appendChild(vDoc.createElementNS(XHTML_NS, "th"));
      vTh.appendChild(vDoc.createTextNode("JS transformation"));
      vTh = (Element) vTrHead.appendChild(vDoc.createElementNS(XHTML_NS, "th"));
      vTh.appendChild(vDoc.createTextNode("Latex equation"));


      // No charset is given, so the platform default decodes the input.
      BufferedReader vIn =  new BufferedReader(new InputStreamReader(new FileInputStream(vSrc)));
      try {
        String vLine = vIn.readLine();
        int vCount = 0;
        while (vLine != null) {
          // Blank lines are skipped and don't advance the row count.
          if(vLine.length() > 0) {
            // One pair of surrounding dollar signs is stripped, e.g. "$x^2$" becomes "x^2"; lines
            // without them are used as-is.
            if(vLine.startsWith("$") && vLine.endsWith("$")) {
              vLine = vLine.substring(1,vLine.length()-1);
            }
            Element vTr = (Element) vTable.appendChild(vDoc.createElementNS(XHTML_NS, "tr"));
            Element vTd0 = (Element) vTr.appendChild(vDoc.createElementNS(XHTML_NS, "td"));
            vCount++;
            vTd0.appendChild(vDoc.createTextNode(Integer.toString(vCount, 10)));
            Element vTd1 = (Element) vTr.appendChild(vDoc.createElementNS(XHTML_NS, "td"));
            // A failing formula puts the exception text in its cell, so later lines are still
            // processed.
            try {
              // The same converter instance is reused for every line, and vDoc is passed so the
              // returned element belongs to the page document.
              vTd1.appendChild(vLatex2MathML.transformAsDom(vLine, vDoc));
            } catch (Exception e) {
              vTd1.appendChild(vDoc.createTextNode(e.toString()));
            }
            Element vTd2 = (Element) vTr.appendChild(vDoc.createElementNS(XHTML_NS, "td"));
            Element vSpan = (Element) vTd2.appendChild(vDoc.createElementNS(XHTML_NS, "span"));
            vSpan.setAttribute("class", "latex");
            // The dollar signs are re-added as separate text nodes, so the span reads "$x^2$" for
            // the browser script.
            vSpan.appendChild(vDoc.createTextNode("$"));
            vSpan.appendChild(vDoc.createTextNode(vLine));
            vSpan.appendChild(vDoc.createTextNode("$"));
            Element vTd3 = (Element) vTr.appendChild(vDoc.createElementNS(XHTML_NS, "td"));
            vTd3.appendChild(vDoc.createTextNode(vLine));

          }
          vLine = vIn.readLine();
        }
      } finally {
        vIn.close();
      }

      // The output writer is opened only after the whole input has been read and the DOM built.
      BufferedWriter vOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(vResult), "UTF-8"));
      try {
        Transformer vSerializer = TransformerFactory.newInstance().newTransformer();
        vSerializer.transform(new DOMSource(vDoc), new StreamResult(vOut));
      } finally {
        vOut.close();
      }



    } catch (Exception e) {
      // Every exception lands here, including ones raised while writing, and the message names the
      // input file.
      System.err.println("Could not read file: " + args[0]);
      e.printStackTrace();
    }

  }
}
