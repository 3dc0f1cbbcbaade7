/*
 * Names an object nature for permissions; Permission.assertApplyOn compares instances by
 * reference, so equal strings never match.
 */
package eu.velvevo.commons.security;

public class PermApplyOn {
    protected String fObjectNature;
    
    public PermApplyOn(String pObjectNature) {
        fObjectNature = pObjectNature;
    }
    
    @Override
    public String toString() {
        return "permApplyOn:"+fObjectNature;
    }
}
