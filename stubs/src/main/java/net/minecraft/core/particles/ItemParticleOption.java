// Stand-in for Minecraft's ItemParticleOption: only the members that the mod calls.
package net.minecraft.core.particles;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;

    /**
     * The item is ignored here, as in the other constructors; Minecraft keeps it to draw the
     * particle.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, net.minecraft.world.item.ItemStack stack) {
        this.type = type;
    }

    public ItemParticleOption(ParticleType<ItemParticleOption> type, net.minecraft.world.item.ItemStackTemplate item) {
        this.type = type;
    }

    public ItemParticleOption(ParticleType<ItemParticleOption> type, net.minecraft.world.level.ItemLike item) {
        this.type = type;
    }

    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }
}
