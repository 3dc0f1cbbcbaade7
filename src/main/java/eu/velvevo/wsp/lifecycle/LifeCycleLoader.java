package eu.velvevo.wsp.lifecycle;

import com.velvevo.src.act.IAct;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * Lit la déclaration d'un cycle de vie dans un {@link LifeCycleBase} :
 * <pre>
 * &lt;lifeCycle&gt;
 *   &lt;state code="review" [title=""] [actStage="forthcoming|pending|completed"]&gt;
 *     &lt;overrideRoles [resp="r1 r2"] [add="role1 role2"] [remove="role3"]/&gt;   (pour les détenteurs d'une des responsabilités, tous sinon)
 *   &lt;/state&gt;
 *   &lt;state code="~unknown"&gt;...&lt;/state&gt;                                        (état des noeuds dont l'état n'est pas déclaré)
 *   &lt;transition code="submit" [title=""] [from="draft ~none"] to="review" [resp="author"]
 *               [triggerOnUpdate="true"] [triggerOnScheduler="true"]/&gt;
 * &lt;/lifeCycle&gt;
 * </pre>
 * Les listes sont séparées par des espaces ou des virgules. Sans from, la transition part de tout état ; "~none" désigne un
 * noeud sans état. Tout attribut triggerOnXxx="true" déclare un évènement déclencheur.
 */
public class LifeCycleLoader extends FragmentSaxHandlerBase {

  public static final String TAG_STATE = "state";
  public static final String TAG_OVERRIDEROLES = "overrideRoles";
  public static final String TAG_TRANSITION = "transition";

  protected LifeCycleBase fLifeCycle;

  protected LcState fCurrentState = null;

  public LifeCycleLoader(LifeCycleBase pLifeCycle) {
    fLifeCycle = pLifeCycle;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root element is accepted without reading its attributes.
    if (isRootElt()) return true;
    if (TAG_STATE.equals(pLocalName)) {
      String vCode = pAttributes.getValue(TAG_XXX_ATT_CODE);
      if (vCode == null) throw LogMgr.newException("Attribute 'code' of a life cycle state is missing.");
      fCurrentState = new LcState(vCode);
      fCurrentState.setTitle(pAttributes.getValue("title"));
      String vStage = pAttributes.getValue("actStage");
      // Must match an ActStage constant name exactly. Any other value throws from valueOf and
      // stops the load.
      if (vStage != null && vStage.length() > 0) fCurrentState.setActStage(IAct.ActStage.valueOf(vStage));
      // Registered at the start tag, so the overrideRoles children that follow attach to this same
      // object.
      fLifeCycle.addState(fCurrentState);
    } else if (TAG_OVERRIDEROLES.equals(pLocalName)) {
      if (fCurrentState == null) throw LogMgr.newException("Element 'overrideRoles' must be in a life cycle state.");
      fCurrentState.addRolesOverride(new LcState.RolesOverride(xList(pAttributes.getValue("resp")), xList(pAttributes.getValue("add")), xList(pAttributes.getValue("remove"))));
    } else if (TAG_TRANSITION.equals(pLocalName)) {
      String vCode = pAttributes.getValue(TAG_XXX_ATT_CODE);
      String vTo = pAttributes.getValue("to");
      // Only presence is checked here. An undeclared end state is reported later by initAndLink.
      if (vCode == null || vTo == null) throw LogMgr.newException("Attributes 'code' and 'to' of a life cycle transition are required.");
      LcTransition vTransition = new LcTransition(vCode, xList(pAttributes.getValue("from")), vTo);
      vTransition.setTitle(pAttributes.getValue("title"));
      vTransition.setResps(xList(pAttributes.getValue("resp")));
      for (int i = 0; i < pAttributes.getLength(); i++) {
        String vName = pAttributes.getLocalName(i);
        // Without namespace processing the local name can be empty, so the qualified name is used
        // instead.
        if (vName == null || vName.length() == 0) vName = pAttributes.getQName(i);
        // Only the exact value "true" counts. The full attribute name, such as triggerOnScheduler,
        // becomes the event.
        if (vName.startsWith("triggerOn") && "true".equals(pAttributes.getValue(i))) vTransition.addTrigger(vName);
      }
      fLifeCycle.addTransition(vTransition);
    } else {
      // Other elements are left unhandled here.
      return false;
    }
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Cleared so that an overrideRoles after the state closes is rejected.
    if (TAG_STATE.equals(pLocalName)) fCurrentState = null;
  }

  /** Liste (espaces ou virgules) ; null si absente ou vide. */
  protected static String[] xList(String pValue) {
    if (pValue == null) return null;
    String vTrimmed = pValue.trim();
    if (vTrimmed.length() == 0) return null;
    // Example: " a, b  c " gives [a, b, c]. A leading comma, as in ",a", yields an empty first
    // entry.
    return vTrimmed.split("[\\s,]+");
  }
}
