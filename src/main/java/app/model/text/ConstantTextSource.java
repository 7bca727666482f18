/*
 * TextSource that returns one stored string value as its text.
 */
package app.model.text;

public class ConstantTextSource extends TextSource
{

    private String value;

    @Override
    public String getText()
    {
        return value;
    }
}
