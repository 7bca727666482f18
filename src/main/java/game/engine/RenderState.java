/*
 * Static helpers; copyState sets the engine viewport size to the screen size.
 */
package game.engine;

public class RenderState {

    public static String emptyString() {
        return "";
    }

    public static void copyState() {
        Engine.viewportWidth = Engine.screenWidth;
        Engine.viewportHeight = Engine.screenHeight;
    }
    
}
