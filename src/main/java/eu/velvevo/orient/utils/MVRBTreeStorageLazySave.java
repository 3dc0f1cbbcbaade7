/*
 * Turns off saving through commitChanges for an OrientDB red-black tree's storage. lazySave runs
 * the superclass commit instead, and clear and optimize call it before their own work, so other
 * edits need an explicit lazySave call. The nested StreamKeySerializer lets a plain stream
 * serializer act as the tree's binary key serializer by putting each key's length before its
 * bytes.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.common.serialization.types.OBinarySerializer;
import com.orientechnologies.orient.core.exception.OSerializationException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.orientechnologies.orient.core.type.tree.OMVRBTreeStorage;
import com.orientechnologies.orient.core.type.tree.provider.OMVRBTreeProvider;

public class MVRBTreeStorageLazySave<K, V> extends OMVRBTreeStorage<K, V> {

  public MVRBTreeStorageLazySave(OMVRBTreeProvider<K, V> iProvider) {
    super(iProvider);
  }


  public MVRBTreeStorageLazySave(OStorageLocal pStorage, ORID pRID) {
    // Looks up the name of the cluster holding pRID through the storage, because the superclass
    // constructor takes a cluster name rather than an id.
    super(pStorage, pStorage.getClusterById(pRID.getClusterId()).getName(), pRID);
  }


  public MVRBTreeStorageLazySave(OStorageLocal pStorage, String pClusterName, final OStreamSerializer pKeySerializer, final OStreamSerializer pValueSerializer) {
    // Only the key serializer is adapted; the value serializer goes to the superclass as given.
    super(pStorage, pClusterName, StreamKeySerializer.<K>of(pKeySerializer), pValueSerializer);
  }


  /**
   * OrientDB 1.2 trees take their keys through an OBinarySerializer: this one stores the bytes of
   * the stream serializer behind their length (4 bytes, big-endian). Its id is known to no factory:
   * a tree read back keeps the serializer its provider was built with (see OTreeDataProv).
   */
  public static class StreamKeySerializer<K> implements OBinarySerializer<K> {
    public static final byte ID = -64;

    protected final OStreamSerializer fStreamSerializer;

    public StreamKeySerializer(OStreamSerializer pStreamSerializer) {
      fStreamSerializer = pStreamSerializer;
    }

    @SuppressWarnings("unchecked")
    public static <K> OBinarySerializer<K> of(OStreamSerializer pSerializer) {
      // A serializer that already implements OBinarySerializer is returned as it is, so it is
      // never wrapped twice and keeps its own binary format.
      return pSerializer instanceof OBinarySerializer ? (OBinarySerializer<K>) pSerializer : new StreamKeySerializer<K>(pSerializer);
    }

    protected byte[] toBytes(K pObject) {
      try {
        // Any IOException is rethrown unchecked, since the OBinarySerializer methods here declare
        // no checked exceptions.
        return fStreamSerializer.toStream(pObject);
      } catch (java.io.IOException e) {
        throw new OSerializationException("Key serialization failed with " + fStreamSerializer.getName(), e);
      }
    }

    public int getObjectSize(K pObject) {
      // The key is serialized in full just to measure it, so a size query followed by serialize
      // converts the key twice; a 10-byte key gives 14.
      return 4 + toBytes(pObject).length;
    }

    public int getObjectSize(byte[] pStream, int pStart) {
      // Reads the 4-byte big-endian prefix at pStart and adds the prefix itself, so a prefix of 10
      // gives 14.
      return 4 + java.nio.ByteBuffer.wrap(pStream, pStart, 4).getInt();
    }

    public void serialize(K pObject, byte[] pStream, int pStart) {
      byte[] vBytes = toBytes(pObject);
      // Writes the length, then the bytes, from pStart onwards; wrap throws if pStream holds fewer
      // than 4 plus length bytes from there, so the caller must size it with getObjectSize first.
      java.nio.ByteBuffer.wrap(pStream, pStart, 4 + vBytes.length).putInt(vBytes.length).put(vBytes);
    }

    @SuppressWarnings("unchecked")
    public K deserialize(byte[] pStream, int pStart) {
      int vLen = java.nio.ByteBuffer.wrap(pStream, pStart, 4).getInt();
      try {
        // Copies exactly vLen bytes after the prefix, so the stream serializer sees only this key
        // and not what follows it in pStream.
        return (K) fStreamSerializer.fromStream(java.util.Arrays.copyOfRange(pStream, pStart + 4, pStart + 4 + vLen));
      } catch (java.io.IOException e) {
        throw new OSerializationException("Key deserialization failed with " + fStreamSerializer.getName(), e);
      }
    }

    public byte getId() {
      return ID;
    }

    public boolean isFixedLength() {
      // Keys vary in length, so each size is read from the prefix and the 0 from getFixedLength is
      // not a size.
      return false;
    }

    public int getFixedLength() {
      return 0;
    }

    public void serializeNative(K pObject, byte[] pStream, int pStart) {
      // The native variants reuse the same big-endian layout instead of the platform byte order.
      serialize(pObject, pStream, pStart);
    }

    public K deserializeNative(byte[] pStream, int pStart) {
      return deserialize(pStream, pStart);
    }

    public int getObjectSizeNative(byte[] pStream, int pStart) {
      return getObjectSize(pStream, pStart);
    }
  }


  @Override
  public int commitChanges() {
    // Ne fait rien : la sauvegarde est differee a lazySave()
    return 0;
  }


  @Override
  public void clear() {
    super.clear();
    // Saves right after clearing, so the emptied tree is committed without waiting for a later
    // lazySave.
    lazySave();
  }


  public int lazySave() {
    // Calls the superclass commit directly, bypassing the override above that does nothing.
    return super.commitChanges();
  }


  @Override
  public int optimize(boolean iForce) {
    // When optimization is -1, optimize returns 0 at once and neither saves nor optimizes.
    if (optimization == -1) {
      return 0;
    }

    // Sans optimisation demandee ni forcee, rien n'est sauve
    if (!iForce && optimization == 0) {
      return 0;
    }

    // Sauvegarde differee de l'index avant l'optimisation
    optimization = iForce ? 2 : 1;
    lazySave();
    return super.optimize(iForce);
  }

}
