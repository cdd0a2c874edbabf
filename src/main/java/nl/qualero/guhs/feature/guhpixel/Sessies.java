/*
 * Keeps the registered game kinds and drives the list of running sessions. The first registration
 * hooks three things: a server tick that ticks every running session, a logout listener that takes
 * the player out of his session, and a shutdown listener that stops everything. start picks a free
 * arena slot along the x axis. startOp builds the session, adds it to the running list and then
 * starts it.
 */
package nl.qualero.guhs.feature.guhpixel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import nl.qualero.guhs.world.TikWacht;

/**
 * De spellen en de lopende sessies. Elke sessie krijgt een eigen plek voor zijn arena in de
 * Guhpixel-wereld, op een rij langs de x-as.
 */
public final class Sessies {

    /** Zo ver liggen de arena's uit elkaar. */
    static final int TUSSEN = 256;
    /** De hoogte van de arena's. */
    static final int HOOGTE = 100;

    private static final Map<String, SpelSoort> SOORTEN = new ConcurrentHashMap<>();
    private static final List<Sessie> LOPEND = new CopyOnWriteArrayList<>();
    /**
     * Guards the one-time listener setup; registreer is synchronized, so two registrations cannot
     * both install the listeners.
     */
    private static boolean luistert;

    private Sessies() {}

    /** Meldt een spel aan, en zet de eerste keer de tik en het uitloggen aan. */
    public static synchronized void registreer(SpelSoort soort) {
        SOORTEN.put(soort.id(), soort);
        if (luistert) return;
        luistert = true;
        TikWacht.post("Sessies:44", e -> {
            // The list is copy-on-write, so a session that stops during its tick and removes
            // itself does not disturb this loop.
            for (Sessie s : LOPEND) s.tik();
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p && van(p) != null) van(p).weg(p, Vertrek.UITGELOGD);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            for (Sessie s : LOPEND) s.stop();
            // stop already removes each session; clear makes sure the list ends up empty.
            LOPEND.clear();
        });
    }

    /** De sessie waar deze speler in speelt, of null. */
    @Nullable
    public static Sessie van(ServerPlayer p) {
        // Returns the first running session that still counts this player, or null.
        for (Sessie s : LOPEND) if (s.speelt(p)) return s;
        return null;
    }

    /** Hoeveel spelers er nu dit spel spelen. */
    static int spelers(String spel) {
        int n = 0;
        for (Sessie s : LOPEND) if (s.soort().id().equals(spel)) n += s.spelers().size();
        return n;
    }

    /** Begint het spel met deze spelers in de Guhpixel-wereld; null als dat niet kan. */
    @Nullable
    public static Sessie start(SpelSoort soort, List<ServerPlayer> spelers, CompoundTag opties) {
        // An empty list returns null without a message, because there is no player to reach the
        // server through.
        if (spelers.isEmpty()) return null;
        ServerLevel level = spelers.get(0).level().getServer().getLevel(Guhpixel.DIM);
        // Every player gets the same grey overlay message, whether the dimension is missing or
        // there are too few players.
        if (level == null || spelers.size() < soort.minSpelers()) {
            for (ServerPlayer p : spelers) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.guhpixel.kan_niet").withStyle(ChatFormatting.GRAY));
            }
            return null;
        }
        // Slot i puts the arena origin at x = i * 256, y 100, z 0; slot 2 gives (512, 100, 0).
        return startOp(level, new BlockPos(vrijePlek() * TUSSEN, HOOGTE, 0), soort, spelers, opties);
    }

    /** Begint het spel met zijn arena op deze plek. */
    public static Sessie startOp(ServerLevel level, BlockPos oorsprong, SpelSoort soort, List<ServerPlayer> spelers,
            CompoundTag opties) {
        // The player list is copied, so later changes to the caller's list do not reach the
        // session.
        Sessie s = soort.maak().apply(new SessieStart(soort, level, oorsprong, List.copyOf(spelers), opties));
        // Added before start, so van and vrijePlek already see the session while it starts.
        LOPEND.add(s);
        s.start();
        return s;
    }

    static void weg(Sessie s) {
        LOPEND.remove(s);
    }

    /** Het laagste nummer van een arenaplek dat geen lopende sessie gebruikt. */
    private static int vrijePlek() {
        // Tries slots 0, 1, 2 and so on: with sessions at x 0 and 512, slot 1 at x 256 is free and
        // returned. A session started elsewhere through startOp blocks a slot only if its origin x
        // matches exactly.
        for (int i = 0; ; i++) {
            int x = i * TUSSEN;
            boolean bezet = false;
            for (Sessie s : LOPEND) if (s.arena().oorsprong().getX() == x) bezet = true;
            if (!bezet) return i;
        }
    }
}
