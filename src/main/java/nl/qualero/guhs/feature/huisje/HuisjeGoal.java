/*
 * Drives each bewoner's chores. canUse picks the first klusje whose cooldown has passed and that
 * has a task at his huisje. tick runs that task until it reports done or runs out of ticks, and
 * klaar then starts that klusje's cooldown. The klus and taak fields are shared by canUse, tick
 * and stop. Cooldowns live only in this goal instance.
 */
package nl.qualero.guhs.feature.huisje;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.fossiel.OerGuhs;
import nl.qualero.guhs.feature.knus.Dagdeel;

/**
 * Het ritme van de bewoners van een huisje: het dagdeel bij het huisje bepaalt wat ze doen. Buiten
 * de nacht zoekt een bewoner die buiten is een klusje ({@link Klusjes}) dat hij mag doen en doet het;
 * daarna wacht hij met dat klusje zoals het klusje zegt, een harde werker ({@link OerGuhs#klusFactor})
 * korter.
 */
public class HuisjeGoal extends Goal {

    /** Voor de tests: een vast dagdeel per huisje (het hart), in plaats van de klok. */
    public static final Map<BlockPos, Dagdeel> TEST_DAGDEEL = new ConcurrentHashMap<>();

    private final Mob bewoner;
    /** Per klusje de speltijd vanaf wanneer de bewoner het weer zoekt. */
    private final Map<String, Long> weerOm = new HashMap<>();
    @Nullable
    private Klus klus;
    @Nullable
    private KlusTaak taak;
    private int tikken;

    public HuisjeGoal(Mob bewoner) {
        this.bewoner = bewoner;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Het dagdeel bij dit huisje. */
    public static Dagdeel dagdeel(ServerLevel level, Huisje huisje) {
        Dagdeel vast = TEST_DAGDEEL.get(huisje.pos());
        return vast != null ? vast : Dagdeel.huidig(level);
    }

    /** Het huisje waar de bewoner woont, als hij in deze dimensie buiten is; anders null. */
    @Nullable
    private Huisje thuis(ServerLevel level) {
        if (!Huisjes.isBewoner(bewoner) || Huisjes.isBinnen(bewoner)) return null;
        BlockPos hart = BlockPos.of(bewoner.getPersistentData().getLongOr(Huisjes.THUIS, 0L));
        // With straal 1, rond only returns a hart at exactly this position, and only in the
        // bewoner's current dimension. The membership check stops an old tag from matching a house
        // that no longer lists him.
        for (Huisje h : Huisjes.rond(level, hart, 1)) {
            if (h.pos().equals(hart) && h.bewoners().contains(Band.id(bewoner))) return h;
        }
        return null;
    }

    @Override
    public boolean canUse() {
        // Looked at on 2 ticks out of 20, spread by entity id, as the mijnhuisje's goal does.
        if ((bewoner.tickCount + bewoner.getId()) % 20 >= 2 || !(bewoner.level() instanceof ServerLevel level)) {
            // Only remainders 0 and 1 pass. With id 7, tickCount 13 and 14 give 0 and 1 and pass,
            // while 15 gives 2 and is rejected.
            return false;
        }
        Huisje h = thuis(level);
        // At night the bewoners sleep.
        if (h == null || dagdeel(level, h) == Dagdeel.NACHT) return false;
        long nu = level.getGameTime();
        for (Klus k : Klusjes.alle()) {
            // Klusjes are tried in registration order and the first one with a task wins, so
            // earlier klusjes take precedence.
            if (!k.kan(bewoner) || weerOm.getOrDefault(k.id(), 0L) > nu) continue;
            KlusTaak t = k.zoek(level, h, bewoner);
            if (t != null) {
                klus = k;
                taak = t;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // Night is not checked here, so a task that is already running carries on after nightfall.
        return taak != null && Huisjes.isBewoner(bewoner) && !Huisjes.isBinnen(bewoner);
    }

    @Override
    public void start() {
        tikken = 0;
    }

    @Override
    public void tick() {
        if (taak == null) return;
        boolean klaar = taak.tick();
        // The task's own tick comes first, and tikken only counts unfinished ticks. With maxTicks
        // 200, the task is stopped on its 200th unfinished tick.
        if (!klaar && ++tikken >= taak.maxTicks()) {
            taak.stop();
            klaar = true;
        }
        if (klaar) klaar();
    }

    @Override
    public void stop() {
        // klaar clears taak, so a task that finished normally is not stopped a second time. Only
        // an interrupted task is stopped here, and it still gets its cooldown.
        if (taak != null) {
            taak.stop();
            klaar();
        }
    }

    /** De taak is over: dit klusje wacht nu. */
    private void klaar() {
        // The wait is divided by the bewoner's klusFactor and truncated to a whole tick count. For
        // example, a factor of 2 turns a wacht of 1200 into 600 ticks.
        weerOm.put(klus.id(), bewoner.level().getGameTime() + (long) (klus.wacht() / OerGuhs.klusFactor(bewoner)));
        klus = null;
        taak = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // A task is ticked on every tick.
        return true;
    }
}
