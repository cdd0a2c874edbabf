package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * ZONE 7 · DE RAID. De toren: wachtzaal, startcirkel en rij, drie verdiepingen met elk een baas,
 * en het plein na de laatste baas. Eén groep tegelijk; de rest wacht in de rij.
 */
public final class Z7Raid {

    /** bazen per verdieping (index 1..3); 0 = wachtzaal. */
    public static final String[] BAZEN = {"", "posterwand", "omroep", "wijsneus"};
    /**
     * 60 ticks is 3 seconds on the circle.
     */
    public static final int START_TICKS = 60;
    public static final int LEEG_TICKS = 2400;   // 2 min niemand in de toren → groep weg
    public static final int KLAAR_TICKS = 3600;  // 3 min na de clear → groep weg
    /** zo lang wacht de rij op de opgeroepen groep voordat hij opschuift. */
    public static final int ROEP_TICKS = 1200;
    /** de open-vlag in Spelers.data().gezien; creative/spectator/gm gaan ook door (behalve bij TEST_STRENG). */
    public static final String OPEN_VLAG = "z7raid:open";
    /** schadefactor voor gedempte spelers. */
    public static final double GEDEMPT_SCHADE = 0.25;

    /** de live groep — één tegelijk. null = geen groep. */
    @Nullable static Groep groep;

    /** Alles per-groep. */
    public static final class Groep {
        public final List<UUID> leden = new ArrayList<>();
        public final Map<UUID, String> namen = new HashMap<>();
        public int n;                // de schaal
        public int verdieping = 1;   // 1..3; 4 = klaar
        public int wipes;
        public long start;
        public long gevechtStart = -1;   // start van het gevecht op de huidige verdieping
        public long klaarOp = -1;        // wanneer de laatste baas viel
        public long leegSinds = -1;      // sinds wanneer niemand van de groep in de toren is
        public int leegInArena;          // ticks dat de baas bezig is zonder levende speler in de arena
        public final Set<UUID> flauw = new HashSet<>();      // wie in de toren flauwviel
        public final Set<UUID> nep = new HashSet<>();        // virtuele leden (test/dev)

        public boolean klaar() { return verdieping > 3; }
    }

    /** de rij naar de toren: wachtende groepen, in volgorde. */
    static final List<List<UUID>> RIJ = new ArrayList<>();
    /**
     * This map holds the game time at which each player was first seen on the circle.
     */
    private static final Map<UUID, Long> OP_CIRKEL = new HashMap<>();
    private static long geroepenOp = -1;

    /** tot welke gametime iemand gedempt is. */
    static final Map<UUID, Long> GEDEMPT = new ConcurrentHashMap<>();

    /** wie net buiten is gezet — de poort werkt pas weer nadat hij er eerst vandaan liep. */
    private static final Set<UUID> NET_BUITEN = ConcurrentHashMap.newKeySet();

    /** wie na de clear (en na KIST_WACHT) in de toren rondliep — via het midden mag hij naar buiten. */
    private static final Set<UUID> MIDDEN_UIT = ConcurrentHashMap.newKeySet();
    /**
     * Ticks after the clear before the middle can be used as an exit.
     */
    public static final int KIST_WACHT = 120;
    private static final Map<UUID, Long> ZEGEL_BERICHT = new HashMap<>();

    /** creative spelers die bij een echte groep meedoen, en per verdieping of spawnen zonder groep mag. */
    public static final Set<UUID> DEV_MEE = new HashSet<>();
    /**
     * The array is indexed by floor 0..3.
     */
    static final boolean[] DEV_SPAWN = new boolean[4];

    /** de open-vlag geldt ook voor creative/spectator/gm. */
    public static boolean TEST_STRENG;
    public static int clearsBeloond;

    private Z7Raid() {}

    @Nullable public static Groep groep() { return groep; }
    /**
     * Without a group the scale is 1.
     */
    public static int n() { return groep == null ? 1 : groep.n; }
    public static boolean inGroep(ServerPlayer p) { return groep != null && groep.leden.contains(p.getUUID()); }

    /** in het Vadsrijk en binnen de toren. */
    public static boolean inToren(ServerPlayer p) {
        return Vadsrijk.in(p) && Z7RaidPlekken.inToren(p.getX(), p.getY(), p.getZ());
    }
    /** telt mee op verdieping k: groepslid, of creative als er geen groep is of hij in DEV_MEE staat. */
    public static boolean doetMee(ServerPlayer p, int k) {
        if (!Z7RaidPlekken.inArena(k, p.getX(), p.getY(), p.getZ())) return false;
        return inGroep(p) || (p.isCreative() && (groep == null || DEV_MEE.contains(p.getUUID())));
    }
    /** mag op deze verdieping een baas spawnen? (de groep is er, óf de dev-keuze). */
    public static boolean magSpawnen(int k) {
        return (groep != null && groep.verdieping == k) || DEV_SPAWN[k];
    }

    /** de Arenas-id van een verdieping. */
    public static String arenaId(int k) { return "z7raid:" + BAZEN[k]; }

    // ─────────────────────────── de open-vlag ──────────────────────────────────────────────────────

    /** mag deze speler de toren in? de open-vlag, anders creative/spectator/gm (niet bij TEST_STRENG). */
    public static boolean open(ServerPlayer p) {
        // The flag is checked first, so TEST_STRENG only takes away the creative, spectator and
        // gamemaster bypass.
        if (Spelers.data(p).gezien.contains(OPEN_VLAG)) return true;
        if (TEST_STRENG) return false;
        return p.isCreative() || p.isSpectator()
                || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** "dicht" haalt de open-vlag weg, anders wordt hij gezet. */
    static void actie(ServerPlayer p, String arg) {
        if ("dicht".equals(arg)) { Spelers.data(p).gezien.remove(OPEN_VLAG); return; }
        // Set.add returns false when the flag was already there, so the message is only sent when
        // the flag is newly set.
        if (Spelers.data(p).gezien.add(OPEN_VLAG)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.open")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // ─────────────────────────── dempen ────────────────────────────────────────────────────────────

    public static void demp(ServerPlayer p, int ticks) {
        long tot = p.level().getGameTime() + ticks;
        // merge with max keeps the later end time, so a shorter mute never shortens a running one.
        // The slowness itself lasts at most 40 ticks.
        GEDEMPT.merge(p.getUUID(), tot, Math::max);
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, Math.min(ticks, 40), 0, false, false, true));
    }

    public static void ontdemp(ServerPlayer p) {
        GEDEMPT.remove(p.getUUID());
        p.removeEffect(MobEffects.SLOWNESS);
    }

    public static boolean gedempt(ServerPlayer p) {
        Long t = GEDEMPT.get(p.getUUID());
        // Muting ends as soon as game time reaches the stored tick.
        return t != null && t > p.level().getGameTime();
    }
    public static int gedemptNog(ServerPlayer p) {
        Long t = GEDEMPT.get(p.getUUID());
        return t == null ? 0 : (int) Math.max(0, t - p.level().getGameTime());
    }

    // ─────────────────────────── de hartslag — elke 0.5s ───────────────────────────────────────────

    static void tick(MinecraftServer server) {
        var sl = Vadsrijk.level(server);
        if (sl == null) return;
        Z7RaidMo.tick(sl);  // elke game-tick
        // Z7RaidMo runs every game tick, but everything below runs once per 10 ticks. That is why
        // the counters here step by 10 and why nu is always a multiple of 10 further down.
        if (sl.getGameTime() % 10 != 0) return;
        Z7RaidBouw.tick(sl);

        long nu = sl.getGameTime();
        Z7RaidHeraut.tick(sl, nu);

        // The loop runs over a copy, so changes to the level's player list during deur cannot
        // disturb it.
        for (ServerPlayer p : new ArrayList<>(sl.players())) deur(sl, p);

        // verlopen dempingen opruimen
        GEDEMPT.values().removeIf(t -> t < nu - 40);

        cirkel(sl, nu);
        if (groep != null) groepTick(sl, nu);
        else if (!RIJ.isEmpty()) roep(sl, nu);

        if (nu % 40 == 0) wachtzaalMelding(sl);
    }

    /** 1 = binnengelaten, 2 = verzegeld afgewezen, -1 = naar buiten gezet, 0 = niets. */
    static int deur(ServerLevel sl, ServerPlayer p) {
        if (p.isSpectator() || RijkScenes.bezig(p)) return 0;
        boolean bijPoort = Z7RaidPlekken.bijPoort(p.getX(), p.getY(), p.getZ());
        if (!bijPoort) NET_BUITEN.remove(p.getUUID());
        // NET_BUITEN makes the portal fire once. A player just placed outside must first leave the
        // portal area before it reacts to them again, so they are not bounced every beat.
        if (bijPoort && !NET_BUITEN.contains(p.getUUID())) {
            if (!open(p)) {
                naar(sl, p, Vec3.atBottomCenterOf(Z7RaidPlekken.buiten()), 180);
                NET_BUITEN.add(p.getUUID());
                // het bericht hooguit eens per 100 ticks
                long nu = sl.getGameTime();
                // The -1000 default makes sure the first rejection always gets a message.
                if (nu - ZEGEL_BERICHT.getOrDefault(p.getUUID(), -1000L) > 100) {
                    ZEGEL_BERICHT.put(p.getUUID(), nu);
                    p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.verzegeld")
                            .withStyle(ChatFormatting.GRAY));
                }
                sl.sendParticles(ParticleTypes.ASH, p.getX(), p.getY() + 1, p.getZ(), 20, 0.5, 0.8, 0.5, 0.01);
                return 2;
            }
            // de toren bouwen als dat nog niet gebeurd is
            if (Z7RaidPlekken.testPoort == null && Z7RaidData.get(sl.getServer()).bouwVersie < 1) Z7RaidBouw.plaats(sl);
            naar(sl, p, Vec3.atBottomCenterOf(Z7RaidPlekken.midden(0).offset(8, 0, 0)), -90);
            leverKisten(sl, p);
            p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.wachtzaal.welkom")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return 1;
        }
        boolean inMidden = groep != null && groep.klaar()
                && p.blockPosition().closerThan(Z7RaidPlekken.midden(3), 1.5);
        // na de clear en de kist-wachttijd mag wie in de toren is via het midden naar buiten
        if (groep != null && groep.klaar() && !inMidden
                && sl.getGameTime() - groep.klaarOp >= KIST_WACHT
                && Z7RaidPlekken.inToren(p.getX(), p.getY(), p.getZ())) {
            // The exit right is granted only on a beat where the player is in the tower but not on
            // the middle. Someone already standing on the middle at the clear must step off and
            // back on before the middle sends them out.
            MIDDEN_UIT.add(p.getUUID());
        }
        if (p.blockPosition().closerThan(Z7RaidPlekken.uitgang(), 1.6)
                || (inMidden && MIDDEN_UIT.contains(p.getUUID()))) {
            naar(sl, p, Vec3.atBottomCenterOf(Z7RaidPlekken.buiten()), 180);
            leverKisten(sl, p);
            // Marked like a rejected player, so the portal ignores them until they walk away from
            // it.
            NET_BUITEN.add(p.getUUID());
            return -1;
        }
        return 0;
    }
    /** levert de kisten van deze speler in de toren aan hem af; geeft het aantal terug. */
    static int leverKisten(ServerLevel sl, ServerPlayer p) {
        BlockPos a = Z7RaidPlekken.anker();
        int n = 0;
        // The search box around the anchor runs from -26 to 35 in x, -15 to 45 in y and -26 to 26
        // in z.
        for (var k : BaasKist.vanSpeler(sl, p.getUUID(),
                a.offset(-26, -15, -26), a.offset(35, 45, 26))) {
            n += BaasKist.lever(sl, k, p) ? 1 : 0;
        }
        return n;
    }

    public static void naar(ServerPlayer p, Vec3 v, float yaw) { naar(Vadsrijk.level(p.level().getServer()), p, v, yaw); }
    /** teleport met geladen chunk, zonder valschade en met een geluidje. */
    static void naar(@Nullable ServerLevel sl, ServerPlayer p, Vec3 v, float yaw) {
        if (sl == null) return;
        // The target chunk is loaded before the teleport.
        sl.getChunk(BlockPos.containing(v));
        p.teleport(new TeleportTransition(sl, v, Vec3.ZERO, yaw, 0, Set.of(), TeleportTransition.DO_NOTHING));
        p.resetFallDistance();
        sl.playSound(null, BlockPos.containing(v),
                SoundEvents.COPPER_BULB_TURN_ON, SoundSource.PLAYERS, 1, 0.8f);
    }

    /** de startcirkel: wie er START_TICKS op staat, start de groep (of gaat in de rij). */
    static void cirkel(ServerLevel sl, long nu) {
        Vec3 c = Z7RaidPlekken.start();
        List<ServerPlayer> op = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator() && p.isAlive() && Math.abs(p.getY() - c.y) < 2
                    && p.position().multiply(1, 0, 1).distanceTo(c.multiply(1, 0, 1)) <= 3.2 && !inGroep(p)) op.add(p);
        }
        OP_CIRKEL.keySet().retainAll(op.stream().map(Entity::getUUID).toList());
        for (ServerPlayer p : op) OP_CIRKEL.putIfAbsent(p.getUUID(), nu);
        // The group starts only when every player on the circle has stood there for START_TICKS. A
        // newcomer restarts the wait for everyone, and stepping off forgets your time. The count
        // message goes out when nu % 20 == 0, which is every other beat, so once a second.
        if (op.isEmpty() || op.stream().anyMatch(p -> nu - OP_CIRKEL.get(p.getUUID()) < START_TICKS)) {
            if (!op.isEmpty() && nu % 20 == 0) for (ServerPlayer p : op)
                Z7RaidBaas.meld(p, "vadsrijk.z7raid.start.tel", ChatFormatting.GOLD, op.size());
            return;
        }
        List<UUID> wie = new ArrayList<>();
        wie.addAll(metParty(sl, op));
        // The circle times are cleared, so players still standing there need another full
        // START_TICKS before they can trigger again.
        OP_CIRKEL.clear();
        // A new group skips the queue only when no group is live and nobody is waiting. Otherwise
        // it lines up, even when the tower is free but an earlier group is still being called.
        if (groep == null && RIJ.isEmpty()) start(sl, wie);
        else if (RIJ.stream().noneMatch(r -> r.contains(wie.get(0)))) {
            RIJ.add(wie);
            for (UUID id : wie) if (sl.getEntity(id) instanceof ServerPlayer m)
                m.sendSystemMessage(Component.translatable("vadsrijk.z7raid.rij.erin", RIJ.size())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** zet een party in de rij; null = gelukt, anders de vertaalsleutel van de reden. */
    @Nullable public static String partyInRij(List<ServerPlayer> leden) {
        // The empty list is rejected here, because wie.get(0) below needs at least one entry.
        if (leden.isEmpty()) return "vadsrijk.party.raid.te_klein";
        List<UUID> wie = new ArrayList<>();
        for (ServerPlayer p : leden) {
            if (inGroep(p)) return "vadsrijk.party.raid.al_bezig";
            if (!open(p)) return "vadsrijk.z7raid.party.niet_open";
            // Every member is checked for being in the group and for the open flag, but only the
            // first 10 are queued. All members still get the queue message.
            if (wie.size() < 10) wie.add(p.getUUID());
        }
        for (List<UUID> r : RIJ) if (r.contains(wie.get(0))) return "vadsrijk.party.raid.al_in_rij";
        RIJ.add(wie);
        for (ServerPlayer p : leden)
            p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.rij.erin", RIJ.size())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        return null;
    }

    /** wie op de cirkel staat + hun partyleden in de wachtzaal (max 10). */
    private static List<UUID> metParty(ServerLevel sl, List<ServerPlayer> op) {
        LinkedHashSet<UUID> wie = new LinkedHashSet<>();
        for (ServerPlayer p : op) wie.add(p.getUUID());
        for (ServerPlayer p : op) for (ServerPlayer l : Partijen.leden(p)) {
            if (l.level() == sl) {
                int lv = Z7RaidPlekken.verdieping(l.getX(), l.getY(), l.getZ());
                if (lv == 0) wie.add(l.getUUID());
            }
        }
        // Circle players come first in insertion order, followed by party members found in the
        // wachtzaal (floor 0). Duplicates fall away, and only the first 10 are kept.
        return new ArrayList<>(wie).subList(0, Math.min(10, wie.size()));
    }

    /** de eerste in de rij wordt opgeroepen; na 200 ticks start wie in de wachtzaal is,
     *  na ROEP_TICKS zonder iemand schuift de rij op. */
    private static void roep(ServerLevel sl, long nu) {
        List<UUID> eerste = RIJ.get(0);
        List<UUID> hier = new ArrayList<>();
        for (UUID id : eerste) if (sl.getEntity(id) instanceof ServerPlayer m
                && Z7RaidPlekken.verdieping(m.getX(), m.getY(), m.getZ()) == 0) hier.add(id);
        // geroepenOp < 0 means no call is pending. The first beat for a new head of the queue
        // stamps the time and notifies that group once.
        if (geroepenOp < 0) {
            geroepenOp = nu;
            for (UUID id : eerste) if (sl.getEntity(id) instanceof ServerPlayer m)
                m.sendSystemMessage(Component.translatable("vadsrijk.z7raid.rij.beurt")
                        .withStyle(ChatFormatting.GOLD));
        }
        // After 200 ticks (10 s) the group starts with only those members who are in the wachtzaal
        // right then. From 200 up to ROEP_TICKS (1200, 60 s) it starts as soon as one of them
        // arrives. After that, the entry is dropped unstarted.
        if (nu - geroepenOp >= 200 && !hier.isEmpty()) {
            RIJ.remove(0); geroepenOp = -1;
            start(sl, hier);
        } else if (nu - geroepenOp >= ROEP_TICKS) {  // niemand kwam — de rij schuift op
            RIJ.remove(0); geroepenOp = -1;
        }
    }

    // ─────────────────────────── start / wipe / verdieping ──────────────────────────────────────────

    public static Groep start(ServerLevel sl, List<UUID> wie) {
        Groep g = new Groep();
        for (UUID id : wie) {
            // The group is capped at 10. Ids with no player entity in this level are skipped, so
            // the group can end up with no members, and then the empty-tower timeout ends it after
            // LEEG_TICKS.
            if (g.leden.size() >= 10) break;
            if (!(sl.getEntity(id) instanceof ServerPlayer p)) continue;
            g.leden.add(id);
            g.namen.put(id, p.getGameProfile().name());
        }
        g.n = Z7Schaal.n(g.leden.size());
        g.start = sl.getGameTime();
        groep = g;
        resetVerdiepingen(sl);
        for (UUID id : g.leden) if (sl.getEntity(id) instanceof ServerPlayer p) {
            naar(sl, p, Vec3.atBottomCenterOf(Z7RaidPlekken.landing(1)), -90);
            RijkScenes.titel(p,
                    Component.translatable("vadsrijk.z7raid.titel").withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD),
                    Component.translatable(g.n == 1 ? "vadsrijk.z7raid.start.solo" : "vadsrijk.z7raid.start.onder", g.n),
                    70, 0xB0B0C8);
        }
        return g;
    }

    /** zet de arenas van alle verdiepingen, de bouw en de mo terug. */
    static void resetVerdiepingen(ServerLevel sl) {
        for (int k = 1; k <= 3; k++) Arenas.reset(sl.getServer(), arenaId(k));
        Z7RaidBouw.reset(sl);
        Z7RaidMo.stop();
    }

    static void baasVerslagen(ServerLevel sl, Z7RaidBaas b) {
        int k = b.verdieping();
        DEV_SPAWN[k] = false;
        // DEV_SPAWN is cleared even for a stale kill. The group itself only advances if it is
        // still on this floor.
        Groep g = groep; if (g == null || g.verdieping != k) return;  // de groep is weg / al verder
        g.gevechtStart = -1;
        for (ServerPlayer m : leden(sl)) ontdemp(m);
        if (k < 3) {
            Z7RaidBouw.poort(sl, k, false);
            g.verdieping = k + 1;
            for (ServerPlayer m : leden(sl))
                RijkScenes.titel(m,
                        Component.translatable("vadsrijk.z7raid.verdieping.op").withStyle(ChatFormatting.GOLD),
                        Component.translatable("vadsrijk.z7raid.verdieping." + (k + 1)), 60, 0xFFD86A);
            Arenas.reset(sl.getServer(), arenaId(k + 1));
        } else klaar(sl, g);
    }

    static void klaar(ServerLevel sl, Groep g) {
        // Setting 4 makes klaar() true. klaarOp starts both the KIST_WACHT exit delay and the
        // KLAAR_TICKS timeout.
        g.verdieping = 4;
        g.klaarOp = sl.getGameTime();
        // Exit rights from an earlier clear are dropped, so each clear grants them anew.
        MIDDEN_UIT.clear();
        var d = Z7RaidData.get(sl.getServer());
        d.zet(() -> d.clears++);
        BlockPos m = Z7RaidPlekken.midden(3);
        Vfx.zuil(sl, Vec3.atBottomCenterOf(m), 14, 0xFFB0E0, 200);
        Z7RaidBouw.lampen(sl, 3, true);
        Z7RaidBouw.herstelDood(sl);
        Z7RaidMo.speel(sl);
        // per groepslid in de toren een kist in een kring rond het midden
        int i = 0;
        for (ServerPlayer p : leden(sl)) {
            if (!inToren(p)) continue;
            ontdemp(p);
            var r = Z7RaidLoot.clearKist(p, g, p.getRandom());
            // The angle is spread over all group members, including ones outside the tower or
            // offline, so those leave gaps in the ring. Example: with 4 members the steps are 90°
            // at radius 5, giving offsets (5,0), (0,5), (-5,0), (0,-5). Math.max avoids dividing
            // by zero for an empty group.
            double a = i++ * Math.PI * 2 / Math.max(1, g.leden.size());
            BaasStats.metBaas("z7raid_wijsneus",
                    () -> BaasKist.plaats(sl, p,
                    m.offset((int) Math.round(Math.cos(a) * 5), 0, (int) Math.round(Math.sin(a) * 5)), r));
            Z7RaidLoot.titels(p, g);
            Z7RaidHaken.klaar(p);
            p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.klaar.chat",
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
        Z7RaidBouw.herstelDood(sl);
        Z7RaidBouw.lampen(sl, k, false);
        Z7RaidBouw.rustPosters(sl, k);
        for (ServerPlayer p : leden(sl)) {
            ontdemp(p);
            RijkScenes.titel(p,
                    Component.translatable("vadsrijk.z7raid.wipe").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                    Component.translatable("vadsrijk.z7raid.wipe.onder", g.wipes), 60, 0xFF6A6A);
            if (Z7RaidPlekken.inArena(k, p.getX(), p.getY(), p.getZ()))
                naar(p, Vec3.atBottomCenterOf(Z7RaidPlekken.landing(k)), -90);
        }
    }

    /** de groep stopt: hud leeg, dev-keuzes en arenas terug. */
    public static void stop(ServerLevel sl) {
        // Members are collected before groep is set to null, because leden() reads groep. The
        // empty tag closes each member's hud.
        for (ServerPlayer p : leden(sl)) {
            ontdemp(p);
            Z7RaidPayloads.stuur(p, new CompoundTag()); // hud sluit
        }
        groep = null;
        for (int k = 0; k <= 3; k++) DEV_SPAWN[k] = false;
        for (int k = 1; k <= 3; k++) Arenas.reset(sl.getServer(), arenaId(k));
        Z7RaidBouw.herstelDood(sl);
    }

    // ─────────────────────────── groepstick ────────────────────────────────────────────────────────

    private static void groepTick(ServerLevel sl, long nu) {
        Groep g = groep;
        List<ServerPlayer> leden = leden(sl);
        boolean iemand = leden.stream().anyMatch(Z7Raid::inToren);
        // leegSinds keeps the first beat on which nobody was in the tower and goes back to -1 as
        // soon as anyone is in.
        g.leegSinds = iemand ? -1 : (g.leegSinds < 0 ? nu : g.leegSinds);
        if ((g.leegSinds >= 0 && nu - g.leegSinds >= LEEG_TICKS)
                || (g.klaar() && nu - g.klaarOp >= KLAAR_TICKS)) {
            for (ServerPlayer p : leden)
                p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.vrij").withStyle(ChatFormatting.GRAY));
            stop(sl);
            return;
        }
        if (!g.klaar()) {
            // wipe: de baas is bezig maar geen levend, niet-flauw groepslid staat nog in de arena
            VadsrijkBaas b = Arenas.baas(sl, arenaId(g.verdieping));
            // The boss counts as busy once it has lost more than half a point of vads or has any
            // contributing players. The 0.5 margin keeps a full-health boss from counting as busy.
            boolean bezig = b != null && !b.geplofd()
                    && (b.vads() < b.maxVads() - 0.5 || !b.bijdragen().spelers().isEmpty());
            // The fight start is stamped only once. Wipe and boss defeat set it back to -1.
            if (bezig && g.gevechtStart < 0) g.gevechtStart = nu;
            boolean levend = leden.stream().anyMatch(p -> p.isAlive()
                    && !Flauwvallen.beschermd(p)
                    && Z7RaidPlekken.inArena(g.verdieping, p.getX(), p.getY(), p.getZ()));
            // leegInArena counts ticks, 10 per heartbeat, so the wipe at 60 comes after six beats
            // (about 3 seconds) in a row with the boss busy and no living, unprotected member in
            // the arena. Any beat with a living member, or with an idle boss, resets it to 0.
            g.leegInArena = bezig && !levend ? g.leegInArena + 10 : 0;
            if (g.leegInArena >= 60) wipe(sl, g);
        }
        CompoundTag t = hud(sl, g, nu);
        for (ServerPlayer p : leden) {
            // Each player gets a copy, so the per-player fields set below do not leak into the
            // shared tag.
            CompoundTag eigen = t.copy();
            int k = Z7RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ());
            // alleen op de baas-verdiepingen, zolang de raid niet klaar is
            eigen.putBoolean("stil", inToren(p) && k >= 1 && !g.klaar());
            eigen.putInt("gedempt", gedemptNog(p));
            Z7RaidPayloads.stuur(p, eigen);
        }
    }

    static CompoundTag hud(ServerLevel sl, Groep g, long nu) {
        CompoundTag t = new CompoundTag();
        t.putInt("verdieping", g.verdieping);
        t.putInt("n", g.n);
        t.putInt("wipes", g.wipes);
        // Game time advances 20 ticks per second, so this field is whole seconds.
        t.putInt("totaal", (int) ((nu - g.start) / 20));
        // -1 means no fight is running on this floor.
        t.putInt("gevecht", g.gevechtStart < 0 ? -1 : (int) ((nu - g.gevechtStart) / 20));
        if (!g.klaar()) {
            t.putString("baas", "vadsrijk.z7raid." + BAZEN[g.verdieping]);
            if (Arenas.baas(sl, arenaId(g.verdieping)) instanceof Z7RaidBaas b) {
                t.putInt("enrage", b.enrageSeconden());
                t.putInt("fase", b.fase());
                ListTag extra = new ListTag();
                for (Object[] e : b.hudExtra()) {  // sleutel, waarde, vlag per extra meter
                    CompoundTag x = new CompoundTag();
                    // Each hudExtra entry must be {String, Number, Boolean}. Any other shape fails
                    // the casts here.
                    x.putString("k", (String) e[0]); x.putFloat("f", ((Number) e[1]).floatValue()); x.putBoolean("u", (Boolean) e[2]);
                    extra.add(x);
                }
                t.put("extra", extra);
            }
        }
        ListTag leden = new ListTag();
        for (UUID id : g.leden) {
            CompoundTag l = new CompoundTag();
            l.putString("naam", g.namen.getOrDefault(id, "?"));
            // een neplid heeft geen Spelers-data: volle balk, altijd binnen
            if (g.nep.contains(id)) {
                l.putFloat("vads", 1);
                l.putFloat("max", 1);
                l.putString("klasse", "nep");
                l.putBoolean("binnen", true);
            } else if (sl.getServer().getPlayerList().getPlayer(id) instanceof ServerPlayer p) {
                l.putFloat("vads", (float) Spelers.data(p).vads);
                l.putFloat("max", (float) Spelers.maxVads(p));
                l.putString("klasse", Spelers.data(p).klasse);
                // flauw = beschermd óf dood
                l.putBoolean("flauw", Flauwvallen.beschermd(p) || !p.isAlive());
                l.putBoolean("binnen", inToren(p));
                l.putBoolean("stil", gedempt(p));
            } else l.putBoolean("weg", true);
            leden.add(l);
        }
        t.put("leden", leden);
        return t;
    }

    private static void wachtzaalMelding(ServerLevel sl) {
        for (ServerPlayer p : sl.players()) {
            if (Z7RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()) != 0 || inGroep(p)) continue;
            int plek = -1;
            // The queue position is 1-based, and -1 means not in the queue.
            for (int i = 0; i < RIJ.size(); i++) if (RIJ.get(i).contains(p.getUUID())) plek = i + 1;
            // na de clear (verdieping 4) toont de melding verdieping 3
            int v = groep == null ? 0 : Math.min(Z7Raid.BAZEN.length - 1, groep.verdieping);
            if (groep == null) Z7RaidBaas.meld(p, "vadsrijk.z7raid.wachtzaal.vrij", ChatFormatting.LIGHT_PURPLE);
            else if (plek > 0) Z7RaidBaas.meld(p, "vadsrijk.z7raid.wachtzaal.plek", ChatFormatting.LIGHT_PURPLE, plek, v);
            else Z7RaidBaas.meld(p, "vadsrijk.z7raid.wachtzaal.bezet", ChatFormatting.GOLD,
                    groep.n, v, RIJ.size());
        }
    }

    // ─────────────────────────── helpers ────────────────────────────────────────────────────────────

    public static List<ServerPlayer> leden(ServerLevel sl) {
        List<ServerPlayer> l = new ArrayList<>();
        if (groep != null) for (UUID id : groep.leden) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
            if (p != null) l.add(p);
        }
        return l;
    }

    public static String tijd(long ticks) {
        long s = ticks / 20;
        // Example: 2530 ticks is 126 s, which becomes "2:06".
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /** de landing van de huidige verdieping, voor groepsleden in de toren. */
    @Nullable static BlockPos checkpoint(ServerPlayer p) {
        if (!inGroep(p) || !inToren(p)) return null;
        // The floor is clamped to 1..3, so after the clear (4) the checkpoint is the landing of
        // floor 3.
        return Z7RaidPlekken.landing(Math.max(1, Math.min(3, groep.verdieping)));
    }

    /** een groepslid valt flauw in de toren: markeren, ontdempen, rookje. */
    static void flauw(ServerPlayer p) {
        if (!inGroep(p) || !inToren(p)) return;
        groep.flauw.add(p.getUUID());
        ontdemp(p);
        Vfx.deeltjes(p.level(), Deeltje.ROOK,
                p.position().add(0, 1, 0), 10, 0x9A9AA6, 0.5, 0.03);
    }

    /** in de toren en in de groep (of er is geen groep). */
    static boolean zacht(ServerPlayer p) {
        return inToren(p) && (inGroep(p) || groep == null);
    }

    /** zet alle raid-staat terug. */
    public static void wisAlles() {
        groep = null;
        RIJ.clear();
        OP_CIRKEL.clear();
        GEDEMPT.clear();
        NET_BUITEN.clear();
        MIDDEN_UIT.clear();
        geroepenOp = -1;
        DEV_MEE.clear();
        for (int k = 0; k <= 3; k++) DEV_SPAWN[k] = false;
        Z7RaidMo.stop();
    }

    /** een testgroep van n nepleden (zonder speler-data), voor de schaal. */
    public static Groep testGroep(int n) {
        Groep g = new Groep();
        for (int i = 0; i < n; i++) {
            // Fixed high halves with the index as low half give repeatable fake ids. devStart uses
            // a different high half, so its ids differ from these.
            UUID id = new UUID(0x27L, i);
            g.leden.add(id); g.namen.put(id, "test" + i); g.nep.add(id);
        }
        g.n = Z7Schaal.n(n);
        groep = g;
        return g;
    }

    /** start met één echte speler, aangevuld met nepleden tot de schaal van n. */
    public static Groep devStart(ServerLevel sl, ServerPlayer p, int n) {
        Groep g = start(sl, List.of(p.getUUID()));
        // The loop starts at 1 because the real player is one member. g.n is set again after it,
        // since start() scaled for a single member.
        for (int i = 1; i < Z7Schaal.n(n); i++) {
            UUID id = new UUID(0x2700L, i);
            g.leden.add(id); g.nep.add(id); g.namen.put(id, "Nepguh " + i);
        }
        g.n = Z7Schaal.n(n);
        return g;
    }
}
