package app.engine;

/**
 * Base class of GameUtils, which uses nothing from it.
 */
public class Entity {
}
