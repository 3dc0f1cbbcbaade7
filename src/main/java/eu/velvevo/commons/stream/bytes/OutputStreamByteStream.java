package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.log.LogMgr;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Une source pour les flux d'entrées binaires qui sera produite sur un flux de sortie.<br>
 * Cette classe va utiliser un thread pour recopier lire son contenu. Ceci est nécessaire car cette classe
 * ne sauve pas le contenu avant de le recopier sur une autre source. Cela permet d'avoir juste un flux
 * d'entré sans forcément faire un flux de sortie.
 */
public abstract class OutputStreamByteStream implements IByteStream, Runnable{
  /**
   * Daemon threads so a copy still pending never keeps the JVM alive; the cached pool creates
   * threads only on demand.
   */
  protected static ExecutorService fExecutor = Executors.newCachedThreadPool(new ThreadFactory(){
    public Thread newThread(Runnable pRunnable){
      final Thread vThread = new Thread(pRunnable, "OutputStreamByteStream"); //$NON-NLS-1$
      if(!vThread.isDaemon()){
        vThread.setDaemon(true);
      }
      return vThread;
    }
  });

  protected InputStream fInputSrc = null;
  protected PipedOutputStream fOutPut = null;
  private volatile Exception fWriteError = null;

  protected OutputStreamByteStream(){
    super();
  }

  /**
   * Runs on a pool thread. Closing fOutPut in finally signals end of stream to the reader; when
   * writeIn fails, the reader gets an IOException at the end of the stream.
   */
  public void run(){
    try{
      writeIn(fOutPut);
    }catch(Exception e){
      fWriteError = e;
      LogMgr.publishException(e);
    }finally{
      try{
        fOutPut.close();
      }catch(Exception e){
        LogMgr.publishException(e);
      }
    }
  }

  /**
   * @see eu.velvevo.commons.stream.bytes.IByteStream#getInputStream(boolean)
   */
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception{
    // The pipe and the copying thread are created on the first call only; later calls return the
    // same stream.
    if(fInputSrc == null){
      fInputSrc = new PipedInputStream(){
        public int read() throws IOException{
          return checkEnd(super.read());
        }

        public int read(byte[] pBuf, int pOff, int pLen) throws IOException{
          return checkEnd(super.read(pBuf, pOff, pLen));
        }
      };
      fOutPut = new PipedOutputStream((PipedInputStream)fInputSrc);
      fExecutor.execute(this);
    }
    return fInputSrc;
  }

  private int checkEnd(int pRead) throws IOException{
    final Exception vError = fWriteError;
    if(pRead < 0 && vError != null){
      throw new IOException(vError);
    }
    return pRead;
  }

  /**
   * @see eu.velvevo.commons.stream.bytes.IByteStream#transformAsBlob()
   */
  public IBlob transformAsBlob() throws Exception{
    OutputStreamBlob vBlob = new OutputStreamBlob();
    // Writes directly in the calling thread, with no pipe and no pool thread.
    writeIn(vBlob);
    closeStream();
    return vBlob;
  }

  /**
   * @see eu.velvevo.commons.stream.bytes.IByteStream#closeStream()
   */
  public void closeStream(){
    if(fInputSrc != null){
      try{
        fInputSrc.close();
      }catch(Exception e){
        LogMgr.publishException(e);
      }
    }
    if(fOutPut != null){
      try{
        fOutPut.close();
      }catch(Exception e){
        LogMgr.publishException(e);
      }
    }
  }
}
