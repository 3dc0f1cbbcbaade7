/*
 * Computes format, pixel size and resolution by parsing the image stream with ImageInfo, and
 * computes weight from the file length or by counting bytes. The first property lookup wraps the
 * source stream in an HMemoryInputStream and parses it once. The stream is rewound afterwards so
 * getInputStream can still hand out the image content.
 */
package com.velvevo.s.co.transform.img;

import org.devlib.schmidt.imageinfo.ImageInfo;
import com.velvevo.s.fw.utils.stream.HMemoryInputStream;
import com.velvevo.s.fw.utils.stream.HOutputStreamCounter;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * Implémentation source stream / file avec des propriétés d'image calculées (en gros ce qui exige d'ouvrir et de parser le fichier img)
 */
public class ImgSrcFromStream extends ImgSrcBase {

    /**
     * Created by the first xSearchProps call and purged by close; while it is null, getInputStream
     * falls back to the base stream.
     */
    protected HMemoryInputStream fInputMem= null;
    
    public ImgSrcFromStream() {
        super();
    }
    
    public ImgSrcFromStream(File pFile, InputStream pInput, int pWeight) {
        super();
        fInput= pInput;
        fFile= pFile;
        fWeight= pWeight;
    }
    
    public ImgSrcFromStream(File pFile, InputStream pInput, int pWeight, float pStandardCharSize, float pLimitCharSize, boolean pRotateForbidden) {
        super();
        this.fFile= pFile;
        this.fInput= pInput;
        this.fWeight= pWeight;
        this.fStandardCharSize= pStandardCharSize;
        this.fLimitCharSize= pLimitCharSize;
        this.fRotateForbidden= pRotateForbidden;
    }

    public float getHeight() throws Exception {
        if (fHeight==-1) xSearchProps();
        return fHeight;
    }

    public int getHeightDpi() throws Exception {
        if (fHeightDpi==-1) xSearchProps();
        return fHeightDpi;
    }

    public InputStream getInputStream() throws Exception {
        if (fInputMem!=null) {
            // Joins the memory stream and the stream that hStopReadSource returns, in that order,
            // when the latter is not null.
            InputStream vEndStream= fInputMem.hStopReadSource();
            if (vEndStream!=null) return new SequenceInputStream(fInputMem, vEndStream);
            else return fInputMem;
        } else return super.getInputStream();
    }

    public void close() {
        super.close();
        if (fInputMem!=null) fInputMem.hPurge();
    }

    public long getWeight() throws Exception {
        // A file gives its length directly. For a stream, xSearchProps makes sure fInputMem
        // exists, the whole content is copied into a counter, and the memory stream is rewound
        // even if the copy fails.
        if (fWeight==-1) {
            if (fFile!=null) fWeight= fFile.length();
            else {
                xSearchProps();
                HOutputStreamCounter vCounter= new HOutputStreamCounter();
                try {
                    HStream.hWrite(fInputMem, vCounter);
                } finally {
                    fInputMem.hResetZero();
                }
                fWeight=vCounter.hGetLength();
            }
        }
        return fWeight;
    }

    public float getWidth() throws Exception {
        if (fWidth==-1) xSearchProps();
        return fWidth;
    }

    public int getWidthDpi() throws Exception {
        if (fWidthDpi==-1) xSearchProps();
        return fWidthDpi;
    }

    public int getFormat() throws Exception {
        if (fFormat==-1) xSearchProps();
        return fFormat;
    }

    /**
     * Parses only once: a value that ImageInfo leaves at -1 makes its getter call again, but the
     * fInputMem guard stops a second parse. All five values are set together, and the rewind in
     * finally keeps the content readable from its start.
     */
    protected void xSearchProps() throws Exception {
        if (fInputMem==null) {
            fInputMem= new HMemoryInputStream(super.getInputStream());
            try {
                ImageInfo vImgInfo= new ImageInfo();
                vImgInfo.setCollectComments(false);
                vImgInfo.setInput(fInputMem);
                vImgInfo.check();
                fFormat= vImgInfo.getFormat();
                fWidth= vImgInfo.getWidth();
                fHeight= vImgInfo.getHeight();
                fWidthDpi= vImgInfo.getPhysicalWidthDpi();
                fHeightDpi= vImgInfo.getPhysicalHeightDpi();
            } finally {
                fInputMem.hResetZero();
            }
        }
    }
}
