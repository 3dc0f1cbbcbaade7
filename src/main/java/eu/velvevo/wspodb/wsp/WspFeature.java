package eu.velvevo.wspodb.wsp;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.wspodb.struct.lib.ValueWsp;

import java.util.Map;

/**
 * Propriétés booléennes d'un wsp (wsp public, items externes, sources dans l'air). Chacune est résolue
 * ainsi : la configuration ({@link EWspFeatureConfig}) déclarée par le type du wsp (wspDefProp du même
 * nom, copiée dans ValueWsp.getWspPropsFromWspMeta()), à défaut la préférence du même nom des points
 * d'extension, à défaut falseByDefault ; une config always* fixe la valeur, une config *ByDefault donne la
 * valeur par défaut que l'utilisateur peut changer (ValueWsp.getWspPropsFromUser()).
 */
public enum WspFeature {

  /**
   * getName returns the constant name, which is also the key in the wsp properties, the options
   * map and the preferences. Renaming a constant therefore changes all of these keys.
   */
  publicWsp, extIt, airIt;

  /** @return le nom de la propriété (attribut des propriétés du wsp, clé des paramètres). */
  public String getName() {
    return name();
  }

  /**
   * @return la config lue dans une valeur de wspDefProp ou de préférence : un nom de {@link EWspFeatureConfig},
   *         "true" (alwaysTrue) ou "false" (alwaysFalse) ; null si absente ou inconnue.
   */
  protected static EWspFeatureConfig parseConfig(Object pValue) {
    if (pValue == null) return null;
    if (pValue instanceof EWspFeatureConfig) return (EWspFeatureConfig) pValue;
    // A Boolean maps to an always* config, so the user choice is then never consulted.
    if (pValue instanceof Boolean) return ((Boolean) pValue) ? EWspFeatureConfig.alwaysTrue : EWspFeatureConfig.alwaysFalse;
    // The value is trimmed, but names are compared case-sensitively. "True" or "AlwaysTrue" are
    // therefore unknown and give null.
    String vValue = pValue.toString().trim();
    if (vValue.equals("true")) return EWspFeatureConfig.alwaysTrue;
    if (vValue.equals("false")) return EWspFeatureConfig.alwaysFalse;
    for (EWspFeatureConfig vConfig : EWspFeatureConfig.values()) {
      if (vConfig.name().equals(vValue)) return vConfig;
    }
    return null;
  }

  /**
   * Enregistre dans le wsp la config déclarée par son type (retirée si le type n'en déclare pas).
   */
  public void writeWspMetaProp2ValueWsp(Map<String, Object> pWspMetaProps, ValueWsp pWsp) {
    EWspFeatureConfig vConfig = pWspMetaProps != null ? parseConfig(pWspMetaProps.get(getName())) : null;
    if (vConfig != null) {
      // The config is stored as the byte from toByteValue. resolveWspFeature reads it back with
      // fromByteValue, so the two must stay inverse.
      pWsp.getOrCreateWspPropsFromWspMeta().putPojo(getName(), EWspFeatureConfig.toByteValue(vConfig));
    } else {
      ValueDictionary<IValue<?>> vProps = pWsp.getWspPropsFromWspMeta();
      if (vProps != null) vProps.remove(getName());
    }
  }

  /**
   * Enregistre le choix de l'utilisateur s'il figure dans les paramètres (Boolean ou "true"/"false").
   */
  public void writeUserProps2ValueWsp(Map<String, Object> pOptions, ValueWsp pWsp) {
    Object vValue = pOptions != null ? pOptions.get(getName()) : null;
    if (vValue == null) return;
    // Boolean.parseBoolean ignores case, and any other text, such as "yes", is stored as false.
    boolean vBool = vValue instanceof Boolean ? ((Boolean) vValue).booleanValue() : Boolean.parseBoolean(vValue.toString().trim());
    pWsp.getOrCreateWspPropsFromUser().putPojo(getName(), Boolean.valueOf(vBool));
  }

  /**
   * @return la valeur de la propriété pour ce wsp.
   */
  public boolean resolveWspFeature(ExtPoints pExtPoints, ValueWsp pWsp) {
    EWspFeatureConfig vConfig = null;
    if (pWsp != null && pWsp.getWspPropsFromWspMeta() != null) {
      Object vByte = pWsp.getWspPropsFromWspMeta().getPojo(getName());
      // A stored value that is not a Number is ignored, and resolution falls back to the
      // preference.
      if (vByte instanceof Number) vConfig = EWspFeatureConfig.fromByteValue(((Number) vByte).byteValue());
    }
    if (vConfig == null && pExtPoints != null) vConfig = parseConfig(pExtPoints.getPref(getName(), null));
    if (vConfig == null) vConfig = EWspFeatureConfig.falseByDefault;
    switch (vConfig) {
      case alwaysTrue:
        return true;
      case alwaysFalse:
        return false;
      default:
        // The user choice is read only for the *ByDefault configs, including the falseByDefault
        // fallback. Example: with trueByDefault and no user value, the result is true.
        Object vUser = (pWsp != null && pWsp.getWspPropsFromUser() != null) ? pWsp.getWspPropsFromUser().getPojo(getName()) : null;
        if (vUser instanceof Boolean) return ((Boolean) vUser).booleanValue();
        return vConfig == EWspFeatureConfig.trueByDefault;
    }
  }
}
