package eu.velvevo.modeling.util;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

/**
 * Methods to deal with coordinates of polygons. Polygon coordinates are of the form <code>x0,y0</code>, ...<code>xn,yn</code>.
 */
public class Math {

  public static String coordsMax(String pCoords) {
    return coordsMax(pCoords, ",");
  }

  /**
   * The largest x and the largest y are taken separately and need not come from the same vertex.
   * Example: 10,20,30,5 gives 30.0,20.0.
   */
  public static String coordsMax(String pCoords, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      // split treats pDelim as a regular expression, but the results join it back in literally. A
      // delimiter containing regex metacharacters is therefore not written back the way it was
      // matched. split also drops trailing empty fields.
      String[] vCoords = pCoords.split(pDelim);
      float vMaxX = Float.parseFloat(vCoords[0]);
      float vMaxY = Float.parseFloat(vCoords[1]);
      // Values are read as x,y pairs starting at index 2. An odd trailing value is ignored.
      for (int i = 2; i < vCoords.length - 1; i += 2) {
        vMaxX = java.lang.Math.max(vMaxX, Float.parseFloat(vCoords[i]));
        vMaxY = java.lang.Math.max(vMaxY, Float.parseFloat(vCoords[i + 1]));
      }
      return Float.toString(vMaxX) + pDelim + Float.toString(vMaxY);
    } catch (IllegalArgumentException e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  public static String coordsMin(String pCoords) {
    return coordsMin(pCoords, ",");
  }

  public static String coordsMin(String pCoords, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      String[] vCoords = pCoords.split(pDelim);
      float vMaxX = Float.parseFloat(vCoords[0]);
      float vMaxY = Float.parseFloat(vCoords[1]);
      for (int i = 2; i < vCoords.length - 1; i += 2) {
        vMaxX = java.lang.Math.min(vMaxX, Float.parseFloat(vCoords[i]));
        vMaxY = java.lang.Math.min(vMaxY, Float.parseFloat(vCoords[i + 1]));
      }
      return Float.toString(vMaxX) + pDelim + Float.toString(vMaxY);
    } catch (IllegalArgumentException e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  /**
   * Translate all coordinates by adding the parameter.
   * @param pCoords
   * @param pNumber
   * @return
   */
  public static String coordsAdd(String pCoords, String pNumber) {
    return coordsAdd(pCoords, pNumber, ",");
  }

  /**
   * Translate all coordinates by adding the parameter.
   * @param pCoords
   * @param pNumber
   * @param pDelim
   * @return
   */
  public static String coordsAdd(String pCoords, String pNumber, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      String[] vCoords = pCoords.split(pDelim);
      // The same amount is added to every value, including a circle's radius.
      float vNumber = Float.valueOf(pNumber);
      for (int i = 0; i < vCoords.length; i++) {
        float vNewVal = Float.parseFloat(vCoords[i]) + vNumber;
        // Float.toString always writes a decimal part, so 10 plus 1 comes back as 11.0.
        vCoords[i] = Float.toString(vNewVal);
      }
      return arrayToString(vCoords, pDelim);
    } catch (IllegalArgumentException e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  public static String coordsRound(String pCoords) {
    return coordsRound(pCoords, ",");
  }

  public static String coordsRound(String pCoords, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      String[] vCoords = pCoords.split(pDelim);
      for (int i = 0; i < vCoords.length; i++) {
        // java.lang.Math.round on a float rounds half up and returns an int. Example: 1.4,2.5,-2.5
        // becomes 1,3,-2.
        vCoords[i] = Long.toString(java.lang.Math.round(Float.parseFloat(vCoords[i])));
      }
      return arrayToString(vCoords, pDelim);
    } catch (IllegalArgumentException e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  /**
   * Multiply all coordinates by the parameter.
   * @param pCoords
   * @param pRatio
   * @return
   */
  public static String coordsRatio(String pCoords, String pRatio) {
    return coordsRatio(pCoords, pRatio, ",");
  }

  /**
   * Multiply all coordinates by the parameter.
   * @param pCoords
   * @param pRatio
   * @param pDelim
   * @return
   */
  public static String coordsRatio(String pCoords, String pRatio, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      String[] vCoords = pCoords.split(pDelim);
      // Every value is multiplied, so a circle's radius scales along with its center.
      float vRatio = Float.valueOf(pRatio);
      for (int i = 0; i < vCoords.length; i++) {
        float vNewVal = Float.parseFloat(vCoords[i]) * vRatio;
        vCoords[i] = Float.toString(vNewVal);
      }
      return arrayToString(vCoords, pDelim);
    } catch (IllegalArgumentException e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  /**
   * Gives the width and height of a shape.
   * @param pCoords
   * @return
   */
  public static String coordsDims(String pCoords) {
    return coordsDims(pCoords, ",");
  }

  /**
   * Gives the width and height of a shape.
   * @param pCoords
   * @param pDelim
   * @return
   */
  public static String coordsDims(String pCoords, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    // A failed coordsMax or coordsMin returns "", which splits into one empty field. The parse or
    // index error that follows is caught below. Example: 10,20,30,5 gives max 30,20 and min 10,5,
    // so the result is 20.0,15.0.
    try {
      String[] vMax = coordsMax(pCoords, pDelim).split(pDelim);
      String[] vMin = coordsMin(pCoords, pDelim).split(pDelim);
      float vWidth = Float.valueOf(vMax[0]) - Float.valueOf(vMin[0]);
      float vHeight = Float.valueOf(vMax[1]) - Float.valueOf(vMin[1]);
      return String.valueOf(vWidth) + pDelim + String.valueOf(vHeight);
    } catch (Exception e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  /**
   * Gives the top left corner of a shape.
   * @param pCoords
   * @return
   */
  public static String coordsTopLeft(String pCoords) {
    return coordsTopLeft(pCoords, ",");
  }

  /**
   * Gives the top left corner of a shape.
   * @param pCoords
   * @param pDelim
   * @return
   */
  public static String coordsTopLeft(String pCoords, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      String[] vCoords = pCoords.split(pDelim);
      // The number of values selects the shape: 2 is a point, 3 a circle x,y,radius, 4 a
      // rectangle, and more a polygon. Top means the smaller y, since coordsTopRight pairs the max
      // x with the min y.
      if (vCoords.length == 2) {
        return pCoords;
      } else if (vCoords.length == 3) {
        // Example: the circle 10,20,5 gives 5.0,15.0.
        float vX = Float.parseFloat(vCoords[0]);
        float vY = Float.parseFloat(vCoords[1]);
        float vRad = Float.parseFloat(vCoords[2]);
        return String.valueOf(vX - vRad) + pDelim + String.valueOf(vY - vRad);
      } else if (vCoords.length == 4) {
        // The first pair is returned as written and is not compared with the second. It is the
        // top-left corner only when the rectangle lists that corner first.
        return vCoords[0] + pDelim + vCoords[1];
      }
      return coordsMin(pCoords, pDelim);
    } catch (Exception e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  /**
   * Gives the bottom right corner of a shape.
   * @param pCoords
   * @return
   */
  public static String coordsBottomRight(String pCoords) {
    return coordsBottomRight(pCoords, ",");
  }

  /**
   * Gives the bottom right corner of a shape.
   * @param pCoords
   * @param pDelim
   * @return
   */
  public static String coordsBottomRight(String pCoords, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      String[] vCoords = pCoords.split(pDelim);
      if (vCoords.length == 2) {
        return pCoords;
      } else if (vCoords.length == 3) {
        float vX = Float.parseFloat(vCoords[0]);
        float vY = Float.parseFloat(vCoords[1]);
        float vRad = Float.parseFloat(vCoords[2]);
        return String.valueOf(vX + vRad) + pDelim + String.valueOf(vY + vRad);
      } else if (vCoords.length == 4) {
        return vCoords[2] + pDelim + vCoords[3];
      }
      return coordsMax(pCoords, pDelim);
    } catch (Exception e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  /**
   * Gives the top right corner of a shape.
   * @param pCoords
   * @return
   */
  public static String coordsTopRight(String pCoords) {
    return coordsTopRight(pCoords, ",");
  }

  /**
   * Gives the top right corner of a shape.
   * @param pCoords
   * @param pDelim
   * @return
   */
  public static String coordsTopRight(String pCoords, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      String[] vCoords = pCoords.split(pDelim);
      if (vCoords.length == 2) {
        return pCoords;
      } else if (vCoords.length == 3) {
        float vX = Float.parseFloat(vCoords[0]);
        float vY = Float.parseFloat(vCoords[1]);
        float vRad = Float.parseFloat(vCoords[2]);
        return String.valueOf(vX + vRad) + pDelim + String.valueOf(vY - vRad);
      } else if (vCoords.length == 4) {
        return vCoords[2] + pDelim + vCoords[1];
      }
      return coordsMax(pCoords, pDelim).split(pDelim)[0] + pDelim + coordsMin(pCoords, pDelim).split(pDelim)[1];
    } catch (Exception e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  /**
   * Gives the bottom left corner of a shape.
   * @param pCoords
   * @return
   */
  public static String coordsBottomLeft(String pCoords) {
    return coordsBottomLeft(pCoords, ",");
  }

  /**
   * Gives the bottom left corner of a shape.
   * @param pCoords
   * @param pDelim
   * @return
   */
  public static String coordsBottomLeft(String pCoords, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      String[] vCoords = pCoords.split(pDelim);
      if (vCoords.length == 2) {
        return pCoords;
      } else if (vCoords.length == 3) {
        float vX = Float.parseFloat(vCoords[0]);
        float vY = Float.parseFloat(vCoords[1]);
        float vRad = Float.parseFloat(vCoords[2]);
        return String.valueOf(vX - vRad) + pDelim + String.valueOf(vY + vRad);
      } else if (vCoords.length == 4) {
        return vCoords[0] + pDelim + vCoords[3];
      }
      return coordsMin(pCoords, pDelim).split(pDelim)[0] + pDelim + coordsMax(pCoords, pDelim).split(pDelim)[1];
    } catch (Exception e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  /**
   * Gives the centroid of a shape. For polygons this is the actual geometric centroid, not the centroid of the bounding rectangle.
   * @param pCoords
   * @return
   */
  public static String coordsCentroid(String pCoords) {
    return coordsCentroid(pCoords, ",");
  }

  /**
   * Gives the centroid of a shape. For polygons this is the actual geometric centroid, not the centroid of the bounding rectangle.
   * @param pCoords
   * @param pDelim
   * @return
   */
  public static String coordsCentroid(String pCoords, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    try {
      String[] vCoords = pCoords.split(pDelim);
      if (vCoords.length == 2) { // Point
        return pCoords;
      } else if (vCoords.length == 3) { // Circle
        // The center of a circle is its first two values, returned without parsing.
        return vCoords[0] + pDelim + vCoords[1];
      } else if (vCoords.length == 4) { // Rect
        return centroidRect(vCoords, pDelim);
      } else { // Poly
        return centroidPoly(vCoords, pDelim);
      }
    } catch (Exception e) {
      LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  /**
   * Gives the intersection of a shape with a box of the form x1,y1,x2,y2.
   * @param pCoords
   * @param pBox
   * @return
   */
  public static String coordsCrop(String pCoords, String pBox) {
    return coordsCrop(pCoords, pBox, ",");
  }

  /**
   * Gives the intersection of a shape with a box of the form x1,y1,x2,y2.
   * @param pCoords
   * @param pBox
   * @param pDelim
   * @return
   */
  public static String coordsCrop(String pCoords, String pBox, String pDelim) {
    if (pCoords == null || pCoords.length() == 0) {
      return "";
    }
    if (pBox == null || pBox.length() == 0) {
      return "";
    }
    try {
      String[] vBox = pBox.split(pDelim);
      String[] vCoords = pCoords.split(pDelim);
      if (vCoords.length == 2) {
        // Point
        return cropPoly(vCoords, vBox, pDelim);
      } else if (vCoords.length == 3) {
        // Circle
        return "";
      } else {
        // Poly
        return cropPoly(vCoords, vBox, pDelim);
      }
    } catch (Exception e) {
      LogMgr.publishTrace("Malformed coordinates or box list : %s", ILogMsg.LogType.Warning, pCoords);
      return "";
    }
  }

  private static String centroidRect(String[] pCoords, String pDelim) {
    // Midpoint of the two corners. The order of the corners does not affect the result.
    float vCX = (Float.parseFloat(pCoords[0]) + Float.parseFloat(pCoords[2])) / 2;
    float vCY = (Float.parseFloat(pCoords[1]) + Float.parseFloat(pCoords[3])) / 2;
    return Float.toString(vCX) + pDelim + Float.toString(vCY);
  }

  /**
   * Area-weighted centroid using the shoelace formula. The first vertex is copied into the extra
   * last slot so the loop also covers the closing edge. Example: 0,0,2,0,2,2,0,2 gives area 4 and
   * x and y sums of 24 each, so the result is 1.0,1.0. The sign of the area cancels, so clockwise
   * and counterclockwise input give the same point. A zero-area polygon yields NaN or Infinity
   * instead of an exception.
   */
  private static String centroidPoly(String[] pCoords, String pDelim) {
    float[] vX = new float[pCoords.length / 2 + 1];
    float[] vY = new float[pCoords.length / 2 + 1];
    for (int i = 0; i < pCoords.length - 1; i += 2) {
      vX[i / 2] = Float.parseFloat(pCoords[i]);
      vY[i / 2] = Float.parseFloat(pCoords[i + 1]);
    }

    vX[vX.length - 1] = Float.parseFloat(pCoords[0]);
    vY[vX.length - 1] = Float.parseFloat(pCoords[1]);
    float vArea = 0;
    float vCX = 0;
    float vCY = 0;

    float vTA;
    for (int i = 0; i < vX.length - 1; i++) {
      vTA = vX[i] * vY[i + 1] - vX[i + 1] * vY[i];
      vArea += vTA;
      vCX += (vX[i] + vX[i + 1]) * vTA;
      vCY += (vY[i] + vY[i + 1]) * vTA;
    }
    vArea = vArea / 2;
    vCX = vCX / (6 * vArea);
    vCY = vCY / (6 * vArea);
    return String.valueOf(vCX) + pDelim + String.valueOf(vCY);
  }

  /**
   * Each vertex is clamped into the box on its own, so the vertex count stays the same and no
   * vertices are added along the box edges. The box is read as xmin,ymin,xmax,ymax. Example: 5,50
   * against 0,0,10,10 becomes 5.0,10.0.
   */
  private static String cropPoly(String[] pCoords, String[] pBox, String pDelim) {
    float[] vX = new float[pCoords.length / 2];
    float[] vY = new float[pCoords.length / 2];
    for (int i = 0; i < pCoords.length - 1; i += 2) {
      vX[i / 2] = Float.parseFloat(pCoords[i]);
      vY[i / 2] = Float.parseFloat(pCoords[i + 1]);
    }

    float vXmin = Float.parseFloat(pBox[0]);
    float vYmin = Float.parseFloat(pBox[1]);
    float vXmax = Float.parseFloat(pBox[2]);
    float vYmax = Float.parseFloat(pBox[3]);

    String[] vRes = new String[pCoords.length / 2];
    for (int i = 0; i < vX.length; i++) {
      if (vX[i] < vXmin) {
        vX[i] = vXmin;
      } else if (vX[i] > vXmax) {
        vX[i] = vXmax;
      }
      if (vY[i] < vYmin) {
        vY[i] = vYmin;
      } else if (vY[i] > vYmax) {
        vY[i] = vYmax;
      }
      vRes[i] = String.valueOf(vX[i]) + pDelim + String.valueOf(vY[i]);
    }
    return arrayToString(vRes, pDelim);
  }

  private static String arrayToString(String[] pStr, String pDelim) {
    StringBuffer vRes = new StringBuffer();
    // An empty array gives "".
    if (pStr.length > 0) {
      vRes.append(pStr[0]);
      for (int i = 1; i < pStr.length; i++) {
        vRes.append(pDelim);
        vRes.append(pStr[i]);
      }
    }
    return vRes.toString();
  }

}
