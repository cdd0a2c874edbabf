/*
 * Provides lazily resolved entity types for the zone-8 kerker mobs, plus a helper that spawns one
 * at a block. type() builds the registry id "vr_z8_mob_" + naam and looks it up only when the
 * supplier's get() is called. zet() uses that supplier to create the entity, then places and
 * initialises it before adding it to the level.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.kerker;

import java.util.EnumSet;
import java.util.Optional;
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
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;

/**
 * De mob-types van de zone-8-kerker: dynamische {@code vr_z8_mob_<naam>}-varianten.
 */
public final class Z8Mobs {

    public static final String HARNASJE = "harnasje";

    private Z8Mobs() {}

    /** De type-supplier voor een dynamische mob; het type wordt pas bij {@code get()} opgezocht. */
    public static Supplier<? extends EntityType<? extends VadsrijkMob>> type(String naam) {
        // The lookup runs again on each get() rather than being cached. For naam "x" it looks for
        // vr_z8_mob_x under the mod namespace; if that id is absent, get() returns the zone-7
        // AUTOMAAT_WACHTER type instead.
        return () -> {
            var t = BuiltInRegistries.ENTITY_TYPE.getOptional(Guhs.id("vr_z8_mob_" + naam));
            return t.isPresent() ? (EntityType<? extends VadsrijkMob>) t.get()
                    : Z7WezensRegistry.AUTOMAAT_WACHTER.get(); // terugval als het type niet geregistreerd is
        };
    }

    /** Zet zo'n wezen op een spawnplek. */
    @Nullable
    public static VadsrijkMob zet(ServerLevel sl, String naam, BlockPos plek, int lv, String spawner) {
        // If create yields nothing or a non-VadsrijkMob, the method returns null without spawning
        // anything.
        var e = type(naam).get().create(sl, EntitySpawnReason.SPAWNER);
        if (e instanceof VadsrijkMob m) {
            // Adding 0.5 on x and z centres the mob on the block; the yaw is random in 0–360 and
            // the pitch is 0.
            m.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5,
                    sl.getRandom().nextFloat() * 360f, 0f);
            // Initialised at level lv with no affixes, before it is added to the level.
            m.stelIn(lv, null, false, EnumSet.noneOf(Affix.class));
            m.spawner = spawner;
            m.addTag("guhs_z8kerker");
            sl.addFreshEntity(m);
            return m;
        }
        return null;
    }
}
