/*
 * Connects the Niemandsland quest content to shared hooks. registreer adds a click handler, a POI
 * filter, a location hook, find handlers and one target per lane. tick runs every 10 server ticks
 * on the level from Vadsrijk.level, calls beloning every 100 ticks, and calls stap for players
 * inside the tussen67 area. stap counts area goals, plays each lookout panorama once, and searches
 * for finds through zoek and vind. Found ids are kept as booleans in the per-player tag from
 * Questlog.map under each counter key, and vergeet removes those tags and the lookout seen keys.
 */
package nl.qualero.guhs.feature.vadsrijk.niemandsland;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.wereld.Uitkijken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/** NL-koppeling: alles bedraad via de herbruikbare haken. */
public final class NlHaken {

    private NlHaken() {
    }

    /**
     * Quest-data key for the cuddly-toy finds; stap passes it to zoek and vind as the soort.
     */
    public static final String KNUFFELS = "nl_knuffels";
    static final String SLEUTEL = "vr_nl_leven";
    /**
     * Prefix for every translation key used here, so Z + "kist" gives "vadsrijk.nlleven.kist".
     */
    static final String Z = "vadsrijk.nlleven.";
    /**
     * Goal id of the chest. stap stops at this goal, so only kist counts it.
     */
    static final String KIST = "poi:z7_nl_kist";

    static void registreer() {
        QuestMotor.KLIK_VOOR.add(NlHaken::klikVoor);
        // NL-POI's zijn eigen plekken.
        NpcHaken.EIGEN_POI.add(id -> id.startsWith("z7_nl_"));
        // The location hook runs the general step first, then checks the chest.
        QuestRobot.PLEK_HAKEN.add((p, sl) -> {
            NlHaken.stap(p, sl);
            // De kist telt alleen als het actieve doel erop wacht.
            BlockPos kp = NlPlekken.poi("z7_nl_kist");
            // The chest is checked only while the first open goal of an active quest is the chest,
            // and only with the same proximity values used for the lanes in stap.
            if (wachtOp(p, "poi:z7_nl_kist")
                    && NpcHaken.bij(p, kp, 5.0, 8.0)) {
                NlHaken.kist(p, sl, "kist", kp);
            }
        });

        // Each find counter in NlPlekken.VONDST is registered with Vondsten, and its callback
        // passes that counter to vind as the soort.
        NlPlekken.VONDST.forEach((teller, plekken) -> Vondsten.vondst(teller, plekken,
                (p, sl, id, b) -> vind(p, sl, teller, id, b)));

        // The chest is registered as a one-spot find keyed "kist". Its callback is kist, which
        // does nothing unless a matching GEBIED goal is counted.
        Vondsten.vondst(KIST, "z7_nl_kist", Map.of("kist", NlPlekken.poi("z7_nl_kist")), NlHaken::kist);

        // Baan 1-4: elk een eigen doelwit, alleen zolang het actieve doel erop wacht.
        for (int i = 1; i <= 4; i++) {
            // A fresh local on each pass gives each lambda its own lane id to capture.
            String poi = "z7_nl_baan_" + i;
            // The target map stays empty unless that lane is the awaited goal, so a lane cannot
            // count out of order.
            Vondsten.doelwit("poi:" + poi, p ->
                wachtOp(p, "poi:" + poi) ? Map.of(poi, NlPlekken.poi(poi)) : Map.of());
        }
    }

    /** De kist: telt het GEBIED-doel en speelt dan de dichte-kist-melding. */
    static void kist(ServerPlayer p, ServerLevel sl, String id, BlockPos b) {
        // The sound and the message play only when tel returns a positive result for a GEBIED goal
        // whose id equals KIST.
        if (Questlog.tel(p, Quest.Doel.Type.GEBIED, d -> d.doel().equals(KIST), 1) > 0) {
            p.level().playSound(null, b, SoundEvents.CHEST_LOCKED, SoundSource.PLAYERS, 0.8f, 1.2f);
            p.sendSystemMessage(Component.translatable(Z + "kist")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        }
    }

    /** Wacht het eerste nog open doel van een actieve quest op {@code doel}? */
    static boolean wachtOp(ServerPlayer p, String doel) {
        // Each active quest's goals are walked in order, and the first unfinished goal decides.
        // For goals [A done, B open, C open] and doel C, the walk reaches B, finds it is not C,
        // and breaks, so the result is false.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                boolean klaar = Questlog.doelKlaar(p, q, i);
                if (!klaar && q.doelen().get(i).doel().equals(doel)) return true;
                if (!klaar) break;   // alleen het eerste open doel telt
            }
        }
        return false;
    }

    /** @return true als NL de klik verwerkt heeft. */
    static boolean klikVoor(ServerPlayer p, RijkGuh g) {
        // For the plume master this returns false, meaning the click was not handled, unless the
        // keuring is awaited or z7_nl_pluim2 is active without a Pluimguh.
        if (g.npcId().equals("nl_pluimmeester")) {
            // De keuring vereist een Pluimguh.
            if (wachtOp(p, "z7_nl:keuring")) {
                // Players in TEST_RIJDT skip the Pluimguh ownership check.
                if (!heeftPluimguh(p) && !TEST_RIJDT.contains(p.getUUID())) {
                    Praat.scene(p, SLEUTEL, List.of(
                            new Praat.Regel(g, "", Z + "pluim.geen")));
                    return true;
                }
                Praat.scene(p, SLEUTEL, List.of(
                        new Praat.Regel(g, "", Z + "pluim.keuring")));
                p.level().playSound(null, g.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS, 0.6f, 1.6f);
                // The keuring is reported only after the approval scene and the sound.
                NpcApi.meld(p, "z7_nl", "keuring");
                return true;
            }
            // Outside the keuring, the master still refuses a player without a Pluimguh while
            // z7_nl_pluim2 is active.
            if (Questlog.actief(p, "z7_nl_pluim2") && !heeftPluimguh(p)
                    && !TEST_RIJDT.contains(p.getUUID())) {
                Praat.scene(p, SLEUTEL, List.of(
                        new Praat.Regel(g, "", Z + "pluim.geen")));
                return true;
            }
            return false;
        }
        // De tol bij de brugwachter.
        if (g.npcId().equals("nl_brugwachter") && wachtOp(p, "z7_nl:tol")) {
            Praat.scene(p, SLEUTEL, List.of(
                    new Praat.Regel(g, "", Z + "tol.betaal")));
            p.level().playSound(null, g.blockPosition(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.8f, 1.4f);
            NpcApi.meld(p, "z7_nl", "tol");
            return true;
        }
        return false;
    }

    /** Heeft de speler een Pluimguh als rijdier? */
    public static boolean heeftPluimguh(ServerPlayer p) {
        return Rijdieren.heeft(p, RijdierSoort.PLUIMGUH);
    }

    static void tick(MinecraftServer server) {
        // Runs at ticks 5, 15, 25 and so on. The extra check on the next lines fires on every
        // tenth of these passes (ticks 5, 105, ...).
        if (server.getTickCount() % 10 != 5) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        for (ServerPlayer p : sl.players()) {
            // beloning runs before the spectator and area checks, so it reaches every player in
            // the level.
            if (server.getTickCount() % 100 == 5) beloning(p);
            if (p.isSpectator() || !NlPlekken.tussen67(p.getX(), p.getY(), p.getZ())) continue;
            // Players in the middle of a scene are not stepped.
            if (RijkScenes.bezig(p)) continue;
            stap(p, sl);
        }
    }

    /**
     * Called from tick and also from the location hook registered in registreer.
     */
    public static void stap(ServerPlayer p, ServerLevel sl) {
        // GEBIED-doelen op NL-POI's, alleen het eerste open doel per quest.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                // Finished goals are skipped. The first open goal that is not a non-chest NL POI
                // GEBIED goal ends the scan for this quest.
                if (Questlog.doelKlaar(p, q, i)) continue;
                if (d.type() != Quest.Doel.Type.GEBIED || !d.doel().startsWith("poi:z7_nl_")
                        || d.doel().equals(KIST)) break; // de kist loopt via de kistvondst
                // Strips the "poi:" prefix: "poi:z7_nl_baan_2" becomes "z7_nl_baan_2".
                String poi = d.doel().substring(4);
                BlockPos b = NlPlekken.poi(poi);
                // Near a lane but not riding a Pluimguh: an overlay is shown and nothing is
                // counted. The rijden key is used when the player owns a Pluimguh, and geen when
                // they don't.
                if (b != null && poi.startsWith("z7_nl_baan_")
                        && NpcHaken.bij(p, b, 5.0, 8.0) && !opPluimguh(p)) {
                    // Een baan telt alleen op de Pluimguh.
                    p.sendOverlayMessage(Component.translatable(heeftPluimguh(p)
                            ? Z + "pluim.rijden" : Z + "pluim.geen")
                            .withStyle(ChatFormatting.GOLD));
                    break;
                }
                // The filter x == d matches by identity, so only this exact goal object is
                // counted.
                if (b != null && NpcHaken.bij(p, b, 5.0, 8.0))
                    Questlog.tel(p, d.type(), x -> x == d, 1);
                // The loop breaks whether or not the goal counted, so only the first open goal per
                // quest is ever looked at.
                break;
            }
        }
        // Uitkijkpunten: eenmalig een panorama.
        for (String id : NlPlekken.UITKIJK_IDS) {
            BlockPos b = NlPlekken.poi(id);
            // The panorama plays only when gezien.add reports a new key, so it shows once until
            // vergeet removes that key.
            if (b != null && NpcHaken.bij(p, b, 4.0, 6.0)
                    && Spelers.data(p).gezien.add("vr_w_uitkijk_" + id)) {
                Uitkijken.panorama(p, new WereldPlekken.Uitkijk(id, b));
                p.sendSystemMessage(Component.translatable(Z + "uitkijk")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }
        // Cuddly toys are searched for every pass. Counters in VONDST are searched only while
        // their quest in VONDST_QUEST is active, and counters ending in "dobber" get the other
        // dust option.
        zoek(p, sl, NlPlekken.KNUFFEL, KNUFFELS, ParticleTypes.HEART);
        for (var e : NlPlekken.VONDST.entrySet()) {
            if (Questlog.actief(p, NlPlekken.VONDST_QUEST.get(e.getKey())))
                zoek(p, sl, e.getValue(), e.getKey(), e.getKey().endsWith("dobber")
                        ? new DustParticleOptions(0xe03030, 1.2f)
                        : new DustParticleOptions(0xff9ac8, 1.2f));
        }
    }

    private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort, ParticleOptions glinster) {
        // Returns at once when Vondsten.neemtOver(soort) is true.
        if (Vondsten.neemtOver(soort)) return;
        CompoundTag gevonden = Questlog.map(p, soort);
        for (var e : plekken.entrySet()) {
            if (!gevonden.getBooleanOr(e.getKey(), false)) {
                // Glinstering binnen 14 blokken, vinden op korte afstand.
                BlockPos b = e.getValue();
                // Horizontal squared distance to the block centre. The limit 196 is 14², so dx 10
                // and dz 9 give 181 and the particles show.
                double dx = p.getX() - (b.getX() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
                if (dx * dx + dz * dz < 196 && Math.abs(p.getY() - b.getY()) < 12) {
                    // Uses the player overload, so two particles are sent only to this player.
                    sl.sendParticles(p, glinster, false, false, b.getX() + 0.5, b.getY() + 0.8,
                            b.getZ() + 0.5, 2, 0.25, 0.3, 0.25, 0.01);
                }
                // Safe to call repeatedly, because vind ignores ids already marked.
                if (NpcHaken.bij(p, b, 4.0, 5.0)) vind(p, sl, soort, e.getKey(), b);
            }
        }
    }

    /** Markeert een vondst als gevonden en meldt hem. */
    static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
        CompoundTag gevonden = Questlog.map(p, soort);
        // A second find of the same id returns before the sound, so zoek and the Vondsten callback
        // cannot both count it.
        if (gevonden.getBooleanOr(id, false)) return;
        gevonden.putBoolean(id, true);
        p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.5f);
        if (soort.equals(KNUFFELS)) {
            p.sendSystemMessage(Component.translatable(Z + "knuffel.gevonden",
                    Component.translatable(Z + "knuffel." + id)).withStyle(ChatFormatting.LIGHT_PURPLE));
            // Cuddly toys grant an advancement instead of counting a goal.
            GuhAdvancements.grant(p, "vr_nl_knuffel");
        } else {
            // The message gets the found count and the total; for example 3 and 8 when three of
            // eight spots are marked.
            p.sendSystemMessage(Component.translatable(Z + "vondst." + soort,
                    gevonden.size(), NlPlekken.VONDST.get(soort).size())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Counts GEHEIM goals whose id is "teller:" plus the counter name.
            Questlog.tel(p, Quest.Doel.Type.GEHEIM, d -> d.doel().equals("teller:" + soort), 1);
            Questlog.kijkLive(p);
        }
    }

    /** Spelers die voor tests als op een Pluimguh gelden. */
    public static final Set<UUID> TEST_RIJDT = ConcurrentHashMap.newKeySet();

    /** Rijdt de speler op een Pluimguh? */
    static boolean opPluimguh(ServerPlayer p) {
        // The test set is checked first, so listed players count as riding even with no vehicle.
        if (TEST_RIJDT.contains(p.getUUID())) return true;
        Entity v = p.getVehicle();
        // A vehicle counts only if the player owns a Pluimguh and the entity type path contains
        // "pluim", or starts with "vr_eco_" and does not contain "vadsfiets".
        if (v != null && heeftPluimguh(p)) {
            String id = BuiltInRegistries.ENTITY_TYPE
                    .getKey(v.getType()).getPath();
            return id.contains("pluim") || (id.startsWith("vr_eco_") && !id.contains("vadsfiets"));
        }
        return false;
    }

    /** Zet een wachtende Pluimguh-beloning om in de trainingsactie. */
    static void beloning(ServerPlayer p) {
        if (Questlog.vlag(p, "nl_pluimguh_wacht")
                && QuestMotor.ACTIES.containsKey("nl_pluimguh")) {
            // The flag is cleared before the action runs. If the nl_pluimguh action is not
            // registered, the flag stays set and is retried every 100 ticks.
            Questlog.zetVlag(p, "nl_pluimguh_wacht", false);
            QuestMotor.doeActie(p, "nl_pluimguh:training", null);
        }
    }

    /**
     * Clears the find tags and the lookout seen keys; quest progress and flags are left as they
     * are.
     */
    static void vergeet(ServerPlayer p) {
        Questlog.data(p).remove(KNUFFELS);
        for (String m : NlPlekken.VONDST.keySet()) Questlog.data(p).remove(m);
        for (String id : NlPlekken.UITKIJK_IDS)
            Spelers.data(p).gezien.remove("vr_w_uitkijk_" + id);
    }
}
