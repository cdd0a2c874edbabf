// Stand-in for Minecraft's AvatarRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

/** The render state of an avatar (a player or a player-like entity). */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin;
    public boolean showCape = true;
    @Nullable
    public Component scoreText;
}
