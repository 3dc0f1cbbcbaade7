package eu.velvevo.src.transform;

import eu.velvevo.commons.initapp.InitAppBase;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;

public class InitAppTransform extends InitAppBase implements IObjectLoader<ITransformMgr> {

   // Tags du fichier XML

   /**
    * Racine :
    * 
    * <pre>
    * &lt;transformSet
    * &gt;bloc transforms&lt;/transformSet&gt;
    * </pre>
    */
   public static final String TAG_transformSet = "transformSet";

   /**
    * <p>
    * Ajout d'une transformation dans un transformer.<br>
    * :
    * 
    * <pre>
    * &lt;transform
    *    code="Clé du transformer"
    *    type="Nom de Java Class du transformer"
    * &gt;propriétés&lt;/transform&gt;
    * </pre>
    * 
    * </p>
    */
   public static final String TAG_transform = "transform";

   /**
    * <p>
    * Ajout d'une propriété dans une transformation.<br>
    * :
    * 
    * <pre>
    * &lt;property
    *    key='clé de la propriété'
    *    [
    *       
    *       ou value='valeur textuelle de la propriété'
    *       ou src='URL du fichier contenant la valeur de la propriété' (relatif au source d'Init App)
    *    ]
    * /&gt;
    * </pre>
    * 
    * </p>
    */
   public static final String TAG_property = "property";

   public static final String TAG_property_ATT_key = "key";

   public static final String TAG_property_ATT_value = "value";

   public static final String TAG_property_ATT_src = "src";

   /**
    * Instance TransformMgr. Singleton par défaut.
    */
   protected TransformMgr fTransformMgr = null;

   /**
    * Transformation en cours de lecture.
    */
   protected ITransform.ITransformInternal fCurrentTransform = null;

   /**
    * Null until the root element is read when no manager was passed to the constructor.
    */
   @Override
   public ITransformMgr getLoadedObject() {
      return fTransformMgr;
   }

   // Constructeurs

   /**
    * Sans gestionnaire fourni, le singleton TransformMgr est utilisé.
    */
   public InitAppTransform() {
   }

   /**
    * Les transformations lues sont enregistrées dans pTransformerMgr.
    */
   public InitAppTransform(TransformMgr pTransformerMgr) {
      fTransformMgr = pTransformerMgr;
   }

   // Gestion des évènements SAX

   /**
    * Pour la description, voir la méthode équivalente de la classe parente.
    */
   protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      boolean vResult = true;
      // The root element must be read first. Without a manager, every later transform tag is
      // skipped.
      if (isRootElt()) {
         // Au moins, complète avec le singleton.
         if (fTransformMgr == null) {
            fTransformMgr = (TransformMgr) TransformMgr.SINGLETON;
         }
      }
      else if (fTransformMgr != null && pLocalName == TAG_transform) {
         // Traitement pour une transformation unitaire.
         String vCode = pAttributes.getValue("code");
         String vType = pAttributes.getValue("type");
         // A transform missing code or type is ignored without a log entry, and so are its
         // property tags, since fCurrentTransform stays null.
         if (vCode != null && vType != null) {
            try {
               // The class needs a no-argument constructor and must implement ITransformInternal.
               // Any failure, a ClassCastException included, is logged here and never stops the
               // load.
               Class vClass = Class.forName(vType);
               fCurrentTransform = (ITransform.ITransformInternal) vClass.newInstance();
               fCurrentTransform.setTransformCode(vCode);
               // Registered before its property tags are read, so properties land on the instance
               // already in the manager.
               fTransformMgr.setTransform(fCurrentTransform);
            }
            catch (Exception e) {
               LogMgr.publishException(e, "Echec à la lecture d'une transformation de code '" + vCode + "' et de type '" + vType + "'.");
            }
         }
      }
      else if (fCurrentTransform != null && pLocalName == TAG_property) {
         // Traitement pour une propriété : valeur directe via l'attribut value, sinon URL
         // via l'attribut src.
         String vKey = pAttributes.getValue(TAG_property_ATT_key);
         // A null key is passed on to the transform unchecked.
         String vValue = pAttributes.getValue(TAG_property_ATT_value);
         // value wins over src. With neither, the property is dropped.
         if (vValue == null) {
            String vSrc = pAttributes.getValue(TAG_property_ATT_src);
            if (vSrc != null) {
               try {
                  // System properties are substituted first, then src is resolved against the URL
                  // of the init file. A malformed result is only logged.
                  fCurrentTransform.setTransformProperty(vKey, new URL(fInitFileUrl, replaceSystemProps(vSrc)));
               }
               catch (MalformedURLException e) {
                  LogMgr.publishException(e, "Echec à la lecture d'une propriété de la transformation " + fCurrentTransform.getTransformCode());
               }
            }
         }
         else {
            fCurrentTransform.setTransformProperty(vKey, vValue);
         }
      }

      return vResult;
   }

   /**
    * Pour la description, voir la méthode équivalente de la classe parente.
    */
   protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      // Reset so that property tags outside a transform element are ignored.
      if (fCurrentTransform != null && pLocalName.equals(TAG_transform)) {
         fCurrentTransform = null;
      }
   }
}
