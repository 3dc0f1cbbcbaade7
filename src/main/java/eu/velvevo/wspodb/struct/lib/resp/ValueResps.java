/*
 * A dictionary from account to ValueRespInvUser entries, with an optional stamp that is created on
 * demand, exposed through the responsibility-aspect interface. The stream form is a version byte,
 * a nullable stamp, an entry count, then key/value pairs. Persist, event, visitor and move-copy
 * calls are forwarded to the stamp only when one exists. Public accessors unmarshall first and
 * then inject each entry's account and the owning stateless. Mutators save through that stateless,
 * so initPublicResps must be called before any add, update or remove.
 */
package eu.velvevo.wspodb.struct.lib.resp;

import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.utils.collection.IRecordableMap;
import eu.velvevo.wspodb.auth.IOdbUserAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ValueResps extends ValueDictionary<ValueRespInvUser> implements IValueInitable, IRespAspect {

  /** Gestion de la version clé de sérialisation */
  protected static final byte VERS_SER_RESPS = Byte.MIN_VALUE;

  /**
   * Champ de stamp, créé à la demande
   */
  protected IValueStamp fStamp;

  /**
   * Utilitaire pour mettre à jour une liste de resps avec des resps à ajouter et a supprimer
   */
  public static ArrayList<String> updateRespList(String[] pOldResps, String[] pRespToAdd, String[] pRespToRemove) {
    // pOldResps must be non-null. Additions skip values already present, and removals run after
    // additions, so a value in both extra arrays ends up absent. Example: old {a,b}, add {b,c},
    // remove {a} gives {b,c}.
    ArrayList<String> vNewResps = new ArrayList<>(pOldResps.length + (pRespToAdd != null ? pRespToAdd.length : 0));
    for (String vResp : pOldResps) {
      vNewResps.add(vResp);
    }
    if (pRespToAdd != null) {
      for (String vNewResp : pRespToAdd) {
        if (vNewResps.indexOf(vNewResp) < 0) {
          vNewResps.add(vNewResp);
        }
      }
    }
    if (pRespToRemove != null) {
      for (String vResp : pRespToRemove) {
        vNewResps.remove(vResp);
      }
    }
    return vNewResps;
  }


  // Pour le new
  public ValueResps() {}

  public ValueResps(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  public ValueResps(Map<?, ?> pValue, IValueOwnerAware pOwner) {
    super(pValue, pOwner);
  }

  // Pour la lecture depuis un flux
  public ValueResps(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return WspOdbTypes.RESPS;
  }

  public IValueStamp getStamp() {
    // Unmarshalling first loads any stamp stored in the stream, so a fresh stamp is created only
    // when none was persisted.
    unmarshall();
    if (fStamp == null) {
      fStamp = new ValueStamp(this);
    }
    return fStamp;
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Si suppression d'une valeur, on unmarshall avant de propager.
    if (pRemovedValue) {
      // Removing a value forces the content to load before the event is passed on.
      unmarshall();
    }
    if (fStamp != null) {
      fStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (pForceUnmarshall) {
      unmarshall();
    }
    // Mise à jour du touch stamp si modifié, sinon transmission au stamp.
    if (pEvent == "updateTouchStamp") {
      // The touch stamp changes only when the dictionary is dirty, creating the stamp if needed;
      // other events reach the stamp only if one already exists.
      if (isDirty()) {
        Long vNewTS = (Long) pParams;
        getStamp().setTouchStamp(vNewTS);
      }
    } else if (fStamp != null) {
      fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The stamp is visited only when the dictionary itself asked to go on; a stopVisiting from the
    // stamp ends the whole visit.
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (fStamp != null && fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;

      }
    }
    return vResult.returnResult();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Map<String, ValueRespInvUser>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    ValueResps vFrom = (ValueResps) pFromValue;

    // Si move, on doit obligatoirement move la stamp
    if (pObjective == IValue.CopyObjective.forMove && vFrom.fStamp != null) {
      if (fStamp == null) {
        fStamp = (IValueStamp) vFrom.fStamp.copy(this, pObjective);
      } else {
        fStamp.copyFrom(vFrom.fStamp, pObjective);
      }
    }

    return (RET) this;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; any other pojo cannot be converted into this dictionary.
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    pReader.skipByte(); // La vers

    // The stamp may be absent, matching addAsValueOrNull on the write side.
    fStamp = (IValueStamp) pReader.getAsValueOrNull();

    int vSize = pReader.getAsIntDynLength();
    createUnderlying(vSize);
    // Entries read inside the loop get this dictionary as their owner until popOwner.
    pReader.pushOwner(this);
    for (int i = 0; i < vSize; i++) {
      ((Map) fPojo).put(pReader.getAsString(), (ValueRespInvUser) pReader.getAsValue());
    }
    pReader.popOwner();
    ((IRecordableMap) fPojo).startRecording();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Field order here must match readFromStream exactly: version byte, nullable stamp, count,
    // then key/value pairs.
    pWriter.startValue(getStruct(), 2097151);

    pWriter.addAsByte(VERS_SER_RESPS);
    pWriter.addAsValueOrNull(fStamp);

    // On sérialise les entrées
    pWriter.addAsIntDynLength(getUnderlying().size());
    for (Map.Entry<String, ValueRespInvUser> vEntry : (Set<Map.Entry<String, ValueRespInvUser>>) ((Map) getUnderlying()).entrySet()) {
      pWriter.addAsString(vEntry.getKey());
      vEntry.getValue().writeValue(pWriter);
    }
    pWriter.endValue(getStruct());
  }

  //
  // Gestion de InvolvedUser
  //

  /** Le stateless propriétaire sans lequel on ne peut pas sauvegarder */
  protected StatelessSrcNodeId fStateless = null;

  public ValueResps initPublicResps(StatelessSrcNodeId pStatelessSrcNodeId) {
    fStateless = pStatelessSrcNodeId;
    return this;
  }

  @Override
  public Collection<IInvolvedUser> getInvolvedUsers() {
    unmarshall();
    // Each entry gets its account from the map key, because that account is not read back from the
    // stream.
    for (Map.Entry<String, ValueRespInvUser> vEntry : entrySet()) {
      vEntry.getValue().initPublicInvUser(vEntry.getKey(), fStateless);
    }
    return (Collection<IInvolvedUser>) (Collection) values();
  }

  @Override
  public IInvolvedUser getInvolvedUser(String pAccount) {
    unmarshall();
    ValueRespInvUser vRes = get(pAccount);
    if (vRes == null) {
      return null;
    } else {
      vRes.initPublicInvUser(pAccount, fStateless);
      return vRes;
    }

  }

  @Override
  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove) {
    unmarshall();
    ValueRespInvUser vInvUser = get(pUser.getAccount());
    if (vInvUser != null) {
      // Un involved existe déjà, on le met à jour
      String[] vOldResps = vInvUser.getLinkProperties().getPojo();
      ArrayList<String> vNewResps = updateRespList(vOldResps, pRespToAdd, pRespToRemove);
      if (vNewResps.size() > 0) {
        // On change les resps, la modification sera persistée par le save ci-dessous du stateless
        vInvUser.setLinkProperties(new ValueArrayString(vNewResps.toArray(new String[vNewResps.size()])));
      } else {
        // Plus de resp, on delete l'entry !
        remove(pUser.getAccount());
      }
      fStateless.saveExtensions(false);
    } else if (pRespToAdd != null && pRespToAdd.length > 0) {
      // Nous créons un nouveau InvolvedUser
      vInvUser = WspOdbTypes.LINK_INVUSER.toValue(pUser.getAdapted(IOdbUserAdapter.class).getRid(), this);
      vInvUser.setLinkProperties(new ValueArrayString(pRespToAdd));
      put(pUser.getAccount(), vInvUser);
      fStateless.saveExtensions(false);
    }
  }

  @Override
  public void removeInvolvedUser(String pAccountUser) {
    remove(pAccountUser);
    // Saves whether or not an entry existed for that account.
    fStateless.saveExtensions(false);
  }
}
