// Stand-in for Minecraft's GameTestTimeoutException: a game test that neither passed nor failed in time.
package net.minecraft.gametest.framework;

public class GameTestTimeoutException extends GameTestException {
    public GameTestTimeoutException(String message) {
        super(message);
    }
}
