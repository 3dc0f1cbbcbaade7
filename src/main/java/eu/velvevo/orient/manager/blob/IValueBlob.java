/*
 * Record value exposing a blob's existence, its digest and the file behind it.
 */
package eu.velvevo.orient.manager.blob;

import eu.velvevo.commons.stream.bytes.IBlobWritable;
import eu.velvevo.orient.recordstruct.IValue;

import java.io.File;

public interface IValueBlob extends IValue<IValueBlob>, IBlobWritable {

  public boolean isExist();

  public byte[] getDigest();

  public File getFile();

}
