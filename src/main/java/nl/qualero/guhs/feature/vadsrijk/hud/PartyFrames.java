package nl.qualero.guhs.feature.vadsrijk.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.opslag.HudBron;

/**
 * Stelt de party-frame-lijst samen voor de party-strip van uHUD. Elke
 * {@link #ELKE} ticks krijgt elke speler een rij per lid: naam, klasse, spec,
 * level, vads/max, actieve buffs, locatie en of ze flauw zijn.
 * Extra (niet-speler) leden komen via de {@link #EXTRA}-leveranciers.
 */
public final class PartyFrames {
    private PartyFrames() {}

    /** Hoe vaak (ticks) party-frames verstuurd worden. */
    public static final int ELKE = 10;
    /** Maximaal aantal buff-iconen per frame. */
    public static final int MAX_BUFFS = 6;
    /** Binnen deze ticks na een flauwte telt een frame nog als flauw. */
    public static final int FLAUW_TICKS = 100; // 5s

    /** Leveranciers van extra (niet-speler) party-leden. */
    public static final List<Function<ServerPlayer, List<UHudPayloads.Frame>>> EXTRA = new CopyOnWriteArrayList<>();

    /** Laatst bekende naam per speler, zodat het frame ook na uitloggen nog toont. */
    private static final Map<UUID, String> NAMEN = new ConcurrentHashMap<>();
    /** Game-tijd waarop iemand voor het laatst flauwviel. */
    private static final Map<UUID, Long> FLAUW = new ConcurrentHashMap<>();
    /** Wie een party-lijst kreeg; die krijgt een lege lijst zodra de party weg is. */
    private static final Map<UUID, Boolean> HAD_PARTY = new ConcurrentHashMap<>();
    /** Het gekozen party-lid per speler. */
    private static final Map<UUID, UUID> GEKOZEN = new ConcurrentHashMap<>();

    /** Nep-party voor debug per speler: {aantal leden, eindtijd in game-ticks}. */
    private static final Map<UUID, long[]> NEP = new ConcurrentHashMap<>();

    /** Maximaal aantal nepleden in de debug-party. */
    private static final int NEP_MAX = 4;

    /** Registreer de flauw-haak. */
    static void init() {
        // Stores the faint moment in the game time of the fainting player's own level.
        Haken.FLAUW.add(p -> FLAUW.put(p.getUUID(), p.level().getGameTime()));
    }

    /** Het gekozen party-lid, als die online is en nog in dezelfde party zit; anders null. */
    @Nullable
    public static ServerPlayer gekozen(ServerPlayer p) {
        UUID id = GEKOZEN.get(p.getUUID());
        if (id == null) return null;
        ServerPlayer l = p.level().getServer().getPlayerList().getPlayer(id);
        // Leaving the party makes this return null, but the GEKOZEN entry itself remains.
        return l != null && Partijen.zelfdeParty(p, l) ? l : null;
    }

    /** Kies een party-lid; in dezelfde wereld wordt die ook het HUD-doel. */
    static void kies(ServerPlayer p, UUID lid) {
        ServerPlayer l = p.level().getServer().getPlayerList().getPlayer(lid);
        // Offline, self or a member of another party: the choice is ignored and nothing is stored.
        if (l == null || l == p || !Partijen.zelfdeParty(p, l)) return;
        GEKOZEN.put(p.getUUID(), lid);
        // The target is set only within the same level. Exceptions from zetDoel are swallowed, so
        // the choice stays stored either way.
        if (l.level() == p.level()) try { HudBron.zetDoel(p, l); } catch (RuntimeException ignored) {}
    }

    /** Vergeet alles van een speler. */
    static void vergeet(UUID id) {
        // NAMEN is kept on purpose, so other members' frames still show this name after logout.
        HAD_PARTY.remove(id);
        GEKOZEN.remove(id);
        NEP.remove(id);
        FLAUW.remove(id);
    }

    static void tick(MinecraftServer server) {
        // Runs on server ticks: every 10th tick, i.e. twice a second at 20 ticks per second.
        if (server.getTickCount() % ELKE != 0) return;
        // Overworld time, the same clock nep() uses for the end time, so expiry compares like with
        // like.
        long nu = server.overworld().getGameTime();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            NAMEN.put(p.getUUID(), p.getGameProfile().name());
            // Een verlopen nep-party vervalt.
            long[] nep = NEP.get(p.getUUID());
            if (nep != null && nu > nep[1]) { NEP.remove(p.getUUID()); nep = null; }
            // EXTRA suppliers run here and again inside frames(), so they are called twice per
            // send.
            boolean party = Partijen.party(p) != null || !extra(p).isEmpty();
            if (!party && nep == null) {
                // Party weg: één keer een lege lijst zodat de strip verdwijnt.
                if (HAD_PARTY.remove(p.getUUID()) != null)
                    PacketDistributor.sendToPlayer(p, new UHudPayloads.Party(List.of(), false));
                continue;
            }
            // Outside Vadsrijk nothing is sent and HAD_PARTY is left as it was.
            if (!Vadsrijk.in(p)) continue;
            HAD_PARTY.put(p.getUUID(), true);
            // A debug party replaces the real frames entirely; the payload flag marks it as fake.
            List<UHudPayloads.Frame> l = nep != null ? nepLeden(p, (int) nep[0]) : frames(p);
            PacketDistributor.sendToPlayer(p, new UHudPayloads.Party(l, nep != null));
        }
    }

    /** De party-frame-lijst voor p: alle andere leden plus de extra frames. */
    public static List<UHudPayloads.Frame> frames(ServerPlayer p) {
        List<UHudPayloads.Frame> uit = new ArrayList<>();
        Partijen.Party party = Partijen.party(p);
        if (party == null) { uit.addAll(extra(p)); return uit; }
        for (UUID id : party.leden) {
            // Your own frame is never in your list.
            if (id.equals(p.getUUID())) continue;
            ServerPlayer m = p.level().getServer().getPlayerList().getPlayer(id);
            boolean leider = party.leider.equals(id);
            if (m == null) {
                // Offline lid: alleen de laatst bekende naam, status 2.
                uit.add(new UHudPayloads.Frame(id, NAMEN.getOrDefault(id, "?"),
                        "", "", 0, 0, 1, List.of(), "", 0, 0, 0, 2, leider));
            } else {
                uit.add(frame(m, leider));
            }
        }
        uit.addAll(extra(p));
        return uit;
    }

    /** De frames van alle {@link #EXTRA}-leveranciers. */
    static List<UHudPayloads.Frame> extra(ServerPlayer p) {
        if (EXTRA.isEmpty()) return List.of();
        List<UHudPayloads.Frame> uit = new ArrayList<>();
        for (Function<ServerPlayer, List<UHudPayloads.Frame>> f : EXTRA) uit.addAll(f.apply(p));
        return uit;
    }

    /** Een frame voor lid m, met hoogstens {@link #MAX_BUFFS} buffs. */
    static UHudPayloads.Frame frame(ServerPlayer m, boolean leider) {
        List<Integer> buffs = new ArrayList<>();
        for (Map.Entry<Status, Statussen.Actief> en : Statussen.van(m).entrySet()) {
            // At most MAX_BUFFS icons, taken in the map's iteration order; the rest are dropped.
            if (buffs.size() >= MAX_BUFFS) break;
            // Sends the ordinal, so reordering Status changes which icon a client shows.
            buffs.add(en.getKey().ordinal());
        }
        // The default lies far in the past, so someone who never fainted is not flauw.
        long flauw = FLAUW.getOrDefault(m.getUUID(), -100_000L);
        // Flauw zolang dood, en nog FLAUW_TICKS na een flauwte.
        boolean isFlauw = !m.isAlive() || m.level().getGameTime() - flauw < FLAUW_TICKS;
        return new UHudPayloads.Frame(m.getUUID(), m.getGameProfile().name(),
                Spelers.klasse(m).id(), spec(m), Spelers.level(m), (float) Spelers.vads(m), (float) Spelers.maxVads(m), buffs,
                m.level().dimension().identifier().toString(),
                (float) m.getX(), (float) m.getY(), (float) m.getZ(),
                isFlauw ? 1 : 0, leider);
    }

    /**
     * Het spec-label van m: het eerste niet-null antwoord van de
     * {@link #SPEC_BRON}-leveranciers, anders {@link Spelers#titelKey}.
     */
    public static String spec(ServerPlayer m) {
        for (Function<ServerPlayer, String> f : SPEC_BRON) {
            // Suppliers are asked in registration order; the first non-null answer wins.
            String s = f.apply(m);
            if (s != null) return s;
        }
        return Spelers.titelKey(m);
    }

    /** Leveranciers van spec-labels; null betekent: geen label van deze bron. */
    public static final List<Function<ServerPlayer, String>> SPEC_BRON = new CopyOnWriteArrayList<>();

    /**
     * Zet een debug-party van hoogstens {@link #NEP_MAX} leden voor
     * {@code seconden}; {@code aantal} van 0 of minder haalt hem weg.
     */
    static void nep(ServerPlayer p, int aantal, int seconden) {
        if (aantal <= 0) { NEP.remove(p.getUUID()); return; }
        NEP.put(p.getUUID(), new long[] {
                Math.min(NEP_MAX, aantal),
                p.level().getServer().overworld().getGameTime() + seconden * 20L});
    }

    /** De eerste n vaste nepleden van de debug-party, rond de speler. */
    static List<UHudPayloads.Frame> nepLeden(ServerPlayer p, int n) {
        String dim = p.level().dimension().identifier().toString();
        float x = (float) p.getX(), y = (float) p.getY(), z = (float) p.getZ();
        // Time in seconds drives the animation. Pluisje's vads swing between 50 and 550, and it
        // circles at radius 60 once every 8π ≈ 25 seconds.
        double t = p.level().getGameTime() / 20.0;
        List<UHudPayloads.Frame> l = new ArrayList<>();
        l.add(new UHudPayloads.Frame(new UUID(0, 1), "Knuffelaar",
                "knuffelridder", "vadsrijk.kern.klasse.knuffelridder", 42,
                900, 1000, List.of(Status.VAHOEG.ordinal()),
                dim, x + 4, y, z + 3, 0, true));
        l.add(new UHudPayloads.Frame(new UUID(0, 2), "Pluisje",
                "pluisjager", "vadsrijk.klassen.klasse.pluisjager", 38,
                (float) (300 + 250 * Math.sin(t)), 800,
                List.of(Status.SNELPOOTJES.ordinal(), Status.BRANDEND.ordinal()),
                dim, x + 60 * (float) Math.cos(t / 4), y, z + 60 * (float) Math.sin(t / 4), 0, false));
        l.add(new UHudPayloads.Frame(new UUID(0, 3), "Vadsmagiertje",
                "vadsmagier", "vadsrijk.klassen.klasse.vadsmagier", 40,
                0, 700, List.of(Status.DUIZELIG.ordinal()),
                dim, x - 20, y, z - 20, 1, false));
        l.add(new UHudPayloads.Frame(new UUID(0, 4), "Slaapkop",
                "", "", 0, 0, 1, List.of(),
                "", 0, 0, 0, 2, false));
        // Returns a view of the first n; an n above 4 gives all four.
        return l.subList(0, Math.min(n, l.size()));
    }
}
