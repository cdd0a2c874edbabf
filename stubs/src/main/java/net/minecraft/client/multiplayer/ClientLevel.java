// Stand-in for Minecraft's ClientLevel: only the members that the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The level as the client sees it. */
public class ClientLevel extends Level implements net.minecraft.client.renderer.block.BlockAndTintGetter {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The players the client sees. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> l = new ArrayList<>();
        for (var p : super.players()) if (p instanceof AbstractClientPlayer c) l.add(c);
        return l;
    }

    /** Adds an entity that only this client has. */
    public void addEntity(Entity e) {
        addFreshEntity(e);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e != null) e.remove(reason);
    }

    /** A particle that shows however far away; nothing is drawn here. */
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz) { }

    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override
    public net.minecraft.world.level.CardinalLighting cardinalLighting() { return net.minecraft.world.level.CardinalLighting.DEFAULT; }

    @Override
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return chunkSource.getLightEngine(); }

    /** The tint of the biome at a block; the stand-in keeps no biome colours, so white. */
    @Override
    public int getBlockTint(net.minecraft.core.BlockPos pos, net.minecraft.world.level.ColorResolver resolver) { return 0xFFFFFF; }

    /**
     * Always full light, whatever the position or sky darkening; the game's level reads its light
     * engine.
     */
    @Override
    public int getRawBrightness(net.minecraft.core.BlockPos pos, int skyDarken) { return 15; }
}
