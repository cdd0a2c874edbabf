// Stand-in for Minecraft's GameTestException: only the members that the mod calls.
package net.minecraft.gametest.framework;

public class GameTestException {
}
