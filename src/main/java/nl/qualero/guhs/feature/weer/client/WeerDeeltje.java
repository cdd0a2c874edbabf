/*
 * Defines the particle used for the five weather kinds. The constructor sets each kind's lifetime,
 * size and start speed. `tick` then adds its sway or spin on top of the base movement and sets
 * alpha so the particle fades in and out. Kinds other than STER collide with blocks. When they
 * touch the ground, bubbles vanish at once and the other colliding kinds jump to their last 20
 * ticks.
 */
package nl.qualero.guhs.feature.weer.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;

/**
 * Een zwevend weer-deeltje: pluisje, zeepbel, hartje, bloesem of ster.
 */
public class WeerDeeltje extends SingleQuadParticle {
    public enum Soort {PLUISJE, ZEEPBEL, HARTJE, BLOESEM, STER}

    private final Soort soort;
    /**
     * A random phase from 0 to 6.28, so neighbouring particles sway out of step.
     */
    private final float fase;

    public WeerDeeltje(ClientLevel level, double x, double y, double z,
                       double dx, double dy, double dz, SpriteSet sprites, Soort soort) {
        super(level, x, y, z, sprites.get(level.getRandom()));
        this.soort = soort;
        this.fase = random.nextFloat() * 6.28F;
        // Stars skip collision, so their flash is never stopped by blocks.
        this.hasPhysics = soort != Soort.STER;
        switch (soort) {
            case PLUISJE -> {
                this.lifetime = 120 + random.nextInt(60);
                this.quadSize = 0.07F + random.nextFloat() * 0.07F;
                this.gravity = 0F;
                this.yd = -0.035 - random.nextDouble() * 0.02;
            }
            case ZEEPBEL -> {
                this.lifetime = 140 + random.nextInt(60);
                this.quadSize = 0.10F + random.nextFloat() * 0.12F;
                this.gravity = 0F;
                this.yd = -0.025 - random.nextDouble() * 0.02;
                // This start alpha only lasts until the first tick, when `tick` recomputes alpha.
                this.alpha = 0.85F;
            }
            case HARTJE -> {
                this.lifetime = 110 + random.nextInt(50);
                this.quadSize = 0.08F + random.nextFloat() * 0.06F;
                this.gravity = 0F;
                this.yd = -0.045 - random.nextDouble() * 0.02;
            }
            case BLOESEM -> {
                this.lifetime = 100 + random.nextInt(60);
                this.quadSize = 0.07F + random.nextFloat() * 0.05F;
                this.gravity = 0F;
                this.yd = -0.030 - random.nextDouble() * 0.02;
                // Drijft opzij weg, tenzij er al een snelheid is meegegeven.
                this.xd = (dx != 0 ? dx : 0.12 + random.nextDouble() * 0.06);
                this.zd = (dz != 0 ? dz : 0.04 + random.nextDouble() * 0.03);
            }
            case STER -> {
                // Een korte felle flits die stil blijft staan.
                this.lifetime = 5 + random.nextInt(3);
                this.quadSize = 0.35F + random.nextFloat() * 0.15F;
                this.gravity = 0F;
                this.xd = this.yd = this.zd = 0;
            }
        }
        // For the other three kinds, any passed velocity is replaced by a small random drift of at
        // most 0.01 per axis.
        if (soort != Soort.BLOESEM && soort != Soort.STER) {
            this.xd = (random.nextDouble() - 0.5) * 0.02;
            this.zd = (random.nextDouble() - 0.5) * 0.02;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // This is read after `super.tick` has advanced age and position, so the sway below applies
        // from the next move.
        float t = this.age / (float) this.lifetime;
        switch (soort) {
            case PLUISJE, HARTJE -> {
                // Zachtjes heen en weer terwijl het daalt.
                xd += Math.sin(age * 0.08 + fase) * 0.0012;
                zd += Math.cos(age * 0.07 + fase) * 0.0012;
                if (soort == Soort.HARTJE) {
                    oRoll = roll;
                    roll = (float) Math.sin(age * 0.12 + fase) * 0.4F;
                }
                // The sway may push downward speed up, but the particle always keeps falling at
                // least 0.02 per tick.
                yd = Math.min(yd, -0.02);
            }
            case ZEEPBEL -> {
                xd += Math.sin(age * 0.05 + fase) * 0.0015;
                zd += Math.cos(age * 0.045 + fase) * 0.0015;
                if (onGround) this.remove();
            }
            case BLOESEM -> {
                oRoll = roll;
                roll += 0.08F;
                // Draagt net iets, en valt dan toch.
                yd += Math.sin(age * 0.1 + fase) * 0.002;
            }
            default -> {
            }
        }
        // Aan de grond vervaagt het (zeepbellen zijn dan al gesprongen).
        if (onGround && soort != Soort.ZEEPBEL && age < lifetime - 20) {
            // The age check keeps this jump from repeating, so the particle gets exactly 20 more
            // ticks rather than a reset every tick.
            age = lifetime - 20;
        }
        float basis = soort == Soort.ZEEPBEL ? 0.85F : 1F;
        // It fades in over the first eighth of its life and out over the last fifth. With a
        // lifetime of 150, age 10 gives t of about 0.067 and alpha 0.53, or 0.45 for a bubble.
        alpha = basis * Math.min(1F, Math.min(t * 8F, (1F - t) * 5F));
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Sterren gloeien op vol licht, de rest volgt het licht om zich heen.
        return soort == Soort.STER ? 0xF000F0 : super.getLightCoords(partialTick);
    }

    protected Layer getLayer() {
        // The translucent layer lets the changing alpha blend with what lies behind the particle.
        return Layer.TRANSLUCENT;
    }
}
