/*
 * Contract for one attribute of an item, identified by name and space and typed by one of the TYPE
 * constants. Values are read and written as a string, a date or a number. Reference-style
 * attributes also carry a target code, a space, a version and parameters. Each attribute keeps its
 * own problems and can write itself to XML.
 */
package com.velvevo.m.bdp.item;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.Date;
import java.util.Iterator;

public interface IHAttr {
   
   public static final String TYPE_STRING     = "String";
   public static final String TYPE_TEXT       = "Text";
   public static final String TYPE_LIST_STRING= "ListString";
   public static final String TYPE_DATE       = "Date";
   public static final String TYPE_NUMBER     = "Number";
   public static final String TYPE_XML        = "Xml";
   public static final String TYPE_REF        = "Ref";
   public static final String TYPE_LINK       = "Link";
   
   public String hGetName();
   public String hGetSpace();
   public String hGetTypeAttr();
   
   public String hGetStringValue() throws Exception;
   public Date hGetDateValue() throws Exception;
   public double hGetDoubleValue() throws Exception;

   public String hGetCodeItemRel() throws Exception;
   public String hGetSpaceItemRel() throws Exception;
   /**
    * Only a getter exists for the referenced version; no setter for it is declared.
    */
   public String hGetVersionItemRef() throws Exception;
   public String hGetParamsRel() throws Exception;
   
   public Iterator hGetProblems() throws Exception;
   
   /**
    * Both add methods take a problem type, code and message and return the IHProblem they create.
    */
   public IHProblem hAddError(String pType, String pCode, String pMsg) throws Exception;
   
   public IHProblem hAddWarning(String pType, String pCode, String pMsg) throws Exception;
   
   public void hSetStringValue(String v) throws Exception;
   public void hSetDateValue(Date v) throws Exception;
   public void hSetDoubleValue(double v) throws Exception;

   public void hSetCodeItemRel(String v) throws Exception;
   public void hSetSpaceItemRel(String v) throws Exception;
   public void hSetParamsRel(String pParams) throws Exception;

   /**
    * Writes through the framework's IHXmlWriter, unlike IHItem.hWriteItem, which takes a plain
    * Writer.
    */
   public void hWriteXml(IHXmlWriter pXmlWriter) throws Exception;
   
}
