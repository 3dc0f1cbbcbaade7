/*
 * An unchecked Error thrown when a permission or a system right is refused, so catch blocks for
 * Exception do not intercept it; it can carry the refused permission for callers.
 */
package eu.velvevo.commons.security;

public class ScSecurityError extends Error {
    
    protected IPermission fPerm;
    protected int fSystemRight;

    public ScSecurityError() {
        super();
    }

    /**
     * For a Permission the message shows its full path from the root, so Root_Perms.read gives
     * "Permission not allowed : DO/read".
     */
    public ScSecurityError(IPermission pPerm) {
      super("Permission not allowed : "+pPerm);
      fPerm = pPerm;
    }

    /**
     * Only the right number is kept here; fPerm stays null.
     */
    public ScSecurityError(int pSystemRight) {
      super("System right not allowed : "+pSystemRight);
      fSystemRight = pSystemRight;
    }

    public ScSecurityError(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    public ScSecurityError(String pMessage, Throwable pCause, IPermission pPerm) {
        super(pMessage, pCause);
        fPerm = pPerm;
    }

    public ScSecurityError(String pMessage) {
        super(pMessage);
    }

    public ScSecurityError(String pMessage, IPermission pPerm) {
        super(pMessage);
        fPerm = pPerm;
    }
    
    public ScSecurityError(Throwable pCause) {
        super(pCause);
    }
    
    public ScSecurityError(Throwable pCause, IPermission pPerm) {
        super(pCause);
        fPerm = pPerm;
    }

    /**
     * @return The denied permission or NULL if none was given.
     */
    public IPermission getPerm() {
        // Null for every constructor that takes no IPermission.
        return fPerm;
    }

}
