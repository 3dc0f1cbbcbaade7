package eu.velvevo.orient;

import com.orientechnologies.orient.core.storage.OStorage;

public interface IStorage extends OStorage {
   /**
    * Back-link to the driver that owns this storage, set through setDriver.
    */
   public IDbDriver getDriver();

   public void setDriver(IDbDriver pDriver) ;

   /**
    * Storage properties are plain string name/value pairs.
    */
   public String getProperty(String pName);

   public void setProperty(String pName, String pValue);

   public String getStoragePath();

   // Vérifie le storage, le compte rendu est écrit dans pOut
   public boolean checkStorage(Appendable pOut, Object... pParams);
}
