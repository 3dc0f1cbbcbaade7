package com.velvevo.s.co.transform.ffmpeg;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ffmpeg converts a video it made (size rules applied), reads media properties, and refuses what is no media. */
class TransformerFFmpegTest {

  static HTransformParams params(String pQs) throws Exception {
    return HTransformParams.hNewParamsTransformByQueryString(pQs, "UTF-8");
  }

  @Test
  void convertsWithSizeRulesAndDescribesTheResult(@TempDir Path pDir) throws Exception {
    File vSrc = pDir.resolve("src.mp4").toFile();
    java.util.ArrayList<String> vMake = new java.util.ArrayList<>(java.util.List.of("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=2",
        "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-shortest", "-pix_fmt", "yuv420p", vSrc.getPath()));
    FFmpeg.exec(vMake, true);

    File vRes = pDir.resolve("res.mp4").toFile();
    new TransformerFFmpeg().hTransform(vSrc, vRes, params("transform=ffmpeg&sizeRules=Dim(minDpi'72' maxDpi'72' Bounds(unit'px' maxW'160'))"));
    MediaInfo vInfo = FFmpeg.getInfo(vRes);
    assertEquals(2.0, vInfo.getDuration(), 0.2);
    assertEquals(160, vInfo.getFirstVideoInfo().getWidth());
    assertEquals(120, vInfo.getFirstVideoInfo().getHeight());
    assertNotNull(vInfo.getFirstAudioInfo());

    StringWriter vProps = new StringWriter();
    new TransformerFFmpeg().hTransform(vRes, vProps, params("transform=ffmpeg&outType=PROPS&outFormat=json"));
    assertTrue(vProps.toString().contains("\"width\":160"), vProps.toString());

    File vText = pDir.resolve("t.mp4").toFile();
    Files.writeString(vText.toPath(), "no media");
    assertThrows(Exception.class, () -> FFmpeg.getInfo(vText));
  }
}
