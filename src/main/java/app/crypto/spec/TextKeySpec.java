/*
 * Key specification that only exposes a stored text value through its getter.
 */
package app.crypto.spec;

import java.security.spec.KeySpec;

public class TextKeySpec implements KeySpec
{

    private String keyText;

    public String getKeyText()
    {
        return keyText;
    }

}
