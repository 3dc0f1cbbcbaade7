package com.velvevo.s.oo.transform;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.star.awt.Size;
import com.velvevo.s.co.transform.HTransformParams;

import org.junit.jupiter.api.Test;

/**
 * The sizing of an image export from the scale, min and max parameters (no office needed).
 */
class TransformerExportImgBaseTest {

  static HTransformParams params(String pQuery) throws Exception {
    return HTransformParams.hNewParamsTransformByQueryString("transform=oo" + pQuery, "UTF-8");
  }

  @Test
  void shapeOfZeroHeightOrWidthKeepsItsOtherSide() throws Exception {
    TransformerExportImgBase vTr = new TransformerExportImgBase();
    Size vLine = new Size(5000, 0); // a horizontal line, 5 cm
    vTr.applyTransform(params(""), vLine);
    assertEquals(5000, vLine.Width);
    assertEquals(1, vLine.Height);
    vLine = new Size(0, 3000); // a vertical line, 3 cm
    vTr.applyScale(params(""), vLine, false);
    assertEquals(1, vLine.Width);
    assertEquals(3000, vLine.Height);
  }
}
