package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IValueExtendable;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Lien d'une source "dans l'air" (détachée de l'arbre de son wsp) vers la racine de son wsp
 * (extension {@link WspOdbTypes#LINK_AIR_WSP}). Le lien est nommé par le scId de la source qui le porte :
 * c'est la clé de la source dans les liens inverses {@link WspOdbTypes#REVLINKS_AIR_WSP} du wsp. Ce nom n'est
 * pas stocké, il est lu dans l'extension SCID du propriétaire.
 */
public class ValueLinkAirWsp extends ValueLinkTiny implements ILinkNamedAdapter {

  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Answering this adapter with itself lets callers get the link name from the owner's scId.
    if (pInterface == ILinkNamedAdapter.class) return (I) this;
    return super.getAdapted(pInterface);
  }

  /**
   * @return le scId de la source portant ce lien, null sans propriétaire ou si elle n'a pas encore de scId.
   */
  @Override
  public String getLinkName() {
    // An owner that is null or not extendable gives a null name.
    if (fOwner instanceof IValueExtendable) {
      ValueScId vScId = ((IValueExtendable<?>) fOwner).getExtension(WspOdbTypes.SCID);
      if (vScId != null) return vScId.getScId();
    }
    return null;
  }
}
