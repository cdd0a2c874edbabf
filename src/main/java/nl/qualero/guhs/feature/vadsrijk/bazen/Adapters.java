/*
 * Loose coupling points between boss structures and other systems. Doors are registered per string
 * id through deur() and kept in the shared DEUREN map. deurOpen and deurDicht look up the id, ask
 * every registered door to change and report whether any did. spawn() builds a VadsrijkMob at a
 * block position from an entity type id, so the caller needs no type object.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Aansluitpunten van de bazen-bouwwerken op andere delen: een deur die door iets anders bediend wordt,
 * en het voortbrengen van wezens op id. Zonder aangesloten deur geven {@link #deurOpen} en
 * {@link #deurDicht} false en regelt de aanroeper het zelf.
 */
public final class Adapters {

    private Adapters() {}

    /** Een deur die iets anders bedient. */
    public interface Deur {
        /** Zet de deur open of dicht; true als dat gelukt is. */
        boolean zet(ServerLevel sl, boolean open);
    }

    /** Aangesloten deuren op id. */
    public static final Map<String, List<Deur>> DEUREN = new ConcurrentHashMap<>();

    public static void deur(String id, Deur d) {
        // Several doors may share one id. The copy-on-write list lets a door be registered while
        // another thread is iterating the same id's list.
        DEUREN.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(d);
    }

    /** Opent de deur via een aangesloten deur; false als er geen is die het deed. */
    public static boolean deurOpen(ServerLevel sl, String id) {
        return zet(sl, id, true);
    }

    /** Sluit de deur via een aangesloten deur; false als er geen is die het deed. */
    public static boolean deurDicht(ServerLevel sl, String id) {
        return zet(sl, id, false);
    }

    private static boolean zet(ServerLevel sl, String id, boolean open) {
        boolean gedaan = false;
        // The non-short-circuit |= makes every door run even after one has succeeded. With two
        // doors returning true and false, both are called and the result is true. An unknown id
        // gives an empty list and therefore false.
        for (Deur d : DEUREN.getOrDefault(id, List.of())) gedaan |= d.zet(sl, open);
        return gedaan;
    }

    /** Brengt een vadsrijk-wezen voort op id (bv. "guhs:vr_mob_tempelridder"); null als dat niet lukt. */
    @Nullable
    public static VadsrijkMob spawn(ServerLevel sl, String typeId, BlockPos plek, int level, boolean elite) {
        Identifier id = Identifier.tryParse(typeId);
        // A malformed id string gives null here and so a null mob.
        if (id == null) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        Entity e = type.create(sl, EntitySpawnReason.MOB_SUMMONED);
        // Types that exist but do not create a VadsrijkMob also give null.
        if (!(e instanceof VadsrijkMob m)) return null;
        // Centres the mob on the block (x + 0.5, z + 0.5) with a random yaw from 0 to 360 degrees
        // and a level pitch.
        m.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, sl.getRandom().nextFloat() * 360F, 0F);
        // No affixes are given, and the second argument is left null.
        m.stelIn(level, null, elite, java.util.EnumSet.noneOf(Affix.class));
        sl.addFreshEntity(m);
        return m;
    }
}
