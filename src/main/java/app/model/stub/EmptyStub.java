/*
 * An empty class, declaring no fields, constructors or methods.
 */
package app.model.stub;

public class EmptyStub {
}
