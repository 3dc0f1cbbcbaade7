/*
 * Checks that the swfHeader transformer reads picture size and duration from an FLV header, and
 * that it reports other bytes as an unknown format. A one-second clip is first generated with
 * ffmpeg into a temporary folder, so the test needs that program; the XML output is then checked
 * by substring.
 */
package com.velvevo.s.co.transform.swf;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.ffmpeg.FFmpeg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Header of an FLV made by ffmpeg (Sorenson H.263 picture size, duration); other bytes are an unknown format. */
class HTransformerSwfHeaderTest {

  @Test
  void readsFlvHeaderAndTellsUnknownFormat(@TempDir Path pDir) throws Exception {
    File vFlv = pDir.resolve("a.flv").toFile();
    // One second of a 176x144 test pattern at 10 frames per second, so the header should give
    // width 176, height 144 and duration 1.0.
    FFmpeg.exec(new ArrayList<>(List.of("-f", "lavfi", "-i", "testsrc=size=176x144:rate=10:duration=1", "-f", "flv", vFlv.getPath())), true);
    StringWriter vOut = new StringWriter();
    new HTransformerSwfHeader().hTransform(vFlv, vOut, HTransformParams.hNewParamsTransformOfType("swfHeader"));
    String vXml = vOut.toString();
    assertTrue(vXml.contains("<flvHeader") && vXml.contains("width=\"176\"") && vXml.contains("height=\"144\"") && vXml.contains("duration=\"1.0\""), vXml);

    vOut = new StringWriter();
    // A stream this time instead of a file: bytes that open like a GIF image carry no FLV or Flash
    // header, so only formatUnknown is expected.
    new HTransformerSwfHeader().hTransform(new ByteArrayInputStream("GIF89a, no flash".getBytes()), vOut, HTransformParams.hNewParamsTransformOfType("swfHeader"));
    assertTrue(vOut.toString().contains("<formatUnknown"), vOut.toString());
  }
}
