package eu.velvevo.commons.security;

/**
 * Active où non la sécurité d'ensemble.
 *
 */
public class ScSecurity {
    
    /**
     * Public and writable. It stays false unless changed.
     */
    public static boolean sEnhancedSecurity = false;

    /**
     * Indique si l'option de mise en place d'une sécurité accrue est activée ou non
     */    
    public static boolean isEnhancedSecurity() {
        return sEnhancedSecurity;
    }

}
