// Stand-in for NeoForge's MovementInputUpdateEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

/** Fired after the local player's movement input is read each tick, on the game bus. */
public class MovementInputUpdateEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    private final net.minecraft.client.player.ClientInput input;

    public MovementInputUpdateEvent(net.minecraft.world.entity.player.Player player, net.minecraft.client.player.ClientInput input) {
        super(player);
        this.input = input;
    }

    public net.minecraft.client.player.ClientInput getInput() { return input; }
}
