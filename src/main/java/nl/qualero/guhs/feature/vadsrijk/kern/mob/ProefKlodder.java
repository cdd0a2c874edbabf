/*
 * Implements a mob with two sizes sharing one class, where the small one is told apart by its
 * entity type. That type lowers life, damage and xp, and leaves the mob with no loot table. Each
 * server tick it may hop: on the ground, every 14 ticks, toward its target, or in a random
 * direction one time in four when it has none.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.mob;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;

public class ProefKlodder extends VadsrijkMob {

    public ProefKlodder(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public boolean klein() {
        return getType() == KernRegistry.PROEFKLODDERTJE.get();
    }

    public int grootte() {
        return klein() ? 1 : 2;
    }

    @Override
    protected double basisVads(int level) {
        // A large one at level 3 gets 40 × 1.7 = 68.
        return (klein() ? 18 : 40) * (1.0 + 0.35 * (level - 1));
    }

    @Override
    protected double basisSchade(int level) {
        // A large one at level 3 gets 7 × 1.5 = 10.5.
        return (klein() ? 4 : 7) * (1.0 + 0.25 * (level - 1));
    }

    @Override
    public int xp() {
        // A small one at level 5 gives 6 + 15 = 21.
        return (klein() ? 6 : 14) + 3 * mobLevel();
    }

    @Override
    @Nullable
    public String lootTabel() {
        return klein() ? null : "kern:proefklodder";
    }

    @Override
    public Element standaardElement() {
        return Element.WATER;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on the server only, and not once geplofd() or stil() holds.
        if (level().isClientSide() || geplofd() || stil()) return;
        // Springt periodiek: naar het doelwit, of af en toe in een willekeurige richting
        if (!onGround() || tickCount % 14 != 0) return;
        LivingEntity t = getTarget();
        // The height difference is zeroed before normalizing, so the 0.32 speed is purely
        // horizontal.
        Vec3 naar = t != null
                ? t.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.32)
                : Vec3.ZERO;
        // Without a target, three of four hop chances do nothing.
        if (t == null && getRandom().nextInt(4) != 0) return;
        if (t == null) {
            double hoek = getRandom().nextDouble() * Math.PI * 2;
            // A random heading at the slower speed 0.2.
            naar = new Vec3(Math.cos(hoek) * 0.2, 0, Math.sin(hoek) * 0.2);
        }
        // Every hop uses the same upward speed of 0.42, whatever the horizontal part.
        setDeltaMovement(naar.x, 0.42, naar.z);
        if (t != null) lookAt(t, 30, 30);
    }
}
