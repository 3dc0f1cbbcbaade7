/*
 * Tests whether a word occurs in a string as a whole word, bounded by the string's ends or by
 * characters that isWordChar rejects, meaning anything other than letters, digits and underscore.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.awt.font.FontRenderContext;

import javax.xml.transform.TransformerException;

public class ZXPathContainWord extends ZXPath {
	static FontRenderContext sFrc = new FontRenderContext(null,false,false);
	public static boolean isWordChar(char char1) {
		return Character.isLetterOrDigit(char1) || char1 == '_';
	}
	
	Expression fArgString = null;
	Expression fArgWord = null;
  
  public ZXPathContainWord() {
      super();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
      if (argNum == 2)
          return;      
      throw new WrongNumberArgsException("2");     
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
     	fArgString = arg;
      return;
    }
    if (1 == argNum) {
     	fArgWord = arg;
      return;
    }   
    throw new WrongNumberArgsException("2");      
  }

  public XObject xExecute(XPathContext ctx) throws TransformerException {
  	String vString=fArgString.execute(ctx).str();
  	// An empty string never contains a word, even an empty one, because the empty-word check runs
  	// only after this.
  	if (vString==null || vString.length()==0) 
  		return XBoolean.S_FALSE;
  	String vWord=fArgWord.execute(ctx).str();
  	if (vWord==null || vWord.length()==0) 
  		return XBoolean.S_TRUE;
  	int vIdx=vString.indexOf(vWord);
  	int vEnd;
  	// Example: in string "foo_bar bar" with word "bar", the match at 4 follows '_' and fails. The
  	// search resumes at 7 and finds 8, preceded by a space and ending at length 11, so the result
  	// is true.
  	while (vIdx>=0) {
  		vEnd=vIdx+vWord.length();
  		if (
  				(vIdx==0 || !isWordChar(vString.charAt(vIdx-1))) &&
  				(vEnd==vString.length() || !isWordChar(vString.charAt(vEnd)))
  				){
  			return XBoolean.S_TRUE;
  		} 
  		vIdx=vString.indexOf(vWord, vEnd);
  	}
  	return XBoolean.S_FALSE;
  }

}
