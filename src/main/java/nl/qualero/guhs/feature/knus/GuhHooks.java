/*
 * Lets features extend every guh through callbacks they register once. The guh calls the matching
 * op-method, which runs the callbacks in registration order. Copy-on-write lists mean each loop
 * iterates over a snapshot, so adding a hook during a loop does not disturb that loop. The class
 * also keeps two values in the guh's persistent data: an int of flag bits and a game time up to
 * which the guh counts as busy.
 */
package nl.qualero.guhs.feature.knus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhEntity;

/**
 * Haken in elke guh: features hangen er eigen tikwerk, doelen, klikken en items aan, en zetten
 * merkjes (bits) op een guh. De guh roept {@link #opTick}, {@link #opDoelen}, {@link #opKlik} en
 * {@link #isItem} aan.
 */
public final class GuhHooks {

    /** Persistente sleutel van de merkjes. */
    public static final String BITS = "guhs_hooks";
    /** Persistente sleutel: tot welke speltijd de guh bezig is. */
    public static final String BEZIG_TOT = "guhs_hooks_bezig";
    /** Merkje: de guh woont ergens en doet daar zijn werk. */
    public static final int BEWONER = 1;

    /** Klik van een speler op een guh; PASS laat de volgende haak (of de guh zelf) het doen. */
    @FunctionalInterface
    public interface Klik {
        InteractionResult klik(GuhEntity guh, Player player, InteractionHand hand);
    }

    /**
     * These lists only grow, because nothing here removes a hook. Each hook should therefore be
     * added once during setup.
     */
    private static final List<Consumer<GuhEntity>> TIKKEN = new CopyOnWriteArrayList<>();
    private static final List<BiConsumer<GuhEntity, GoalSelector>> DOELEN = new CopyOnWriteArrayList<>();
    private static final List<Klik> KLIKKEN = new CopyOnWriteArrayList<>();
    private static final List<BiPredicate<GuhEntity, ItemStack>> ITEMS = new CopyOnWriteArrayList<>();

    private GuhHooks() {}

    public static void tick(Consumer<GuhEntity> h) {
        TIKKEN.add(h);
    }

    public static void doelen(BiConsumer<GuhEntity, GoalSelector> h) {
        DOELEN.add(h);
    }

    public static void klik(Klik h) {
        KLIKKEN.add(h);
    }

    /** Telt dit voorwerp als iets wat een guh kan krijgen? */
    public static void item(BiPredicate<GuhEntity, ItemStack> h) {
        ITEMS.add(h);
    }

    /** Elke servertik van een guh. */
    public static void opTick(GuhEntity guh) {
        for (Consumer<GuhEntity> h : TIKKEN) h.accept(guh);
    }

    /** Bij het opzetten van de doelen van een guh. */
    public static void opDoelen(GuhEntity guh, GoalSelector doelen) {
        for (BiConsumer<GuhEntity, GoalSelector> h : DOELEN) h.accept(guh, doelen);
    }

    /** Een klik op een guh: het eerste antwoord dat geen PASS is, anders PASS. */
    public static InteractionResult opKlik(GuhEntity guh, Player player, InteractionHand hand) {
        for (Klik h : KLIKKEN) {
            InteractionResult r = h.klik(guh, player, hand);
            // The first result that is not PASS wins, so hooks registered earlier take precedence
            // over later ones for the same click.
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    }

    public static boolean isItem(GuhEntity guh, ItemStack stack) {
        // One hook returning true is enough. With no hooks registered, no item counts.
        for (BiPredicate<GuhEntity, ItemStack> h : ITEMS) if (h.test(guh, stack)) return true;
        return false;
    }

    /** Heeft de guh dit merkje (of een van deze bits)? */
    public static boolean heeft(GuhEntity guh, int bit) {
        // True if any of the given bits is set. For example, stored 0b101 tested with 0b110 is
        // true because they share bit 4.
        return (guh.getPersistentData().getIntOr(BITS, 0) & bit) != 0;
    }

    public static void zet(GuhEntity guh, int bit, boolean aan) {
        int bits = guh.getPersistentData().getIntOr(BITS, 0);
        // Turning a bit on ORs it in, and turning it off masks it out. For example, 0b011 with bit
        // 1 turned off becomes 0b010.
        bits = aan ? bits | bit : bits & ~bit;
        // When no bits are left, the key is removed, so a guh without flags carries no entry and
        // reads back 0.
        if (bits == 0) guh.getPersistentData().remove(BITS);
        else guh.getPersistentData().putInt(BITS, bits);
    }

    /** Woont de guh ergens? */
    public static boolean isBewoner(GuhEntity guh) {
        return heeft(guh, BEWONER);
    }

    /** De guh is nog {@code ticks} tikken bezig; 0 maakt hem vrij. */
    public static void bezig(GuhEntity guh, int ticks) {
        // Stores an absolute end time rather than a countdown, so nothing has to tick it down. For
        // example, 200 ticks at game time 1000 stores 1200. Zero or a negative value removes the
        // key and frees the guh.
        if (ticks <= 0) guh.getPersistentData().remove(BEZIG_TOT);
        else guh.getPersistentData().putLong(BEZIG_TOT, guh.level().getGameTime() + ticks);
    }

    public static boolean isBezig(GuhEntity guh) {
        // The guh is busy while the stored end is strictly later than now, so the guh from the
        // example is free at 1200. A missing key reads 0, so a guh without one is never busy.
        return guh.getPersistentData().getLongOr(BEZIG_TOT, 0L) > guh.level().getGameTime();
    }
}
