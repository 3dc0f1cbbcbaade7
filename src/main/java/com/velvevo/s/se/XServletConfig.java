/*
 * Gives a servlet its HServletContext and a map of init parameters, which starts empty;
 * XRegisteredServlet hands one to the servlet's init.
 */
package com.velvevo.s.se;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class XServletConfig implements ServletConfig {
  
	protected HServletContext fServletContext = null;
	
	protected Map fInitParams = new HashMap();
	
	public XServletConfig(HServletContext pServletContext) {
		fServletContext = pServletContext;
	}
	
  @Override
  public ServletContext getServletContext() {
    return fServletContext;
  }
  
  @Override
  public String getInitParameter(String pKey) {
    // Unknown keys give null; each stored value must be a String or the cast fails.
    return (String) fInitParams.get(pKey);
  }
  
  public Enumeration getInitParameterNames() {
    return Collections.enumeration(fInitParams.keySet());
  }

  public String getServletName() {
    return null;
  }
}
