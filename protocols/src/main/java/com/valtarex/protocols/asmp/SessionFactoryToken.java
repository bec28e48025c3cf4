package com.valtarex.protocols.asmp;

/**
 * Opens the constructors of the session factories to the package.
 */
final class SessionFactoryToken
{
    private SessionFactoryToken()
    {
    }
}
