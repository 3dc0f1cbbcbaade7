/*
 * Reads a database-driver configuration from XML as SAX start-element events and registers the
 * resulting driver. The root element picks the driver by name: an already registered one is
 * reused, or a new one is created and registered. Later child elements then set pool size,
 * OrientDB global settings, migrations and class loading on that driver, or hand manager elements
 * to their own loader.
 */
package eu.velvevo.orient.init;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandlerBase;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.DbMigrationDef;
import eu.velvevo.orient.engine.DbDriver;

import org.xml.sax.Attributes;

public class DbDriverLoader extends HInitAppSaxHandlerBase {

	/**
	 * Set only by the root element; the child-element branches dereference it, so they rely on the
	 * root being seen first.
	 */
	protected DbDriver fDbDriver;

	public DbDriverLoader(){
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if(isRootElt()){
			String vName = SystemPropsParser.replaceProps(pAttributes.getValue("name"));
			String vDbUrl = SystemPropsParser.replaceProps(pAttributes.getValue("dbUrl"));
			fDbDriver = (DbDriver)DbDriverProvider.getDbDriver(vName);
			// A driver is rebuilt only when none is registered or a dbUrl is given that differs,
			// e.g. registered "plocal:a" versus attribute "plocal:b"; an absent dbUrl keeps the
			// existing driver.
			if(fDbDriver == null || (vDbUrl != null && !fDbDriver.getUrlDb().equals(vDbUrl))){
				fDbDriver = createDbDriver(vName, vDbUrl);
				DbDriverProvider.addDbDriver(fDbDriver);
			}
			String vCheckSumDb = pAttributes.getValue("checkSumDb");
			if(vCheckSumDb != null){
				fDbDriver.setCheckSumDb(Options.isTrue(vCheckSumDb));
			}

		}else if(pLocalName == "poolDb"){
			String vPoolMaxSize = pAttributes.getValue("poolMaxSize");
			if(vPoolMaxSize != null){
				fDbDriver.setPoolMaxSize(Integer.parseInt(vPoolMaxSize));
			}
		}else if(pLocalName == "globalConfig"){
			String vKey = pAttributes.getValue("key");
			String vValue = pAttributes.getValue("value");
			try{
				OGlobalConfiguration.findByKey(vKey).setValue(vValue);
			}catch(Exception e){
				throw LogMgr.addMessage(e, "Init Orient global configuration failed : "+vKey+" -> "+vValue);
			}
		}else if(pLocalName == "manager"){
			// The type must name a ManagerLoader subclass with a no-arg constructor; it gets the
			// driver before it is attached to the reader for this element.
			ManagerLoader vManagerLoader = (ManagerLoader)Class.forName(pAttributes.getValue("type")).newInstance();
			vManagerLoader.setDbDriver(fDbDriver);
			vManagerLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
		}else if(pLocalName == "structToDeclare"){
			// Class.forName with one argument also initializes the named class.
			Class.forName(pAttributes.getValue("class"));
		}else if(pLocalName == "migration"){
			String vName = pAttributes.getValue("dbVersionName");
			// parseInt throws on a missing or non-numeric version attribute.
			int vVersTrigger = Integer.parseInt(pAttributes.getValue("dbVersionTrigger"));
			int vVersTarget = Integer.parseInt(pAttributes.getValue("dbVersionTarget"));
			String vTaskClass = pAttributes.getValue("taskClass");
			fDbDriver.addMigration(new DbMigrationDef(vName, vVersTrigger, vVersTarget, vTaskClass));
		}else{
			// Returning false reports the element as not handled by this loader.
			return false;
		}
		return true;
	}
	
	/**
	 * Subclasses can override this to supply their own DbDriver.
	 */
	protected DbDriver createDbDriver(String pName, String pDbUrl){
		return new DbDriver(pName, pDbUrl);
	}
}
