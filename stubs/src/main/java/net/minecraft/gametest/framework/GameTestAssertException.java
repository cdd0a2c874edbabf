// Stand-in for Minecraft's GameTestAssertException: a failed assertion of a game test.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends GameTestException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
