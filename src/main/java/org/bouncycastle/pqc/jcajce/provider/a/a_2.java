/*
 * Produces bytes by calling a("DER") on an h, either one passed in or one built from the two
 * arguments.
 */
package org.bouncycastle.pqc.jcajce.provider.a;

import org.bouncycastle.asn1.d_2;
import org.bouncycastle.asn1.j2.h;

public class a_2
{

    public a_2()
    {
    }

    public static byte[] a(org.bouncycastle.asn1.j2.a_2 identifier, d_2 element)
    {
        try
        {
            // An exception from building the h is caught here.
            return a(new h(identifier, element));
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    public static byte[] a(h structure)
    {
        try
        {
            return structure.a("DER");
        }
        catch (Exception exception)
        {
            // Any exception from the call yields null instead of bytes.
            return null;
        }
    }
}
