package eu.velvevo.wsp.service.download;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.service.download.auth.IAuthScheme;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Service de téléchargement de données.
 * Par défaut pas de dialogue, il faut utiliser :
 * getContent(String pUrl) : Renvoie le contenu binaire
 */
public class SvcDownload extends SvcBase {

  /**
   * Schemes are tried in insertion order, and addAuthScheme keeps each one at most once, compared
   * by equals.
   */
  protected ArrayList<IAuthScheme> fAuthSchemes = new ArrayList<IAuthScheme>();

  @Override
  public ISvcDialog newDialog() {
    // There is no dialog: the service is used only through direct calls such as getContent.
    return null;
  }

  /**
   * Renvoie le contenu de la ressource téléchargée par l'url.
   */
  public InputStream getContent(String pUrl) throws Exception {
    // 1- Préparer l'url (encodée en UTF-8)
    URL vUrl = new URL(HUrl.hEncode(pUrl, "UTF-8"));

    // 2- Préparer la connexion
    URLConnection vConn = vUrl.openConnection();
    // The returned connection is kept because a scheme may replace it with a new one.
    vConn = prepareConnection(vConn);

    // 3- Ouvrir le flux
    return vConn.getInputStream();
  }

  /**
   * Renvoie le nom proposé par le serveur sinon retourne le nom du fichier dans l'url.
   * Note : Fonctionne seulement si l'url est une connexion sur une ressource et pas un service par ex.
   * La requête n'est pas encodée.
   * C'est à l'appelant d'encoder si vous appelez en premier getContent puis celle-ci c'est mieux de passer le paramètre encodé
   *
   * @param pUrl l'url sous forme de chaine.
   * @return le nom du fichier
   */
  public String getFilename(String pUrl) throws Exception {
    // The string is parsed as given, without encoding, so pass an already encoded url to reach the
    // same resource as getContent.
    URL vUrl = new URL(pUrl);
    URLConnection vConn = vUrl.openConnection();

    String vFilename = null;
    // Only HTTP servers are asked for a name; other protocols fall back to the url path.
    if (vConn instanceof HttpURLConnection) {
      HttpURLConnection vHttpConn = (HttpURLConnection) vUrl.openConnection();
      prepareConnection(vHttpConn);
      // HEAD returns headers only, so no body is transferred. The method must be set before
      // getResponseCode sends the request.
      vHttpConn.setRequestMethod("HEAD");

      int vResponseCode = vHttpConn.getResponseCode();

      if (vResponseCode == HttpURLConnection.HTTP_OK) {
        String vDisposition = vHttpConn.getHeaderField("Content-Disposition");

        if (vDisposition != null) {
          int vFileNameIndex = vDisposition.indexOf("filename=");
          // Example: 'attachment; filename="a.pdf"' gives a.pdf, cut from after the opening quote
          // to before the last character. So the name must be quoted and must end the header.
          if (vFileNameIndex > 0) {
            // Nom entre guillemets : on retire le guillemet ouvrant et le fermant
            return vDisposition.substring(vFileNameIndex + "filename=".length() + 1, vDisposition.length() - 1);
          }
        }
      }
    }

    String vPath = vUrl.getPath();
    // Example: "/dir/file.txt" gives "file.txt". A path with no "/" is kept whole, and a path
    // ending in "/" or an empty path gives null.
    vFilename = vPath.substring(vPath.lastIndexOf("/") + 1);
    if (vFilename.isEmpty()) {
      vFilename = null;
    }
    return vFilename;
  }

  public URLConnection prepareConnection(URLConnection pConn) throws Exception {
    for (Iterator<IAuthScheme> vIterator = fAuthSchemes.iterator(); vIterator.hasNext();) {
      IAuthScheme vAuthScheme = vIterator.next();
      // Every matching scheme is applied, in order, each on the connection returned by the
      // previous one.
      if (vAuthScheme.matches(pConn.getURL())) {
        pConn = vAuthScheme.prepareConnection(pConn);
      }
    }
    // This is set after the schemes so that it reaches the connection actually returned.
    pConn.setAllowUserInteraction(false);
    return pConn;
  }

  public void addAuthScheme(IAuthScheme pAuthScheme) {
    if (!fAuthSchemes.contains(pAuthScheme)) {
      fAuthSchemes.add(pAuthScheme);
    }
  }
}
