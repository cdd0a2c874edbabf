// Stand-in for Minecraft's MultiPlayerGameMode: only the members that the mod calls.
package net.minecraft.client.multiplayer;

/** The client's side of the game mode. */
public class MultiPlayerGameMode {
    /**
     * Both bodies are empty; the game's sends each click or attack to the server.
     */
    public void handleInventoryButtonClick(int containerId, int buttonId) { }

    public void attack(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target) { }
}
