/*
 * Subclass of b_2 declaring a(), whose result type is BigInteger.
 */
package org.bouncycastle.crypto.c;

import java.math.BigInteger;

public class d_2
    extends b_2
{
    public BigInteger a()
    {
        throw null;
    }
}
