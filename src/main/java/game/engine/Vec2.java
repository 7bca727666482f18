package game.engine;

/**
 * Two-component vector; LevelScreen only constructs one.
 */
public class Vec2 {
}
