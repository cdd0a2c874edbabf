// Stand-in for Minecraft's LocalPlayer: only the members that the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** The player at this client. */
public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /**
     * Both ignore partialTick; the game's blends in last tick's pitch, and its yaw too while
     * riding.
     */
    public float getViewYRot(float partialTick) {
        return getYRot();
    }

    public float getViewXRot(float partialTick) {
        return getXRot();
    }
}
