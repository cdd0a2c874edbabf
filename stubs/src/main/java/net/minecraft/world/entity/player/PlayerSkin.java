// Stand-in for Minecraft's PlayerSkin: only the members that the mod calls.
package net.minecraft.world.entity.player;

import javax.annotation.Nullable;

import net.minecraft.core.ClientAsset;

/** A player's skin: the body texture, an optional cape and elytra, the arm model, and whether it is signed. */
public record PlayerSkin(ClientAsset.Texture body, @Nullable ClientAsset.Texture cape, @Nullable ClientAsset.Texture elytra,
        PlayerModelType model, boolean secure) {
}
