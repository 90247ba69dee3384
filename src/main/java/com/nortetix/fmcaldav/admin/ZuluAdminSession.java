/*
 * Checks admin logins against the username and password hash stored on Application and grants the
 * ADMIN role on a match, which SyncAdminPage requires; getRoles exposes that role only while the
 * session is signed in.
 */
package com.nortetix.fmcaldav.admin;

import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.authroles.authorization.strategies.role.Roles;
import org.apache.wicket.request.Request;

import java.util.Base64;

public class ZuluAdminSession extends AuthenticatedWebSession {    
    
    private static final Logger log = Logger.getLogger(ZuluAdminSession.class.getName());
    /**
     * Kept for the whole session; once ADMIN is added it stays in this set, and getRoles decides
     * whether it counts.
     */
    private Roles authenticatedRoles = new Roles();

    public ZuluAdminSession(Request request) {
        super(request);
    }

    @Override
    public boolean authenticate(String username, String password) {
        Application app = (Application)getApplication();
        // Without stored credentials every login is refused, with an error message.
        if (app.username == null || app.passwordHash == null) {
            error("There is no admin password set! " +
                "Re-run the Zulu installer to set an admin password");
            return false;
        } else if (!app.username.equalsIgnoreCase(username)) {
            return false;
        } else {
            try {
                // The stored value must be the Base64 of the MD5 of the UTF-8 password bytes; the
                // 16-byte digest encodes to a 24-character string ending in "==".
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(password.getBytes("utf-8"));
                byte[] hash = digest.digest();
                String hashedString = Base64.getEncoder().encodeToString(hash);
                if (!app.passwordHash.equals(hashedString)) {
                    return false;
                } else {
                    authenticatedRoles.add("ADMIN");
                    info("Welcome to the Zulu Admin Page!");
                    return true;
                }
            } catch(Exception e) {
                // Any failure, including a null password, is logged and treated as a rejected
                // login.
                log.log(Level.SEVERE, "Could not check password: " + e.toString(), e);
                return false;
            }
            
        }
    }

    @Override
    public Roles getRoles() {
        // A signed-out session gets a fresh empty Roles, so a leftover ADMIN entry grants nothing.
        return isSignedIn() ? authenticatedRoles : new Roles();
    }
    

}
