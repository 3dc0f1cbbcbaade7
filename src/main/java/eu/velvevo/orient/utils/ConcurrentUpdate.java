/*
 * Exception marking a concurrent update; since it extends ONeedRetryException, any code catching
 * that type catches this one too.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.common.concur.ONeedRetryException;

public class ConcurrentUpdate extends ONeedRetryException {

   public ConcurrentUpdate() {
      super();
   }

   public ConcurrentUpdate(String pMessage, Throwable pCause) {
      super(pMessage, pCause);
   }

   public ConcurrentUpdate(String pMessage) {
      super(pMessage);
   }

   public ConcurrentUpdate(Throwable pCause) {
      super(pCause);
   }
   

}
