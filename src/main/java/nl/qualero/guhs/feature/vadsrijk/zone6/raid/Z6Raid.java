package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasStats;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * De raid als geheel: de wachtzaal met de startcirkel, de rij van ploegen, de toren met één baas per
 * verdieping, de uitgang en het HUD-signaal dat naar de groepsleden gaat.
 */
public final class Z6Raid {

    /** De bazen per verdieping; index 0 is de wachtzaal. */
    public static final String[] BAZEN = {"", "zandwachter", "spiegelvizier", "sterrenbeelden", "ringeling"};

    /** Ticks tussen cirkel bereikt en ronde begonnen. */
    public static final int START_TICKS = 3 * 20;

    /**
     * 2400 ticks (120 s) with no member in the tower frees it.
     */
    public static final int LEEG_TICKS = 120 * 20;
    /**
     * 3600 ticks (180 s) after a clear frees it.
     */
    public static final int KLAAR_TICKS = 180 * 20;
    /**
     * 1200 ticks (60 s) after a call, the queued squad's turn lapses.
     */
    public static final int ROEP_TICKS = 60 * 20;

    /**
     * Een groep. {@code n} is de schaal, vastgezet bij de start. {@code nep} zijn neplid-id's van een
     * test-raid: in het HUD met een naam en een altijd volle vadsbalk.
     */
    public static final class Groep {
        /** Hoogstens tien. */
        public final List<UUID> leden = new ArrayList<>();
        public final Map<UUID, String> namen = new HashMap<>();
        public int n;
        public int verdieping = 1;
        public int wipes;
        public long start;
        public long gevechtStart = -1;
        public long klaarOp = -1;
        public long leegSinds = -1;
        public int leegInArena;
        public final Set<UUID> flauw = new HashSet<>();
        public final Set<UUID> nep = new HashSet<>();

        public boolean klaar() { return verdieping > 4; }
    }

    @Nullable
    static Groep groep;
    /** De wachtrij van ploegen. */
    static final List<List<UUID>> RIJ = new ArrayList<>();
    /**
     * Game time at which each player was first seen on the circle.
     */
    private static final Map<UUID, Long> OP_CIRKEL = new HashMap<>();
    private static long geroepenOp = -1;

    /** Aantal beloonde clears. */
    public static int clearsBeloond;

    private Z6Raid() {}

    @Nullable public static Groep groep() { return groep; }

    /** De schaal van de lopende groep; 2 als er geen groep is. */
    public static int n() {
        // Falls back to a scale of 2 when no raid runs.
        return groep == null ? 2 : groep.n;
    }

    public static boolean inGroep(ServerPlayer p) {
        return groep != null && groep.leden.contains(p.getUUID());
    }

    /** Staat de speler in Vadsrijk in de toren? */
    public static boolean inToren(ServerPlayer p) {
        return Vadsrijk.in(p) && Z6RaidPlekken.inToren(p.getX(), p.getY(), p.getZ());
    }

    /** Doet deze speler mee aan het gevecht in arena {@code k}? Creatieve spelers doen mee als er geen
     * groep is of als ze in {@link #DEV_MEE} staan. */
    public static boolean doetMee(ServerPlayer p, int k) {
        if (!Z6RaidPlekken.inArena(k, p.getX(), p.getY(), p.getZ())) return false;
        // && binds tighter than ||, so this reads: a group member, or a creative player while
        // there is no group or while listed in DEV_MEE.
        return inGroep(p) || p.isCreative()
                && (groep == null || DEV_MEE.contains(p.getUUID()));
    }

    /** Creatieve spelers die in een lopende groep mee mogen doen (dev). */
    public static final Set<UUID> DEV_MEE = new HashSet<>();

    /** Mag er een baas spawnen op verdieping {@code k}? Een spawn-testvlag laat het ook toe. */
    public static boolean magSpawnen(int k) {
        // k must be 0..4 to index DEV_SPAWN.
        return (groep != null && groep.verdieping == k) || DEV_SPAWN[k];
    }

    /** Spawn-testvlaggen per verdieping. */
    static final boolean[] DEV_SPAWN = new boolean[5];

    public static String arenaId(int k) { return "z6raid:" + BAZEN[k]; }

    // ----------------------------------------------------------------------------- tick

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // The whole raid runs only on game times divisible by 10, so each call stands for ten
        // ticks. Every counter and modulo below relies on that.
        if (sl == null || sl.getGameTime() % 10 != 0) return;
        Z6RaidBouw.tick(sl);
        long nu = sl.getGameTime();
        Z6RaidHeraut.tick(sl, nu);
        poorten(sl);
        cirkel(sl, nu);
        if (groep != null) groepTick(sl, nu);
        else if (!RIJ.isEmpty()) roep(sl, nu);
        // Every 40 ticks, which is two seconds.
        if (nu % 40 == 0) wachtzaalMelding(sl);
    }

    /** Spelers die net naar buiten zijn gezet; de poort laat ze pas weer binnen nadat ze er weg zijn
     * gelopen. */
    private static final Set<UUID> NET_BUITEN = ConcurrentHashMap.newKeySet();

    private static void poorten(ServerLevel sl) {
        // Copied so that teleports during the loop do not disturb the iteration.
        for (ServerPlayer p : new ArrayList<>(sl.players())) deur(sl, p);
    }

    /** De deuren voor één speler. {@code 1} = naar binnen, {@code -1} = naar buiten, {@code 0} = niets. */
    static int deur(ServerLevel sl, ServerPlayer p) {
        // Spectators and players in a scene are never moved.
        if (p.isSpectator() || RijkScenes.bezig(p)) return 0;
        boolean bijPoort = Z6RaidPlekken.bijPoort(p.getX(), p.getY(), p.getZ());
        // A player who was just put outside is ignored by the gate until they step off it. Without
        // this they would be sent straight back into the waiting hall.
        if (!bijPoort) NET_BUITEN.remove(p.getUUID());
        if (bijPoort && !NET_BUITEN.contains(p.getUUID())) {
            // The tower is built on the first gate use while the saved build version is below 1,
            // unless a test gate is set.
            if (Z6RaidPlekken.testPoort == null
                    && Z6RaidData.get(sl.getServer()).bouwVersie < 1) Z6RaidBouw.plaats(sl);
            // Yaw -90 faces east, the same direction as the 8-block offset from the hall's middle.
            naar(sl, p, Vec3.atBottomCenterOf(Z6RaidPlekken.midden(0).offset(8, 0, 0)), -90);
            p.sendSystemMessage(Component.translatable("vadsrijk.z6raid.wachtzaal.welkom")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return 1;
        }
        // The exit tile always sends the player out. The middle of floor 4 only does so once the
        // group is finished.
        if (p.blockPosition().closerThan(Z6RaidPlekken.uitgang(), 1.6)
                || groep != null && groep.klaar()
                && p.blockPosition().closerThan(Z6RaidPlekken.midden(4), 1.5)) {
            naar(sl, p, Vec3.atBottomCenterOf(Z6RaidPlekken.buiten()), 90);
            NET_BUITEN.add(p.getUUID());
            return -1;
        }
        return 0;
    }

    /** Teleport met geluid naar een plek in de Vadsrijk-wereld. */
    public static void naar(ServerPlayer p, Vec3 v, float yaw) {
        // Does nothing when the Vadsrijk level is absent.
        naar(Vadsrijk.level(p.level().getServer()), p, v, yaw);
    }

    /**
     * Zet iemand neer: laadt eerst de chunk van het doel, teleporteert dan en speelt een geluid.
     */
    static void naar(@Nullable ServerLevel sl, ServerPlayer p, Vec3 v, float yaw) {
        if (sl == null) return;
        // The target chunk is loaded first so the destination exists when the player arrives.
        sl.getChunk(BlockPos.containing(v));
        p.teleport(new TeleportTransition(
                sl, v, Vec3.ZERO, yaw, 0, Set.of(),
                TeleportTransition.DO_NOTHING));
        // Prevents a fall in progress from carrying over to the landing spot.
        p.resetFallDistance();
        sl.playSound(null, BlockPos.containing(v),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1, 1.4f);
    }

    // ------------------------------------------------------------------------ de cirkel

    static void cirkel(ServerLevel sl, long nu) {
        Vec3 c = Z6RaidPlekken.start();
        List<ServerPlayer> op = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator() || !p.isAlive() || Math.abs(p.getY() - c.y) >= 2) continue;
            // Horizontal distance only, with a radius of 3.2. Height is checked separately above:
            // it must be within 2 blocks of the circle.
            if (p.position().multiply(1, 0, 1).distanceTo(c.multiply(1, 0, 1)) <= 3.2 && !inGroep(p)) {
                op.add(p);
            }
        }
        // Players who stepped off lose their entry, so their three seconds start over when they
        // return.
        OP_CIRKEL.keySet().retainAll(op.stream().map(Entity::getUUID).toList());
        for (ServerPlayer p : op) OP_CIRKEL.putIfAbsent(p.getUUID(), nu);
        // Nobody starts until every player on the circle has stood there for START_TICKS. The
        // count message fires once per second, because nu is a multiple of 10 and only every other
        // call hits nu % 20 == 0.
        if (op.isEmpty() || op.stream().anyMatch(p -> nu - OP_CIRKEL.get(p.getUUID()) < START_TICKS)) {
            if (!op.isEmpty() && nu % 20 == 0) {
                for (ServerPlayer p : op) Z6RaidBaas.meld(p,
                        op.size() < 2
                                ? "vadsrijk.z6raid.start.alleen" : "vadsrijk.z6raid.start.tel",
                        ChatFormatting.GOLD, op.size());
            }
            return;
        }
        // A lone player is counted down but never started.
        if (op.size() < 2) return; // alleen starten kan niet via de cirkel
        List<UUID> wie = metParty(sl, op);
        // Cleared so the next squad on the circle times its three seconds from scratch.
        OP_CIRKEL.clear();
        if (groep == null && RIJ.isEmpty()) {
            start(sl, wie);
        } else if (RIJ.stream().noneMatch(r -> r.contains(wie.get(0)))) {
            RIJ.add(wie);
            for (UUID id : wie) if (sl.getEntity(id) instanceof ServerPlayer p) {
                p.sendSystemMessage(Component.translatable("vadsrijk.z6raid.rij.erin",
                        RIJ.size()).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    /**
     * Zet een party in de rij (hoogstens tien leden). Geeft een vertaalsleutel terug als dat niet kan,
     * anders {@code null}.
     */
    public static String partyInRij(List<ServerPlayer> leden) {
        if (leden.size() < 2) return "vadsrijk.party.raid.te_klein";
        List<UUID> wie = new ArrayList<>();
        for (ServerPlayer p : leden) {
            if (inGroep(p)) return "vadsrijk.party.raid.al_bezig";
            // Members past the tenth are not queued, yet the loop below still messages every
            // member.
            if (wie.size() < 10) wie.add(p.getUUID());
        }
        // wie is never empty here: the size check passed, and the first member was either added or
        // caused a return.
        for (List<UUID> r : RIJ) if (r.contains(wie.get(0))) return "vadsrijk.party.raid.al_in_rij";
        RIJ.add(wie);
        for (ServerPlayer p : leden) p.sendSystemMessage(Component.translatable(
                "vadsrijk.z6raid.rij.erin", RIJ.size()).withStyle(ChatFormatting.LIGHT_PURPLE));
        return null;
    }

    /** De spelers op de cirkel plus hun partyleden die in de wachtzaal staan, hoogstens tien. */
    private static List<UUID> metParty(ServerLevel sl, List<ServerPlayer> op) {
        LinkedHashSet<UUID> wie = new LinkedHashSet<>();
        for (ServerPlayer p : op) wie.add(p.getUUID());
        for (ServerPlayer p : op) for (ServerPlayer l : Partijen.leden(p)) {
            if (l.level() == sl && Z6RaidPlekken.verdieping(l.getX(), l.getY(),
                    l.getZ()) == 0) wie.add(l.getUUID());
        }
        // Insertion order keeps the circle players first, so the cap of ten drops party members
        // before circle players. The set also removes duplicates.
        return new ArrayList<>(wie).subList(0, Math.min(10, wie.size()));
    }

    /** Roept de eerste ploeg uit de rij. Na tien seconden start die met wie er in de wachtzaal is
     * (minstens twee); na een minuut vervalt de beurt. */
    private static void roep(ServerLevel sl, long nu) {
        List<UUID> eerste = RIJ.get(0);
        List<UUID> hier = new ArrayList<>();
        for (UUID id : eerste) if (sl.getEntity(id) instanceof ServerPlayer p
                && Z6RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()) == 0) hier.add(id);
        // geroepenOp is -1 until the head of the queue is called. Its members get the turn message
        // once.
        if (geroepenOp < 0) {
            geroepenOp = nu;
            for (UUID id : eerste) if (sl.getEntity(id) instanceof ServerPlayer p) {
                p.sendSystemMessage(Component.translatable("vadsrijk.z6raid.rij.beurt")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        // After 200 ticks (10 s), the squad starts with only those standing in the waiting hall,
        // if there are at least two. Otherwise the turn lapses after ROEP_TICKS (60 s).
        if (nu - geroepenOp >= 10 * 20 && hier.size() >= 2) {
            RIJ.remove(0);
            geroepenOp = -1;
            start(sl, hier);
        } else if (nu - geroepenOp >= ROEP_TICKS) {
            RIJ.remove(0);
            geroepenOp = -1;
        }
    }

    /** Start een groep met de aanwezige spelers uit {@code wie} (hoogstens tien). */
    public static Groep start(ServerLevel sl, List<UUID> wie) {
        Groep g = new Groep();
        for (UUID id : wie) {
            // Ids not loaded as players in this level are skipped, and n is scaled from the
            // members actually added.
            if (g.leden.size() < 10 && sl.getEntity(id) instanceof ServerPlayer p) {
                g.leden.add(id);
                g.namen.put(id, p.getGameProfile().name());
            }
        }
        g.n = Z6Schaal.n(g.leden.size());
        g.start = sl.getGameTime();
        groep = g;
        resetVerdiepingen(sl);
        for (UUID id : g.leden) if (sl.getEntity(id) instanceof ServerPlayer p) {
            naar(sl, p, Vec3.atBottomCenterOf(Z6RaidPlekken.landing(1)), -90);
            RijkScenes.titel(p, Component.translatable("vadsrijk.z6raid.titel")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                    Component.translatable("vadsrijk.z6raid.start.onder", g.n), 70, 0xC080FF);
        }
        return g;
    }

    /** Zet alle baasarena's terug en sluit de poorten tussen de verdiepingen. */
    static void resetVerdiepingen(ServerLevel sl) {
        for (int k = 1; k <= 4; k++) Arenas.reset(sl.getServer(), arenaId(k));
        // Gates 0 to 3 are closed. Gate k is the one opened after the boss of floor k falls.
        for (int k = 0; k <= 3; k++) Z6RaidBouw.poort(sl, k, true);
    }

    // --------------------------------------------------------------------- de ladder

    /** Een baas is verslagen: de poort gaat open en de groep gaat een verdieping omhoog, of is klaar
     * na de laatste baas. */
    static void baasVerslagen(ServerLevel sl, Z6RaidBaas b) {
        int k = b.verdieping();
        // Cleared even when the kill does not advance any group.
        DEV_SPAWN[k] = false;
        Groep g = groep;
        // A kill on another floor, or with no group, only clears the spawn flag.
        if (g == null || g.verdieping != k) return;
        // Reset here so the fight clock also stops on the top floor.
        g.gevechtStart = -1; // gewist voor de klaar()-tak: ook op de top moet de teller stoppen
        if (k < 4) {
            Z6RaidBouw.poort(sl, k, false);
            g.verdieping = k + 1;
            for (ServerPlayer p : leden(sl)) RijkScenes.titel(p,
                    Component.translatable("vadsrijk.z6raid.verdieping.op")
                            .withStyle(ChatFormatting.GOLD),
                    Component.translatable("vadsrijk.z6raid.verdieping." + (k + 1)),
                    60, 0xFFD86A);
            // The next floor's arena is reset as the group arrives.
            Arenas.reset(sl.getServer(), arenaId(k + 1));
        } else {
            klaar(sl, g);
        }
    }

    // ---------------------------------------------------------------------- de top

    static void klaar(ServerLevel sl, Groep g) {
        // Floor 5 makes klaar() true. BAZEN has no index 5, so later code checks klaar() or clamps
        // with Math.min(..., 4) before indexing.
        g.verdieping = 5;
        g.klaarOp = sl.getGameTime();
        Z6RaidData d = Z6RaidData.get(sl.getServer());
        d.zet(() -> { d.clears++; d.sterrenAan = true; });
        Z6RaidBouw.sterren(sl, true);
        var m = Z6RaidPlekken.midden(4);
        Vfx.zuil(sl, Vec3.atBottomCenterOf(m), 14, 0xFFF0B0, 200);
        int i = 0;
        for (ServerPlayer p : leden(sl)) if (inToren(p)) {
            LootTabel.Resultaat r = Z6RaidLoot.clearKist(p, g, p.getRandom());
            // Chests are spread on a circle of radius 5 around the top, one angle step per member.
            // For example, with four members the offsets are (5,0), (0,5), (-5,0), (0,-5).
            // Math.max guards against dividing by zero.
            double a = i++ * Math.PI * 2 / Math.max(1, g.leden.size());
            BaasStats.metBaas("z6raid_ringeling", () ->
            BaasKist.plaats(sl, p,
                    m.offset((int) Math.round(Math.cos(a) * 5), 0,
                            (int) Math.round(Math.sin(a) * 5)), r));
            Z6RaidLoot.titels(p, g);
            Z6RaidHaken.opgevrolijkt(p);
            p.sendSystemMessage(Component.translatable("vadsrijk.z6raid.klaar.chat",
                    tijd(sl.getGameTime() - g.start), g.wipes).withStyle(ChatFormatting.GOLD));
        }
        clearsBeloond++;
    }

    static void wipe(ServerLevel sl, Groep g) {
        g.wipes++;
        g.gevechtStart = -1;
        g.leegInArena = 0;
        int k = g.verdieping;
        Arenas.reset(sl.getServer(), arenaId(k));
        for (ServerPlayer p : leden(sl)) {
            RijkScenes.titel(p, Component.translatable("vadsrijk.z6raid.wipe")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                    Component.translatable("vadsrijk.z6raid.wipe.onder", g.wipes), 60, 0xFF6A6A);
            // Only members inside the lost arena go back to that floor's landing.
            if (Z6RaidPlekken.inArena(k, p.getX(), p.getY(), p.getZ())) {
                naar(p, Vec3.atBottomCenterOf(Z6RaidPlekken.landing(k)), -90);
            }
        }
    }

    // -------------------------------------------------------------------- opruiming

    /** Ruimt de groep op, wist de spawn-testvlaggen en zet de baasarena's terug. */
    public static void stop(ServerLevel sl) {
        // The queue is kept, so the next tick calls its first squad.
        groep = null;
        for (int k = 0; k <= 4; k++) DEV_SPAWN[k] = false;
        for (int k = 1; k <= 4; k++) Arenas.reset(sl.getServer(), arenaId(k));
    }

    // -------------------------------------------------------------------- het hud-signaal

    private static void groepTick(ServerLevel sl, long nu) {
        Groep g = groep;
        List<ServerPlayer> leden = leden(sl);
        boolean iemand = leden.stream().anyMatch(Z6Raid::inToren);
        // Remembers the first call with no member in the tower. Anyone back inside clears it.
        g.leegSinds = iemand ? -1 : g.leegSinds < 0 ? nu : g.leegSinds;
        // The tower is freed after LEEG_TICKS (120 s) empty, or KLAAR_TICKS (180 s) after the
        // clear.
        if (g.leegSinds >= 0 && nu - g.leegSinds >= LEEG_TICKS
                || g.klaar() && nu - g.klaarOp >= KLAAR_TICKS) {
            for (ServerPlayer p : leden) p.sendSystemMessage(
                    Component.translatable("vadsrijk.z6raid.vrij").withStyle(ChatFormatting.GRAY));
            stop(sl);
            return;
        }
        // De gevechtsklok start zodra de baas schade heeft of bijdragers heeft.
        if (!g.klaar()) {
            VadsrijkBaas b = Arenas.baas(sl, arenaId(g.verdieping));
            // More than half a point of damage, or any recorded contributor, counts as a started
            // fight.
            boolean bezig = b != null && !b.geplofd() && (b.vads() < b.maxVads() - 0.5
                    || !b.bijdragen().spelers().isEmpty());
            // Set once per fight. Only a wipe or a kill clears it.
            if (bezig && g.gevechtStart < 0) g.gevechtStart = nu;
            boolean levend = leden.stream().anyMatch(p -> p.isAlive() && !Flauwvallen.beschermd(p)
                    && Z6RaidPlekken.inArena(g.verdieping, p.getX(), p.getY(), p.getZ()));
            // Na drie seconden zonder staande leden in de arena volgt een wipe.
            g.leegInArena = bezig && !levend ? g.leegInArena + 10 : 0;
            // The counter grows by 10 per call, so 60 is reached after six calls, which is 60
            // ticks or three seconds. Any tick where the fight is idle or a member stands in the
            // arena sets it back to 0.
            if (g.leegInArena >= 60) wipe(sl, g);
        }
        CompoundTag t = hud(sl, g, nu);
        for (ServerPlayer p : leden) Z6RaidPayloads.stuur(p, t);
    }

    /** Het HUD-signaal voor de groepsleden. */
    static CompoundTag hud(ServerLevel sl, Groep g, long nu) {
        CompoundTag t = new CompoundTag();
        t.putInt("verdieping", g.verdieping);
        t.putInt("n", g.n);
        t.putInt("wipes", g.wipes);
        t.putInt("totaal", (int) ((nu - g.start) / 20));
        // -1 tells the HUD no fight is running. The other values are whole seconds.
        t.putInt("gevecht", g.gevechtStart < 0 ? -1 : (int) ((nu - g.gevechtStart) / 20));
        if (!g.klaar()) {
            t.putString("baas", "vadsrijk.z6raid." + BAZEN[g.verdieping]);
            if (Arenas.baas(sl, arenaId(g.verdieping)) instanceof Z6RaidBaas b) {
                t.putInt("enrage", b.enrageSeconden());
                t.putInt("fase", b.fase());
                ListTag extra = new ListTag();
                for (Object[] e : b.hudExtra()) {
                    CompoundTag x = new CompoundTag();
                    // Each hudExtra entry must be {String, Number, Boolean}, or these casts throw.
                    x.putString("k", (String) e[0]);
                    x.putFloat("f", ((Number) e[1]).floatValue());
                    x.putBoolean("u", (Boolean) e[2]);
                    extra.add(x);
                }
                t.put("extra", extra);
            }
        }
        ListTag leden = new ListTag();
        for (UUID id : g.leden) {
            CompoundTag l = new CompoundTag();
            l.putString("naam", g.namen.getOrDefault(id, "?"));
            if (g.nep.contains(id)) {
                l.putFloat("vads", 1);
                l.putFloat("max", 1);
                l.putString("klasse", "nep");
                l.putBoolean("binnen", true);
            } else if (sl.getServer().getPlayerList().getPlayer(id) instanceof ServerPlayer p) {
                l.putFloat("vads", (float) Spelers.data(p).vads);
                l.putFloat("max", (float) Spelers.maxVads(p));
                l.putString("klasse", Spelers.data(p).klasse);
                l.putInt("lv", Spelers.klasseLevel(p));
                l.putBoolean("flauw", Flauwvallen.beschermd(p) || !p.isAlive());
                l.putBoolean("binnen", inToren(p));
            } else {
                // Offline members are sent only with their name and this flag.
                l.putBoolean("weg", true);
            }
            leden.add(l);
        }
        t.put("leden", leden);
        return t;
    }

    private static void wachtzaalMelding(ServerLevel sl) {
        for (ServerPlayer p : sl.players()) {
            if (Z6RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()) != 0 || inGroep(p)) continue;
            int plek = -1;
            // Queue position counts from 1, and -1 means not queued.
            for (int i = 0; i < RIJ.size(); i++) if (RIJ.get(i).contains(p.getUUID())) plek = i + 1;
            if (groep == null) {
                Z6RaidBaas.meld(p, "vadsrijk.z6raid.wachtzaal.vrij", ChatFormatting.LIGHT_PURPLE);
            } else if (plek > 0) {
                Z6RaidBaas.meld(p, "vadsrijk.z6raid.wachtzaal.plek",
                        ChatFormatting.LIGHT_PURPLE, plek, Math.min(groep.verdieping, 4));
            } else {
                Z6RaidBaas.meld(p, "vadsrijk.z6raid.wachtzaal.bezet", ChatFormatting.GOLD,
                        groep.n, Math.min(groep.verdieping, 4), RIJ.size());
            }
        }
    }

    // ------------------------------------------------------------------------- diversen

    public static List<ServerPlayer> leden(ServerLevel sl) {
        List<ServerPlayer> l = new ArrayList<>();
        if (groep != null) for (UUID id : groep.leden) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
            if (p != null) l.add(p);
        }
        return l;
    }

    /** Ticks als "m:ss". */
    public static String tijd(long ticks) {
        long s = ticks / 20;
        // Example: 1250 ticks gives 62 s, shown as "1:02".
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /** De landing van de huidige verdieping voor een groepslid in de toren, anders {@code null}. */
    @Nullable
    static BlockPos checkpoint(ServerPlayer p) {
        if (inGroep(p) && inToren(p)) {
            // Clamped to 1..4, so a finished group lands on floor 4.
            return Z6RaidPlekken.landing(Math.max(1, Math.min(4, groep.verdieping)));
        }
        return null;
    }

    /** Onthoudt dat een groepslid in de toren flauwviel, met wat rook. */
    static void flauw(ServerPlayer p) {
        if (!inGroep(p) || !inToren(p)) return;
        groep.flauw.add(p.getUUID());
        Vfx.deeltjes(p.level(), Deeltje.ROOK, p.position().add(0, 1, 0), 10, 0x9A90B0, 0.5, 0.03);
    }

    /** In de toren als groepslid, of in de toren terwijl er geen groep is. */
    static boolean zacht(ServerPlayer p) {
        return inToren(p) && (inGroep(p) || groep == null);
    }

    /** Volledige reset: groep, rij, cirkel, roep en dev-vlaggen. */
    public static void wisAlles() {
        groep = null;
        RIJ.clear();
        OP_CIRKEL.clear();
        geroepenOp = -1;
        DEV_MEE.clear();
        for (int k = 0; k <= 4; k++) DEV_SPAWN[k] = false;
    }

    /** Test-hook: een groep van {@code n} nepleden. */
    public static Groep testGroep(int n) {
        Groep g = new Groep();
        for (int i = 0; i < n; i++) {
            // Ids come from the index, so the same n always gives the same fake members.
            UUID id = new UUID(0x26, i);
            g.leden.add(id);
            g.namen.put(id, "test" + i);
            g.nep.add(id);
        }
        g.n = Z6Schaal.n(n);
        groep = g;
        return g;
    }

    /** Test-hook: start een groep voor de echte speler, aangevuld met nepleden tot de schaal van
     * {@code n}. */
    public static Groep devStart(ServerLevel sl, ServerPlayer p, int n) {
        // start keeps only the real player, so fakes fill the members up to Z6Schaal.n(n). The
        // scale is then set again, because start computed it from one member.
        Groep g = start(sl, List.of(p.getUUID()));
        for (int i = 1; i < Z6Schaal.n(n); i++) {
            UUID id = new UUID(0x2600, i);
            g.leden.add(id);
            g.nep.add(id);
            g.namen.put(id, "Nepguh " + i);
        }
        g.n = Z6Schaal.n(n);
        return g;
    }
}
