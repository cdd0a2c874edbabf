package nl.qualero.guhs.feature.einde2.geestwezens;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * De Wan-guh - verdwijnt als een speler te dichtbij komt, en komt pas terug
 * als er een tijd lang niemand meer in de buurt is geweest.
 */
public class WanGuhEntity extends GeestWezen {

    /** Komt een speler dichterbij dan dit, dan verdwijnt hij. */
    public static final double DICHTBIJ = 20.0;
    /** Zolang er een speler binnen deze afstand is, blijft hij verscholen. */
    public static final double TERUG = 40.0;
    /** Zoveel ticks op rij zonder speler in de buurt voor hij terugkomt. */
    public static final int WACHT = 200;

    /**
     * Bepaalt of hij voor een speler mag verdwijnen; standaard altijd.
     */
    public static java.util.function.BiPredicate<WanGuhEntity, Player> MAG_VERDWIJNEN = (wan, speler) -> true;

    /** Tick waarop het verdwijnen klaar is; -1 als hij niet aan het verdwijnen is. */
    private int verdwijntOp = -1;
    /**
     * Ticks in a row with no player within TERUG. Any nearby player resets it to 0.
     */
    private int rustig;

    public WanGuhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Start de verdwijn-animatie; na afloop verschuilt hij zich. */
    public void verdwijn() {
        // A running vanish or an already hidden state is never restarted.
        if (verdwijntOp < 0 && !isVerscholen()) {
            zetAnimatie("verdwijn");
            // Finishes after the vanish animation's length.
            verdwijntOp = tickCount + GeestWezens.WAN_GUH.duur("verdwijn");
        }
    }

    public boolean isVerdwenen() {
        return isVerscholen() || verdwijntOp >= 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        // Finishing the vanish comes first and ends this tick.
        if (verdwijntOp >= 0 && tickCount >= verdwijntOp) {
            verdwijntOp = -1;
            zetVerscholen(true);
            // Starts the quiet count fresh for this hiding spell.
            rustig = 0;
            if (level() instanceof ServerLevel sl) sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, getX(), getY() + 1.4, getZ(), 6, 0.3, 0.6, 0.3, 0.01);
            return;
        }
        if (isVerscholen()) {
            // Telt de ticks op rij zonder speler in de buurt.
            rustig = level().getNearestPlayer(this, TERUG) == null ? rustig + 1 : 0;
            // At 20 ticks per second, 200 ticks is 10 seconds.
            if (rustig >= WACHT) zetVerscholen(false);
            return;
        }
        // Nothing new starts during "ontkap" or while a vanish is running.
        if (isNoAi() || houding().equals("ontkap") || verdwijntOp >= 0 || onzichtbaar()) return;
        Player p = level().getNearestPlayer(this, DICHTBIJ);
        if (p != null && !p.isSpectator() && MAG_VERDWIJNEN.test(this, p)) verdwijn();
    }
}
