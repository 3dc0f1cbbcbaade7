/*
 * Shared base for the XML loaders of URL-bound schemes: a subclass creates its scheme in fAuth,
 * then calls xSetUrlPattern to fill the scheme's URL pattern, and the caller reads the result
 * through getLoadedObject, which is null until then.
 */
package eu.velvevo.wsp.service.download.auth;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public abstract class AuthSchemeLoaderBase extends FragmentSaxHandlerBase implements IObjectLoader<IAuthScheme> {

  public static final String TAG_AUTHSCHEME_ATT_URLPATTERN = "urlPattern";
  
  protected AuthSchemeBase fAuth = null;
  
  @Override
  public IAuthScheme getLoadedObject() {
    return fAuth;
  }
  
  /**
   * fAuth must already be set; the regex is compiled as given, so bad syntax throws
   * PatternSyntaxException.
   */
  protected void xSetUrlPattern(Attributes pAttributes) {
    String vUrlPattern = pAttributes.getValue(TAG_AUTHSCHEME_ATT_URLPATTERN);
    if(vUrlPattern == null) {
      throw new ScException("The attribute '"+TAG_AUTHSCHEME_ATT_URLPATTERN+"' is mandatory");
    }
    fAuth.fUrlPattern = Pattern.compile(vUrlPattern);
  }

}
