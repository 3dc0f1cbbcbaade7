/*
 * A link value whose link properties hold an array of responsibility strings for one user, written
 * with a leading version byte ahead of the inherited link data. The account and owning stateless
 * are not part of the stored value: initPublicInvUser injects them before the entry is exposed as
 * an involved user. SWITCH_LINKED_MGR handles re-pointing the link to another user record. It
 * removes the old entry from the owning ValueResps and merges its responsibilities into the new
 * user's entry, creating that entry if needed.
 */
package eu.velvevo.wspodb.struct.lib.resp;

import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ISwitchLinkedManager;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;
import eu.velvevo.wspodb.auth.IValueUser;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;

import java.util.ArrayList;
import java.util.List;

public class ValueRespInvUser extends ValueLinkProps<ValueArrayString> implements IInvolvedUser {

  /** Gestion de la version clé de sérialisation */
  protected static final byte VERS_SER_INVUSR = -128;

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Reads back the version byte that writeLink puts before the inherited link data; its value is
    // not checked, so the read and write orders must stay in step.
    pReader.skipByte(); // La vers
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    pWriter.addAsByte(VERS_SER_INVUSR);
    super.writeLink(pWriter);
  }

  public static final ISwitchLinkedManager SWITCH_LINKED_MGR = new ISwitchLinkedManager() {

    @SuppressWarnings("unchecked")
    @Override
    public void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions) {
      // The link value is cast to this class and its owner to ValueResps, so the manager only fits
      // links whose value sits inside a ValueResps.
      ValueRespInvUser vOldInvolvedUser = (ValueRespInvUser) pLink.getLinkValueInLinker();
      // Captured before the entry is removed so the responsibilities can be carried over to the
      // new user.
      ValueArrayString vOldResps = vOldInvolvedUser.getLinkProperties();

      ValueResps vResps = (ValueResps) vOldInvolvedUser.getOwner();
      // Cette opération va demander la suppression du linked ==> demande de switch.
      vResps.onOwnedValueEvent("removeThisValue", vOldInvolvedUser, null);

      IValueUser vNewUser = (IValueUser) pNewLinked.getValue();
      ValueRespInvUser vNewInvUser = vResps.get(vNewUser.getAccount());
      if (vNewInvUser == null) {
        // Création d'un nouveau InvolvedUser, avec les mêmes resps
        vNewInvUser = WspOdbTypes.LINK_INVUSER.toValue(pNewLinked, vResps);
        // The copy is given the new entry as its owner, so the old and new entries do not share
        // one array value.
        vNewInvUser.setLinkProperties(vOldResps.copy(vNewInvUser, IValue.CopyObjective.forDuplicate));
        vResps.put(vNewUser.getAccount(), vNewInvUser);
      } else {
        // Le involved user existe déjà, on vérifie si l'on a pas besoin d'ajouter quelques resps
        String[] vCurrentResps = vNewInvUser.getLinkProperties().getPojo();
        // The list is built lazily, only once a missing responsibility is found, so the properties
        // are rewritten only when something changes. Example: current {a,b}, old {b,c} gives
        // {a,b,c}.
        List<String> vNewResps = null;
        for (String vResp : vOldResps.getPojo()) {
          if (ArrayUtils.indexOf(vCurrentResps, vResp) < 0) {
            if (vNewResps == null) {
              vNewResps = new ArrayList<>(vCurrentResps.length);
              for (String vR : vCurrentResps) {
                vNewResps.add(vR);
              }
            }
            vNewResps.add(vResp);
          }
        }
        if (vNewResps != null) {
          vNewInvUser.setLinkProperties(new ValueArrayString(vNewResps.toArray(new String[vNewResps.size()])));
        }
      }
      // On demande la sauvegarde du record principal de l'ancien involved user.
      pRecordsToUpdate.addRecord(vOldInvolvedUser.getMainRecord(), BufferRecordsToUpdate.RecordOperation.save);
    }
  };

  /**
   * Both fields stay null until initPublicInvUser runs; setUserResponsibilities dereferences
   * fStateless, and getInvolvedAccount and writeJson report fAccount.
   */
  protected String fAccount;
  protected StatelessSrcNodeId fStateless;

  @Override
  public String getInvolvedAccount() {
    return fAccount;
  }

  @Override
  public String[] getUserResponsibilities() {
    ValueArrayString vResps = getLinkProperties();
    // When no link properties are set, the shared REPONSABILITIES_NONE value is returned instead
    // of null.
    return vResps != null ? vResps.getPojo() : IInvolvedUser.REPONSABILITIES_NONE;
  }

  @Override
  public void setUserResponsibilities(String... pResp) {
    // A null or empty argument removes the whole entry through the aspect rather than storing an
    // empty array.
    if (pResp == null || pResp.length == 0) {
      fStateless.getAspect(IRespAspect.TYPE).removeInvolvedUser(fAccount);
    } else {
      // On met à jour les resps
      setLinkProperties(new ValueArrayString(pResp));
      // Pour enregistrer, on passe par le stateless
      fStateless.saveExtensions(false);
    }
  }

  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("usr").valString(fAccount);
    ValueArrayString vResps = getLinkProperties();
    // The "resp" key is left out entirely when there are no link properties.
    if (vResps != null) {
      pJson.key("resp").valArray(vResps.getPojo());
    }
    pJson.endObject();
  }

  /**
   * Returns this so ValueResps can inject the map key and stateless and hand the entry straight
   * out.
   */
  public ValueRespInvUser initPublicInvUser(String pAccount, StatelessSrcNodeId pStateless) {
    fAccount = pAccount;
    fStateless = pStateless;
    return this;
  }
}
