package eu.velvevo.userodb.config;

import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableCollection;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.StructLink;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;

/**
 * Holds the struct ids of the user database types; the ids -1 to -4 are written with each stored
 * value, so changing one makes existing records unreadable as that type.
 */
public class UserOdbTypes {

  /**
   * Struct de l'objet métier ValueUser servant à gérer les utilisateur dans la base de données.
   */
  public static final Struct<ValueUser> USER = new Struct<ValueUser>(new ExtendedStructId(-1), ValueUser.class);
  
  /**
   * Struct de l'objet métier ValueGroup servant à gérer un groupe d'utilisateur dans la base de données.
   */
  public static final Struct<ValueGroup> GROUP = new Struct<ValueGroup>(new ExtendedStructId(-2), ValueGroup.class);
  
  /**
   * Liens inverses vers les membres d'un groupe, stockés sous forme de collection pouvant grossir dans la base.
   */
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_USER_ISMEMBER = new StructBigableCollection<>(new ExtendedStructId(-3), ValueRevLinksMUBsp.class)
                                                                                                  .setThresholdInline(64, 32)  // Pour les paramètres de structBigable
                                                                                                  .setStructTree(TypesTree.TREE_REVLINKS, 1024, 256); // Pour les paramètres de l'arbre
 
  /**
   * Objet lien entre un utilisateur et son groupe.
   */
  public static final IStructLink<ValueLinkProps<ValueString>> LINK_USER_ISMEMBER = new StructLink<>(new ExtendedStructId(-4), ValueLinkProps.class)
                                                                                          .setBidirLink(REVLINKS_USER_ISMEMBER, IValueLink.OnLinkedDeletion.removeLinkValue); // Retire le lien si le groupe est supprimé

  
  /**
   * Force le chargement de la classe et donc l'initialisation des structs.
   */
  public static void init() {
    // Ne fait rien.
  }

}
