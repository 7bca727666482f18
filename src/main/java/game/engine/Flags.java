/*
 * Holds one global on/off switch; nothing shown here reads it.
 */
package game.engine;

public class Flags {
	public static boolean enabled=true;
}
