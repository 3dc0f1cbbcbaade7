/*
 * Supplies storage-backed data for an index tree, with one constructor opening an existing tree
 * record by its id and one creating a new tree in a cluster. Both wrap the key serializer with
 * StreamKeySerializer.of.
 */
package eu.velvevo.orient.manager.index;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.serialization.OMemoryStream;
import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.type.tree.provider.OMVRBTreeMapProvider;

import eu.velvevo.orient.utils.MVRBTreeStorageLazySave;

import java.io.IOException;

public class OTreeDataProv<K, V> extends OMVRBTreeMapProvider<K, V> {

  public OTreeDataProv(OStorage iStorage, String iClusterName, ORID iRID, OStreamSerializer iKeySerializer, OStreamSerializer iValueSerializer) {
    // The serializers are assigned after the superclass constructor, so they replace whatever it
    // set.
    super(iStorage, iClusterName, iRID);
    keySerializer = MVRBTreeStorageLazySave.StreamKeySerializer.of(iKeySerializer);
    valueSerializer = iValueSerializer;
  }

  public OTreeDataProv(OStorage iStorage, String iClusterName, OStreamSerializer iKeySerializer, OStreamSerializer iValueSerializer) {
    super(iStorage, iClusterName, MVRBTreeStorageLazySave.StreamKeySerializer.<K>of(iKeySerializer), iValueSerializer);
  }

  /**
   * Reads the two strings at the current position and discards them, leaving the serializers
   * chosen in the constructor in place.
   */
  protected void serializerFromStream(OMemoryStream pStream) throws IOException {
    pStream.getAsString();
    pStream.getAsString();
  }
}
