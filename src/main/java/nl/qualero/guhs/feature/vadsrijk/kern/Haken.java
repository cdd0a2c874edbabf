package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Haken: lijsten van luisteraars die andere delen registreren en die bij de bijbehorende
 * gebeurtenissen aangeroepen worden.
 */
public final class Haken {
    /** Een verslagen wezen, met de spelers die hielpen en de spelers die toekeken. */
    public record Verslagen(VadsrijkMob mob, Set<ServerPlayer> helpers, Set<ServerPlayer> kijkers) {
        /** Zonder kijkers. */
        public Verslagen(VadsrijkMob mob, Set<ServerPlayer> helpers) {
            // Set.of() is immutable and empty.
            this(mob, helpers, Set.of());
        }

        /** Helpers plus kijkers. */
        public Set<ServerPlayer> voorQuests() {
            // With no kijkers this returns the helpers set itself, not a copy. Otherwise a new set
            // is built with helpers first, and a player in both sets appears once.
            if (kijkers.isEmpty()) return helpers;
            Set<ServerPlayer> s = new LinkedHashSet<>(helpers);
            s.addAll(kijkers);
            return s;
        }
    }

    /** Een wezen is verslagen. */
    public static final List<Consumer<Verslagen>> VERSLAGEN = new CopyOnWriteArrayList<>();
    /** Een speler betreedt een gebied (met zijn id). */
    public static final List<BiConsumer<ServerPlayer, String>> GEBIED_BETREDEN = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists, like those above: listeners can be added or removed while an event is
     * dispatched, and each iteration sees a fixed snapshot.
     */
    public static final List<BiConsumer<ServerPlayer, String>> LEVEL_OP = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<ServerPlayer, ItemStack>> LOOT = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<ServerPlayer, BlockPos>> KAMPVUUR = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<ServerPlayer, BlockPos>> KAMPVUUR_KLIK = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<LivingEntity, Status>> STATUS = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<ServerPlayer, Boolean>> BINNEN = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<ServerPlayer, BlockPos>> BLOK_GERAAKT = new CopyOnWriteArrayList<>();
    public static final List<Consumer<ServerPlayer>> FLAUW = new CopyOnWriteArrayList<>();

    /**
     * Holder for the listener lists; not instantiable.
     */
    private Haken() {
    }
}
