/*
 * Runs a klus task as a queue of steps, each a small function ticked until it reports done. tick
 * calls begin on the first tick, then runs the head step; a step may append more steps, and an
 * instant step lets the next one run in the same tick. loop, loopNaar, werk and doe build walking,
 * working and instant steps; pak and raapOp gather items into the buit, and claim records claimed
 * spots. When the queue runs dry, or on stop, the claims are freed and the buit is delivered once
 * to the huisje's chests, with leftovers dropped at the mob.
 */
package nl.qualero.guhs.feature.klusjes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.Klus;
import nl.qualero.guhs.feature.huisje.KlusTaak;

/**
 * Een klusje als rij stappen: lopen, werken, iets doen. {@link #begin} zet de eerste stappen klaar,
 * een stap mag er nieuwe bij zetten. Wat de bewoner onderweg pakt (de buit) brengt hij aan het eind
 * naar de voorraad van het huisje; wat niet past legt hij neer.
 */
public abstract class StappenTaak implements KlusTaak {

    /** Eén stap; {@code true} zodra hij klaar is. */
    @FunctionalInterface
    protected interface Stap {
        boolean tik();
    }

    /** Hoe lang een looppje hoogstens duurt voor we het opgeven. */
    static final int LOOP_MAX = 400;

    protected final ServerLevel level;
    protected final Huisje huisje;
    protected final Mob mob;
    protected final Klus klus;
    /** Hoeveel er gedaan is (geplukt, geschoren, gevoerd...). */
    protected int aantal;
    /** Wat de bewoner bij zich draagt. */
    protected final List<ItemStack> buit = new ArrayList<>();

    private final Deque<Stap> stappen = new ArrayDeque<>();
    /**
     * Every spot this task claimed, so stop can release them all before they expire.
     */
    private final List<BlockPos> claims = new ArrayList<>();
    /**
     * begin() waits for the first tick, so a subclass constructor has finished by the time it
     * runs.
     */
    private boolean begonnen;
    /**
     * Once set, tick returns true and stop does nothing, so delivery happens at most once.
     */
    private boolean klaar;
    private boolean gelukt;

    protected StappenTaak(ServerLevel level, Huisje huisje, Mob mob, Klus klus) {
        this.level = level;
        this.huisje = huisje;
        this.mob = mob;
        this.klus = klus;
    }

    /** Zet de eerste stappen klaar. */
    protected abstract void begin();

    @Override
    public boolean tick() {
        if (klaar) return true;
        if (!begonnen) {
            begonnen = true;
            begin();
        }
        // A step that finishes hands over to the next one in the same tick only when it was instant.
        while (!stappen.isEmpty() && !klaar) {
            Stap s = stappen.peekFirst();
            if (!s.tik()) return false;
            // Removes the head by reference; any steps it appended while running sit behind it and
            // are kept.
            stappen.remove(s);
        }
        // Reached when the queue is empty or afbreken cleared it, so the task ends and delivers in
        // this same tick.
        stop();
        return true;
    }

    @Override
    public void stop() {
        if (klaar) return;
        klaar = true;
        stappen.clear();
        // Stops any walk still in progress when the task ends partway.
        mob.getNavigation().stop();
        for (BlockPos p : claims) KlusGebied.vrij(level, p);
        claims.clear();
        lever();
    }

    /** Is er iets gelukt? */
    public boolean isGelukt() {
        return gelukt;
    }

    /** Hoeveel er gedaan is. */
    public int aantal() {
        return aantal;
    }

    /** Zet een stap achteraan de rij. */
    protected void erbij(Stap stap) {
        stappen.addLast(stap);
    }

    /** Stopt het klusje: de rij wordt leeg, de buit gaat mee naar huis. */
    protected void afbreken() {
        // Only empties the queue; the current step still returns, and tick then ends the task and
        // delivers the buit.
        stappen.clear();
    }

    /** Iets is gelukt. */
    protected void gelukt() {
        gelukt = true;
    }

    /** Claimt een plek voor {@code ticks} tikken, zodat een andere bewoner hem laat liggen. */
    protected void claim(BlockPos p, int ticks) {
        KlusGebied.claim(level, p, ticks);
        claims.add(p.immutable());
    }

    /** Lopen tot binnen {@code afstand} van het midden van het blok. */
    protected Stap loop(BlockPos p, double afstand) {
        // The target is fixed at the block's bottom centre.
        Vec3 doel = Vec3.atBottomCenterOf(p);
        return ga(() -> doel, afstand);
    }

    /** Lopen tot binnen {@code afstand} van een wezen dat misschien beweegt; weg of dood breekt het klusje af. */
    protected Stap loopNaar(Supplier<? extends Entity> wie, double afstand) {
        return ga(() -> {
            Entity e = wie.get();
            // Returning null makes ga end the task; a dead target is treated the same way.
            return e == null || !e.isAlive() ? null : e.position();
        }, afstand);
    }

    private Stap ga(Supplier<Vec3> waar, double afstand) {
        int[] tijd = new int[1];
        return () -> {
            Vec3 doel = waar.get();
            // A lost target or a dead mob ends the whole task, not just this walk, by clearing the
            // queue.
            if (doel == null || !mob.isAlive()) {
                afbreken();
                return true;
            }
            // Compared squared: an afstand of 1.8 accepts a squared distance up to 3.24.
            if (mob.position().distanceToSqr(doel) <= afstand * afstand) {
                mob.getNavigation().stop();
                return true;
            }
            // An unreachable target, such as a walled-in crop, is given up after 400 ticks, and
            // the task ends with it.
            if (++tijd[0] > LOOP_MAX) {
                afbreken();
                return true;
            }
            // The path is asked again every ten ticks, so a moving target is followed.
            if (tijd[0] % 10 == 1) mob.getNavigation().moveTo(doel.x, doel.y, doel.z, 1.0);
            return false;
        };
    }

    /**
     * Stil staan en werken: {@code ticks} tikken (een Mammoet-guh doet het sneller), kijkend naar
     * {@code kijk}; {@code elk} hoort elke tik, van 1 tot {@code ticks}.
     */
    protected Stap werk(int ticks, Vec3 kijk, @Nullable IntConsumer elk) {
        // The speed factor from Band.klusSnelheid is read once, when the step is built; other mobs
        // work at 1 per tick.
        float snelheid = mob instanceof GuhEntity g ? Band.klusSnelheid(g) : 1f;
        float[] voortgang = new float[1];
        int[] gehad = new int[1];
        return () -> {
            mob.getNavigation().stop();
            mob.getLookControl().setLookAt(kijk);
            voortgang[0] += snelheid;
            // Progress grows by the factor each tick, and the callback fires once for each whole
            // unit passed, up to ticks. With speed 1.5 and 10 ticks the count reaches 1, 3, 4, 6,
            // 7, 9, 10, so the step finishes in 7 real ticks.
            while (gehad[0] < ticks && gehad[0] < voortgang[0]) {
                gehad[0]++;
                if (elk != null) elk.accept(gehad[0]);
            }
            return gehad[0] >= ticks;
        };
    }

    /** Meteen iets doen. */
    protected Stap doe(Runnable wat) {
        return () -> {
            wat.run();
            return true;
        };
    }

    /** Neemt iets mee in de buit. */
    protected void pak(ItemStack s) {
        if (s.isEmpty()) return;
        for (ItemStack b : buit) {
            // Tops up buit stacks with the same item and components first, never past their
            // maximum: adding 20 to a stack of 60 with max 64 adds 4 and carries 16 on.
            if (ItemStack.isSameItemSameComponents(b, s) && b.getCount() < b.getMaxStackSize()) {
                int erbij = Math.min(s.getCount(), b.getMaxStackSize() - b.getCount());
                b.grow(erbij);
                s = s.copyWithCount(s.getCount() - erbij);
                if (s.isEmpty()) return;
            }
        }
        // Whatever is left becomes a new buit entry.
        buit.add(s.copy());
    }

    /** Raapt de items op binnen {@code straal} van {@code plek}; geeft hoeveel. */
    protected int raapOp(Vec3 plek, double straal) {
        int n = 0;
        for (ItemEntity i : level.getEntitiesOfClass(ItemEntity.class,
                new net.minecraft.world.phys.AABB(plek, plek).inflate(straal), i -> i.isAlive() && !i.getItem().isEmpty())) {
            // Counted before pak, so the total is right even if the items spread over several buit
            // stacks.
            n += i.getItem().getCount();
            pak(i.getItem().copy());
            // Discarded after copying, so the same item can't be picked up twice.
            i.discard();
        }
        return n;
    }

    /** Een paar sterretjes op een plek. */
    protected void sprankel(Vec3 plek, int n) {
        // Particles spread 0.3 along each axis around a point 0.3 above plek, with zero speed.
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, plek.x, plek.y + 0.3, plek.z, n, 0.3, 0.3, 0.3, 0.0);
    }

    /** Een paar hartjes boven een wezen. */
    protected void hartjes(Entity e, int n) {
        level.sendParticles(ParticleTypes.HEART, e.getX(), e.getY() + e.getBbHeight() + 0.2, e.getZ(), n, 0.3, 0.2, 0.3, 0.0);
    }

    /** Brengt de buit naar de voorraad van het huisje; wat niet past komt bij de bewoner op de grond. */
    private void lever() {
        for (ItemStack s : buit) {
            // Each buit stack tries the chests nearest the heart first; with no chest at all,
            // everything lands on the ground at the mob.
            ItemStack rest = Voorraad.breng(level, huisje, s);
            if (!rest.isEmpty()) level.addFreshEntity(new ItemEntity(level, mob.getX(), mob.getY() + 0.3, mob.getZ(), rest));
        }
        // Cleared so a second delivery can't duplicate items.
        buit.clear();
    }
}
