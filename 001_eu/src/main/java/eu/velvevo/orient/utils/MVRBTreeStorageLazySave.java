package eu.velvevo.orient.utils;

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
    super(pStorage, pStorage.getClusterById(pRID.getClusterId()).getName(), pRID);
  }


  public MVRBTreeStorageLazySave(OStorageLocal pStorage, String pClusterName, final OStreamSerializer pKeySerializer, final OStreamSerializer pValueSerializer) {
    super(pStorage, pClusterName, pKeySerializer, pValueSerializer);
  }


  @Override
  public int commitChanges() {
    // Ne fait rien : la sauvegarde est differee a lazySave()
    return 0;
  }


  @Override
  public void clear() {
    super.clear();
    lazySave();
  }


  public int lazySave() {
    return super.commitChanges();
  }


  @Override
  public int optimize(boolean iForce) {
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
