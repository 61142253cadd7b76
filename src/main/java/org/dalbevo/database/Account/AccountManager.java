package org.dalbevo.database.Account;

import org.openide.util.NbPreferences;
import org.dalbevo.optionspanel.GeneralSettingsPanel;

/** Knows the account of the user in the central database, set in the general settings */
public class AccountManager {

    /**
     * @return	the account name, empty when the user has no account
     */
    public static String getAccountName() {
        // The empty default makes a missing setting read as no account, which isRegistered relies
        // on.
        return NbPreferences.forModule( GeneralSettingsPanel.class ).get("account", "");
    }

    /**
     * @return	true once the user has an account
     */
    public static boolean isRegistered() {
        return !getAccountName().isEmpty();
    }

}
