package com.velvevo.s.co.source.fs;

import java.io.File;

/**
 * Un SourceElemFS qui indique s'il est valide au sens du case sous windows. Pour cela on compare le canonicalPath de l'objet au Uri demandé.
 */
public class WSourceElemFsCheckCase extends WSourceElemFs {
  
  String fUri;
  
  public WSourceElemFsCheckCase(WSourceElemFs pRoot, String pUri) {
    super(pRoot, pUri);
    fUri = pUri;
  }
  
  /**
   * Returns 2 for a folder and 1 for a file whose case matches, -2 when the case differs, -1 when
   * absent.
   */
  @Override
  public int hGetStatus() throws Exception {
    if (isDirectory()) return (xCheckCase() ? 2 : -2);
    else if (isFile()) return (xCheckCase() ? 1 : -2);
    else return -1;
  }
  
  public boolean xCheckCase() throws Exception {
    String vCanonPath = getCanonicalPath();
    int vPos = vCanonPath.length() - 1;
    int vCanC = vCanonPath.charAt(vPos);
    if (vCanC == File.pathSeparatorChar) vCanC = vCanonPath.charAt(--vPos);
    // Compares from the end: a '/' in the URI accepts any character, and every other character
    // must match exactly, case included.
    for (int i = fUri.length() - 1; i >= 0; i--) {
      char vUriC = fUri.charAt(i);
      if (!(vUriC == '/' || vUriC == vCanC)) return false;
      vCanC = vCanonPath.charAt(--vPos);
    }
    return true;
  }
  
}
