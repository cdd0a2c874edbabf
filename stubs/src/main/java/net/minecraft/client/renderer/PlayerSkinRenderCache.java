// Stand-in for Minecraft's PlayerSkinRenderCache: only the members that the mod calls.
package net.minecraft.client.renderer;

/** The skins of player profiles, by profile. The console host loads no skins, so every profile gets the default one. */
public class PlayerSkinRenderCache {
    private final java.util.Map<net.minecraft.world.item.component.ResolvableProfile, RenderInfo> cache = new java.util.HashMap<>();

    public RenderInfo getOrDefault(net.minecraft.world.item.component.ResolvableProfile profile) {
        return cache.computeIfAbsent(profile, p -> new RenderInfo(new net.minecraft.world.entity.player.PlayerSkin(
                new net.minecraft.core.ClientAsset.ResourceTexture(net.minecraft.resources.Identifier.withDefaultNamespace("entity/player/wide/steve")),
                null, null, net.minecraft.world.entity.player.PlayerModelType.WIDE, false)));
    }

    /** The skin of one profile. */
    public record RenderInfo(net.minecraft.world.entity.player.PlayerSkin playerSkin) {
    }
}
