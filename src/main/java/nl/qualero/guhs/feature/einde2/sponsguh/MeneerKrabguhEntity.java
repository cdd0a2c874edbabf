/*
 * Meneer Krabguh uses the flag inherited from SponsguhWezen to mean frozen. While the flag is set,
 * walking is switched off and isNoAi reports true. Animation requests are ignored and the movement
 * animation is forced to "idle". Clicks go to the separate BIJ_IJS_KLIK list and also play a glass
 * tap sound.
 */
package nl.qualero.guhs.feature.einde2.sponsguh;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Meneer Krabguh, die bevroren kan zijn: dan loopt hij niet, blijft hij idle
 * en gelden andere klikken.
 */
public class MeneerKrabguhEntity extends SponsguhWezen {
    /// Klikhandlers zolang hij bevroren is.
    public static final List<BiFunction<SponsguhWezen, ServerPlayer, Boolean>> BIJ_IJS_KLIK =
            new CopyOnWriteArrayList<>();

    public MeneerKrabguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /// Is hij bevroren?
    public boolean isBevroren() {
        return vlag();
    }
    public void setBevroren(boolean bevroren) {
        // Freezing stops the navigation at once, so he does not finish a path he had already
        // started.
        zetVlag(bevroren);
        if (bevroren) {
            getNavigation().stop();
        }
    }

    // ---------- Beweging --------------------

    @Override
    protected boolean magLopen() {
        return !isBevroren() && super.magLopen();
    }

    @Override
    public void zetAnimatie(String naam) {
        // Bevroren: geen andere animaties
        if (!isBevroren()) {
            // When he is unfrozen, the request goes on to the base class as normal.
            super.zetAnimatie(naam);
        }
    }

    @Override
    protected String beweging(boolean beweegt) {
        return isBevroren() ? "idle" : super.beweging(beweegt);
    }

    // ---------- Klikken --------------------

    @Override
    protected List<BiFunction<SponsguhWezen, ServerPlayer, Boolean>> verhaalKlikken() {
        // BIJ_KLIK is the normal list inherited from SponsguhWezen; it is swapped out only while
        // he is frozen.
        return isBevroren() ? BIJ_IJS_KLIK : BIJ_KLIK;
    }

    @Override
    protected boolean eigenKlik(ServerPlayer player) {
        // When he is not frozen, this returns false, so no ice click is handled here.
        if (!isBevroren()) {
            return false;
        }
        // Tik op het ijs
        playSound(SoundEvents.GLASS_HIT, 0.8F, 1.4F);
        return true;
    }

    @Override
    public boolean isNoAi() {
        // Freezing forces no AI whatever the base setting is; after unfreezing, the inherited
        // answer applies again.
        return isBevroren() || super.isNoAi();
    }
}
