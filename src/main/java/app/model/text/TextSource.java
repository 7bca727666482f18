package app.model.text;

/**
 * A source of one piece of text.
 */
public abstract class TextSource
{

    public abstract String getText();
}
