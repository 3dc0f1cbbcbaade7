/*
 * Contract for a full versioned item: its item type, attributes, sub-items with their signatures,
 * and content problems. The item is exchanged as XML. The TAG constants name the elements and
 * attributes of that format, hCreateSaxContentHandler returns a SAX handler for reading it, and
 * hWriteItem writes it out.
 */
package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemtype.IHItemType;

import java.io.Writer;
import java.util.Iterator;

import org.xml.sax.ContentHandler;

public interface IHItem extends IHItemDefVers {
   
   public static final String TAG_ATTRREF = "attrRef";
   public static final String TAG_ATTRLINK = "attrLink";
   public static final String TAG_ATTRSTRING = "attrStr";
   public static final String TAG_ATTRNUM = "attrNum";
   public static final String TAG_ATTRDATE = "attrDate";
   public static final String TAG_ATTRXML = "attrXml";
   public static final String TAG_ATTRTXT = "attrTxt";
   public static final String TAG_ATTRLSTR = "attrLStr";
   public static final String TAG_ATTR_ATT_NAME = "nm";
   public static final String TAG_ATTR_ATT_NAMENS = "ns";
   /**
    * Reference and link attributes use the same attribute names, cdPtd and spPtd, for the pointed
    * code and space; only references add a version name.
    */
   public static final String TAG_ATTRREF_ATT_CODEREF = "cdPtd";
   public static final String TAG_ATTRREF_ATT_CODEREFNS = "spPtd";
   public static final String TAG_ATTRREF_ATT_VERSIONREF = "vrsPtd";
   public static final String TAG_ATTRLINK_ATT_CODELINK = "cdPtd";
   public static final String TAG_ATTRLINK_ATT_CODELINKNS = "spPtd";
   public static final String TAG_ATTRLSTR_STR = "str";
   public static final String TAG_PARAMS = "params";
   public static final String TAG_TITLE = "title";
   public static final String TAG_SIGNATURE = "signature";
   public static final String TAG_SUBITEM = "subItem";
   public static final String TAG_SUBITEM_ID = "id";
   /**
    * Names for the problem part of the XML: separate tags for content problems and for problems, a
    * pb tag for one problem, and typ, cd and msg for its type, code and message.
    */
   public static final String TAG_CONTENTPROBLEMS = "cPbs";
   public static final String TAG_PROBLEMS = "pbs";
   public static final String TAG_PROBLEM = "pb";
   public static final String TAG_PROBLEM_ATT_TYPE = "typ";
   public static final String TAG_PROBLEM_ATT_CODE = "cd";
   public static final String TAG_PROBLEM_ATT_MSG = "msg";
   
   
   
   public IHItemType hGetItemType();
   
   /**
    * Attributes are looked up by space and code; hCountAttrs and hGetAttrs cover all of them.
    */
   public IHAttr hGetAttr (String pSpace, String pCode) throws Exception ;
   public int hCountAttrs() throws Exception ;
   public Iterator hGetAttrs() throws Exception ;
   
   public Iterator hGetAllProblems() throws Exception;
   
   public IHProblem hGetContentProblemByCode (String pCode);
   public Iterator hGetContentProblems() throws Exception;
   
   /**
    * Sub-items are addressed by a string id and each carries a signature; hAddSubItem records the
    * pair and hGetSubItemSgn reads the signature back by id.
    */
   public String hGetSubItemSgn(String pId) throws Exception;
   public Iterator hGetSubItems() throws Exception;
   public int hCountSubItems() throws Exception;
   

   public void hSetItemType(IHItemType pItemType) throws Exception;
   /**
    * Redeclares the setter from HItemDefVers so that code holding only this interface can set the
    * user.
    */
   public void hSetUser(String pUser) throws Exception;
   
   public IHAttr hAddAttr(String pName, String pSpace, String pType) throws Exception;
   public void hAddSubItem(String pId, String pSgn);
   
   public int hRemoveAttr(String pSpace, String pCode) throws Exception;
   
   /**
    * Unlike the attribute-level add methods, these content-level ones declare no checked
    * exception.
    */
   public IHProblem hAddContentError(String pType, String pCode, String pMsg);
   public IHProblem hAddContentWarning(String pType, String pCode, String pMsg);
   
   public void hRemoveContentProblems() throws Exception;
   
   


   /**
    * Returns a SAX ContentHandler for parsing the item's XML form.
    */
   public ContentHandler hCreateSaxContentHandler() ;
   
   public void hWriteItem(Writer pWriter) throws Exception ;
   
}
