/*
 * Variant of UserOdb whose only difference is that it reports itself as anonymous.
 */
package eu.velvevo.userodb;

public class UserOdbAnonymous extends UserOdb {

  protected UserOdbAnonymous(UserOdbMgr pUserMgr, UserOdbMgr.UsrInMem pUserInMem) {
    super(pUserMgr, pUserInMem);
  }
  
  @Override
  public boolean isAnonymous() {
    return true;
  }
  
  
}
