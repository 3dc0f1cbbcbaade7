/*
 * Holds the properties of one WebDAV resource and derives its full path and display name on
 * demand. The path is the URL root followed by the URI inside that root; it is computed on first
 * read and cached until either part is set again. Unless a display name is set explicitly, it is
 * taken from the last segment of the path and then kept.
 */
package com.velvevo.m.co.dialog.webdav;

import java.util.Date;

public class HWebdavResource implements IHWebdavResource
{
   protected String fResourceType = null;
   protected String fPath = null;
   protected String fUrlRoot = null;
   protected String fUriInRoot = null;
   protected Date fModifDate = null;
   /**
    * -1 means the length is not known.
    */
   protected int fContentLength = -1;
   protected String fContentType = null;
   protected Date fCreationDate = null;
   protected String fDisplayName = null;

   public int hGetContentLength()
   {
      return fContentLength;
   }

   public String hGetContentType()
   {
      return fContentType;
   }

   public String hGetResourceType()
   {
      return fResourceType;
   }

   public Date hGetCreationDate()
   {
      return fCreationDate;
   }

   public String hGetDisplayName()
   {
      if (fDisplayName == null)
         hConstructDisplayNameFromPath();
      return fDisplayName;
   }

   public Date hGetModifDate()
   {
      return fModifDate;
   }

   public String hGetPath()
   {
      // Builds the path lazily by concatenation, so both the root and the URI must be set before
      // the first read.
      if (fPath == null)
         fPath = fUrlRoot.concat(fUriInRoot);
      return fPath;
   }

   public String hGetUrlRoot()
   {
      return fUrlRoot;
   }

   public String hGetUriInRoot()
   {
      return fUriInRoot;
   }

   public void hSetContentLength(int contentLength)
   {
      fContentLength = contentLength;
   }

   public void hSetContentType(String contentType)
   {
      fContentType = contentType;
   }

   public void hSetCreationDate(Date creationDate)
   {
      fCreationDate = creationDate;
   }

   public void hSetDisplayName(String displayName)
   {
      fDisplayName = displayName;
   }

   public void hConstructDisplayNameFromPath()
   {
      if (hGetPath() != null)
      {
         // With a trailing slash, the search for the previous slash starts before the last
         // character. "/dav/docs/" has length 10 and lastIndexOf('/', 8) is 4, so the name is
         // substring(5, 9), "docs". Without a trailing slash, "/dav/a.txt" gives "a.txt".
         if (fPath.endsWith("/"))
            fDisplayName = fPath.substring( fPath.lastIndexOf('/', fPath.length() - 2) + 1, fPath.length() - 1);
         else
            fDisplayName = fPath.substring( fPath.lastIndexOf('/') + 1);
      }
   }

   public void hSetModifDate(Date modifDate)
   {
      fModifDate = modifDate;
   }

   public void hSetUriInRoot(String pUri)
   {
      // Clears the cached path so the next hGetPath rebuilds it; a display name already built is
      // not cleared.
      fPath = null;
      fUriInRoot = pUri;
   }

   public void hSetUrlRoot(String pUrlRoot)
   {
      fPath = null;
      fUrlRoot = pUrlRoot;
   }

   public void hSetResourceType(String resourceType)
   {
      fResourceType = resourceType;
   }
}
