/*
 * Builds Token objects: generateToken pairs the given principal with a random Long credential, and
 * getGuestToken pairs a new guest principal with the credential string guest.
 */
package pku.as.services.security;

import java.security.Principal;
import java.security.SecureRandom;

public class TokenGenerator
{
    private static final SecureRandom random = new SecureRandom();

    // random non-negative token id
    private static Object genID(Object p)
    {
        // The mask clears the sign bit, so -1 becomes Long.MAX_VALUE and every id is non-negative.
        return new Long(random.nextLong() & 0x7FFFFFFFFFFFFFFFL);
    }

    public synchronized static Object generateToken(Principal p)
    {
        Token t = new Token();
        t.setPrincipal(p);
        t.setCredential(genID(p));

        return t;
    }
    
    public static Object getGuestToken()
    {
        Token t = new Token();
        t.setPrincipal(new SimplePrincipal("guest"));
        t.setCredential("guest");

        return t;
    }
}
