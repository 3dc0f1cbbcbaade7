/*
 * Builds a synthetic WAV with javax.sound, cuts it with TransformerSox using query-string
 * parameters, and encodes the same source to mp3 with TransformerWav2Mp3. The results are checked
 * by reading their format back with AudioSystem, or with FFmpeg.getInfo for the mp3.
 */
package com.velvevo.s.audio.transform;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.ffmpeg.FFmpeg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** sox cuts and re-encodes a wav; lame encodes a wav to mp3 (durations read back). */
class AudioTransformersTest {

  /** pSeconds of a 440 Hz tone, 8 kHz mono 16 bits. */
  static File wav(File pFile, float pSeconds) throws Exception {
    // The format is 8000 Hz, 16-bit, mono, signed and little-endian, since the last argument sets
    // bigEndian to false.
    AudioFormat vFormat = new AudioFormat(8000f, 16, 1, true, false);
    // Two seconds give 16000 frames, that is 32000 bytes at two bytes a frame.
    int vFrames = (int) (8000 * pSeconds);
    byte[] vData = new byte[vFrames * 2];
    for (int i = 0; i < vFrames; i++) {
      short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
      // Low byte first, to match the little-endian format; an amplitude of 8000 stays well within
      // the short range.
      vData[2 * i] = (byte) v;
      vData[2 * i + 1] = (byte) (v >> 8);
    }
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(vData), vFormat, vFrames), AudioFileFormat.Type.WAVE, pFile);
    return pFile;
  }

  @Test
  void soxTrimsToStereo44100AndLameEncodesMp3(@TempDir Path pDir) throws Exception {
    File vSrc = wav(pDir.resolve("a.wav").toFile(), 2f);
    File vCut = pDir.resolve("cut.wav").toFile();
    new TransformerSox().hTransform(vSrc, vCut, HTransformParams.hNewParamsTransformByQueryString("transform=sox&start=0.5&end=1.5", "UTF-8"));
    AudioFileFormat vCutFormat = AudioSystem.getAudioFileFormat(vCut);
    assertEquals(44100f, vCutFormat.getFormat().getSampleRate());
    assertEquals(2, vCutFormat.getFormat().getChannels());
    // Cutting from 0.5 s to 1.5 s leaves 1 s, which at 44100 Hz is 44100 frames.
    assertEquals(1.0, vCutFormat.getFrameLength() / 44100.0, 0.01);

    File vMp3 = pDir.resolve("a.mp3").toFile();
    new TransformerWav2Mp3().hTransform(vSrc, vMp3, null);
    assertEquals(2.0, FFmpeg.getInfo(vMp3).getDuration(), 0.25); // lame pads the last frame
  }
}
