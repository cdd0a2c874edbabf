/*
 * Plays scripted scenes for one player at a time: the server records the running scene under the
 * player's UUID and sends the client a start packet to draw it. After that, each server tick
 * advances that player's scene clock, sends the texts and plays the sounds and particles for every
 * tick the clock passed, and finishes the scene when its duration is reached or it is skipped.
 * Finishing marks the scene as seen in the player's persistent data and then runs the callback. A
 * separate map holds the named animation each entity plays, and a global pause flag freezes both
 * scene clocks and animation timing.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Het afspelen van {@link Cutscene scènes}. De client tekent de scène; de server houdt de tijd
 * bij, laat de teksten, geluiden en deeltjes komen, onthoudt welke scènes een speler zag en roept
 * na afloop terug. Alle scènes kunnen samen gepauzeerd worden.
 */
public final class Cutscenes {
    /** Onder deze sleutel in de spelerdata: de scènes die de speler helemaal zag. */
    public static final String GEZIEN = "guhs_scenes_gezien";

    /**
     * State of one running scene for one player; created by speel, updated by klik from client
     * packets and advanced only by the server tick.
     */
    private static final class Loopt {
        final Cutscene scene;
        final BlockPos anker;
        final Rotation draai;
        @Nullable final Consumer<ServerPlayer> daarna;
        /** De tijd van de scène: staat stil op zijn pauzes tot de speler klikt. */
        final Klikklok klok;
        /**
         * Last scene tick whose events were already fired; starting at -1 lets tick 0 fire on the
         * first pass.
         */
        int gedaan = -1;
        /** Een klik van de speler die nog op een pauze wacht, en of hij de toets ingedrukt houdt. */
        boolean klik;
        boolean houd;

        Loopt(Cutscene scene, BlockPos anker, Rotation draai, @Nullable Consumer<ServerPlayer> daarna) {
            this.scene = scene;
            this.anker = anker;
            this.draai = draai;
            this.daarna = daarna;
            this.klok = new Klikklok(scene.pauzes(), true);
        }
    }

    /**
     * An entity's current animation and the game time it began; its age is always worked out as
     * now minus start.
     */
    private record Anim(String naam, long start) {}

    /**
     * Keyed by player UUID, so a player has at most one scene running.
     */
    private static final Map<UUID, Loopt> LOOPT = new ConcurrentHashMap<>();
    /**
     * Keyed by the numeric entity id, not the UUID; only wisAnimaties empties it.
     */
    private static final Map<Integer, Anim> ANIMATIES = new ConcurrentHashMap<>();
    private static volatile boolean gepauzeerd;
    /**
     * Game time at which the current pause began, used on resume to shift animation starts.
     */
    private static volatile long pauzeBegin;

    private Cutscenes() {
    }

    /**
     * Speelt {@code scene} voor de speler, rond {@code anker} en gedraaid met {@code draai}; na
     * afloop wordt hij als gezien onthouden en komt {@code daarna}. False als er al een scène loopt.
     */
    public static boolean speel(ServerPlayer p, Cutscene scene, BlockPos anker, Rotation draai,
                                @Nullable Consumer<ServerPlayer> daarna) {
        // An existing scene is left untouched, including its callback.
        if (bezig(p)) return false;
        // The immutable copy keeps a mutable BlockPos passed in from moving the anchor later.
        LOOPT.put(p.getUUID(), new Loopt(scene, anker.immutable(), draai, daarna));
        // The client gets only the scene id, the anchor and the rotation name, and builds the
        // scene from those.
        CompoundTag data = new CompoundTag();
        data.putString("Id", scene.id());
        data.putInt("X", anker.getX());
        data.putInt("Y", anker.getY());
        data.putInt("Z", anker.getZ());
        data.putString("Draai", draai.name());
        PacketDistributor.sendToPlayer(p, new VerhaalPayloads.Speel(data));
        return true;
    }

    /** Loopt er een scène voor deze speler? */
    public static boolean bezig(Player p) {
        return LOOPT.containsKey(p.getUUID());
    }

    /** Zag de speler deze scène al helemaal? */
    public static boolean gezien(ServerPlayer p, String id) {
        // A missing tag or key reads as not seen.
        return p.getPersistentData().getCompoundOrEmpty(GEZIEN).getBooleanOr(id, false);
    }

    /** Vergeet dat de speler deze scène zag, zodat hij weer speelt. */
    public static void vergeet(ServerPlayer p, String id) {
        // When the player has no such tag yet, a new empty one comes back, so the put afterwards
        // is what stores the change.
        CompoundTag g = p.getPersistentData().getCompoundOrEmpty(GEZIEN);
        g.remove(id);
        p.getPersistentData().put(GEZIEN, g);
    }

    /** Stopt de scène van de speler zonder terugroep (bij uitloggen). */
    static void stop(ServerPlayer p) {
        // Unlike klaar, this neither marks the scene as seen nor runs the callback.
        LOOPT.remove(p.getUUID());
    }

    public static boolean gepauzeerd() {
        return gepauzeerd;
    }

    /**
     * Pauzeert (of hervat) alle scènes; gepauzeerd staan hun klokken stil, zodat ze na het hervatten
     * verder lopen waar ze waren, hoeveel speltijd ({@code tijd}) er ook verstreek.
     */
    public static void zetGepauzeerd(boolean pauze, long tijd) {
        // Only the first pause call records the start time, so a repeated pause does not move it.
        // On resume every animation start shifts by the length of the pause. Example: paused at
        // 1000, resumed at 1200, an animation started at 950 now starts at 1150, so at 1210 it
        // reports 60 ticks instead of 260. Scene clocks need no shift because tik does nothing
        // while paused.
        if (pauze && !gepauzeerd) pauzeBegin = tijd;
        else if (!pauze && gepauzeerd)
            ANIMATIES.replaceAll((id, a) -> new Anim(a.naam(), a.start() + (tijd - pauzeBegin)));
        gepauzeerd = pauze;
    }

    /**
     * Wat de client van de speler meldt: een klik (gaat na een pauze verder; hij blijft staan tot de
     * scène op een pauze wacht) en of de toets ingedrukt is (lang genoeg gehouden slaat de scène over).
     */
    static void klik(ServerPlayer p, boolean klik, boolean ingedrukt) {
        Loopt l = LOOPT.get(p.getUUID());
        if (l == null) return;
        // OR-ing keeps an unused click pending until the clock takes it; the held state is simply
        // overwritten with the latest report.
        l.klik |= klik;
        l.houd = ingedrukt;
    }

    /** De beweging die een meespeler nu speelt, of "" (ook zolang alles gepauzeerd is). */
    public static String animatie(Entity e) {
        // While paused, every entity reports no animation, even one stored in the map.
        if (gepauzeerd) return "";
        Anim a = ANIMATIES.get(e.getId());
        return a == null ? "" : a.naam();
    }

    /** Hoeveel tikken de huidige beweging van een meespeler al duurt. */
    public static int animatieTicks(Entity e) {
        Anim a = ANIMATIES.get(e.getId());
        // Clamped at 0 so a start lying in the future, for example after game time went back,
        // gives no negative count.
        return a == null ? 0 : (int) Math.max(0, e.level().getGameTime() - a.start());
    }

    public static void zetAnimatie(Entity e, String naam) {
        // Replaces any earlier animation of this entity and starts counting from the current game
        // time.
        ANIMATIES.put(e.getId(), new Anim(naam, e.level().getGameTime()));
    }

    public static void wisAnimaties() {
        ANIMATIES.clear();
    }

    /** Eén servertik: laat verschijnen wat op deze tik gebeurt, en rondt afgelopen scènes af. */
    static void tik(MinecraftServer server) {
        // While paused, no scene clock advances and no event fires.
        if (gepauzeerd) return;
        // Iterating a ConcurrentHashMap while removing entries, here and in klaar, does not throw.
        for (Map.Entry<UUID, Loopt> e : LOOPT.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Loopt l = e.getValue();
            // A player who is no longer online is dropped without being marked as seen and without
            // the callback.
            if (p == null) {
                LOOPT.remove(e.getKey());
                continue;
            }
            // The pending click is cleared only when the clock reports it moved on past a pause;
            // otherwise it stays for a later tick.
            if (l.klok.tik(l.klik, l.houd) == Klikklok.Stap.VERDER) l.klik = false;
            int t = l.klok.tijd();
            // Fires every tick from the last handled one up to the clock's time, so a jump forward
            // still fires each skipped tick exactly once. Example: gedaan 4 and t 7 fire ticks 5,
            // 6 and 7.
            for (int i = l.gedaan + 1; i <= t; i++) op(p, l, i);
            // The max keeps a clock that reports an earlier time from firing ticks a second time.
            l.gedaan = Math.max(l.gedaan, t);
            // A skip also finishes the scene, so it counts as seen and the callback runs.
            if (t >= l.scene.duur() || l.klok.overgeslagen()) klaar(p, l);
        }
    }

    /** Eén spelertik: wie geen client heeft die scènes toont (zoals een nepspeler), ziet zijn scène niet; die is dan meteen uit. */
    static void tik(ServerPlayer p) {
        Loopt l = LOOPT.get(p.getUUID());
        // Without a connection, or with a client that lacks the scene channel, the scene is
        // finished at once, so it still counts as seen and the callback still runs.
        if (l != null && (p.connection == null || !p.connection.hasChannel(VerhaalPayloads.Speel.TYPE))) klaar(p, l);
    }

    /** Rondt de scène af: als gezien onthouden, en dan wat erna komt. */
    private static void klaar(ServerPlayer p, Loopt l) {
        // Removes only if this exact Loopt is still registered, so a scene is never finished twice
        // and a newer scene for the same player is never ended by an old one.
        if (!LOOPT.remove(p.getUUID(), l)) return;
        CompoundTag g = p.getPersistentData().getCompoundOrEmpty(GEZIEN);
        g.putBoolean(l.scene.id(), true);
        p.getPersistentData().put(GEZIEN, g);
        // The entry is already removed here, so the callback can start another scene for the
        // player.
        if (l.daarna != null) l.daarna.accept(p);
    }

    /** Wat er op tik {@code t} gebeurt: teksten, geluiden en deeltjes. */
    private static void op(ServerPlayer p, Loopt l, int t) {
        // Scans every line on each fired tick and sends those timed exactly at tick t.
        for (Cutscene.Zeg z : l.scene.zinnen()) {
            if (z.t() != t) continue;
            Component tekst = Component.translatable(l.scene.tekstKey(z.key()));
            // A line with a speaker gets the speaker's name and ": " in front of the translated
            // text.
            p.sendSystemMessage(z.spreker().isEmpty() ? tekst
                    : Component.literal(z.spreker() + ": ").append(tekst));
        }
        // Sounds and particles need a ServerLevel; the texts above have already gone out either
        // way.
        if (!(p.level() instanceof ServerLevel level)) return;
        for (Cutscene.Geluid g : l.scene.geluiden()) {
            if (g.t() != t) continue;
            // Sounds always play at the anchor itself (offset zero), passed through the scene's
            // rotation.
            Vec3 w = Cutscene.wereld(l.anker, l.draai, Vec3.ZERO);
            level.playSound(null, w.x, w.y, w.z, g.geluid().get(), SoundSource.AMBIENT, g.volume(), g.toon());
        }
        for (Cutscene.Deeltjes d : l.scene.deeltjes()) {
            if (d.t() != t) continue;
            Vec3 w = Cutscene.wereld(l.anker, l.draai, d.pos());
            // The spread is used on all three axes, and the particle speed is 0.
            level.sendParticles(d.soort(), w.x, w.y, w.z, d.aantal(), d.spreiding(), d.spreiding(), d.spreiding(), 0.0);
        }
    }
}
