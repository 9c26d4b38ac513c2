/*
 * Callback that receives the party, customer name, authentication type used and whether
 * authentication succeeded.
 */
package com.zaldedor.cac.utils.auth;

import com.zaldedor.cas.orm.entity.versioned.CacParty;

public interface AuthenticationInterface {

    public abstract void onAuthenticated(CacParty party, String customerName,
                                         AuthManager.AuthTypes type, boolean success);
}
