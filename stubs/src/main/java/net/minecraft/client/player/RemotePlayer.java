// Stand-in for Minecraft's RemotePlayer: only the members that the mod calls.
package net.minecraft.client.player;

/** Another player as this client sees it. */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }
}
