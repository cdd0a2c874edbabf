// Stand-in for Minecraft's AbstractClientPlayer: only the members that the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player as a client sees it. */
public class AbstractClientPlayer extends Player implements net.minecraft.client.entity.ClientAvatarEntity {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        setGameProfile(profile);
    }

    /** The default skin; no skins are loaded here. */
    public PlayerSkin getSkin() {
        return new PlayerSkin(new net.minecraft.core.ClientAsset.ResourceTexture(
                net.minecraft.resources.Identifier.withDefaultNamespace("entity/player/wide/steve")), null, null,
                net.minecraft.world.entity.player.PlayerModelType.WIDE, false);
    }
}
