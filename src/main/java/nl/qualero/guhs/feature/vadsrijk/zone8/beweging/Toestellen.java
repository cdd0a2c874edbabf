/*
 * Keeps a fixed table of zone 8 devices, each tied to a place id and an optional ride id. tik
 * keeps one Z8Toestel entity per device near players while ZonePoort.open() is at least 8, and
 * remembers its UUID in STAAT. klik sends a click to a ride start, the steiger dialogue or a
 * puzzle, depending on the device kind. init must run before answers from the steiger dialogue
 * reach antwoord.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De vaste toestellen van zone 8: banen, de steiger, katrollen en de
 * puzzeltoestellen.
 */
public final class Toestellen {

    public enum Soort {
        KABEL,
        GLIJBAAN,
        STEIGER,
        KATROL,
        GEWICHTEN,
        LESSENAAR
    }

    /**
     * rit is empty for devices that do not start a ride.
     */
    public record Toestel(String id, Soort soort, String plek, String rit) {
    }

    private static void register(String id, Soort s, String plek, String rit) {
        // Registering an id again replaces the earlier entry.
        ALLE.put(id, new Toestel(id, s, plek, rit));
    }

    public static final Map<String, Toestel> ALLE = new LinkedHashMap<>();

    /** Sleutel van de steiger-scene. */
    static final String SLEUTEL = "vr_z8beweging_halte";

    static final String K = "vadsrijk.z8beweging.toestel.";
    /**
     * Maps a device id to the UUID of its spawned entity; it is held only in memory, so stale
     * entities are found by the area sweep in tik.
     */
    private static final Map<String, UUID> STAAT = new HashMap<>();

    /**
     * Dialogue option for staying put; antwoord starts a ride only for option 0.
     */
    private static final int STOP = 99;

    static {
        register("vliegbaan_1", Soort.KABEL, "z8_vliegbaan_1", "vliegbaan_1");
        register("vliegbaan_2", Soort.GLIJBAAN, "z8_vliegbaan_2", "vliegbaan_2");
        register("vliegbaan_3", Soort.GLIJBAAN, "z8_vliegbaan_3", "vliegbaan_3");
        register("lange_baan", Soort.KABEL, "z8_lange_baan", "lange_baan");
        register("steiger", Soort.STEIGER, "z8_steiger", "zwaan_rond");
        register("katrol_1", Soort.KATROL, "z8_katrol_1", "");
        register("katrol_2", Soort.KATROL, "z8_katrol_2", "");
        register("katrol_3", Soort.KATROL, "z8_katrol_3", "");
        register("puzzel_hert", Soort.GEWICHTEN, "z8_puzzel_hert", "");
        register("puzzel_zwaan", Soort.LESSENAAR, "z8_puzzel_zwaan", "");
    }

    private Toestellen() {
    }

    static void init() {
        Praat.luister(SLEUTEL, Toestellen::antwoord);
    }

    /**
     * Plaatst de toestellen als er spelers in de buurt zijn, en ruimt ze op
     * als hun plek ontbreekt of de zone dicht is.
     */
    static void tik(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);

        if (sl == null) {
            return;
        }

        for (Toestel t : ALLE.values()) {
            BlockPos b = Banen.plek(t.plek());
            // Null when no UUID is remembered or the entity is not loaded.
            Entity e = STAAT.get(t.id()) == null ? null
                    : sl.getEntity(STAAT.get(t.id()));

            // Zonder spelers in de buurt blijft een bestaand toestel gewoon staan.
            boolean nodig = b != null
                    && ZonePoort.open() >= 8
                    && sl.isLoaded(b)
                    && sl.players().stream()
                            .anyMatch(p -> p.distanceToSqr(Vec3.atCenterOf(b)) < 80 * 80);

            if (!nodig) {
                // An entity is removed only when its place is gone or the zone is closed; if there
                // are simply no players nearby or the chunk is unloaded, it stays.
                if (e != null && (b == null || ZonePoort.open() < 8)) {
                    e.discard();
                }

                continue;
            }

            if (e != null && !e.isRemoved()) {
                continue;
            }

            // Eerst de oude opruimen: anders stapelen ze.
            for (var oud : sl.getEntitiesOfClass(Z8Toestel.class, new AABB(b).inflate(6))) {
                if (oud.toestel().equals(t.id())) {
                    oud.discard();
                }
            }

            Z8Toestel n = Z8BewegingRegistry.TOESTEL.get().create(sl, EntitySpawnReason.EVENT);

            // If creation fails nothing is recorded, and the next tik tries again.
            if (n != null) {
                n.zet(t.id());
                // Placed at the block centre on the floor height from Npcs.vloer, facing the yaw
                // of its place.
                n.snapTo(b.getX() + 0.5, Npcs.vloer(sl, b), b.getZ() + 0.5, Banen.yaw(t.plek()), 0.0f);
                sl.addFreshEntity(n);
                STAAT.put(t.id(), n.getUUID());
            }
        }
    }

    /** Reactie op een klik op een toestel. */
    static void klik(ServerPlayer p, String id) {
        Toestel t = ALLE.get(id);

        // Clicks are ignored for unknown ids and while the player sits in a BaanZitje.
        if (t == null || p.getVehicle() instanceof BaanZitje) {
            return;
        }

        switch (t.soort()) {
            case KABEL, GLIJBAAN -> Z8Banen.start(p, t.rit());
            case STEIGER -> {
                // The hint only appears while that quest is active and the swan puzzle is
                // unsolved, and it is sent before the dialogue opens.
                if (Questlog.actief(p, "z8_zn3_premiere")
                        && !BewegingData.opgelost(p, "zwaan")) {
                    zeg(p, K + "steiger.lessenaar", ChatFormatting.YELLOW);
                }

                Praat.scene(p, SLEUTEL,
                        List.of(new Praat.Regel(null, K + "steiger",
                                K + "steiger." + (BewegingData.opgelost(p, "zwaan")
                                        ? "ballet" : "vraag"))),
                        new Praat.Optie(0, K + "steiger.rond"),
                        new Praat.Optie(STOP, K + "blijf"));
            }
            // The pulley number comes from the last character of the id: "katrol_3" gives '3' -
            // '0' = 3.
            case KATROL -> Z8Puzzels.katrol(p, id.charAt(id.length() - 1) - '0');
            case GEWICHTEN -> Z8Puzzels.open(p, "hert");
            case LESSENAAR -> Z8Puzzels.open(p, "zwaan");
        }
    }

    private static void antwoord(ServerPlayer p, Entity dier, int optie) {
        // A negative option returns without closing the dialogue.
        if (optie < 0) {
            return;
        }

        Praat.sluit(p);

        if (optie == 0) {
            Z8Banen.start(p, "zwaan_rond");
        }

        // STOP: geen rit
    }

    static void zeg(ServerPlayer p, String key, ChatFormatting kleur, Object... args) {
        p.sendSystemMessage(Component.translatable(key, args).withStyle(kleur));
    }

}
