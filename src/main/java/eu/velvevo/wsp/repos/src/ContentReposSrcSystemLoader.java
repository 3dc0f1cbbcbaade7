/*
 * Builds a ContentReposSrcServer from its XML configuration: the root element creates the server
 * and binds it to the loader's owner, and the text of codeServiceRepos becomes its repository
 * service code.
 */
package eu.velvevo.wsp.repos.src;

import com.velvevo.src.system.SrcSystemLoaderBase;

import org.xml.sax.Attributes;

public class ContentReposSrcSystemLoader extends SrcSystemLoaderBase {

  public static final String TAG_CDSERVICEREPOS = "codeServiceRepos";

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception{
    // The characters saved when this element opened are read here and assigned to the server.
    if(pLocalName == TAG_CDSERVICEREPOS){
      ((ContentReposSrcServer)fCurrentSystem).fCdServiceRepos = getCharacters();
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
    if(isRootElt()){
      fCurrentSystem = new ContentReposSrcServer();
      ((ContentReposSrcServer)fCurrentSystem).setOwner(fOwner);
    }else if(pLocalName == TAG_CDSERVICEREPOS){
      saveCharacters();
    }else{
      // Any other element returns false, which leaves it unhandled by this loader.
      return false;
    }
    return true;
  }

}
