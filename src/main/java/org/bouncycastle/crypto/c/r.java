package org.bouncycastle.crypto.c;

public class r
    implements org.bouncycastle.crypto.a_2
{

    public byte[] a()
    {
        return c;
    }

    private byte c[];

    public r()
    {
    }
}
