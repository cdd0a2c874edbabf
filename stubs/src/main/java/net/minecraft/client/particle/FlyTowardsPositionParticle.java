// Stand-in for Minecraft's FlyTowardsPositionParticle: only the members that the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A particle that flies from a start offset to its position over its lifetime. */
public class FlyTowardsPositionParticle extends SingleQuadParticle {
    private final double xStart;
    private final double yStart;
    private final double zStart;
    private final boolean isGlowing;
    private final Particle.LifetimeAlpha lifetimeAlpha;

    public FlyTowardsPositionParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            boolean isGlowing, Particle.LifetimeAlpha lifetimeAlpha, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
        this.isGlowing = isGlowing;
        // Only picks the layer here; the game's particle also fades its alpha by this as it ages.
        this.lifetimeAlpha = lifetimeAlpha;
        this.xStart = x;
        this.yStart = y;
        this.zStart = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.xo = x + xd;
        this.yo = y + yd;
        this.zo = z + zd;
        this.x = xo;
        this.y = yo;
        this.z = zo;
        this.lifetime = (int) (random.nextFloat() * 10.0F) + 30;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        float t = 1.0F - (float) age / lifetime;
        // Moves straight along the offset; the game's particle also lowers y by 1.2 × (1 − t)⁴.
        setPos(xStart + xd * t, yStart + yd * t, zStart + zd * t);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        return isGlowing ? 0xF000F0 : super.getLightCoords(partialTick);
    }

    @Override
    protected Layer getLayer() {
        return lifetimeAlpha.startAlpha() < 1.0F || lifetimeAlpha.endAlpha() < 1.0F ? Layer.TRANSLUCENT : Layer.OPAQUE;
    }
}
