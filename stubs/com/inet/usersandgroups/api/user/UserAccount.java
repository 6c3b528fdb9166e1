// Stand-in for the host program's com.inet.usersandgroups.api.user.UserAccount (outside code):
// only id and display name of a user.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * A user account.
 */
public class UserAccount
{
    private final GUID id;

    private final String displayName;

    /**
     * @param id the unique id of the user
     * @param displayName the name to show
     */
    public UserAccount( @Nonnull GUID id, String displayName )
    {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * @return the unique id of the user
     */
    @Nonnull
    public GUID getID()
    {
        return id;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName()
    {
        return displayName;
    }
}
