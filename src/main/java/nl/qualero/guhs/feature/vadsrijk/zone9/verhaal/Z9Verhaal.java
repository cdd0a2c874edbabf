/*
 * Runs zone 9 story scenes one at a time per player, keyed by UUID in the static maps LOOPT (the
 * running scene) and RIJ (the waiting queue). A scene with no camera key plays as a Praat
 * dialogue; one with a camera key plays as a RijkScenes cutscene, with its lines sent as chat on a
 * fixed tick schedule. speel starts a scene at once when the player is idle and queues it
 * otherwise. tick ends scenes that are finished and starts queued ones. klaar runs each scene's
 * follow-up, such as a meld, the ezelsoor reward or the check for all slots.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Verhaalscènes, sloten en brieven van Zone 9. Per speler loopt hooguit
 * één scène; de rest wacht in een rij.
 */
public final class Z9Verhaal {
    public static final String SLEUTEL = "vr_z9_verhaal";
    public static final String SCENE = "vr_z9_scene";
    public static final String Z = "vadsrijk.z9verhaal.";

    private Z9Verhaal() {
    }

    /**
     * regels is the line count and sets the duration; a non-empty meld is passed to NpcApi.meld
     * when the scene ends; an empty camera selects the dialogue path, and otherwise it names the
     * POI the camera frames.
     */
    record Def(int regels, String meld, String camera) {
    }

    /**
     * Besides the fixed scenes, each entry of Z9Ids.SPROOKJES gets a two-line "slot_" scene, whose
     * lines regelKey resolves.
     */
    static final Map<String, Def> SCENES = new HashMap<>();

    static {
        SCENES.put("doornguhsje", new Def(4, "pannenkoek", ""));
        SCENES.put("spiegel", new Def(3, "", ""));
        SCENES.put("kikkerblub", new Def(4, "", ""));
        SCENES.put("lelijk", new Def(4, "", ""));
        SCENES.put("optocht", new Def(5, "sleep", "z9_sleep_eind"));
        SCENES.put("ezelsoor", new Def(4, "", "z9_ezelsoor"));
        for (String s : Z9Ids.SPROOKJES) {
            SCENES.put("slot_" + s, new Def(2, "", ""));
        }
    }

    /**
     * A camera scene lasts regels * 70 + 40 ticks, so optocht with 5 lines runs 390 ticks.
     */
    private static final int REGEL_TICKS = 70;
    /**
     * Holds at most one entry per player: the scene id and the game time it started, which tick
     * uses to measure elapsed ticks.
     */
    private static final Map<UUID, Loopt> LOOPT = new HashMap<>();
    /**
     * Scenes wait here in the order they were requested; the same id is never queued twice.
     */
    private static final Map<UUID, Deque<String>> RIJ = new HashMap<>();

    private record Loopt(String soort, long begin) {
    }

    public static boolean heeft(String actie) {
        return QuestMotor.ACTIES.containsKey(actie);
    }

    public static void doe(ServerPlayer p, String actie) {
        // Only the part before the first colon is checked against the registered actions, but the
        // full string goes to doeActie, so "z9_scene:spiegel" looks up "z9_scene". Unknown names
        // are silently skipped.
        String naam = actie.contains(":") ? actie.substring(0, actie.indexOf(':')) : actie;
        if (heeft(naam)) {
            QuestMotor.doeActie(p, actie, null);
        }
    }

    static void doeAlle(ServerPlayer p, String lijst) {
        // Splits a chain like "z9_scene:spiegel+z9_slot:x" on '+', trims each part and skips blank
        // parts.
        for (String a : lijst.split("\\+")) {
            if (!a.isBlank()) {
                doe(p, a.trim());
            }
        }
    }

    static void registreerActies() {
        QuestMotor.ACTIES.put("z9_doe", Z9Verhaal::doeAlle);
        QuestMotor.ACTIES.put("z9_scene", Z9Verhaal::speel);
        QuestMotor.ACTIES.put("z9_slot", (p, s) -> speel(p, "slot_" + s));
        QuestMotor.ACTIES.put("z9_reis", Z9Reizen::reis);
        // A negative option from a dialogue under the SCENE key ends the running scene through
        // klaar, which fires its follow-up.
        Praat.luister(SCENE, (p, spreker, optie) -> {
            if (optie < 0) {
                klaar(p);
            }
        });
    }

    static void zetSlot(ServerPlayer p, String sleutel) {
        // Returns early when the slot is already set, so the title, sounds, chat line and
        // advancement happen once per key.
        if (Z9Stand.slot(p, sleutel)) {
            return;
        }
        Z9Stand.zetSlot(p, sleutel, true);
        // The title shows the player's current slot count against a fixed total of 13.
        RijkScenes.titel(p, Component.translatable("vadsrijk.z9verhaal.slot.titel",
                        Z9Stand.aantal(p), 13).withStyle(ChatFormatting.GOLD),
                Component.translatable("vadsrijk.z9verhaal.slotregel." + sleutel)
                        .withStyle(ChatFormatting.YELLOW), 90, 0xFFD24A);
        geluid(p, SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.6f);
        geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.3f);
        p.sendSystemMessage(Component.translatable("vadsrijk.z9verhaal.slot.chat",
                        Component.translatable("vadsrijk.z9verhaal.sprookje." + sleutel),
                        Component.translatable("vadsrijk.z9verhaal.slotregel." + sleutel))
                .withStyle(ChatFormatting.GOLD));
        GuhAdvancements.grant(p, "vr_z9_slot_" + sleutel);
    }

    static void ezelsoorNet(ServerPlayer p) {
        // Starts ezelsoor only when every slot is set, the reward is not yet earned, and the scene
        // is neither running nor queued.
        if (Z9Stand.alle(p) && !Z9Stand.ezelsoor(p) && !staatInRij(p, "ezelsoor")) {
            speel(p, "ezelsoor");
        }
    }

    static boolean briefOpen(ServerPlayer p, String id) {
        // Only the "lezer" letter is locked until all slots are set; every other id is always
        // open.
        return !id.equals("lezer") || Z9Stand.alle(p);
    }

    static boolean heeftBrief(ServerPlayer p, String id) {
        return Questlog.map(p, "z9_brieven").getBooleanOr(id, false);
    }

    static void brief(ServerPlayer p, String id) {
        // Each letter is given once, tracked in the "z9_brieven" questlog map.
        if (!briefOpen(p, id) || heeftBrief(p, id)) {
            return;
        }
        Questlog.map(p, "z9_brieven").putBoolean(id, true);
        GuhAdvancements.grant(p, "vr_z9_brief_" + id);
        Questlog.geef(p, new ItemStack(Z9VerhaalRegistry.item("grauwe_brief")));
        p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 0.7f);
        List<Praat.Regel> l = new ArrayList<>();
        // Three lines: the narrator speaks the first and the letter name the rest, except that the
        // third line of "lezer" is spoken by the footnote speaker.
        for (int i = 0; i < 3; i++) {
            boolean voetnoot = id.equals("lezer") && i == 2;
            l.add(new Praat.Regel(null, i == 0 ? "vadsrijk.npc.verteller"
                    : voetnoot ? "vadsrijk.npc.naam.z9_voetnoot"
                    : "vadsrijk.z9verhaal.brief.naam", "vadsrijk.z9verhaal.brief." + id + "." + i));
        }
        // This dialogue runs under a key other than SCENE, so closing it does not reach the
        // listener in registreerActies. While it is open, Praat.bezig makes speel queue scenes
        // instead of starting them.
        Praat.scene(p, "vr_z9_verhaal", l);
    }

    static void speel(ServerPlayer p, String id) {
        // Unknown ids are ignored and are not queued.
        if (!SCENES.containsKey(id)) {
            return;
        }
        // Starts at once only if no scene of this class and no Praat dialogue is running.
        // RijkScenes.bezig is not checked here, only in tick.
        if (!bezig(p) && !Praat.bezig(p)) {
            begin(p, id);
            return;
        }
        // Skips an id that is already running or waiting.
        if (!staatInRij(p, id)) {
            RIJ.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>()).add(id);
        }
    }

    static boolean staatInRij(ServerPlayer p, String id) {
        Loopt l = LOOPT.get(p.getUUID());
        Deque<String> r = RIJ.get(p.getUUID());
        return (l != null && l.soort().equals(id)) || (r != null && r.contains(id));
    }

    private static void begin(ServerPlayer p, String id) {
        Def d = SCENES.get(id);
        // Recorded before zetSlot and the dialogue start, so bezig is already true while they run.
        LOOPT.put(p.getUUID(), new Loopt(id, p.level().getGameTime()));
        // Strips the five-character prefix, so "slot_x" sets slot "x".
        if (id.startsWith("slot_")) {
            zetSlot(p, id.substring(5));
        }
        if (d.camera().isEmpty()) {
            List<Praat.Regel> l = new ArrayList<>();
            for (int i = 0; i < d.regels(); i++) {
                l.add(new Praat.Regel(null, "vadsrijk.npc.verteller", regelKey(id, i)));
            }
            Praat.scene(p, SCENE, l);
            return;
        }
        // b is the camera POI looked up by key, with the player's position as the second argument.
        BlockPos b = Z9VerhaalPlekken.poiOf(d.camera(), p.blockPosition());
        // Compares squared distance, so the POI is framed only within 110 blocks (12100);
        // otherwise the camera is built around the player.
        boolean dichtbij = b.distSqr(p.blockPosition()) < 110 * 110;
        Vec3[] k = Z9VerhaalPlekken.camera(dichtbij ? b : p.blockPosition());
        BlockPos c1 = Z9VerhaalPlekken.poi("z9_cam_1");
        BlockPos c2 = Z9VerhaalPlekken.poi("z9_cam_2");
        BlockPos kijk = Z9VerhaalPlekken.poi("z9_sleep_start");
        // k holds start position, start look target, end position and end look target. optocht
        // replaces them only when all three camera POIs exist, looking last at the z9_zegthet NPC
        // one block up.
        if (id.equals("optocht") && dichtbij && c1 != null && c2 != null && kijk != null) {
            k = new Vec3[]{Vec3.atCenterOf(c1), Vec3.atCenterOf(kijk),
                    Vec3.atCenterOf(c2), Vec3.atCenterOf(Z9VerhaalPlekken.NPC.get("z9_zegthet")).add(0, 1, 0)};
        }
        if (id.equals("ezelsoor") && dichtbij) {
            // Camera zweeft van schuin boven het punt verder omhoog.
            Vec3 v = Vec3.atCenterOf(b);
            k = new Vec3[]{v.add(-30, 26, -34), v, v.add(-52, 60, -58), v};
        }
        // ezelsoor with 4 lines gives 4 * 70 + 40 = 320 ticks, and the camera moves from k[0]/k[1]
        // at tick 0 to k[2]/k[3] at the end.
        int duur = d.regels() * REGEL_TICKS + 40;
        RijkScenes.speel(p, RijkScene.maak("npc:z9_" + id, duur)
                .camera(0, k[0], k[1])
                .camera(duur, k[2], k[3])
                .titel("vadsrijk.z9verhaal.scene." + id + ".titel",
                        "vadsrijk.z9verhaal.scene." + id + ".onder", 15, 70, 0xFFD24A)
                .bouw());
    }

    static String regelKey(String id, int i) {
        return !id.startsWith("slot_")
                ? "vadsrijk.z9verhaal.scene." + id + "." + i
                : i == 0 ? "vadsrijk.z9verhaal.scene.slot.0"
                : "vadsrijk.z9verhaal.slotregel." + id.substring(5);
    }

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Skips the work when no scene is running or waiting.
        if (sl == null || (LOOPT.isEmpty() && RIJ.isEmpty())) {
            return;
        }
        long nu = sl.getGameTime();
        List<ServerPlayer> af = new ArrayList<>();
        var it = LOOPT.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Loopt l = e.getValue();
            // A player who left or changed level loses the scene without its follow-up running.
            if (p == null || p.level() != sl) {
                it.remove();
                continue;
            }
            Def d = SCENES.get(l.soort());
            // Elapsed ticks since begin, measured in the Vadsrijk level's game time.
            int t = (int) (nu - l.begin());
            if (d.camera().isEmpty()) {
                // A dialogue scene ends once Praat is no longer running SCENE, checked only after
                // a 20-tick grace period, or when it passes 2400 ticks.
                if ((t >= 20 && !SCENE.equals(Praat.lopend(p))) || t > 2400) {
                    af.add(p);
                }
                continue;
            }
            // Lines go out at t = 20, 90, 160, ...; with 4 lines they fall at 20, 90, 160 and 230,
            // and the scene ends at 320.
            if (t >= 20 && (t - 20) % REGEL_TICKS == 0 && (t - 20) / REGEL_TICKS < d.regels()) {
                p.sendSystemMessage(Component.translatable(regelKey(l.soort(), (t - 20) / REGEL_TICKS))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
            if (t >= d.regels() * REGEL_TICKS + 40) {
                af.add(p);
            }
        }
        // Ended afterwards because klaar removes entries from LOOPT, which would break the
        // iterator above.
        af.forEach(Z9Verhaal::klaar);
        // Iterates over a copy because volgende and RIJ.remove change the key set.
        for (UUID u : List.copyOf(RIJ.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p == null || p.level() != sl) {
                RIJ.remove(u);
            } else if (!bezig(p) && !Praat.bezig(p) && !RijkScenes.bezig(p)) {
                volgende(p);
            }
        }
    }

    private static boolean volgende(ServerPlayer p) {
        Deque<String> r = RIJ.get(p.getUUID());
        // Takes the head of the queue and drops an emptied queue, so the RIJ.isEmpty check in tick
        // stays meaningful.
        String id = r == null ? null : r.poll();
        if (r != null && r.isEmpty()) {
            RIJ.remove(p.getUUID());
        }
        if (id == null) {
            return false;
        }
        begin(p, id);
        return true;
    }

    static void klaar(ServerPlayer p) {
        // Removed before einde, so a follow-up that calls speel, such as ezelsoorNet, sees the
        // player as idle and can start right away.
        Loopt l = LOOPT.remove(p.getUUID());
        if (l != null) {
            einde(p, l.soort());
        }
    }

    private static void einde(ServerPlayer p, String id) {
        Def d = SCENES.get(id);
        if (!d.meld().isEmpty()) {
            NpcApi.meld(p, "z9", d.meld());
        }
        // The ezelsoor flag, stinger and advancement are granted once, on the scene's end.
        if (id.equals("ezelsoor") && !Z9Stand.ezelsoor(p)) {
            Z9Stand.zetEzelsoor(p, true);
            GeluidRegistry.stinger(p, "ezelsoor");
            GuhAdvancements.grant(p, "vr_z9_ezelsoor");
        }
        // Each finished slot scene checks whether the last slot made ezelsoor available.
        if (id.startsWith("slot_")) {
            ezelsoorNet(p);
        }
    }

    static void zeg(ServerPlayer p, String key, ChatFormatting kleur, Object... args) {
        p.sendSystemMessage(Component.translatable("vadsrijk.z9verhaal." + key, args)
                .withStyle(kleur, ChatFormatting.ITALIC));
    }

    static void hint(ServerPlayer p, String key, ChatFormatting kleur, Object... args) {
        p.sendOverlayMessage(Component.translatable("vadsrijk.z9verhaal." + key, args).withStyle(kleur));
    }

    static void zegt(ServerPlayer p, String npc, String key) {
        NpcDef d = Npcs.van(npc);
        p.sendSystemMessage(Component.translatable("vadsrijk.z9verhaal.zegt",
                Component.translatable(d == null ? "vadsrijk.npc.verteller" : d.naamKey()).withStyle(ChatFormatting.GOLD),
                Component.translatable("vadsrijk.z9verhaal." + key)));
    }

    static void zet(ServerPlayer p, @Nullable BlockPos b, float yaw) {
        // Ignores a null target and players outside the Vadsrijk level.
        if (b == null || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
            return;
        }
        // Lands on the block centre at the floor height from Npcs.vloer, with zero velocity, and
        // resets fall distance so the drop is not counted.
        double y = Npcs.vloer(sl, b);
        p.teleport(new TeleportTransition(sl, new Vec3(b.getX() + 0.5, y, b.getZ() + 0.5),
                Vec3.ZERO, yaw, 0, TeleportTransition.DO_NOTHING));
        p.resetFallDistance();
    }

    static void deeltjes(ServerPlayer p, ServerLevel sl, ParticleOptions soort, Vec3 v, int n, double spreid,
            double snel) {
        // The particles are sent only to this player.
        sl.sendParticles(p, soort, true, true, v.x, v.y, v.z, n, spreid, spreid, spreid, snel);
    }

    static void geluid(ServerPlayer p, SoundEvent s, float volume, float toon) {
        // The sound packet goes only to this player, at their own position, in the ambient
        // category.
        Holder<SoundEvent> h = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s);
        p.connection.send(new ClientboundSoundPacket(h, SoundSource.AMBIENT,
                p.getX(), p.getY(), p.getZ(), volume, toon, p.getRandom().nextLong()));
    }

    static boolean bezig(ServerPlayer p) {
        return LOOPT.containsKey(p.getUUID());
    }

    /**
     * Drops the running and queued scenes without running any follow-up.
     */
    static void vergeet(ServerPlayer p) {
        LOOPT.remove(p.getUUID());
        RIJ.remove(p.getUUID());
    }

    static void spoel(ServerPlayer p) {
        // Rondt de lopende en wachtende scènes direct af, hooguit 24 stappen.
        for (int i = 0; i < 24; i++) {
            // Each round either ends the running scene, first closing its SCENE dialogue, or
            // starts the next queued one. The cap matters because ending a slot scene can queue
            // ezelsoor.
            if (bezig(p)) {
                if (SCENE.equals(Praat.lopend(p))) {
                    Praat.vergeet(p);
                }
                klaar(p);
            } else if (!volgende(p)) {
                return;
            }
        }
    }
}
