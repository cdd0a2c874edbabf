// Stand-in for NeoForge's FakePlayer: only the members that the mod calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/** A server player that no one plays: machines and tests act through it. */
public class FakePlayer extends ServerPlayer {
    /**
     * Unlike NeoForge's FakePlayer, this one overrides nothing, so it has no damage immunity and
     * does not skip ticks.
     */
    @SuppressWarnings("unchecked")
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super((EntityType<? extends ServerPlayer>) (EntityType<?>) EntityType.PLAYER, level);
        setGameProfile(profile);
    }
}
