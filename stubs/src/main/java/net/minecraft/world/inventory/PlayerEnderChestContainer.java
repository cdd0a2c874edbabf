// Stand-in for Minecraft's PlayerEnderChestContainer: only the members that the mod calls.
package net.minecraft.world.inventory;

/** A player's ender chest: 27 slots that go with the player. */
public class PlayerEnderChestContainer extends net.minecraft.world.SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
