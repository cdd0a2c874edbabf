package nl.qualero.guhs.feature.vadsrijk.zone9.figuren;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;

/**
 * De figuren uit Z9: elke soort heeft een eigen entity-type, een eigen maat en
 * is ook als npc "z9_" + soort bekend. Ze worden niet opgeslagen.
 */
public final class Z9Figuren {

    /** Maat van een figuur in blokken: hoe groot het model is en hoe het in de wereld staat. */
    public record Maat(float schaal, float breed, float hoog, float top) {}

    /** Alle soorten met maat, in vaste volgorde. */
    public static final Map<String, Maat> SOORTEN = new LinkedHashMap<>();

    /**
     * Every type is registered under the name vr_z9_npc_<soort>. Models, textures and names are
     * looked up by that same name.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /** Eén entity-type per soort. */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<Z9Figuur>>> TYPES = new LinkedHashMap<>();

    /** Slip heeft geen model van zichzelf en gebruikt dat van Sleep. */
    public static final Map<String, String> ZELFDE = Map.of("slip", "sleep");

    /** De blubbertjes, die samen het model van Blub gebruiken. */
    public static final List<String> BLUBS = List.of("nat", "natter", "natst", "plons",
            "spetter", "drup", "handdoek");

    /** Checks op speler en npc-id die bepalen of een speler een figuur te zien krijgt. */
    public static final List<BiPredicate<ServerPlayer, String>> ZICHT = new CopyOnWriteArrayList<>();

    /**
     * Fallback for names that are not a figure: scale 1, 0.9 wide, 0.9 high, top 1.
     */
    private static final Maat GEWOON = new Maat(1f, 0.9f, 0.9f, 1f);

    static {
        // Types can only be added while ENTITIES still accepts entries, so this fill runs during
        // class init, before register hands ENTITIES to the bus.
        Z9FigurenMaten.vul();
    }

    private Z9Figuren() {}

    /**
     * SOORTEN and TYPES always get the same key here, so a soort found in one is in the other.
     */
    static void soort(String id, float schaal, float breed, float hoog, float top) {
        SOORTEN.put(id, new Maat(schaal, breed, hoog, top));
        String naam = "vr_z9_npc_" + id;
        TYPES.put(id, ENTITIES.register(naam, () -> EntityType.Builder.<Z9Figuur>of(
                        (t, l) -> new Z9Figuur(t, l, id), MobCategory.MISC)
                .sized(breed, hoog)
                .eyeHeight(hoog * 0.8f)
                .clientTrackingRange(6)
                .noSave()
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(naam)))));
    }

    /** Welke soort een npc-id of soort bedoelt, of null als het geen figuur is. */
    @Nullable
    public static String figuur(String npc) {
        // Takes a npc id or a bare soort. Only one "z9_" prefix is removed, and an alias is
        // resolved after that: "z9_slip" gives "slip", then "sleep".
        String id = npc.startsWith("z9_") ? npc.substring(3) : npc;
        id = ZELFDE.getOrDefault(id, id);
        return SOORTEN.containsKey(id) ? id : null;
    }

    /** Het figuur-type voor een npc-id of soort, of null als het geen figuur is. */
    @Nullable
    public static EntityType<Z9Figuur> type(String naam) {
        String id = figuur(naam);
        // The holder is only read once the types have been registered.
        return id == null ? null : TYPES.get(id).get();
    }

    /** De maat van een figuur, of de gewone maat als het geen figuur is. */
    public static Maat maat(String naam) {
        String id = figuur(naam);
        return id == null ? GEWOON : SOORTEN.get(id);
    }

    /** De maat van een Figuur op zijn eigen entity-type. */
    static Maat maat(EntityType<?> type) {
        // Unbound holders are skipped, so before registration every type gets GEWOON.
        for (var e : TYPES.entrySet()) if (e.getValue().isBound() && e.getValue().get() == type)
            return SOORTEN.get(e.getKey());
        return GEWOON;
    }

    /** Hang alles aan de mod-bus. */
    static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // Elke soort en elke alias wordt ook als npc bekend.
        TYPES.forEach((id, t) -> Npcs.soort("z9_" + id, t));
        // An alias gets the exact holder of its target, so "z9_slip" spawns a sleep figure.
        ZELFDE.forEach((id, van) -> Npcs.soort("z9_" + id, TYPES.get(van)));
        // Every figure type gets GuhEntity's attributes.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                TYPES.values().forEach(t -> e.put(t.get(), GuhEntity.createAttributes().build())));
    }
}
