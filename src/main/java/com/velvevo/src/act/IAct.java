package com.velvevo.src.act;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;

import java.util.Collection;

/**
 * Activité (tâche, annotation...) portant sur des contenus et impliquant des utilisateurs.
 */
public interface IAct extends IRespAspect {

  public static final ISrcAspectDef<IAct> TYPE = new SrcAspectDef<IAct>(IAct.class, SrcAspectDef.FLAG_READ_META | SrcAspectDef.FLAG_WRITE_META);

  public static final String DATAKEY_ID = FieldsCollectorBuilder.declareDataKey("actId");
  public static final String DATAKEY_TITLE = FieldsCollectorBuilder.declareDataKey("actTitle");
  public static final String DATAKEY_STAGE = FieldsCollectorBuilder.declareDataKey("actStage");
  /** Une activité est son propre aspect de responsabilité : même clé que SrcFeatureResponsibility. */
  public static final String DATAKEY_INVOLVED_USERS = SrcFeatureResponsibility.DATAKEY_INVOLVED_USERS;
  public static final String DATAKEY_TOUCHED_CONTENTS = FieldsCollectorBuilder.declareDataKey("actTouchedContents");

  /** Étape d'une activité. */
  public static enum ActStage {
    /** À venir. */
    forthcoming,
    /** En cours. */
    pending,
    /** Terminée. */
    completed
  }

  public Object getActId();

  public String getActTitle();

  public void setActTitle(String pTitle);

  public ActStage getActStage();

  public void setActStage(ActStage pStage);

  /** Date servant à trier les activités. */
  public long getActSortingDt();

  public Collection<IActTouchedContent> getActTouchedContents();

  public IActTouchedContent getActTouchedContent(String pContentId);

  public void putActTouchedContent(ISrcContent pContent);

  public void removeActTouchedContent(String pContentId);

}
