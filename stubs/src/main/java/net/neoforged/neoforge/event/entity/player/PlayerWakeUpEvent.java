// Stand-in for NeoForge's PlayerWakeUpEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.player;

/** A player wakes up from a bed. */
public class PlayerWakeUpEvent extends PlayerEvent {
    private final boolean wakeImmediately;
    private final boolean updateLevel;

    public PlayerWakeUpEvent(net.minecraft.world.entity.player.Player player, boolean wakeImmediately, boolean updateLevel) {
        super(player);
        this.wakeImmediately = wakeImmediately;
        this.updateLevel = updateLevel;
    }

    public boolean wakeImmediately() { return wakeImmediately; }

    public boolean updateLevel() { return updateLevel; }
}
