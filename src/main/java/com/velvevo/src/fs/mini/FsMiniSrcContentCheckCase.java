package com.velvevo.src.fs.mini;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.File;

/**
 * Adds a check that the letter case on disk matches the logical uri, which a plain File check
 * cannot see on case-insensitive file systems.
 */
public class FsMiniSrcContentCheckCase extends FsMiniSrcContent {

  /**
   * On by default only where os.name starts with "windows", ignoring case.
   */
  public static final boolean DEFAULT_CHECK_CASE = System.getProperty("os.name").regionMatches(true, 0, "windows", 0, 7);
 
  protected String fUri = null;
  
  public static boolean sCheckCase = DEFAULT_CHECK_CASE;

  /**
   * Prend en argument le chemin canonique retourné par getCanonicalPath() et l'uri du contenu et dit s'ils "matchent".
   * Le match n'est valide que si on trouve une exacte correspondance caractere par caractere entre les deux strings
   * (un '/' de l'uri correspond a n'importe quel caractere).
   */
  public static boolean checkCase(String pCanonicalPath, String pLogicalUri) {
    // Walks both strings from the end, so only the tail of the canonical path covered by the uri
    // is compared. For example, uri "docs/Img" matches a path ending "docs\Img" but not one ending
    // "docs\img".
    int vPos = pCanonicalPath.length() - 1;
    int vCanC = pCanonicalPath.charAt(vPos);
    if (vCanC == File.pathSeparatorChar) {
      --vPos;
      vCanC = pCanonicalPath.charAt(vPos);
    }
    for (int i = pLogicalUri.length() - 1; i >= 0; --i) {
      int vUriC = pLogicalUri.charAt(i);
      if ((vUriC != '/') && (vUriC != vCanC))
        return false;
      --vPos;
      vCanC = pCanonicalPath.charAt(vPos);
    }
    return true;
  }

  protected FsMiniSrcContentCheckCase(String pCanonicalPath) {
    super(pCanonicalPath);
  }
    
  protected FsMiniSrcContentCheckCase(File pRoot, String pUri) {
    super(pRoot , pUri);
    // This uri is what getContentStatus compares against the canonical path.
    fUri = pUri;
  }
  
  protected boolean isCheckCase() {
    return sCheckCase;
  }
  @Override
  public int getContentStatus() {
    try {
      if (isDirectory()) {
        // -2 marks an entry that exists but whose case differs from the uri.
        return isCheckCase() && !checkCase(getCanonicalPath(), fUri) ? -2 : 2;
      } else if (isFile()) {
        return isCheckCase() && !checkCase(getCanonicalPath(), fUri) ? -2 : 1;
      } else {
        return -1;
      }
    } catch (Exception e) {
      // getCanonicalPath may throw IOException, which this signature cannot declare, so it is
      // rethrown unchecked.
      throw TunneledException.wrap(e);
    }
  }
}
