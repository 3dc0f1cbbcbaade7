/*
 * Abstract base for transformers that keeps a code string set by wSetCode and returned by
 * hGetCode, and holds a static HTrace obtained at class load. Both wSetProperty overloads ignore
 * their arguments, so a subclass receives properties only by overriding them.
 */
package com.velvevo.s.co.transform;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.net.URL;

public abstract class HTransformer implements IHTransformer {

    public static HTrace sTrace = HTraceMgr.hRegister(HTransformer.class.getName(), "Trace les erreures de transformations.");

    protected String fCode = null;

    @Override
    public String hGetCode() {
        return fCode;
    }

    @Override
    public void wSetCode(String pCode) {
        fCode = pCode;
    }
    @Override
    public void wSetProperty(String pKey, String pValue) {
    }

    @Override
    public void wSetProperty(String pKey, URL pUrl) {
    }

}
