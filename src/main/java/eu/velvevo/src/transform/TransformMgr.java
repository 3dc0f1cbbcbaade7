package eu.velvevo.src.transform;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookups check this registry first, then go up the parent chain until a manager with a null
 * parent.
 */
public class TransformMgr implements ITransformMgr {

   // Membres

   /**
    * Le gestionnaire racine.
    */
   public static final ITransformMgr SINGLETON = new TransformMgr(null);

   /**
    * Le gestionnaire parent en cas de non trouvé dans son propre registre. Si la chaine de
    * dépendance remonte jusqu'à null, alors il n'y a pas de parent.
    */
   protected ITransformMgr fParent;

   /**
    * Registre des transformations. Les clefs sont les codes de transformation, les valeurs sont
    * les transformations.
    */
   protected Map<String, ITransform> fTransformMap = new HashMap<String, ITransform>();

   // Constructeurs

   /**
    * Gestionnaire ayant le singleton pour parent.
    */
   public TransformMgr() {
      // Chains to SINGLETON. SINGLETON itself is built with a null parent, so it is the root.
      this(SINGLETON);
   }

   public TransformMgr(ITransformMgr pParent) {
      fParent = pParent;
   }

   // Méthodes publiques

   public void setTransform(ITransform pTransformer) {
      // A second transform with the same code replaces the first.
      synchronized (fTransformMap) {
         fTransformMap.put(pTransformer.getTransformCode(), pTransformer);
      }
   }

   @Override
   public ITransform getTransform(TfmParams pParams) {
      ITransform vResult;
      synchronized (fTransformMap) {
         // Local registrations hide a parent's transform of the same code.
         vResult = fTransformMap.get(pParams.getTransformType());
      }
      if (vResult != null) {
         return vResult;
      }
      if (fParent != null) {
         return fParent.getTransform(pParams);
      }
      // Null when no manager in the chain knows the type.
      return null;
   }
}
