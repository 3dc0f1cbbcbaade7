package eu.velvevo.wspodb.stateless.act;

import com.velvevo.src.feature.responsibility.IInvolvedUser;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;

/**
 * Utilisateur impliqué dans une tâche (StatelessSrcAnnot) : le lien de la tâche vers l'utilisateur, dont
 * la référence est le compte et les propriétés les responsabilités.
 */
public class StatelessInvolvedUser implements IInvolvedUser {

  protected ValueLinkAct<ValueArrayString, ?> fValueLinkAct;

  public StatelessInvolvedUser(ValueLinkAct<ValueArrayString, ?> pValueLinkAct) {
    fValueLinkAct = pValueLinkAct;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public String getInvolvedAccount() {
    return fValueLinkAct.getLinkedRefId();
  }

  @Override
  public String[] getUserResponsibilities() {
    ValueArrayString vResps = fValueLinkAct.getLinkProperties();
    // Missing link properties read as REPONSABILITIES_NONE, never as null.
    return vResps != null ? vResps.getPojo() : IInvolvedUser.REPONSABILITIES_NONE;
  }

  /**
   * Met à jour les responsabilités et sauve l'enregistrement de la tâche (l'appelant gère la transaction).
   */
  @Override
  public void setUserResponsibilities(String... pResponsibilities) {
    // Null input is stored as REPONSABILITIES_NONE, so later reads always find properties on the
    // link.
    fValueLinkAct.setLinkProperties(new ValueArrayString(pResponsibilities != null ? pResponsibilities : IInvolvedUser.REPONSABILITIES_NONE));
    fValueLinkAct.getMainRecord().save();
  }

  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("usr").valString(getInvolvedAccount());
    ValueArrayString vResps = fValueLinkAct.getLinkProperties();
    // The "resp" key is left out when the link has no properties, rather than written as
    // REPONSABILITIES_NONE.
    if (vResps != null) {
      pJson.key("resp").valArray(vResps.getPojo());
    }
    pJson.endObject();
  }
}
