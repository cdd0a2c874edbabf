/*
 * Registers the zone-7 raid's entity types and item register and wires them into the game.
 * register(modBus) is the single entry point, meant to run once while the mod is being set up. It
 * attaches both deferred registers and the attribute and payload listeners to the mod bus, then
 * builds one arena per floor and hooks raid logic into shared lists for fainting, damage, quests,
 * titles and ticking. The static type holders are created when the class loads, so they are
 * already queued before register runs; their get() only works after the registry events have
 * fired.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.karakter.KarakterRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.StadsLeven;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.world.TikWacht;

/** Registraties en haken van de zone-7-raid. */
public final class Z7RaidRegistry {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Registers each type under the supplier, so the builder runs only at registry time. Every
     * type is a MONSTER with a client tracking range of 16, and its resource key reuses the
     * registration id, e.g. "vr_z7_baas_omroep".
     */
    private static <T extends VadsrijkMob> DeferredHolder<EntityType<?>, EntityType<T>> type(
            String id, EntityType.EntityFactory<T> f, float w, float h, float oog) {
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(w, h).eyeHeight(oog).clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /** De drie bazen, één per verdieping. */
    public static final DeferredHolder<EntityType<?>, EntityType<Posterwand>> POSTERWAND =
            type("vr_z7_baas_posterwand", Posterwand::new, 2.2f, 4.4f, 3.6f);
    public static final DeferredHolder<EntityType<?>, EntityType<Omroep>> OMROEP =
            type("vr_z7_baas_omroep", Omroep::new, 2.6f, 4.6f, 3.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<Wijsneus>> WIJSNEUS =
            type("vr_z7_baas_wijsneus", Wijsneus::new, 0.9f, 2.5f, 2.2f);

    /** Bijrol-types. */
    public static final DeferredHolder<EntityType<?>, EntityType<Plakposter>> PLAKPOSTER =
            type("vr_z7raid_poster", Plakposter::new, 0.9f, 1.6f, 1.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<Dempertje>> DEMPERTJE =
            type("vr_z7raid_demper", Dempertje::new, 0.7f, 1.4f, 1.1f);
    /** Doelen die de `Z3Doel`-entity hergebruiken. */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> TOETER =
            type("vr_z7raid_toeter", Z3Doel::new, 1.2f, 1.4f, 0.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KLEP =
            type("vr_z7raid_klep", Z3Doel::new, 1.0f, 1.4f, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> PLAKPAK =
            type("vr_z7raid_plakpak", Z3Doel::new, 1.0f, 2.0f, 1.6f);

    private Z7RaidRegistry() {
    }

    public static void register(IEventBus modBus) {
        Z7RaidLoot.SET_ITEMS.size();        // laadt Z7RaidLoot vóór de registratie
        // Geen stadsleven binnen de toren.
        StadsLeven.GEEN_LEVEN.add(v -> Z7RaidPlekken.inToren(v.x, v.y, v.z));
        // Attaches ITEMS and ENTITIES to the mod bus. Entries added after the registry events have
        // fired would not be registered, so the class-level holders and the loot class load come
        // first.
        ITEMS.register(modBus);
        ENTITIES.register(modBus);

        // Only fires on the mod bus, after the entity types exist, so t.get() resolves here. Every
        // raid type needs an entry or it has no attribute map.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z7RaidBaas>> t
                    : List.of(POSTERWAND, OMROEP))
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 64.0)
                        .add(Attributes.MOVEMENT_SPEED, 0.24)
                        .add(Attributes.STEP_HEIGHT, 1.2)
                        .build());
            // Wijsneus is sneller dan de andere twee bazen.
            e.put(WIJSNEUS.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .add(Attributes.FOLLOW_RANGE, 64.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.STEP_HEIGHT, 1.2)
                    .build());
            // Minions share one profile: lower knockback resistance (0.6), a shorter follow range
            // (48) and a speed of 0.27, between the bosses' 0.24 and Wijsneus's 0.3.
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z7RaidBaas>> t
                    : List.of(PLAKPOSTER, DEMPERTJE))
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                        .add(Attributes.FOLLOW_RANGE, 48.0)
                        .add(Attributes.MOVEMENT_SPEED, 0.27)
                        .add(Attributes.STEP_HEIGHT, 1.2)
                        .build());
            // The three target types reuse Z3Doel and only add full knockback resistance to the
            // base attributes, with no speed or follow range.
            for (DeferredHolder<EntityType<?>, EntityType<Z3Doel>> t : List.of(TOETER, KLEP, PLAKPAK))
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
        });

        // Payload handlers are registered under network version "1".
        modBus.addListener((RegisterPayloadHandlersEvent e) -> Z7RaidPayloads.register(e.registrar("1")));

        Z7RaidLoot.typen();

        // arenas() and haken() run after the registers are attached, since maak() and the damage
        // hook refer to the holders.
        arenas();
        haken();
        Z7RaidBouw.register();
        Z7RaidHeraut.init();

        // Lets quest scripts trigger the raid through the action key "z7_raid".
        QuestMotor.ACTIES.put("z7_raid",
                (BiConsumer<ServerPlayer, String>) Z7Raid::actie);

        // Drives Z7Raid.tick once per server tick under the name "Z7RaidRegistry".
        TikWacht.post("Z7RaidRegistry", e -> Z7Raid.tick(e.getServer()));
        // Command registration goes on the game event bus, not on the mod bus used above.
        NeoForge.EVENT_BUS.addListener(Z7RaidCommando::register);
    }

    /** De drie arena's, één per verdieping. `magSpawnen(k)` bepaalt of de baas mag verschijnen. */
    private static void arenas() {
        for (int k = 1; k <= Z7RaidPlekken.VERDIEPINGEN; k++) {
            // A final copy of k is needed because the spawn lambda below captures it and k itself
            // changes each pass.
            final int verd = k;
            // The height limit is 17 on the top floor and 10 below it, the same split as in
            // Z7RaidPlekken.inArena. Centre and landing come from Z7RaidPlekken for floor k.
            Arena a = new Arena(Z7Raid.arenaId(k), Z7RaidPlekken.midden(k),
                    Z7RaidPlekken.STRAAL, Z7RaidPlekken.landing(k), 5, Z7RaidPlekken.landing(k).above(2),
                    "vadsrijk.z7raid." + Z7Raid.BAZEN[k],
                    2, (k == Z7RaidPlekken.VERDIEPINGEN ? 17 : 10));
            // When magSpawnen(verd) is false, the factory returns null and no boss appears for
            // that floor.
            Arenas.registreer(a, sl -> Z7Raid.magSpawnen(verd) ? maak(sl, verd) : null);
        }
    }

    /** Bouwt de baas van een fase (1 = Posterwand, 2 = Omroep, anders Wijsneus). */
    public static VadsrijkBaas maak(ServerLevel sl, int fase) {
        // Only 1 and 2 are matched explicitly, so any other value, such as 0 or 4, yields
        // Wijsneus.
        EntityType<? extends Z7RaidBaas> t = fase == 1 ? POSTERWAND.get()
                : fase == 2 ? OMROEP.get() : WIJSNEUS.get();
        // create may return null, so stelIn is skipped and null is passed on to the arena factory.
        Z7RaidBaas b = t.create(sl, EntitySpawnReason.SPAWNER);
        if (b != null) b.stelIn(70, Element.ROZE, false, Set.of());
        return b;
    }

    private static void haken() {
        // Each hook is added to a shared list owned elsewhere, so calling register twice would add
        // it twice.
        Flauwvallen.CHECKPOINT_KIEZER.add(Z7Raid::checkpoint);
        Haken.FLAUW.add(Z7Raid::flauw);
        KarakterRegistry.ZACHT_ALS.add(Z7Raid::zacht);
        Spelers.EXTRA_STATS.add(Z7RaidLoot::stats);
        // Gedempte spelers doen minder schade aan raidbazen; met 4+ setstukken meer aan bazen.
        Schade.VOOR_KLAP.add((s, kbp) -> {
            double k = kbp;
            // TRUE damage (Soort.WAAR) skips both multipliers. Because Z7RaidBaas is a
            // VadsrijkBaas, the two factors stack: 100 from a muted player with 4 set pieces
            // becomes 100 × 0.25 = 25, then 25 × 1.10 = 27.5.
            if (s.soort() != Schade.Soort.WAAR && s.bron() instanceof ServerPlayer sp
                    && s.doel() instanceof Z7RaidBaas && Z7Raid.gedempt(sp)) k *= 0.25;
            // The set bonus checks any Player, not only a ServerPlayer, and applies to every
            // VadsrijkBaas, including bosses outside this raid.
            if (s.soort() != Schade.Soort.WAAR && s.bron() instanceof Player bz
                    && s.doel() instanceof VadsrijkBaas && Z7RaidLoot.stukken(bz) >= 4)
                k *= 1.10;
            return k;
        });

        // Each title is unlocked when Z7RaidLoot.heeftTitel returns true for its key,
        // "stiltebreker" or "luidspreker".
        Titels.registreer(new Titels.Titel("z7raid_stiltebreker",
                "gui.guhs.titels.naam.z7raid_stiltebreker", ChatFormatting.LIGHT_PURPLE,
                "guhs:vr_z7raid_toeterreplica", p -> Z7RaidLoot.heeftTitel(p, "stiltebreker")));
        Titels.registreer(new Titels.Titel("z7raid_luidspreker",
                "gui.guhs.titels.naam.z7raid_luidspreker", ChatFormatting.GOLD,
                "guhs:vr_z7raid_omroepboog", p -> Z7RaidLoot.heeftTitel(p, "luidspreker")));
    }
}
