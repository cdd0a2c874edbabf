// Stand-in for Minecraft's ServerPlayer: only the members that the mod calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public ServerPlayer(net.minecraft.world.entity.EntityType<? extends ServerPlayer> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** The messages sent to this player, oldest first: what its chat would show. */
    private final java.util.List<net.minecraft.network.chat.Component> receivedMessages =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        receivedMessages.add(message);
    }

    public java.util.List<net.minecraft.network.chat.Component> getReceivedMessages() {
        return receivedMessages;
    }

    /** The messages shown above this player's hotbar, oldest first. */
    private final java.util.List<net.minecraft.network.chat.Component> overlayMessages =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    /** A message above the hotbar (the action bar). */
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) {
        overlayMessages.add(message);
    }

    public java.util.List<net.minecraft.network.chat.Component> getOverlayMessages() {
        return overlayMessages;
    }

    /** A sound for this player alone; there is no sound here. */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }
}
