/*
 * A link node with no content: child lookups give ISrcNodeLnk.NULL, streams and child lists are
 * null, sizes and dates are 0, status is -1, and create and remove report false. Its parent and
 * name setters ignore their argument, so its URI stays the "" built by the base constructor when
 * no parent is set.
 */
package com.velvevo.src.helpers.lnk;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeLnkNull extends SrcNodeLnkBase {

   public SrcNodeLnkNull() {}

   @Override
   protected ISrcNodeLnk findChild(final String pChildName) {
      // Keeps path resolution that passes through this node on NULL for every later segment.
      return ISrcNodeLnk.NULL;
   }

   @Override
   protected String getOriginalContentName() {
      return "";
   }

   @Override
   public ISrcNodeLnk setNodeLnkParent(final ISrcNodeLnk pParent) {
      return this;
   }

   @Override
   public ISrcNodeLnk overideContentName(final String pName) {
      return this;
   }

   @Override
   public InputStream newInputStream(final boolean pEnsureBuffered) throws Exception {
      return null;
   }

   @Override
   public long getTreeLastModif() {
      return 0;
   }

   @Override
   public long getContentSize() {
      return 0;
   }

   @Override
   public int getContentStatus() {
      return -1;
   }

   @Override
   public List listChildrenNames(final List pListToAppend, final int pStatusChilds) {
      return null;
   }

   @Override
   public OutputStream newOutputStream(final boolean pEnsureBuffered) throws Exception {
      return null;
   }

   @Override
   public boolean createAsFile(final Object... pOptions) throws Exception {
      return false;
   }

   @Override
   public boolean createAsFolder(final Object... pOptions) throws Exception {
      return false;
   }

   @Override
   public boolean removeSrc() throws Exception {
      return false;
   }
}
