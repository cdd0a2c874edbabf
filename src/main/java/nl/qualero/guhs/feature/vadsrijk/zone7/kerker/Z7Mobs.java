package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;

/**
 * De wezens van de kerker. Elke soort heeft een eigen type {@code vr_z7_mob_<soort>}; ontbreekt dat,
 * dan wordt een zone-6-wezen als reserve gebruikt.
 */
public final class Z7Mobs {

    private Z7Mobs() {}

    /** Reserve: soort naar een zone-6-wezen. */
    private static final Map<String, Supplier<? extends EntityType<? extends VadsrijkMob>>> RESERVE = Map.of(
            "demper",            Z6WezensRegistry.MIKA_LAMPENDOVER,
            "demper_toeteraar",  Z6WezensRegistry.MIKA_RINGDRAGER,
            "demper_rookguh",    Z6WezensRegistry.MIKA_LAMPENDOVER,
            "automaat_wachter",  Z6WezensRegistry.RUINEWACHTER,
            "automaat_boor",     Z6WezensRegistry.RUINEWACHTER,
            "stoomkever",        Z6WezensRegistry.ZOUTKREEFT,
            "spoelvonk",         Z6WezensRegistry.GEDOOFD_STERRETJE,
            "kopervonk",         Z6WezensRegistry.ZANDGEESTJE,
            "vonkje",            Z6WezensRegistry.GEDOOFD_STERRETJE);

    /** Bestaat het eigen zone-7-type voor deze soort? */
    public static boolean echt(String soort) {
        // This checks only the own zone-7 type, not the reserve.
        return BuiltInRegistries.ENTITY_TYPE.containsKey(Guhs.id("vr_z7_mob_" + soort));
    }

    /** Maakt een wezen op naam, zonder het te plaatsen; null als er geen type is. */
    @Nullable
    public static VadsrijkMob maak(ServerLevel sl, String soort) {
        Optional<EntityType<?>> t = BuiltInRegistries.ENTITY_TYPE.getOptional(Guhs.id("vr_z7_mob_" + soort));
        if (t.isPresent()) {
            Entity e = t.get().create(sl, EntitySpawnReason.SPAWNER);
            // A registered type that is not a VadsrijkMob is discarded, and the reserve is tried
            // instead.
            if (e instanceof VadsrijkMob m) return m;
            if (e != null) e.discard();
        }
        var r = RESERVE.get(soort);
        // A soort with neither its own type nor a reserve entry gives null.
        return r == null ? null : r.get().create(sl, EntitySpawnReason.SPAWNER);
    }

    /** Maakt een wezen, stelt het in, geeft het spawner en tags mee en zet het in de wereld. */
    @Nullable
    public static VadsrijkMob zet(ServerLevel sl, String soort, BlockPos plek,
                                  int niveau, boolean elite, Set<Affix> af, String spawner, String... tags) {
        VadsrijkMob m = maak(sl, soort);
        if (m == null) return null;
        // The mob is centred on the block with a random yaw and level pitch.
        m.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, sl.getRandom().nextFloat() * 360f, 0);
        // A null affix set becomes an empty one, and no element is set.
        m.stelIn(niveau, null, elite, af == null ? EnumSet.noneOf(Affix.class) : af);
        m.spawner = spawner;
        for (String t : tags) m.addTag(t);
        // The mob is only added after setup, spawner and tags, so it enters the world fully
        // configured.
        sl.addFreshEntity(m);
        return m;
    }

    /**
     * Naam naar type: het eigen zone-7-type als dat bestaat, anders de reserve.
     */
    @SuppressWarnings("unchecked")
    public static Supplier<? extends EntityType<? extends VadsrijkMob>> type(String naam) {
        // The lookup runs on each get, not here. A name with neither its own type nor a reserve
        // entry makes get throw.
        return () -> (EntityType<? extends VadsrijkMob>) BuiltInRegistries.ENTITY_TYPE.getOptional(Guhs.id("vr_z7_mob_" + naam))
                .orElseGet(() -> RESERVE.get(naam).get());
    }
}
