/*
 * Read-only contract of one problem: its type, code, message and content, which it can write to
 * XML. TYPE_WARNING and TYPE_ERROR name two type values.
 */
package com.velvevo.m.bdp.item;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public interface IHProblem {
   static public final String TYPE_WARNING      = "Warning";
   static public final String TYPE_ERROR        = "Error";
   

   
   public String hGetType();
   public String hGetCode();
   public String hGetMessage();
   public String hGetContent();

   public void hWriteXml(IHXmlWriter pXmlWriter)  throws Exception;
}
