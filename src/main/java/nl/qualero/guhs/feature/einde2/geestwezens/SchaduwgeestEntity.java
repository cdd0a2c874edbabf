package nl.qualero.guhs.feature.einde2.geestwezens;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * De Schaduwgeest - als je te dicht bij komt duwt hij je een eindje
 * achteruit, met een kleine pauze tussen twee duwen.
 */
public class SchaduwgeestEntity extends GeestWezen {

    /** Zo dichtbij moet je zijn om geduwd te worden. */
    static final double BEREIK = 2.2;
    /** Kracht van de duw. */
    static final double KRACHT = 0.9;
    /** Extra snelheid omhoog bij een duw. */
    static final double HOP = 0.25;
    /** Ticks tussen twee duwen. */
    static final int RUST = 40;

    /**
     * Bepaalt of hij een speler mag duwen; standaard altijd.
     */
    public static java.util.function.BiPredicate<SchaduwgeestEntity, Player> MAG_DUWEN = (geest, speler) -> true;

    /**
     * Game time of the next allowed push. It starts at 0, so the first push can happen at once.
     */
    private long volgendeDuw;

    public SchaduwgeestEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Is er nu iemand te dichtbij voor een duwtje? */
    @Nullable
    public Player doelwit() {
        if (onzichtbaar()) return null;
        Player p = level().getNearestPlayer(this, BEREIK);
        // Creative players, dead players and spectators are never pushed.
        if (p == null || p.isSpectator() || p.getAbilities().instabuild || !p.isAlive()) return null;
        // The hook only sees the nearest player in range.
        return MAG_DUWEN.test(this, p) ? p : null;
    }

    /** Duw de speler een stukje weg. */
    public void duw(Player speler) {
        zetAnimatie("duw");
        getLookControl().setLookAt(speler);
        double dx = getX() - speler.getX();
        double dz = getZ() - speler.getZ();
        if (dx * dx + dz * dz < 1.0E-4) {
            // Staat de speler precies op hem, dan duwt hij in z'n kijkrichting.
            dx = Math.sin(getYRot() * Math.PI / 180);
            dz = -Math.cos(getYRot() * Math.PI / 180);
        }
        speler.knockback(KRACHT, dx, dz);
        // Een klein hopje omhoog erbij; hurtMarked stuurt de nieuwe beweging naar de client.
        speler.setDeltaMovement(speler.getDeltaMovement().add(0, HOP, 0));
        speler.hurtMarked = true;
        // Next push no sooner than 40 ticks later.
        volgendeDuw = level().getGameTime() + RUST;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isNoAi()) return;
        // The cooldown is checked before any player search.
        if (level().getGameTime() < volgendeDuw) return;
        Player speler = doelwit();
        if (speler instanceof ServerPlayer sp) duw(sp);
    }
}
