// Stand-in for Minecraft's GameTestException: only the members that the mod calls.
package net.minecraft.gametest.framework;

/** Why a game test did not pass: a failed assertion, a failure or a time-out. */
public class GameTestException extends RuntimeException {
    public GameTestException(String message) {
        super(message);
    }
}
