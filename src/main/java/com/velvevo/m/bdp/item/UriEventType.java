package com.velvevo.m.bdp.item;

public class UriEventType {
  /**
   * Result of comparing a newer event with an older one on the same item. override means the newer
   * replaces the older. isOverriden means the older already covers the newer. isIndependent means
   * both are kept.
   */
  public static enum OverrideRule {
    override
    ,isOverriden
    ,isIndependent
  }

  /**
   * Meta event. Types are compared by identity, so two instances built with the same string do not
   * override each other. A pending update or remove absorbs a newer meta. A status event is
   * independent of it.
   */
  public static class UriEventTypeMeta extends UriEventType {
    public UriEventTypeMeta(String pEvt) {
      super(pEvt);
    }

    @Override
    public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
      if(pOlder == this) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_UPDT) return OverrideRule.isOverriden;
      if(pOlder == TYPE_EVENT_RM) return OverrideRule.isOverriden;
      if(pOlder == TYPE_EVENT_ST) return OverrideRule.isIndependent;
      return pOlder.getOverrideRuleFromNewer(this);
    }

    @Override
    protected OverrideRule getOverrideRuleFromNewer(UriEventType pNewer) {
      // An older meta is replaced by a newer update or remove, and is kept alongside anything
      // else.
      if(pNewer == TYPE_EVENT_UPDT) return OverrideRule.override;
      if(pNewer == TYPE_EVENT_RM) return OverrideRule.override;
      return OverrideRule.isIndependent;
    }
  }

  /** L'évenement est une mise à jour */
  public static final UriEventType TYPE_EVENT_UPDT = new UriEventType("u") {
    // An update replaces any older update, status or remove. Other older types decide, so an older
    // meta is overridden too.
    @Override
    public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
      if(pOlder == TYPE_EVENT_UPDT) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_ST) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_RM) return OverrideRule.override;
      return pOlder.getOverrideRuleFromNewer(this);
    }
  };
  /** L'évenement est une supression */
  public static final UriEventType TYPE_EVENT_RM  = new UriEventType("r") {
    @Override
    public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
      if(pOlder == TYPE_EVENT_UPDT) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_ST) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_RM) return OverrideRule.override;
      return pOlder.getOverrideRuleFromNewer(this);
    }
  };
  /** L'évenement est un update de status */
  public static final UriEventType TYPE_EVENT_ST  = new UriEventType("s") {
    // A status replaces an older status but is absorbed by a pending update or remove.
    @Override
    public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
      if(pOlder == TYPE_EVENT_ST) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_UPDT) return OverrideRule.isOverriden;
      if(pOlder == TYPE_EVENT_RM) return OverrideRule.isOverriden;
      return pOlder.getOverrideRuleFromNewer(this);
    }
  };

  protected String fEvt;

  public UriEventType(String pEvt) {
    fEvt = pEvt;
  }

  /**
   * @return la valeur <code>evt</code> à publier dans le flux.
   */
  public String getEvt() {
    return fEvt;
  }

  /**
   * Retourne la règle qui permet de traiter cet event et un event plus ancien dans le même item, ex {@link #TYPE_EVENT_UPDT} et {@link #TYPE_EVENT_UPDT} : il ne faut faire que l'update.
   * @param pOlder un event plus ancien que this.
   */
  public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
    // Default double dispatch: the older type decides through getOverrideRuleFromNewer. A rule can
    // therefore be written on either side. It does not loop, because getOverrideRuleFromNewer
    // never calls back.
    return pOlder.getOverrideRuleFromNewer(this);
  }

  /**
   * Retourne la règle qui permet de traiter cet event et un event plus récent.
   * @param pNewer un event plus récent que this.
   */
  protected OverrideRule getOverrideRuleFromNewer(UriEventType pNewer) {
    // Unless a subclass says otherwise, events are kept side by side.
    return OverrideRule.isIndependent;
  }



  @Override
  public String toString() {
    return fEvt;
  }
}
