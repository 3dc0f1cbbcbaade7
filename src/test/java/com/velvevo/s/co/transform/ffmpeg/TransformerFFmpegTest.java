/*
 * Generates a 2-second 320x240 test video with ffmpeg's lavfi sources. TransformerFFmpeg,
 * TransformerFreeFFmpeg and TransformerFFmpeg2imgs are then run on it with parameters parsed from
 * query strings, and their output is checked with FFmpeg.getInfo, ImageIO or the JSON text
 * written. Each test makes its own video in its JUnit temporary folder.
 */
package com.velvevo.s.co.transform.ffmpeg;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.SrcContentRestrictRights;

import java.io.File;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ffmpeg converts a video it made (size rules applied), reads media properties, and refuses what is no media; free options
 * and images taken at offsets (TransformerFreeFFmpeg, TransformerFFmpeg2imgs). */
class TransformerFFmpegTest {

  static HTransformParams params(String pQs) throws Exception {
    return HTransformParams.hNewParamsTransformByQueryString(pQs, "UTF-8");
  }

  static File video(Path pDir) throws Exception {
    File vSrc = pDir.resolve("src.mp4").toFile();
    // A test-pattern video and a 440 Hz sine are two inputs, and -shortest ends the output with
    // the shorter one; both last 2 s.
    java.util.ArrayList<String> vMake = new java.util.ArrayList<>(java.util.List.of("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=2",
        "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-shortest", "-pix_fmt", "yuv420p", vSrc.getPath()));
    FFmpeg.exec(vMake, true);
    return vSrc;
  }

  @Test
  void convertsWithSizeRulesAndDescribesTheResult(@TempDir Path pDir) throws Exception {
    File vSrc = video(pDir);

    File vRes = pDir.resolve("res.mp4").toFile();
    // A 320x240 source bounded to 160 px wide keeps its ratio: 240 * 160 / 320 = 120 px high, as
    // checked below; equal min and max dpi fix the resolution at 72.
    new TransformerFFmpeg().hTransform(vSrc, vRes, params("transform=ffmpeg&sizeRules=Dim(minDpi'72' maxDpi'72' Bounds(unit'px' maxW'160'))"));
    MediaInfo vInfo = FFmpeg.getInfo(vRes);
    assertEquals(2.0, vInfo.getDuration(), 0.2);
    assertEquals(160, vInfo.getFirstVideoInfo().getWidth());
    assertEquals(120, vInfo.getFirstVideoInfo().getHeight());
    assertNotNull(vInfo.getFirstAudioInfo());

    StringWriter vProps = new StringWriter();
    // outType PROPS writes the media properties, here as JSON, into the Writer instead of
    // producing a media file.
    new TransformerFFmpeg().hTransform(vRes, vProps, params("transform=ffmpeg&outType=PROPS&outFormat=json"));
    assertTrue(vProps.toString().contains("\"width\":160"), vProps.toString());

    File vText = pDir.resolve("t.mp4").toFile();
    Files.writeString(vText.toPath(), "no media");
    // The .mp4 name does not help: content that is no media is refused.
    assertThrows(Exception.class, () -> FFmpeg.getInfo(vText));
  }

  @Test
  void freeOptionsAreRunWithSourceAndResultPut(@TempDir Path pDir) throws Exception {
    // URLEncoder turns spaces into + and $ into %24, which the query string decodes back, so the
    // options keep their $src and $dst placeholders.
    HTransformParams vParams = params("transform=freeFFmpeg&options=" + URLEncoder.encode("-i $src -vn -f wav $dst", "UTF-8"));
    TransformerFreeFFmpeg vTr = new TransformerFreeFFmpeg();
    assertEquals(".wav", vTr.hGetFileExtension(vParams));
    // An extra filter option before -f wav leaves the extension at ".wav".
    assertEquals(".wav", vTr.hGetFileExtension(params("transform=freeFFmpeg&options=" + URLEncoder.encode("-i $src -filter:a volume=2 -vn -f wav $dst", "UTF-8"))));
    File vRes = pDir.resolve("res.wav").toFile();
    vTr.hTransform(video(pDir), vRes, vParams);
    MediaInfo vInfo = FFmpeg.getInfo(vRes);
    // -vn drops the video, so only the audio stream remains and no video info is found.
    assertNull(vInfo.getFirstVideoInfo());
    assertEquals(2.0, vInfo.getDuration(), 0.2);
  }

  @Test
  void oneImageIsTakenAtEachOffset(@TempDir Path pDir) throws Exception {
    String vOptions = "-ss $offset -i $src -frames:v 1 -s 80x60 $dst-$idx.jpg";
    File vDst = pDir.resolve("img").toFile();
    // In a query string + decodes to a space, so "0.5+1.5" gives two offsets and therefore two
    // images, img-1.jpg and img-2.jpg, numbered from 1 through $idx.
    new TransformerFFmpeg2imgs().hTransform(video(pDir), vDst, params("transform=ffmpeg2imgs&offsets=0.5+1.5&options=" + URLEncoder.encode(vOptions, "UTF-8")));
    for (int i = 1; i <= 2; i++)
      assertEquals(80, ImageIO.read(pDir.resolve("img-" + i + ".jpg").toFile()).getWidth());
    assertFalse(pDir.resolve("img-3.jpg").toFile().exists());
    // src.mp4 is still in the folder from the video made above; options without $offset are
    // refused.
    assertThrows(Exception.class, () -> new TransformerFFmpeg2imgs().hTransform(pDir.resolve("src.mp4").toFile(), vDst,
        params("transform=ffmpeg2imgs&offsets=1&options=" + URLEncoder.encode("-i $src $dst", "UTF-8")))); // no $offset
  }

  @Test
  void contentThatIsNoNodeIsDescribed(@TempDir Path pDir) throws Exception {
    // The video is passed as content wrapped in SrcContentRestrictRights rather than as a File,
    // and its source width of 320 is still read.
    ISrcContent vContent = new SrcContentRestrictRights(FsMiniFactory.newContentFromCanonicalFile(video(pDir).getCanonicalFile()), -1);
    StringWriter vProps = new StringWriter();
    new TransformerFFmpeg().hTransform(vContent, vProps, params("transform=ffmpeg&outType=PROPS&outFormat=json"));
    assertTrue(vProps.toString().contains("\"width\":320"), vProps.toString());
  }

  @Test
  void integerFrameRateIsRead(@TempDir Path pDir) throws Exception {
    // video() is made at 10 fps, which ffmpeg prints as "10 fps"
    assertEquals(10f, FFmpeg.getInfo(video(pDir)).getFirstVideoInfo().getFrameRate());
  }
}
