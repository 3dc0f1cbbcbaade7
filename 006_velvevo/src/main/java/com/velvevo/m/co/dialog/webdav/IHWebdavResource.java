/*
 * Read-only view of a WebDAV resource, with the resource-type value that marks a collection and
 * two comparators for sorting listings by display name.
 */
package com.velvevo.m.co.dialog.webdav;

import java.util.Comparator;
import java.util.Date;

public interface IHWebdavResource
{
   public static String TYPE_RESOURCE_COLLECTION = "collection";
   public static String TYPE_RESOURCE_NORMAL = "";
   public static Comparator COMPARATOR_ON_DISPLAYNAME = new Comparator()
   {
      public final int compare(Object pObj1, Object pObj2)
      {
         // Orders by display name, ignoring case; both objects must implement this interface and
         // return a non-null name.
         return ((IHWebdavResource) pObj1).hGetDisplayName().compareToIgnoreCase(((IHWebdavResource) pObj2).hGetDisplayName());
      }
   };
   public static Comparator COMPARATOR_ON_FOLDER_DISPLAYNAME = new Comparator()
   {
      public final int compare(Object pObj1, Object pObj2)
      {
         IHWebdavResource v1 = (IHWebdavResource) pObj1;
         IHWebdavResource v2 = (IHWebdavResource) pObj2;
         // Puts collections before all other resources, then orders by name ignoring case;
         // hGetResourceType must not return null, because equals is called on it.
         boolean v1IsColl = v1.hGetResourceType().equals(TYPE_RESOURCE_COLLECTION);
         boolean v2IsColl = v2.hGetResourceType().equals(TYPE_RESOURCE_COLLECTION);
         if (v1IsColl == v2IsColl)
            return v1.hGetDisplayName().compareToIgnoreCase(v2.hGetDisplayName());
         else
            return v1IsColl ? -1 : 1;
      }
   };
   
   public int hGetContentLength();
   public String hGetContentType();
   public String hGetResourceType();
   public Date hGetCreationDate();
   public String hGetDisplayName();
   public Date hGetModifDate();
   public String hGetPath();
}
