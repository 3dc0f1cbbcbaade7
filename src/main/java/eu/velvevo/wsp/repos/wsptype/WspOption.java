package eu.velvevo.wsp.repos.wsptype;

/**
 * Option d'un type d'atelier : un type complémentaire (élément wspOption) rattaché à un {@link WspType}.
 */
public class WspOption extends WspType {

  public static final String TAG_WSPOPTION = "wspOption";

  public WspOption() {
    // Only the default tag differs from WspType, so writeXml emits wspOption unless the reader set
    // another name.
    fTagName = TAG_WSPOPTION;
  }
}
