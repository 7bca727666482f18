package app.model.matrix;

/**
 * A source of one matrix of shorts.
 */
public abstract class MatrixSource
{

    public abstract short[][] getMatrix();
}
