// Stand-in for Minecraft's GameTestHelper: only the members that the mod calls.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
