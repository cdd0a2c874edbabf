package nl.qualero.guhs.feature.vadsrijk.dungeon;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6Raid;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8Raid;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.world.TikWacht;

/**
 * Toegang tot de dungeons: het deurvenster, solo- en groepsruns, de wachtrij met klaar-check en het
 * bijhouden van bezette kerkers.
 */
public final class DungeonRij {
    private DungeonRij() {}

    /** Wachttijd na uitspelen, in ms. */
    public static long WACHTTIJD_MS = 10 * 60_000L;
    /** Groepsgrootte van een run uit de rij. */
    public static final int GROEP_MAX = 4;
    /** Max grootte van een party die als groep naar binnen wil. */
    public static final int PARTY_MAX = 5;
    /** Afstand tot de binnenkant van de deur die nog als aanwezig telt. */
    public static final double BIJ_DEUR = 24.0;

    /** Duur van een klaar-check (30 s). */
    public static int CHECK_TICKS = 30 * 20;
    /** Zo lang mag een kerker leeg staan voor hij sluit. */
    public static int LEEG_TICKS = 1 * 60 * 20;
    /** Zo lang mag een uitgespeelde kerker leeg staan voor hij sluit. */
    public static int LEEG_KLAAR_TICKS = 10 * 20;
    /** Na uitspelen met een wachtende rij: zo lang tot de kerker gesloten wordt. */
    public static int SLUIT_TICKS = 2 * 60 * 20;
    /** Na uitspelen: zo lang tot het deurvenster opent voor wie nog aanwezig is. */
    public static int POPUP_TICKS = 3 * 20;

    /**
     * One run occupying a dungeon: its members, timers and companions.
     */
    public static final class Instantie {
        /** Dungeon-id. */
        public final String dungeon;
        /** Spelers die bij deze run horen. */
        public final LinkedHashSet<UUID> leden = new LinkedHashSet<>();
        /** UUID → naam (blijft geldig na uitloggen). */
        public final Map<UUID, String> namen = new LinkedHashMap<>();
        /** Servertick binnenkomst. */
        public long start;
        /** Sinds wanneer (ticks) helemaal niemand echt in de kerker is. */
        public long leegSinds = -1;
        /** Servertick waarop de kerker gesloten wordt (-1 = niet gepland). */
        public long sluitOp = -1;
        /** Servertick waarop het deurvenster opent (-1 = niet gepland). */
        public long popupOp = -1;
        /** Servertick waarop de run uitgespeeld is. */
        public long klaarOp = -1;
        /** De run is gestart. */
        public boolean gestart;

        /** De run is uitgespeeld. */
        public boolean klaar;

        /** NPC-metgezellen in deze run. */
        public final Map<UUID, Metgezel> metgezellen = new LinkedHashMap<>();

        Instantie(String dungeon) {
            this.dungeon = dungeon;
        }
    }

    /** Een lopende klaar-check: wie moet antwoorden en wie heeft al. */
    public static final class Check {
        public final String dungeon;
        public final List<UUID> leden;
        public final Map<UUID, Boolean> antwoord = new HashMap<>();
        public final long start, tot;
        /** Kwam dit groepje uit de rij (dan gaan afwijzers eruit) of is het een party. */
        public final boolean uitRij;
        /** Wie de check startte. */
        public final UUID starter;

        Check(String dungeon, List<UUID> leden, long start, boolean uitRij, UUID starter) {
            this.dungeon = dungeon;
            this.leden = leden;
            this.start = start;
            // The deadline is start + CHECK_TICKS: a check started at tick 1000 with 600 ticks
            // runs until tick 1600.
            this.tot = start + CHECK_TICKS;
            this.uitRij = uitRij;
            this.starter = starter;
        }
    }

    /** Bezette kerkers: dungeon-id → instantie. */
    public static final Map<String, Instantie> BEZET = new LinkedHashMap<>();
    /** Wachtrijen: dungeon-id → wachtenden in volgorde. */
    public static final Map<String, LinkedHashSet<UUID>> RIJ = new LinkedHashMap<>();
    /** Lopende klaar-checks: dungeon-id → check. */
    public static final Map<String, Check> CHECKS = new LinkedHashMap<>();
    /** Nep-spelers voor tests: uuid → naam. */
    public static final Map<UUID, String> NEP = new LinkedHashMap<>();
    /** Vooraf gekozen antwoord van een nep-speler; zonder antwoord blijft hij stil. */
    public static final Map<UUID, Boolean> NEP_ANTWOORD = new HashMap<>();
    /** Wie welk deurvenster open heeft (uuid → dungeon-id), voor live verversen. */
    public static final Map<UUID, String> KIJKERS = new HashMap<>();
    /** Servertick waarop iemand net naar buiten is gezet; een deurklik vlak daarna telt niet. */
    public static final Map<UUID, Long> NET_UIT = new HashMap<>();

    /** Testmodus: geen Vadsrijk-checks, de wereld van de speler geldt. */
    public static boolean TEST;
    /** Wereld die in testmodus bij sluiten gereset wordt. */
    @Nullable
    public static ServerLevel TEST_LEVEL;
    /** Teller voor de namen en ids van nep-spelers. */
    public static int nepTeller;

    /** Sleutel van de dungeon-data per speler. */
    public static final String DATA = "dungeon";

    /**
     * Set by tick, startCheck, matchmaak and binnen. It stays null until the first of these runs.
     */
    private static MinecraftServer server;

    /** Wist alle rijen, checks en bezette kerkers. */
    public static void wisAlles() {
        BEZET.clear();
        RIJ.clear();
        METGEZELLEN.clear();
        BLOK.clear();
        RIJ_SINDS.clear();
        CHECKS.clear();
        NEP.clear();
        NEP_ANTWOORD.clear();
        KIJKERS.clear();
        NET_UIT.clear();
        DungeonDeur.nieuweSessie();
    }

    public static void register() {
        // All queue and run state is cleared on every server start.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, e -> wisAlles());
        TikWacht.post("DungeonRij:140", e -> tick(e.getServer()));
        // Uit de rij weg bij uitloggen of vertrek uit Vadsrijk.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> uitRijWeg(e.getEntity().getUUID(), null));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer p && !Vadsrijk.in(p)) {
                uitRijWeg(p.getUUID(), "vadsrijk.dungeon.msg.rij.weg.dim");
            }
        });
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, DungeonRij::commando);
    }

    // --- zoeken ---

    @Nullable
    public static Instantie instantie(String dungeon) {
        return BEZET.get(dungeon);
    }

    /** In welke kerker zit {@code id}, anders null. */
    @Nullable
    public static String dungeonVan(UUID id) {
        for (Instantie i : BEZET.values()) {
            if (i.leden.contains(id)) return i.dungeon;
        }
        return null;
    }

    /** Zit {@code p} in {@code dungeon}? */
    public static boolean lid(ServerPlayer p, String dungeon) {
        Instantie i = BEZET.get(dungeon);
        return i != null && i.leden.contains(p.getUUID());
    }

    /** In welke rij zit {@code id}, anders null. */
    @Nullable
    public static String rijVan(UUID id) {
        for (Map.Entry<String, LinkedHashSet<UUID>> e : RIJ.entrySet()) {
            if (e.getValue().contains(id)) return e.getKey();
        }
        return null;
    }

    public static int rijGrootte(String dungeon) {
        LinkedHashSet<UUID> r = RIJ.get(dungeon);
        return r == null ? 0 : r.size();
    }

    /** Resterende wachttijd in ms, op basis van de klok (overleeft uitloggen). */
    public static long wachttijd(ServerPlayer p, String dungeon) {
        long tot = Spelers.data(p).extra(DATA).getLongOr(dungeon + ".wachttijdTot", 0L);
        // The expiry is wall-clock ms stored with the player. A missing key gives 0, and an
        // expired one never gives a negative value.
        return Math.max(0, tot - System.currentTimeMillis());
    }

    public static void zetWachttijd(ServerPlayer p, String dungeon, long ms) {
        // Zero or a negative duration removes the key instead of storing a time in the past.
        if (ms <= 0) Spelers.data(p).extra(DATA).remove(dungeon + ".wachttijdTot");
        else Spelers.data(p).extra(DATA).putLong(dungeon + ".wachttijdTot", System.currentTimeMillis() + ms);
    }

    /** Een duur als m:ss (rondt op). */
    public static String tijd(long ms) {
        // Rounds up to whole seconds: 61001 ms gives 62 s, shown as "1:02", and 0 gives "0:00".
        long s = (ms + 999) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** De naam van een dungeon; het id als die onbekend is. */
    public static Component dungeonNaam(String id) {
        Dungeon d = Dungeons.van(id);
        return d == null ? Component.literal(id) : d.naam();
    }

    /** In Vadsrijk; in testmodus altijd. */
    public static boolean inVadsrijk(ServerPlayer p) {
        return TEST || Vadsrijk.in(p);
    }

    /** De dungeonwereld; in testmodus de wereld van de speler. */
    @Nullable
    public static ServerLevel wereld(ServerPlayer p) {
        return TEST ? p.level() : Vadsrijk.level(p.level().getServer());
    }

    @Nullable
    public static ServerPlayer speler(MinecraftServer s, UUID id) {
        return s.getPlayerList().getPlayer(id);
    }

    /** De naam van een lid, metgezel of nep-speler; "?" als die offline is. */
    public static String naam(MinecraftServer s, UUID id) {
        // Companions and fake players are looked up before online players, since they have no
        // ServerPlayer.
        Metgezel m = METGEZELLEN.get(id);
        if (m != null) return m.naam();
        String n = NEP.get(id);
        if (n != null) return n;
        ServerPlayer p = speler(s, id);
        return p == null ? "?" : p.getGameProfile().name();
    }

    // --- acties ---

    /** Waarom {@code p} {@code dungeon} nú niet in mag, of null als het mag. */
    @Nullable
    public static Component weiger(ServerPlayer p, String dungeon, boolean zelf) {
        if (!inVadsrijk(p)) return Component.translatable("vadsrijk.dungeon.msg.niet.vadsrijk");
        Component poort = ZonePoort.dungeonDicht(p, dungeon);
        if (poort != null) return poort;
        String al = dungeonVan(p.getUUID());
        if (al != null) return zelf
                ? Component.translatable("vadsrijk.dungeon.msg.al.kerker", dungeonNaam(al))
                : Component.translatable("vadsrijk.dungeon.msg.bezet.ander", p.getName());
        if (inRaid(p)) return zelf
                ? Component.translatable("vadsrijk.dungeon.msg.al.raid")
                : Component.translatable("vadsrijk.dungeon.msg.bezet.ander", p.getName());
        long w = wachttijd(p, dungeon);
        if (w > 0) return zelf
                ? Component.translatable("vadsrijk.dungeon.msg.cooldown", tijd(w), dungeonNaam(dungeon))
                : Component.translatable("vadsrijk.dungeon.msg.cooldown.ander", p.getName(), tijd(w));
        return null;
    }

    /** Zit {@code p} in een raidgroep? */
    public static boolean inRaid(ServerPlayer p) {
        // A LinkageError from the raid classes counts as "not in a raid".
        try {
            return Z6Raid.inGroep(p)
                    || Z7Raid.inGroep(p)
                    || Z8Raid.inGroep(p);
        } catch (LinkageError e) {
            return false;
        }
    }

    public static void zeg(ServerPlayer p, Component c, ChatFormatting kleur) {
        p.sendSystemMessage(c.copy().withStyle(kleur));
    }

    /**
     * Knop {@code wat} in het venster van {@code dungeon} ingedrukt door {@code p}. Een nog open
     * deurvenster wordt daarna ververst.
     */
    public static void actie(ServerPlayer p, String wat, String dungeon) {
        if (wat.equals("dicht")) {
            KIJKERS.remove(p.getUUID());
            return;
        }
        if (wat.equals("klaar_ja") || wat.equals("klaar_nee")) {
            // Antwoord op een lopende klaar-check.
            antwoord(p, wat.equals("klaar_ja"));
            return;
        }
        // Closing the window and answering a check work without a known dungeon and outside
        // Vadsrijk. All other buttons need both, and here the check is Vadsrijk.in even in test
        // mode.
        if (Dungeons.van(dungeon) == null) return;
        if (!Vadsrijk.in(p)) {
            return;
        }
        switch (wat) {
            case "solo" -> solo(p, dungeon, false);
            case "groep" -> groep(p, dungeon);
            case "rij" -> inRij(p, dungeon);
            case "rij_uit" -> uitRij(p);
            case "nu" -> nuStarten(p);
            case "terug" -> terug(p, dungeon);
            case "verlaat" -> verlaat(p, dungeon);
            case "blijf" -> KIJKERS.remove(p.getUUID());
            default -> { }
        }
        // Only a viewer who still has the window open gets a refresh. Buttons such as terug and
        // blijf remove him first, so the window stays closed.
        if (KIJKERS.containsKey(p.getUUID())) stuurDeur(p, dungeon, false);
    }

    /**
     * Een speler klikte een deurblok: open het deurvenster van die dungeon. Vlak na naar buiten gezet
     * worden ({@code NET_UIT}) telt een klik niet.
     */
    public static void klikDeur(ServerLevel sl, BlockPos pos, ServerPlayer p) {
        DungeonDeurData.Deur d = DungeonDeur.op(pos);
        if (d == null) return;
        long nu = sl.getServer().getTickCount();
        Long uit = NET_UIT.get(p.getUUID());
        // A door click within 20 ticks (1 s) of being put outside is ignored, because naarBuiten
        // places the player right in front of that door.
        if (uit != null && nu - uit < 20) return;
        // Een verzegelde deur geeft alleen een melding.
        if (d.zegel()) {
            p.sendSystemMessage(Component.translatable("vadsrijk.dungeon.zegel.msg." + d.dungeon())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        openDeur(p, d.dungeon());
    }

    /** Open het deurvenster van {@code dungeon} voor {@code p} en houd het live bij. */
    public static void openDeur(ServerPlayer p, String dungeon) {
        KIJKERS.put(p.getUUID(), dungeon);
        stuurDeur(p, dungeon, true);
    }

    /** Solo naar binnen; true bij succes. Met {@code dev} zonder de weigerchecks, en een andere
     *  kerker waar je in zit wordt eerst verlaten. */
    public static boolean solo(ServerPlayer p, String dungeon, boolean dev) {
        if (!dev) {
            Component w = weiger(p, dungeon, true);
            if (w != null) {
                zeg(p, w, ChatFormatting.RED);
                return false;
            }
        } else {
            String al = dungeonVan(p.getUUID());
            // Dev mode first leaves any other dungeon the player is in, which can close that one.
            if (al != null && !al.equals(dungeon)) {
                verlaat(p, al);
            }
        }
        Instantie i = BEZET.get(dungeon);
        if (i != null) {
            // Dev die al lid is: terug naar binnen.
            if (dev && i.leden.contains(p.getUUID())) {
                terug(p, dungeon);
                return true;
            }
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.bezet"), ChatFormatting.GOLD);
            return false;
        }
        if (CHECKS.containsKey(dungeon)) {
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.check.bezig"), ChatFormatting.GOLD);
            return false;
        }
        // Entering solo takes the player out of any queue.
        uitRijWeg(p.getUUID(), null);
        return binnen(dungeon, List.of(p)) != null;
    }

    /**
     * De party-leider neemt de hele party mee: als elk lid mag en de kerker vrij is, start een
     * klaar-check. Een party groter dan {@value #PARTY_MAX} wordt geweigerd.
     */
    public static void groep(ServerPlayer p, String dungeon) {
        Partijen.Party party = Partijen.party(p);
        if (party == null) {
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.geen.groep"), ChatFormatting.GOLD);
            return;
        }
        if (!party.leider.equals(p.getUUID())) {
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.groep.leider"), ChatFormatting.GOLD);
            return;
        }
        List<ServerPlayer> wie = Partijen.leden(p);
        if (wie.size() > PARTY_MAX) {
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.groep.te.groot", PARTY_MAX), ChatFormatting.RED);
            return;
        }
        // Elk lid moet naar binnen mogen.
        for (ServerPlayer l : wie) {
            // The leader gets the wording for himself, while for other members the reason names
            // them.
            Component w = weiger(l, dungeon, l == p);
            if (w != null) {
                zeg(p, w, ChatFormatting.RED);
                return;
            }
        }
        if (BEZET.containsKey(dungeon)) {
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.bezet"), ChatFormatting.GOLD);
            return;
        }
        if (CHECKS.containsKey(dungeon)) {
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.check.bezig"), ChatFormatting.GOLD);
            return;
        }
        List<UUID> ids = new ArrayList<>();
        for (ServerPlayer l : wie) ids.add(l.getUUID());
        startCheck(p.level().getServer(), dungeon, ids, false, p.getUUID());
    }

    /** Zet {@code p} in de rij van {@code dungeon}. */
    public static boolean inRij(ServerPlayer p, String dungeon) {
        Component w = weiger(p, dungeon, true);
        if (w != null) {
            zeg(p, w, ChatFormatting.RED);
            return false;
        }
        String al = rijVan(p.getUUID());
        // Already in this queue means nothing changes and it still counts as success.
        if (dungeon.equals(al)) {
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.al.rij", dungeonNaam(dungeon)), ChatFormatting.GOLD);
            return true;
        }
        // Joining a different queue first takes him out of the old one.
        uitRijWeg(p.getUUID(), null);
        RIJ.computeIfAbsent(dungeon, g -> new LinkedHashSet<>()).add(p.getUUID());
        zeg(p, Component.translatable("vadsrijk.dungeon.msg.rij.erin", dungeonNaam(dungeon),
                rijGrootte(dungeon), GROEP_MAX), ChatFormatting.LIGHT_PURPLE);
        matchmaak(p.level().getServer(), dungeon);
        return true;
    }

    public static void uitRij(ServerPlayer p) {
        String g = rijVan(p.getUUID());
        uitRijWeg(p.getUUID(), null);
        if (g != null) zeg(p, Component.translatable("vadsrijk.dungeon.msg.rij.uit", dungeonNaam(g)), ChatFormatting.GRAY);
    }

    /** Haal {@code id} uit elke rij; met {@code melding} krijgt hij zelf bericht. */
    public static void uitRijWeg(UUID id, @Nullable String melding) {
        String g = null;
        for (Map.Entry<String, LinkedHashSet<UUID>> e : RIJ.entrySet()) {
            // A player is removed from every queue. Normally he is in at most one, and g holds the
            // last one he was found in.
            if (e.getValue().remove(id)) g = e.getKey();
        }
        BLOK.remove(id);
        // In een lopende klaar-check telt weggaan als "nee".
        for (Check c : CHECKS.values()) {
            if (c.leden.contains(id) && !c.antwoord.containsKey(id)) c.antwoord.put(id, false);
        }
        KIJKERS.remove(id);
        if (g != null && melding != null) {
            for (ServerPlayer p : alleSpelers()) {
                if (p.getUUID().equals(id)) zeg(p, Component.translatable(melding, dungeonNaam(g)), ChatFormatting.GRAY);
            }
        }
    }

    public static List<ServerPlayer> alleSpelers() {
        return server == null ? List.of() : server.getPlayerList().getPlayers();
    }

    /** "Nu starten": klaar-check voor wie er nu in de rij staat, ook als die nog niet vol is. */
    public static void nuStarten(ServerPlayer p) {
        String g = rijVan(p.getUUID());
        if (g == null) return;
        if (BEZET.containsKey(g)) {
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.bezet"), ChatFormatting.GOLD);
            return;
        }
        if (CHECKS.containsKey(g)) {
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.check.bezig"), ChatFormatting.GOLD);
            return;
        }
        // The check covers the first waiters in queue order, and the player who pressed the button
        // is not necessarily among them.
        startCheck(p.level().getServer(), g, batch(g, GROEP_MAX), true, p.getUUID());
    }

    /** "Terug naar de dungeon": een lid weer naar binnen. */
    public static void terug(ServerPlayer p, String dungeon) {
        Instantie i = BEZET.get(dungeon);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(dungeon);
        if (i == null || d == null || !i.leden.contains(p.getUUID())) return;
        naar(p, d.binnen(), d.yawBinnen());
        KIJKERS.remove(p.getUUID());
        DungeonNet.stuur(p, DungeonNet.sluit("deur"));
    }

    /** "Verlaat de dungeon": naar buiten, en uit de run als je lid bent. Wie geen lid is, gaat alleen
     *  naar buiten als hij in de kerker staat. De laatste die weggaat sluit de kerker. */
    public static void verlaat(ServerPlayer p, String dungeon) {
        Instantie i = BEZET.get(dungeon);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(dungeon);
        if (d == null) return;
        // A non-member of an occupied dungeon can only use this while he is standing inside its
        // area.
        if (i != null && !i.leden.contains(p.getUUID())) {
            Dungeon k = Dungeons.van(dungeon);
            if (k == null || !k.bevat(p.getX(), p.getY(), p.getZ())) return;
        }
        if (i != null) i.leden.remove(p.getUUID());
        naarBuiten(p, dungeon, d);
        zeg(p, Component.translatable("vadsrijk.dungeon.msg.uit", dungeonNaam(dungeon)), ChatFormatting.LIGHT_PURPLE);
        // The last member to leave closes the run without a message. A non-member leaving never
        // closes it.
        if (i != null && i.leden.isEmpty()) sluit(p.level().getServer(), dungeon, null);
    }

    /** Zet {@code p} voor de deur neer en sluit het deurvenster. */
    public static void naarBuiten(ServerPlayer p, String dungeon, DungeonDeurData.Deur d) {
        naar(p, d.voor(), d.yawVoor());
        // This stamp feeds the click block in klikDeur.
        NET_UIT.put(p.getUUID(), (long) p.level().getServer().getTickCount());
        KIJKERS.remove(p.getUUID());
        DungeonNet.stuur(p, DungeonNet.sluit("deur"));
        ServerLevel sl = wereld(p);
        if (sl != null) DungeonDeur.geluid(sl, d, false);
    }

    /** Teleporteer {@code p} naar {@code b}. */
    public static void naar(ServerPlayer p, BlockPos b, float yaw) {
        ServerLevel sl = wereld(p);
        if (sl == null) return;
        // Buiten Vadsrijk eerst naar binnen halen.
        if (!TEST && !Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
        sl.getChunk(b);
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(b), Vec3.ZERO, yaw, 0f, Set.of(), TeleportTransition.DO_NOTHING));
        p.resetFallDistance();
    }

    // --- klaar-check ---

    /** Start een klaar-check voor {@code leden}. */
    public static void startCheck(MinecraftServer s, String dungeon, List<UUID> leden,
                                  boolean uitRij, UUID starter) {
        server = s;
        long nu = s.getTickCount();
        Check c = new Check(dungeon, leden, nu, uitRij, starter);
        // Bij een party telt de starter meteen als ja.
        if (!uitRij) c.antwoord.put(starter, true);
        CHECKS.put(dungeon, c);
        for (UUID id : leden) {
            ServerPlayer p = speler(s, id);
            if (p == null) continue;
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.check.start",
                    dungeonNaam(dungeon), CHECK_TICKS / 20), ChatFormatting.GOLD);
            p.level().playSound(null, p.blockPosition(),
                    SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.PLAYERS, 1f, 1.2f);
            // The door window is dropped from live refresh because the check window replaces it.
            KIJKERS.remove(id);
            stuurCheck(p, c, true);
        }
    }

    /** De knop "klaar_ja"/"klaar_nee" ingedrukt door {@code p}. */
    public static void antwoord(ServerPlayer p, boolean ja) {
        for (Check c : CHECKS.values()) {
            // Only the first check in which he is a member and has not answered yet takes the
            // answer.
            if (!c.leden.contains(p.getUUID()) || c.antwoord.containsKey(p.getUUID())) continue;
            c.antwoord.put(p.getUUID(), ja);
            if (ja) {
                for (UUID id : c.leden) {
                    ServerPlayer l = speler(p.level().getServer(), id);
                    if (l != null && l != p) l.sendSystemMessage(Component.translatable(
                            "vadsrijk.dungeon.msg.klaar.ja", p.getName()).withStyle(ChatFormatting.GRAY));
                }
            }
            verwerk(p.level().getServer(), c);
            return;
        }
    }

    /**
     * Checks whether the check c is decided at the current server tick.
     */
    public static void verwerk(MinecraftServer s, Check c) {
        verwerk(s, c, s.getTickCount());
    }

    /**
     * The check is decided on a "no", when everyone said yes, or when the time is up. Otherwise
     * every online member only gets a refreshed window.
     */
    public static void verwerk(MinecraftServer s, Check c, long nu) {
        // Any single "no" ends the check at once, even before the time is up. A member with no
        // answer yet counts as neither yes nor no.
        boolean nee = c.antwoord.containsValue(false);
        // Every member needs an explicit true, so a silent member blocks this until the timeout.
        boolean alle = c.leden.stream().allMatch(id -> Boolean.TRUE.equals(c.antwoord.get(id)));
        boolean tijd = nu >= c.tot;
        if (!nee && !alle && !tijd) {
            for (UUID id : c.leden) {
                ServerPlayer p = speler(s, id);
                if (p != null) stuurCheck(p, c, false);
            }
            return;
        }
        // The check is removed before the rest of the handling. The entry step and the hooks then
        // see the dungeon without a running check, and uitRijWeg inside binnen() can no longer
        // mark anyone "no" in this check.
        CHECKS.remove(c.dungeon);
        for (UUID id : c.leden) {
            ServerPlayer p = speler(s, id);
            if (p != null) DungeonNet.stuur(p, DungeonNet.sluit("klaar"));
        }
        if (alle) {
            // Iedereen ja: metgezellen en nep-spelers apart, de echte spelers gaan naar binnen.
            List<ServerPlayer> wie = new ArrayList<>();
            List<String> nep = new ArrayList<>();
            List<Metgezel> mee = new ArrayList<>();
            for (UUID id : c.leden) {
                ServerPlayer p = speler(s, id);
                // A companion is moved out of the global METGEZELLEN map and into the new instance
                // further down. If nobody enters, it is dropped from both.
                if (METGEZELLEN.containsKey(id)) { mee.add(METGEZELLEN.remove(id)); continue; }
                if (NEP.containsKey(id)) { nep.add(NEP.get(id)); continue; }
                // Real players are checked again at the moment of entry. Anyone who is offline or
                // now refused is left behind, while his queue place is still removed below.
                if (p != null && weiger(p, c.dungeon, true) == null) wie.add(p);
            }
            for (UUID id : c.leden) {
                LinkedHashSet<UUID> r = RIJ.get(c.dungeon);
                if (r != null) r.remove(id);
                NEP.remove(id);
                NEP_ANTWOORD.remove(id);
            }
            for (UUID id : c.leden) BLOK.remove(id);
            gebeurtenis(c, true);
            // Nobody enters if no real player is left or the dungeon became occupied in the
            // meantime. The queue entries are already gone by then.
            if (!wie.isEmpty() && !BEZET.containsKey(c.dungeon)) {
                Instantie in = binnen(c.dungeon, wie);
                if (in != null) {
                    for (Metgezel m : mee) in.metgezellen.put(m.id(), m);
                    for (StartHaak h : BIJ_START) h.start(in, wie, List.copyOf(mee));
                }
                // Nep-spelers gaan niet echt mee; meld dat.
                for (ServerPlayer p : wie)
                    for (String n : nep) p.sendSystemMessage(Component.translatable(
                            "vadsrijk.dungeon.msg.nep.buiten", n).withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        // Iemand zei nee of de tijd is om: meld wie niet ja zei. Uit de rij gaan die eruit.
        gebeurtenis(c, false);
        List<String> weg = new ArrayList<>();
        for (UUID id : c.leden) {
            Boolean a = c.antwoord.get(id);
            if (!Boolean.TRUE.equals(a)) {
                weg.add(naam(s, id));
                // Only a group from the queue loses its decliners and non-answerers. A party check
                // leaves the queue and companions as they are.
                if (c.uitRij) {
                    LinkedHashSet<UUID> r = RIJ.get(c.dungeon);
                    if (r != null) r.remove(id);
                    NEP.remove(id);
                    NEP_ANTWOORD.remove(id);
                    METGEZELLEN.remove(id);
                    BLOK.remove(id);
                }
            }
        }
        String namen = String.join(", ", weg);
        for (UUID id : c.leden) {
            ServerPlayer p = speler(s, id);
            if (p == null) continue;
            if (nee) zeg(p, Component.translatable(c.uitRij ? "vadsrijk.dungeon.msg.check.nee"
                    : "vadsrijk.dungeon.msg.check.nee.groep", namen), ChatFormatting.GOLD);
            else zeg(p, Component.translatable(c.uitRij ? "vadsrijk.dungeon.msg.check.tijd"
                    : "vadsrijk.dungeon.msg.check.tijd.groep"), ChatFormatting.GOLD);
        }
    }

    // --- wachtrij ---

    /**
     * Start een klaar-check als de rij vol genoeg is ({@value #GROEP_MAX}) en de kerker vrij en zonder
     * lopende check is.
     */
    public static void matchmaak(MinecraftServer s, String dungeon) {
        server = s;
        LinkedHashSet<UUID> r = RIJ.get(dungeon);
        if (r == null || r.size() < GROEP_MAX || BEZET.containsKey(dungeon) || CHECKS.containsKey(dungeon)) return;
        List<UUID> batch = batch(dungeon, GROEP_MAX);
        // A block that does not fit can leave the batch shorter than GROEP_MAX even when the queue
        // holds enough people. In that case no check starts.
        if (batch.size() < GROEP_MAX) return;
        startCheck(s, dungeon, batch, true, batch.get(0));
    }

    /**
     * De eerste {@code max} wachtenden in volgorde; wie samen als groep in de rij staat ({@link #BLOK})
     * gaat in zijn geheel mee of blijft wachten.
     */
    public static List<UUID> batch(String dungeon, int max) {
        List<UUID> uit = new ArrayList<>();
        LinkedHashSet<UUID> r = RIJ.get(dungeon);
        if (r == null) return uit;
        Set<UUID> gezien = new HashSet<>();
        for (UUID id : r) {
            if (gezien.contains(id)) continue;
            UUID blok = BLOK.get(id);
            List<UUID> deel = new ArrayList<>();
            if (blok == null) deel.add(id);
            else for (UUID o : r) if (blok.equals(BLOK.get(o))) deel.add(o);
            gezien.addAll(deel);
            // A block larger than max never fits and is never taken into a batch. For that reason
            // zetGroepInRij refuses parties larger than GROEP_MAX.
            if (uit.size() + deel.size() <= max) uit.addAll(deel);
            if (uit.size() >= max) break;
        }
        return uit;
    }

    // --- binnenkomst ---

    /** Zet {@code wie} samen binnen: bezet de kerker, reset hem zo nodig en teleporteer iedereen. */
    @Nullable
    public static Instantie binnen(String dungeon, List<ServerPlayer> wie) {
        Dungeon k = Dungeons.van(dungeon);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(dungeon);
        if (k == null || d == null || wie.isEmpty()) return null;
        ServerPlayer eerste = wie.get(0);
        server = eerste.level().getServer();
        ServerLevel sl = wereld(eerste);
        if (sl == null) return null;
        // A dungeon that is still in use is reset before new players enter it.
        if (k.bezig()) k.reset(sl);
        Instantie i = new Instantie(dungeon);
        i.start = server.getTickCount();
        for (ServerPlayer p : wie) {
            i.leden.add(p.getUUID());
            i.namen.put(p.getUUID(), p.getGameProfile().name());
            // This also answers "no" for these players in any other running check they had not
            // answered yet.
            uitRijWeg(p.getUUID(), null);
        }
        // The run is registered before anyone is teleported, so lid() and dungeonVan() already
        // hold when the players arrive inside.
        BEZET.put(dungeon, i);
        DungeonDeur.geluid(sl, d, true);
        int n = wie.size();
        for (ServerPlayer p : wie) {
            naar(p, d.binnen(), d.yawBinnen());
            DungeonNet.stuur(p, DungeonNet.sluit("deur"));
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.binnen",
                    dungeonNaam(dungeon), n, Component.translatable(
                    n == 1 ? "vadsrijk.dungeon.msg.binnen.speler" : "vadsrijk.dungeon.msg.binnen.spelers")),
                    ChatFormatting.GOLD);
            RijkScenes.titel(p, dungeonNaam(dungeon).copy()
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), k.onderTitel(),
                    60, 0xFF8CC8);
        }
        return i;
    }

    /**
     * Closes the run of dungeon, runs the end hooks, tells members the optional message, resets
     * the dungeon and lets a waiting queue in.
     */
    public static void sluit(MinecraftServer s, String dungeon, @Nullable String melding) {
        // The run leaves BEZET before the end hooks run. The hooks therefore see the dungeon as
        // free, and matchmaak at the end can start the next group.
        Instantie i = BEZET.remove(dungeon);
        Dungeon k = Dungeons.van(dungeon);
        if (i != null) for (Consumer<Instantie> h : BIJ_EINDE) h.accept(i);
        // In test mode TEST_LEVEL is reset, and a null TEST_LEVEL means no reset. The reset
        // happens whether or not a run was open.
        ServerLevel sl = TEST ? TEST_LEVEL : Vadsrijk.level(s);
        if (i != null && melding != null) {
            for (UUID id : i.leden) {
                ServerPlayer p = speler(s, id);
                if (p != null) zeg(p, Component.translatable(melding), ChatFormatting.LIGHT_PURPLE);
            }
        }
        if (k != null && sl != null) k.reset(sl);
        // Stond er een rij te wachten, dan kan die nu.
        matchmaak(s, dungeon);
    }

    /**
     * De run is uitgespeeld: markeer de instantie, plan het deurvenster na {@link #POPUP_TICKS} en
     * geef {@code wie} de wachttijd.
     */
    public static void klaar(ServerLevel sl, String dungeon, Set<ServerPlayer> wie) {
        Instantie i = BEZET.get(dungeon);
        long nu = sl.getServer().getTickCount();
        if (i != null) {
            i.klaar = true;
            i.klaarOp = nu;
            i.popupOp = nu + POPUP_TICKS;
        }
        for (ServerPlayer p : wie) {
            zetWachttijd(p, dungeon, WACHTTIJD_MS);
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.wachttijd.gezet",
                    dungeonNaam(dungeon), tijd(WACHTTIJD_MS)), ChatFormatting.GRAY);
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.klaar.uit"), ChatFormatting.LIGHT_PURPLE);
            zeg(p, Component.translatable("vadsrijk.dungeon.msg.verlaat.altijd"), ChatFormatting.GRAY);
        }
    }

    /** De run is gereset: een niet uitgespeelde run mag opnieuw starten. */
    public static void runGereset(String dungeon) {
        Instantie i = BEZET.get(dungeon);
        // Only an unfinished run can start again after a reset.
        if (i != null && !i.klaar) i.gestart = false;
    }

    /** Leden plus metgezellen in {@code dungeon}, minstens 1. */
    public static int groepsGrootte(String dungeon) {
        Instantie i = BEZET.get(dungeon);
        // The result is at least 1, and exactly 1 when the dungeon has no run.
        return i == null ? 1 : Math.max(1, i.leden.size() + i.metgezellen.size());
    }

    /** Is de run bezet, nog niet gestart en niet uitgespeeld? */
    public static boolean magStarten(String dungeon) {
        Instantie i = BEZET.get(dungeon);
        return i != null && !i.gestart && !i.klaar;
    }

    public static void gestart(String dungeon) {
        Instantie i = BEZET.get(dungeon);
        if (i != null) i.gestart = true;
    }

    /**
     * Dev: maak {@code p} lid van {@code dungeon} zonder rij of check. Een andere kerker wordt eerst
     * verlaten (en gesloten als die leeg raakt).
     */
    public static void devToegang(ServerPlayer p, String dungeon) {
        if (Dungeons.van(dungeon) == null) return;
        if (lid(p, dungeon)) return;
        String al = dungeonVan(p.getUUID());
        if (al != null) {
            // Here a is never null, because dungeonVan only returns ids that are in BEZET.
            Instantie a = BEZET.get(al);
            a.leden.remove(p.getUUID());
            if (a.leden.isEmpty()) sluit(p.level().getServer(), al, null);
        }
        uitRijWeg(p.getUUID(), null);
        // An existing run is joined as it is, with no reset and no teleport. Only a new run gets a
        // start tick.
        Instantie i = BEZET.computeIfAbsent(dungeon, g -> {
            Instantie n = new Instantie(g);
            n.start = p.level().getServer().getTickCount();
            return n;
        });
        i.leden.add(p.getUUID());
        i.namen.put(p.getUUID(), p.getGameProfile().name());
    }

    /** Staat lid {@code id} in de kerker, of aan de binnenkant bij de deur? */
    public static boolean aanwezig(MinecraftServer s, UUID id, Dungeon k, DungeonDeurData.Deur d) {
        ServerPlayer p = speler(s, id);
        // Offline players, removed players and players outside Vadsrijk never count as present.
        if (p == null || !inVadsrijk(p) || p.isRemoved()) return false;
        if (k.bevat(p.getX(), p.getY(), p.getZ())) return true;
        // The squared distance to the floor centre of the inside door block, 24 × 24 = 576,
        // matches BIJ_DEUR. Besides the distance, he must also be on the inner side of the door.
        return p.distanceToSqr(d.binnen().getX() + 0.5, d.binnen().getY(),
                d.binnen().getZ() + 0.5) <= 24.0 * 24.0 && DungeonDeur.binnenKant(p, d);
    }

    /** Zet wie in de kerker staat zonder er bij te horen naar buiten; spectators en creatives
     *  blijven. */
    public static void uitzetten(ServerLevel sl, Dungeon k) {
        Instantie i = BEZET.get(k.id());
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        if (d == null) return;
        // The loop runs over a copy because naarBuiten teleports players, which can change
        // sl.players().
        for (ServerPlayer p : new ArrayList<>(sl.players())) {
            // Spectators and creative players are never put out, not even from an empty dungeon.
            if (p.isSpectator() || p.isCreative()) continue;
            if (!k.bevat(p.getX(), p.getY(), p.getZ())) continue;
            if (i != null && i.leden.contains(p.getUUID())) continue;
            // Een party-lid van de groep mag erbij komen.
            if (i != null && partyErbij(p, i, k)) continue;
            naarBuiten(p, k.id(), d);
            p.sendSystemMessage(Component.translatable(i == null
                    ? "vadsrijk.dungeon.msg.niet.gestart" : "vadsrijk.dungeon.msg.niet.van.jou")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Voeg {@code p} aan de run toe als die niet uitgespeeld en niet vol is, zijn party een lid
     *  van de run bevat en hij naar binnen mag. */
    static boolean partyErbij(ServerPlayer p, Instantie i, Dungeon k) {
        // Joining stops at GROEP_MAX members. Companions are not counted here.
        if (i.klaar || i.leden.size() >= GROEP_MAX) return false;
        Partijen.Party party = Partijen.party(p);
        // His party must share at least one player with the run.
        if (party == null || party.leden.stream().noneMatch(i.leden::contains)) return false;
        if (weiger(p, k.id(), true) != null) return false;
        i.leden.add(p.getUUID());
        i.namen.put(p.getUUID(), p.getGameProfile().name());
        uitRijWeg(p.getUUID(), null);
        zeg(p, Component.translatable("vadsrijk.dungeon.msg.party.erbij", dungeonNaam(k.id())),
                ChatFormatting.GOLD);
        return true;
    }

    /** Laatst gestuurd lidmaatschap per speler. */
    private static final Map<UUID, String> LID_GESTUURD = new HashMap<>();

    /** Stuur elke speler zijn dungeon-lidmaatschap als dat veranderd is. */
    static void stuurLeden(MinecraftServer s) {
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            String d = dungeonVan(p.getUUID());
            // An empty string means "no membership". A member outside Vadsrijk is sent "" as well.
            String wil = d != null && inVadsrijk(p) ? d : "";
            // The default is "", so a player who was never a member is sent nothing.
            if (!wil.equals(LID_GESTUURD.getOrDefault(p.getUUID(), ""))) {
                LID_GESTUURD.put(p.getUUID(), wil);
                DungeonNet.stuurLid(p, wil);
            }
        }
        // Entries of offline players are dropped, so after logging back in the current state is
        // sent again.
        LID_GESTUURD.keySet().removeIf(id -> speler(s, id) == null);
    }

    /** Servertick, elke 10 ticks verwerkt: deuren, uitzetten, rijen en lidmaatschap. */
    public static void tick(MinecraftServer s) {
        server = s;
        long nu = s.getTickCount();
        // All work happens only on ticks that are multiples of 10. The checks for nu % 20 and nu %
        // 40 further down rely on that.
        if (nu % 10 != 0) return;
        ServerLevel sl = Vadsrijk.level(s);
        if (sl != null) {
            DungeonDeur.tick(sl);
            for (Dungeon k : Dungeons.alle()) {
                if (!Dungeons.TEST.containsKey(k.id())) uitzetten(sl, k);
            }
        }

        tickRij(s, nu);

        if (nu % 20 == 0) stuurLeden(s);
    }

    /** Klaar-checks, rijen en bezette kerkers bijwerken. */
    public static void tickRij(MinecraftServer s, long nu) {
        server = s;

        // Na 1 s antwoorden nep-spelers met hun vooraf gekozen antwoord en metgezellen met ja.
        for (Check c : new ArrayList<>(CHECKS.values())) {
            // Fake players and companions answer once 20 ticks have passed since the start. With
            // the 10-tick step this happens 20 to 29 ticks in.
            if (nu - c.start >= 20) {
                for (UUID id : c.leden) {
                    // A fake player without a preset answer stays silent, so the check can only
                    // end by timeout or by someone's "no".
                    if (NEP.containsKey(id) && NEP_ANTWOORD.containsKey(id) && !c.antwoord.containsKey(id)) {
                        c.antwoord.put(id, NEP_ANTWOORD.get(id));
                    }
                    if (METGEZELLEN.containsKey(id) && !c.antwoord.containsKey(id)) {
                        c.antwoord.put(id, true);
                    }
                }
            }
            verwerk(s, c, nu);
        }

        // Rijen opschonen: offline spelers en wie Vadsrijk verliet gaan eruit.
        for (Map.Entry<String, LinkedHashSet<UUID>> e : new ArrayList<>(RIJ.entrySet())) {
            String g = e.getKey();
            Iterator<UUID> it = e.getValue().iterator();
            while (it.hasNext()) {
                UUID id = it.next();
                // Fake players and companions have no ServerPlayer, so they are not put out for
                // being offline.
                if (NEP.containsKey(id) || METGEZELLEN.containsKey(id)) continue;
                ServerPlayer p = speler(s, id);
                if (p == null) { it.remove(); continue; }
                if (!inVadsrijk(p)) {
                    it.remove();
                    zeg(p, Component.translatable(
                            "vadsrijk.dungeon.msg.rij.weg.dim", dungeonNaam(g)),
                            ChatFormatting.GRAY);
                }
            }
            // Rijstatus in de actionbar.
            if (nu % 40 == 0) {
                boolean bezet = BEZET.containsKey(g);
                for (UUID id : e.getValue()) {
                    ServerPlayer p = speler(s, id);
                    // No status line is sent while a check for this dungeon is running.
                    if (p == null || CHECKS.containsKey(g)) continue;
                    p.sendOverlayMessage(Component.translatable(bezet
                                    ? "vadsrijk.dungeon.msg.rij.status.bezet" : "vadsrijk.dungeon.msg.rij.status",
                            dungeonNaam(g), e.getValue().size(), GROEP_MAX)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            if (e.getValue().isEmpty()) { RIJ.remove(g); RIJ_SINDS.remove(g); }
            else { RIJ_SINDS.putIfAbsent(g, nu); matchmaak(s, g); }
        }

        for (Instantie i : new ArrayList<>(BEZET.values())) {
            Dungeon k = Dungeons.van(i.dungeon);
            DungeonDeurData.Deur d = DungeonDeur.hoofd(i.dungeon);
            // A run whose dungeon or main door no longer exists is dropped straight from BEZET. No
            // end hooks run for it and no reset takes place.
            if (k == null || d == null) { BEZET.remove(i.dungeon); continue; }

            boolean iemand = false;
            for (UUID id : i.leden) {
                if (aanwezig(s, id, k, d)) { iemand = true; break; }
            }
            if (iemand) i.leegSinds = -1;
            else if (i.leegSinds < 0) i.leegSinds = nu;
            if (!iemand && nu - i.leegSinds >= (i.klaar ? LEEG_KLAAR_TICKS : LEEG_TICKS)) {
                sluit(s, i.dungeon, "vadsrijk.dungeon.msg.leeg");
                continue;
            }

            // Uitgespeeld terwijl anderen wachten: sluit na SLUIT_TICKS.
            boolean wacht = rijGrootte(i.dungeon) > 0 || CHECKS.containsKey(i.dungeon);
            // sluitOp is planned only once, at the first tick on which someone waits after the run
            // was finished. Later waiters do not push it back.
            if (i.klaar && wacht && i.sluitOp < 0) {
                i.sluitOp = nu + SLUIT_TICKS;
                for (UUID id : i.leden) {
                    ServerPlayer p = speler(s, id);
                    if (p != null) zeg(p, Component.translatable("vadsrijk.dungeon.msg.sluit.straks",
                            tijd(SLUIT_TICKS * 50L)), ChatFormatting.GOLD);
                }
            }
            if (i.sluitOp >= 0 && nu >= i.sluitOp) {
                for (UUID id : new ArrayList<>(i.leden)) {
                    ServerPlayer p = speler(s, id);
                    // Only members who are actually present are moved outside. Members elsewhere
                    // simply lose their run when it closes.
                    if (p != null && aanwezig(s, id, k, d)) naarBuiten(p, i.dungeon, d);
                }
                sluit(s, i.dungeon, "vadsrijk.dungeon.msg.gesloten");
                continue;
            }
            // Na uitspelen het deurvenster openen voor wie nog aanwezig is.
            if (i.popupOp >= 0 && nu >= i.popupOp) {
                // Resetting popupOp makes the door window open only once after the run is
                // finished.
                i.popupOp = -1;
                for (UUID id : i.leden) {
                    ServerPlayer p = speler(s, id);
                    if (p != null && aanwezig(s, id, k, d)) openDeur(p, i.dungeon);
                }
            }
        }

        if (nu % 20 == 0) {
            // The loop runs over a copy because offline viewers are removed while it goes.
            for (Map.Entry<UUID, String> e : new ArrayList<>(KIJKERS.entrySet())) {
                ServerPlayer p = speler(s, e.getKey());
                if (p == null) KIJKERS.remove(e.getKey());
                else stuurDeur(p, e.getValue(), false);
            }
            for (Check c : CHECKS.values()) {
                for (UUID id : c.leden) {
                    ServerPlayer p = speler(s, id);
                    if (p != null) stuurCheck(p, c, false);
                }
            }
        }
        // Entries older than 200 ticks (10 s) are dropped. klikDeur only looks at the first 20.
        NET_UIT.values().removeIf(t -> nu - t > 200);
    }

    // --- schermen (DungeonNet) ---

    /** Stuur {@code p} het deurvenster van {@code dungeon}. {@code open=true} opent het scherm;
     *  {@code false} is een verversing. */
    public static void stuurDeur(ServerPlayer p, String dungeon, boolean open) {
        Dungeon k = Dungeons.van(dungeon);
        if (k == null) return;
        DungeonNet.Bouw b = new DungeonNet.Bouw("deur", dungeon, open,
                Component.translatable("vadsrijk.dungeon.titel", k.naam()), Component.empty());
        b.lijn(Component.translatable("vadsrijk.dungeon.type", k.type().label(), k.zone()),
                0xFF7A4AB0, true, false);
        b.lijn(Component.translatable("vadsrijk.dungeon.aanbevolen",
                k.minLv(), k.maxLv(), Component.translatable(k.aanbevolenSpelers())),
                0xFFB07A10);

        k.venster(p, b);

        b.kop(Component.translatable("vadsrijk.dungeon.jij", k.clears(p)));
        long w = wachttijd(p, dungeon);
        b.lijn(w > 0 ? Component.translatable("vadsrijk.dungeon.wachttijd", tijd(w))
                : Component.translatable("vadsrijk.dungeon.wachttijd.geen"),
                w > 0 ? 0xFFC23A3A : 0xFF2F8A5A);

        Instantie i = BEZET.get(dungeon);
        boolean lid = i != null && i.leden.contains(p.getUUID());
        String rij = rijVan(p.getUUID());
        boolean inRij = dungeon.equals(rij);
        long nu = p.level().getServer().getTickCount();
        if (lid) {
            b.lijn(Component.translatable("vadsrijk.dungeon.status.binnen",
                    tijd((nu - i.start) * 50L)), 0xFF2F8A5A, true, false);
        } else if (i != null) {
            b.lijn(Component.translatable("vadsrijk.dungeon.status.bezet",
                    i.leden.size(), tijd((nu - i.start) * 50L)), 0xFFC23A3A, true, false);
        } else {
            b.lijn(Component.translatable("vadsrijk.dungeon.status.vrij"), 0xFF2F8A5A, true, false);
        }
        if (inRij) {
            b.lijn(Component.translatable(i != null ? "vadsrijk.dungeon.status.rij.bezet"
                    : "vadsrijk.dungeon.status.rij", rijGrootte(dungeon), GROEP_MAX), 0xFF7A4AB0, true, false);
        }
        if (CHECKS.containsKey(dungeon)) {
            b.lijn(Component.translatable("vadsrijk.dungeon.status.check"), 0xFFB07A10);
        }

        // De knoppen: voor leden terug/verlaat/blijf, anders solo, groep en rij.
        DungeonDeurData.Deur d = DungeonDeur.hoofd(dungeon);
        if (lid) {
            boolean binnenKant = d != null && (k.bevat(p.getX(), p.getY(), p.getZ())
                    || DungeonDeur.binnenKant(p, d));
            if (binnenKant) {
                b.knop("verlaat", Component.translatable("vadsrijk.dungeon.knop.verlaat"), true, null);
                b.knop("blijf", Component.translatable("vadsrijk.dungeon.knop.blijf"), true, null);
            } else {
                // After the run is finished, going back inside is disabled. Leaving stays
                // possible.
                b.knop("terug", Component.translatable("vadsrijk.dungeon.knop.terug"), !i.klaar, null);
                b.knop("verlaat", Component.translatable("vadsrijk.dungeon.knop.verlaat"), true, null);
            }
        } else {
            boolean vrij = i == null && !CHECKS.containsKey(dungeon);
            boolean mag = weiger(p, dungeon, true) == null;
            Partijen.Party party = Partijen.party(p);
            // Without a party the count is 0, and with one it is the number of online members
            // returned by Partijen.leden.
            int n = party == null ? 0 : Partijen.leden(p).size();
            b.knop("solo", Component.translatable("vadsrijk.dungeon.knop.solo"), vrij && mag,
                    Component.translatable("vadsrijk.dungeon.tip.solo"));
            b.knop("groep", party == null ? Component.translatable("vadsrijk.dungeon.knop.groep.geen")
                            : Component.translatable("vadsrijk.dungeon.knop.groep", n),
                    vrij && mag && party != null && party.leider.equals(p.getUUID()),
                    Component.translatable(party == null
                            ? "vadsrijk.dungeon.tip.groep.geen" : "vadsrijk.dungeon.tip.groep"));
            if (inRij) {
                b.knop("rij_uit", Component.translatable("vadsrijk.dungeon.knop.rij.uit"), true, null);
                b.knop("nu", Component.translatable("vadsrijk.dungeon.knop.nu", rijGrootte(dungeon), GROEP_MAX),
                        vrij, Component.translatable("vadsrijk.dungeon.tip.nu"));
            } else {
                b.knop("rij", Component.translatable("vadsrijk.dungeon.knop.rij"), mag,
                        Component.translatable("vadsrijk.dungeon.tip.rij"));
            }
        }
        DungeonNet.stuur(p, b.klaar());
    }

    /** Stuur {@code p} het klaar-venster van check {@code c}. */
    public static void stuurCheck(ServerPlayer p, Check c, boolean open) {
        MinecraftServer s = p.level().getServer();
        DungeonNet.Bouw b = new DungeonNet.Bouw("klaar", c.dungeon, open,
                Component.translatable("vadsrijk.dungeon.klaar.titel", dungeonNaam(c.dungeon)),
                Component.translatable("vadsrijk.dungeon.klaar.uitleg"));
        for (UUID id : c.leden) {
            Boolean a = c.antwoord.get(id);
            // These are the markers for no answer yet, yes and no.
            String teken = a == null ? "\u2026" : a ? "\u2714" : "\u2716";
            b.lijn(Component.literal(teken + "  " + naam(s, id)),
                    a == null ? 0xFF9A8094 : a ? 0xFF2F8A5A : 0xFFC23A3A, a != null && a, false);
        }
        // The remaining ticks never go below 0 and never above CHECK_TICKS, so the int cast is
        // exact.
        long over = Math.max(0, c.tot - s.getTickCount());
        b.meta.putInt("tijd", (int) over);
        b.meta.putInt("duur", CHECK_TICKS);
        if (c.antwoord.containsKey(p.getUUID())) {
            b.lijn(Component.translatable("vadsrijk.dungeon.klaar.wacht"), 0xFFB07A10);
        } else {
            b.knop("klaar_ja", Component.translatable("vadsrijk.dungeon.klaar.ja"), true, null);
            b.knop("klaar_nee", Component.translatable("vadsrijk.dungeon.klaar.nee"), true, null);
        }
        DungeonNet.stuur(p, b.klaar());
    }

    // ===== haken voor losse modules ===============================================================

    /** Krijgt de uitslag van een klaar-check — zie {@link #BIJ_CHECK}. */
    public interface CheckHaak {
        /** Een klaar-check is afgerond: de dungeon, de leden, hun antwoorden, of iedereen ja zei en
         *  of het groepje uit de rij kwam. */
        void klaar(String dungeon, List<UUID> leden, Map<UUID, Boolean> antwoord, boolean alle, boolean uitRij);
    }

    /** Haak op het moment dat een dungeon-run begint — zie {@link #BIJ_START}. */
    public interface StartHaak {
        /**
         * @param i   de instantie;
         * @param wie de echte spelers die naar binnen gaan;
         * @param mee de NPC-metgezellen die meegaan.
         */
        void start(Instantie i, List<ServerPlayer> wie, List<Metgezel> mee);
    }

    /** Haken die de uitslag van elke klaar-check krijgen. */
    public static final List<CheckHaak> BIJ_CHECK = new CopyOnWriteArrayList<>();

    static void gebeurtenis(Check c, boolean allemaal) {
        for (CheckHaak h : BIJ_CHECK) {
            // The hooks get copies, so they cannot change the members or answers of the check.
            h.klaar(c.dungeon, List.copyOf(c.leden), Map.copyOf(c.antwoord), allemaal, c.uitRij);
        }
    }

    /** Haken bij de start van een run. */
    public static final List<StartHaak> BIJ_START = new CopyOnWriteArrayList<>();

    /** Haken die de instantie krijgen als een run sluit. */
    public static final List<Consumer<Instantie>> BIJ_EINDE = new CopyOnWriteArrayList<>();

    /** Een NPC-metgezel in de rij: id, naam en rol. */
    public record Metgezel(UUID id, String naam, String rol) {}

    /** Groepen in de rij: lid → leider van de groep waarmee hij samen instapt. */
    public static final Map<UUID, UUID> BLOK = new HashMap<>();

    /** Sinds wanneer (ticks) een dungeon-rij niet leeg is. */
    public static final Map<String, Long> RIJ_SINDS = new HashMap<>();

    // ─── NPC-metgezellen ──────────────────────────────────────────

    /** NPC-metgezellen die in een rij staan. */
    public static final Map<UUID, Metgezel> METGEZELLEN = new LinkedHashMap<>();

    /** Zet de party van {@code leider} samen in de rij; zonder party alleen de leider. */
    public static boolean zetGroepInRij(ServerPlayer leider, String dungeon) {
        Partijen.Party party = Partijen.party(leider);
        if (party == null) return inRij(leider, dungeon);
        if (!party.leider.equals(leider.getUUID())) {
            zeg(leider, Component.translatable("vadsrijk.dungeon.msg.groep.leider"), ChatFormatting.GOLD);
            return false;
        }
        List<ServerPlayer> wie = Partijen.leden(leider);
        // The limit here is GROEP_MAX, not PARTY_MAX. A queued block is always taken whole by
        // batch(), so a larger block could never get out of the queue.
        if (wie.size() > GROEP_MAX) {
            zeg(leider, Component.translatable("vadsrijk.dungeon.msg.groep.te.groot", GROEP_MAX), ChatFormatting.RED);
            return false;
        }
        for (ServerPlayer l : wie) {
            Component w = weiger(l, dungeon, l == leider);
            if (w != null) {
                zeg(leider, w, ChatFormatting.RED);
                return false;
            }
        }
        for (ServerPlayer l : wie) {
            uitRijWeg(l.getUUID(), null);
            RIJ.computeIfAbsent(dungeon, g -> new LinkedHashSet<>()).add(l.getUUID());
            // Every member, the leader included, points to the leader. This is what batch() groups
            // on.
            BLOK.put(l.getUUID(), leider.getUUID());
            zeg(l, Component.translatable("vadsrijk.dungeon.msg.rij.groep", leider.getName(), dungeonNaam(dungeon)),
                    ChatFormatting.LIGHT_PURPLE);
        }
        matchmaak(leider.level().getServer(), dungeon);
        return true;
    }

    /** Open plekken in de rij tot een volle groep; 0 tijdens een klaar-check. */
    public static int vrijePlekken(String dungeon) {
        // No places are free during a check, so no companion is added then.
        return CHECKS.containsKey(dungeon) ? 0 : Math.max(0, GROEP_MAX - rijGrootte(dungeon));
    }

    /** De echte spelers in de rij van {@code dungeon}, zonder metgezellen en nep-spelers. */
    public static List<UUID> echteSpelersInRij(String dungeon) {
        List<UUID> l = new ArrayList<>();
        LinkedHashSet<UUID> r = RIJ.get(dungeon);
        if (r != null) {
            for (UUID id : r) {
                if (!METGEZELLEN.containsKey(id) && !NEP.containsKey(id)) l.add(id);
            }
        }
        return l;
    }

    /** Zet metgezel {@code m} in de rij als er plek is; false anders. */
    public static boolean voegMetgezelToe(String dungeon, Metgezel m) {
        // A companion is only added when the queue still has a free place and the dungeon is
        // known.
        if (vrijePlekken(dungeon) <= 0 || Dungeons.van(dungeon) == null) return false;
        METGEZELLEN.put(m.id(), m);
        RIJ.computeIfAbsent(dungeon, g -> new LinkedHashSet<>()).add(m.id());
        // server stays null until the first tick, check or entry. Until then no matchmaking
        // happens here.
        if (server != null) matchmaak(server, dungeon);
        return true;
    }

    /** Haal een metgezel uit elke rij en uit {@link #METGEZELLEN}. */
    public static void haalMetgezelWeg(UUID id) {
        METGEZELLEN.remove(id);
        for (LinkedHashSet<UUID> r : RIJ.values()) r.remove(id);
    }

    /** Wil {@code p} geen aanvulling met NPC's? */
    public static boolean geenNpcVulling(ServerPlayer p) {
        return Spelers.data(p).extra(DATA).getBooleanOr("geenNpc", false);
    }

    public static void zetGeenNpcVulling(ServerPlayer p, boolean geen) {
        Spelers.data(p).extra(DATA).putBoolean("geenNpc", geen);
    }

    /** Hoe lang (ticks) de rij van {@code dungeon} al niet leeg is; -1 als onbekend. */
    public static long wachtTicks(String dungeon) {
        Long t = RIJ_SINDS.get(dungeon);
        // Gives -1 when the queue is empty or the server is not known yet.
        return t != null && server != null ? server.getTickCount() - t : -1L;
    }

    // ─── commando's ──────────────────────────────────────────

    private static void commando(RegisterCommandsEvent event) {
        // Both root words register the same command tree.
        for (String wortel : List.of("dungeon", "grot")) {
            event.getDispatcher().register(VadsrijkCommando.wortel(commandos(wortel)));
        }
    }

    /** Beheercommando's (alleen voor gamemasters). */
    private static LiteralArgumentBuilder<CommandSourceStack> commandos(String wortel) {
        LiteralArgumentBuilder<CommandSourceStack> g = Commands.literal(wortel)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        SuggestionProvider<CommandSourceStack> ids = (c, b) -> SharedSuggestionProvider.suggest(
                Dungeons.alle().stream().map(Dungeon::id), b);
        g.then(Commands.literal("deur").executes(c -> {
            StringBuilder sb = new StringBuilder("Dungeondeuren (staanplek voor de deur / binnen):");
            for (DungeonDeurData.Deur d : DungeonDeur.deuren()) {
                sb.append("\n - ").append(d.dungeon()).append(d.hoofd() ? "" : " (2e deur)").append(": ")
                        .append(d.cellen().size()).append(" blokken, voor ").append(d.voor().toShortString())
                        .append(", binnen ").append(d.binnen().toShortString());
            }
            String t = sb.toString();
            c.getSource().sendSuccess(() -> Component.literal(t), false);
            return 1;
        }).then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            String id = StringArgumentType.getString(c, "id");
            if (Dungeons.van(id) == null) {
                c.getSource().sendFailure(Component.literal("Onbekende dungeon: " + id));
                return 0;
            }
            openDeur(p, id);
            return 1;
        }).then(Commands.literal("tp").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            DungeonDeurData.Deur d = DungeonDeur.hoofd(StringArgumentType.getString(c, "id"));
            if (d == null) {
                c.getSource().sendFailure(Component.literal("Geen deur voor die dungeon"));
                return 0;
            }
            naar(p, d.voor(), d.yawVoor());
            ServerLevel sl = wereld(p);
            if (sl != null) DungeonDeur.plaats(sl, d);
            return 1;
        }))));
        // At most 3 fake players are added, so together with the caller the queue reaches
        // GROEP_MAX of 4.
        g.then(Commands.literal("nep")
                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 3))
                                .executes(c -> nep(c.getSource(), StringArgumentType.getString(c, "id"),
                                        IntegerArgumentType.getInteger(c, "n"), "ja"))
                                .then(Commands.argument("antwoord", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("ja", "nee", "niets"), b))
                                        .executes(c -> nep(c.getSource(), StringArgumentType.getString(c, "id"),
                                                IntegerArgumentType.getInteger(c, "n"),
                                                StringArgumentType.getString(c, "antwoord")))))));
        g.then(Commands.literal("rij").executes(c -> {
            MinecraftServer s = c.getSource().getServer();
            StringBuilder sb = new StringBuilder("Dungeon-wachtrijen:");
            for (Dungeon k : Dungeons.alle()) {
                Instantie i = BEZET.get(k.id());
                LinkedHashSet<UUID> r = RIJ.get(k.id());
                Check ch = CHECKS.get(k.id());
                sb.append("\n - ").append(k.id()).append(": ")
                        .append(i == null ? "vrij"
                                : "bezet door " + i.namen.values() + (i.klaar ? " (uitgespeeld)" : ""));
                if (r != null && !r.isEmpty()) {
                    sb.append(", rij ").append(r.stream().map(id -> naam(s, id)).toList());
                }
                if (ch != null) {
                    sb.append(", klaar-check ").append(ch.antwoord.size()).append("/").append(ch.leden.size());
                }
            }
            String t = sb.toString();
            c.getSource().sendSuccess(() -> Component.literal(t), false);
            return 1;
        }));
        g.then(Commands.literal("wachttijd")
                .then(Commands.literal("weg").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    for (Dungeon k : Dungeons.alle()) zetWachttijd(p, k.id(), 0L);
                    c.getSource().sendSuccess(() -> Component.literal("Wachttijd van alle grotten weg"), false);
                    return 1;
                }).then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    zetWachttijd(p, StringArgumentType.getString(c, "id"), 0L);
                    c.getSource().sendSuccess(() -> Component.literal("Wachttijd weg"), false);
                    return 1;
                })))
                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .then(Commands.argument("seconden", IntegerArgumentType.integer(0, 36000)).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            zetWachttijd(p, StringArgumentType.getString(c, "id"),
                                    IntegerArgumentType.getInteger(c, "seconden") * 1000L);
                            c.getSource().sendSuccess(() -> Component.literal("Wachttijd gezet"), false);
                            return 1;
                        }))));
        g.then(Commands.literal("verlaat").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            String al = dungeonVan(p.getUUID());
            if (al == null) {
                c.getSource().sendFailure(Component.literal("Je zit in geen dungeon"));
                return 0;
            }
            verlaat(p, al);
            return 1;
        }));
        g.then(Commands.literal("start")
                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // This uses dev mode: no refusal checks, and an existing member goes back
                    // inside.
                    return solo(p, StringArgumentType.getString(c, "id"), true) ? 1 : 0;
                })));
        return g;
    }

    /** Test: zet {@code n} nep-spelers in de rij van {@code dungeon} en de aanroeper erbij. */
    public static int nep(CommandSourceStack src, String dungeon, int n, String antwoord) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        if (Dungeons.van(dungeon) == null) {
            src.sendFailure(Component.literal("Onbekende dungeon: " + dungeon));
            return 0;
        }
        voegNepToe(dungeon, n, antwoord);
        // inRij runs matchmaking itself. A caller who is already in this queue needs an explicit
        // call.
        if (!dungeon.equals(rijVan(p.getUUID()))) inRij(p, dungeon);
        else matchmaak(src.getServer(), dungeon);
        src.sendSuccess(() -> Component.literal(n + " nep-speler(s) in de wachtrij van " + dungeon + " (antwoord: "
                + antwoord + "). Rij: " + rijGrootte(dungeon)
                + "/4. Vol = klaar-check; anders 'Nu starten' in het deurvenster (/guhs vadsrijk dungeon deur "
                + dungeon + ")."), false);
        return 1;
    }

    /** Voeg {@code n} nep-spelers toe aan de rij; "ja"/"nee" legt hun antwoord vast, anders blijven ze stil. */
    public static List<UUID> voegNepToe(String dungeon, int n, String antwoord) {
        List<UUID> l = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            // The ids are derived from the increasing counter. wisAlles does not reset the
            // counter, so later fake players never reuse an earlier id.
            UUID id = UUID.nameUUIDFromBytes(("guhs-dungeon-nep-" + ++nepTeller).getBytes(StandardCharsets.UTF_8));
            NEP.put(id, "Testguh " + nepTeller);
            // Any word other than "ja" or "nee", such as "niets", leaves the fake player without
            // an answer.
            if (antwoord.equals("ja")) NEP_ANTWOORD.put(id, true);
            else if (antwoord.equals("nee")) NEP_ANTWOORD.put(id, false);
            RIJ.computeIfAbsent(dungeon, g -> new LinkedHashSet<>()).add(id);
            l.add(id);
        }
        return l;
    }
}
