/*
 * MatrixSource whose matrix is a stored two-dimensional short array, returned as is.
 */
package app.model.matrix;

public class ShortMatrixSource extends MatrixSource
{

    private short[][] matrix;

    @Override
    public short[][] getMatrix()
    {
        return matrix;
    }
}
