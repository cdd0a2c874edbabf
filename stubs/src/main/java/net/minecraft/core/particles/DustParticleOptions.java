// Stand-in for Minecraft's DustParticleOptions: only the members that the mod calls.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    /** A dust of this RGB colour (0xRRGGBB) and size, the size held between 0.01 and 4. */
    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }

    public int getColor() {
        return color;
    }

    public float getScale() {
        return scale;
    }
}
