/*
 * Implements a_2 and returns the a_2 held in field c from a().
 */
package org.bouncycastle.crypto.c;

public class s
    implements org.bouncycastle.crypto.a_2
{

    public org.bouncycastle.crypto.a_2 a()
    {
        return c;
    }

    private org.bouncycastle.crypto.a_2 c;

    public s()
    {
    }
}
