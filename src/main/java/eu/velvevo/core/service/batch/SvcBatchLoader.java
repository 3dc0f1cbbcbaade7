/*
 * Builds a batch service from an XML definition as SAX events arrive. The root element's "code"
 * attribute creates a SvcBatch, optionally sets its service repository code, and declares it in
 * the universe under that code. Each taskDef element creates a TaskDef from its attributes and
 * adds it to that service. Each taskProperty element attaches a static property to the most recent
 * taskDef. Any other element is handed to the base loader.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcBatchLoader extends SvcLoaderBase {
	
	public static final String TAG_TASKDEF = "taskDef";
	public static final String TAG_TASKDEF_ATT_LOCALNAME = "localName";
	public static final String TAG_TASKDEF_ATT_CLASSNAME = "className";
	public static final String TAG_TASKDEF_ATT_REGEXP_REMOTEIP = "regexpOnRemoteIp";
	public static final String TAG_TASKDEF_ATT_REGEXP_REMOTEHOST = "regexpOnRemoteHostName";
	public static final String TAG_TASKDEF_ATT_REGEXP_SERVERNAME = "regexpOnServerName";
	public static final String TAG_TASKDEF_ATT_REGEXP_SERVERPORT = "regexpOnServerPort";
	public static final String TAG_TASKDEF_ATT_REGEXP_SERVERSCHEME = "regexpOnServerScheme";
	
	public static final String TAG_TASKPROP = "taskProperty";
	public static final String TAG_TASKPROP_ATT_KEY = "key";
	
	/**
	 * Last taskDef read. Later taskProperty elements attach to it until another taskDef replaces
	 * it. It stays null until the first taskDef, so properties that come before one are dropped.
	 */
	protected SvcBatch.TaskDef fCurrentTask = null;
	
	public SvcBatchLoader(){
	
		
	}
	
	/**
	 * Returns true for the root, taskDef and taskProperty elements, and otherwise returns whatever
	 * the base loader returns for the element.
	 */
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult = true;
		
		// The root element decides the service. Every taskDef read afterwards is added to the
		// service created here.
		if (isRootElt()) {
			String vCode = pAttributes.getValue("code");
			if (vCode != null) {
				try{
					fCurrentService = new SvcBatch();
					String vCodeRepos = pAttributes.getValue("codeServiceRepository");
					// The repository code is optional and is set before the service is declared in
					// the universe.
					if (vCodeRepos != null) ((SvcBatch)fCurrentService).setCodeServiceRepository(vCodeRepos);
					fCurrentService.declareInUniverse(fUnivers, vCode);
				}catch(Exception e){
					// A failure is only logged with the service code and source. The event still
					// returns true, so parsing goes on.
					LogMgr.publishException(e, "Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+fCurrentDocSource+"'.");
				}
			}else{
				// Without a code no service is created here. The problem is logged, not thrown.
				LogMgr.publishException("Le tag '"+pLocalName+"' du document source ["+fCurrentDocSource+"] n'a pas pas d'attribut '"+"code"+"'.");
			}
		}else if(TAG_TASKDEF == pLocalName){
			// Each attribute that is absent passes null to its setter. The task is added to the
			// service right away, so the taskProperty elements read after it change a task that is
			// already registered.
			fCurrentTask = new SvcBatch.TaskDef();
			fCurrentTask.setLocalName(pAttributes.getValue(TAG_TASKDEF_ATT_LOCALNAME));
			fCurrentTask.setClassName(pAttributes.getValue(TAG_TASKDEF_ATT_CLASSNAME));
			fCurrentTask.setRegexpOnRemoteHostName(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_REMOTEHOST));
			fCurrentTask.setRegexpOnRemoteIp(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_REMOTEIP));
			fCurrentTask.setRegexpOnServerName(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_SERVERNAME));
			fCurrentTask.setRegexpOnServerPort(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_SERVERPORT));
			fCurrentTask.setRegexpOnServerScheme(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_SERVERSCHEME));
			((SvcBatch)fCurrentService).wAddTaskDef(fCurrentTask);
		}else if(TAG_TASKPROP == pLocalName){
			if(fCurrentTask != null){
				// The property key comes from the "key" attribute. Its value is built by
				// xNewDonnee from the element's whole attribute set.
				fCurrentTask.addStaticProps(pAttributes.getValue(TAG_TASKPROP_ATT_KEY), xNewDonnee(pAttributes));
			}
		}else{
			// Unknown elements keep the base loader's handling and its return value.
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return vResult;       
	}

}
