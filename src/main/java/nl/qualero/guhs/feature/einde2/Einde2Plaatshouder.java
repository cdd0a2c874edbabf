/*
 * A mob that keeps its place in the world and never moves or takes damage. It has no goals and
 * zero movement speed, and it ignores every hurt call on the server. It also stays when no player
 * is near and cannot be pushed.
 */
package nl.qualero.guhs.feature.einde2;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Plaatshouder voor een Einde2-wezen dat nog geen eigen entity heeft: staat stil op zijn plek,
 * is onzichtbaar (de client tekent hem met een NoopRenderer) en kan niet gewond raken.
 * Gemaakt via {@link Einde2#plaatshouder}, dat ook de attributen registreert.
 */
public class Einde2Plaatshouder extends PathfinderMob {

    public Einde2Plaatshouder(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Attributen voor elke plaatshouder; hij loopt niet. */
    public static AttributeSupplier.Builder createAttributes() {
        // Movement speed 0 keeps it in place even if something tries to move it along a path.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** Geen doelen: de plaatshouder blijft staan. */
    @Override
    protected void registerGoals() {
    }

    /** Niemand kan hem verwonden. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // super is never called, so no damage is applied and no hurt reaction runs, whatever the
        // source.
        return false;
    }

    /** Hoort bij zijn bouwwerk en verdwijnt dus niet als er niemand in de buurt is. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean isPushable() {
        // Other entities bumping into it do not shove it aside.
        return false;
    }
}
