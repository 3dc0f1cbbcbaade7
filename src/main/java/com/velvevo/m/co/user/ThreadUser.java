/*
 * Holds the current user per thread; threads created afterwards start with the creating thread's
 * user.
 */
package com.velvevo.m.co.user;

public class ThreadUser {
  protected static InheritableThreadLocal fUser = new InheritableThreadLocal();

  public static void setUser(IWUser pUser) {
    fUser.set(pUser);
  }
  
  public static IWUser getUser(){
    return (IWUser)fUser.get();
  }
  
}
