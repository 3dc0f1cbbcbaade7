/*
 * Shows that the xml transformer expands entities that a document uses without declaring them,
 * taking their declarations from the file that its entities property points to. The same kind of
 * document fails when no such file is set.
 */
package com.velvevo.s.co.transform.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The entity files of the "entities" property declare the entities that a document calls without declaring them. */
class HTransformerXmlTest {

  @Test
  void undeclaredEntitiesComeFromTheEntityFiles(@TempDir Path pDir) throws Exception {
    Path vEnt = pDir.resolve("entity.ent");
    // eacute yields é through a character reference; in lt2, &#38; turns into &, so its
    // replacement text holds &#60;, a b element and a quote, and the expected output shows an
    // escaped less-than, real markup and the quote.
    Files.writeString(vEnt, "<!ENTITY eacute \"&#233;\">\n<!ENTITY lt2 '&#38;#60;<b>%&#34;</b>'>");
    HTransformerXml vTr = new HTransformerXml();
    // The property takes a URL, here the file URL of the entity file just written.
    vTr.wSetProperty("entities", vEnt.toUri().toURL());
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // The query string selects the xml transform with indent=0 and omitDoctype=yes, so the result
    // can be matched as one unbroken fragment.
    vTr.hTransform(new ByteArrayInputStream("<a>caf&eacute; &lt2;</a>".getBytes(StandardCharsets.UTF_8)), vOut,
        HTransformParams.hNewParamsTransformByQueryString("transform=xml&indent=0&omitDoctype=yes", "UTF-8"));
    // The quote from lt2 may be serialised as &quot;, and turning it back lets one contains check
    // cover both spellings.
    String vRes = vOut.toString(StandardCharsets.UTF_8).replace("&quot;", "\"");
    assertTrue(vRes.contains("<a>café &lt;<b>%\"</b></a>"), vRes);
    // without the file, the same document is refused
    assertThrows(Exception.class, () -> new HTransformerXml().hTransform(new ByteArrayInputStream("<a>&eacute;</a>".getBytes(StandardCharsets.UTF_8)),
        new ByteArrayOutputStream(), HTransformParams.hNewParamsTransformOfType("xml")));
  }
}
