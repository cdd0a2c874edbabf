package nl.qualero.guhs.feature.vadsrijk.ritme;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

/** Het ritme van de dag: 's nachts sluiten winkel-NPC's hun zaak en gaan naar
 *  bed, met een bord en een bel op hun plek; overdag staan ze weer op. */
public final class Rooster {
    /** Begin van de nacht (dagtijd). */
    public static final long DICHT = 13000L;
    /** Einde van de nacht (dagtijd). */
    public static final long OPEN = 23000L;
    /** De winkel-rollen die 's nachts kunnen sluiten. */
    public static final Set<String> WINKELROLLEN = Set.of(
            "winkel", "smid", "markt", "stal", "kleermaker", "juwelier", "wapenwinkel",
            "bank", "honingthee", "honingkraam", "chocomelk",
            "z4_vissoep", "z4_soep", "z4_limonade", "z6_tapijtwinkel");
    /** Zoekstraal voor een bed rond de plek van de NPC. */
    static final int BED_STRAAL = 40;
    /** Na zoveel gameticks slaapt de NPC in, ook als hij zijn bed niet bereikte. */
    static final int LOOPTIJD = 500;
    /** Test-overschrijving van dag/nacht; null volgt de echte tijd. */
    @Nullable
    static Boolean forceer;
    /** Gecachete ids van alle NPC's die in een quest voorkomen ({@link #questNpcs()}). */
    private static Set<String> questNpcs;

    /** Het geclaimde bed (of geen), sinds wanneer, en of de NPC al ligt. */
    private record Slaap(@Nullable Bedden.Bed bed, long sinds, boolean ligt) {}
    /** NPC-id → slaaptoestand. */
    private static final Map<String, Slaap> SLAAP = new HashMap<>();
    /** NPC-id → ids van de bord- en bel-entiteiten op zijn plek. */
    private static final Map<String, List<UUID>> BORD = new HashMap<>();
    /** Bel-hitbox (Interaction-id) → NPC-id. */
    private static final Map<UUID, String> BELLEN = new ConcurrentHashMap<>();
    /** UUID's van levende NPC's die nu slapen. */
    static final Set<UUID> SLAPEND = ConcurrentHashMap.newKeySet();

    private Rooster() {}

    public static boolean nacht(Level level) {
        // A non-null forceer overrides the real time in both directions.
        return forceer != null ? forceer : nachtOp(Ritme.tijd(level));
    }

    /**
     * The range is half-open: 13000 counts as night and 23000 as day.
     */
    public static boolean nachtOp(long tijd) {
        return tijd >= DICHT && tijd < OPEN;
    }

    /** Of deze NPC nu slaapt. */
    public static boolean slaapt(RijkGuh npc) {
        return SLAPEND.contains(npc.getUUID());
    }

    /** Elke NPC die in een quest voorkomt: gever, inleveren, aanbod, klaar,
     *  praat en doelen (ook "npc:"-plekken en bronnen). Lazy opgebouwd en
     *  opnieuw zolang de set leeg is. */
    public static synchronized Set<String> questNpcs() {
        // The set is rebuilt while it is empty, so a call made before the quests exist does not
        // cache an empty set. A non-empty result stays until wis sets it to null.
        if (questNpcs == null || questNpcs.isEmpty()) {
            Set<String> s = new HashSet<>();
            for (Quest q : Quests.alle().values()) {
                s.add(q.gever());
                s.add(q.inleveren());
                s.addAll(q.aanbod());
                s.addAll(q.klaar());
                s.addAll(q.praat().keySet());
                for (List<String> l : q.praat().values()) s.addAll(l);
                for (Quest.Doel d : q.doelen()) {
                    s.add(d.doel());
                    // The "npc:" prefix is cut off, so "npc:smid" becomes "smid".
                    if (d.plek() != null && d.plek().startsWith("npc:")) s.add(d.plek().substring(4));
                    if (d.bron() != null) s.add(d.bron());
                }
            }
            questNpcs = s;
        }
        return questNpcs;
    }

    /** Of deze NPC 's nachts mag sluiten: een winkelrol die gekoppeld is of
     *  bestaat, geen quest- of reis-NPC, niet in {@link QuestMotor#EXTRA}, en
     *  in een stad. */
    public static boolean magSluiten(@Nullable NpcDef d) {
        return d != null && d.rol() != null && WINKELROLLEN.contains(d.rol())
                && (NpcRollen.gekoppeld(d.rol()) || NpcRollen.bestaat(d.rol()))
                && !questNpcs().contains(d.id())
                && !QuestMotor.reisNpc(d.id())
                && !QuestMotor.EXTRA.containsKey(d.id())
                && Steden.op(d.plek()) != null;
    }

    /** Eens per seconde: NPC's naar bed sturen, laten slapen of wekken. */
    static void tick(MinecraftServer server) {
        // This runs only on ticks with remainder 13 out of 20, so once per second.
        if (server.getTickCount() % 20 != 13) return;
        ServerLevel level = Vadsrijk.level(server);
        if (level == null) return;
        // With no players present nothing changes, and sleep state is held until someone returns.
        if (level.players().isEmpty()) return;
        boolean nacht = nacht(level);
        long nu = level.getGameTime();

        for (NpcDef d : Npcs.alle()) {
            Slaap slaap = SLAAP.get(d.id());
            if (slaap == null && !SLAPEND.isEmpty()) {
                // zonder slaaptoestand hoort een geladen NPC niet bij de slapers
                RijkGuh los = Npcs.levend(level, d.id());
                if (los != null) SLAPEND.remove(los.getUUID());
            }
            // An NPC that already has sleep state is never skipped here, even if magSluiten has
            // since turned false. This way it is still woken when day comes.
            if (slaap == null && (!nacht || !magSluiten(d))) {
                // winkelrollen die niet sluiten gapen 's nachts af en toe
                if (nacht && d.rol() != null && WINKELROLLEN.contains(d.rol())) gaap(level, d);
                continue;
            }
            RijkGuh npc = Npcs.levend(level, d.id());

            // By day everyone with sleep state is woken, loaded or not. wakker accepts a null NPC.
            if (!nacht) {
                if (slaap != null) wakker(level, d, npc);
                continue;
            }
            if (npc == null) {
                // niet geladen: opruimen zodra er geen speler in de buurt is
                if (slaap != null && !Ritme.spelerBij(level, d.plek(), 96.0D)) {
                    SLAAP.remove(d.id());
                    Bedden.vrij(d.id());
                    Ritme.weg(level, BORD.computeIfAbsent(d.id(), k -> Ritme.lijst()));
                }
                continue;
            }
            if (slaap == null) naarBed(level, d, npc, nu);
            else slaapStap(level, d, npc, slaap, nu);
            houBord(level, d);
        }
    }

    /** Een wakkere winkel-NPC gaapt 's nachts af en toe. */
    private static void gaap(ServerLevel level, NpcDef d) {
        // gemiddeld eens per 40 beurten
        if (level.getRandom().nextInt(40) != 0) return;
        RijkGuh npc = Npcs.levend(level, d.id());
        // geen gaap over een lopende emote heen
        if (npc != null && npc.emotes.current() == null && GuhEmotes.canStart(npc)) {
            npc.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
        }
    }

    private static void naarBed(ServerLevel level, NpcDef d, RijkGuh npc, long nu) {
        Bedden.Bed bed = Bedden.claim(level, d.plek(), BED_STRAAL, d.id());
        // The entry is stored even without a bed, and sinds starts the LOOPTIJD count.
        SLAAP.put(d.id(), new Slaap(bed, nu, false));
        if (bed != null) {
            BlockPos hoofd = bed.hoofd();
            npc.rust(hoofd, 24000);
            npc.getNavigation().moveTo(bed.x(), hoofd.getY(), bed.z(), 0.7D);
        } else {
            npc.rust(d.plek(), 24000);
        }
    }

    private static void slaapStap(ServerLevel level, NpcDef d, RijkGuh npc, Slaap slaap, long nu) {
        if (!slaap.ligt()) {
            // inslapen zodra het bed bereikt is, de looptijd om is of geen
            // speler in de buurt kijkt; zonder bed meteen
            boolean klaar = slaap.bed() == null
                    || npc.distanceToSqr(slaap.bed().x(), slaap.bed().y(), slaap.bed().z()) < 2.5D
                    || nu - slaap.sinds() > LOOPTIJD
                    || !Ritme.spelerBij(level, npc.blockPosition(), 24.0D);
            // Because klaar is always true when there is no bed, slaap.bed() is non-null here.
            if (!klaar && npc.getNavigation().isDone()) { // pad opnieuw zetten
                npc.getNavigation().moveTo(slaap.bed().x(), slaap.bed().hoofd().getY(), slaap.bed().z(), 0.7D);
            }
            if (klaar) {
                if (slaap.bed() != null) {
                    npc.getNavigation().stop();
                    npc.snapTo(slaap.bed().x(), slaap.bed().y(), slaap.bed().z(), slaap.bed().yaw(), 0);
                }
                // Being in SLAPEND makes RijkGuh.STIL and klikVoor treat the NPC as asleep.
                SLAPEND.add(npc.getUUID());
                npc.emotes.stop();
                npc.emotes.start(Emote.SLAPEN, true, GuhEmotes.Source.SELF);
                // Slaap is an immutable record, so it is replaced with ligt set to true and the
                // same sinds.
                SLAAP.put(d.id(), new Slaap(slaap.bed(), slaap.sinds(), true));
            }
            return;
        }
        // al in bed: stil houden, terugzetten als hij verschoven is
        SLAPEND.add(npc.getUUID());
        npc.rust(slaap.bed() != null ? slaap.bed().hoofd() : d.plek(), 24000);
        if (slaap.bed() != null
                && npc.distanceToSqr(slaap.bed().x(), slaap.bed().y(), slaap.bed().z()) > 2.0D) {
            npc.snapTo(slaap.bed().x(), slaap.bed().y(), slaap.bed().z(), slaap.bed().yaw(), 0);
        }
        // This restarts the sleep emote if something else replaced it.
        if (npc.emotes.current() != Emote.SLAPEN && GuhEmotes.canStart(npc)) {
            npc.emotes.start(Emote.SLAPEN, true, GuhEmotes.Source.SELF);
        }
        // af en toe een deeltje boven de slaper
        if (level.getRandom().nextInt(6) == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, npc.getX(), npc.getY() + 0.9D,
                    npc.getZ(), 1, 0.15D, 0.1D, 0.15D, 0);
        }
    }

    private static void wakker(ServerLevel level, NpcDef d, @Nullable RijkGuh npc) {
        SLAAP.remove(d.id());
        Bedden.vrij(d.id());
        Ritme.weg(level, BORD.computeIfAbsent(d.id(), k -> Ritme.lijst()));
        // This removes every bell mapped to this NPC through the live values view.
        BELLEN.values().removeIf(id -> id.equals(d.id()));
        if (npc == null) return;
        SLAPEND.remove(npc.getUUID());
        npc.emotes.stop();
        npc.rust(d.plek(), 1);
        // terug naar zijn plek: teleporteren als niemand kijkt, anders lopen
        BlockPos s = Npcs.staanPlek(level, d.plek());
        if (!Ritme.spelerBij(level, npc.blockPosition(), 24.0D)) {
            npc.snapTo(s.getX() + 0.5D, s.getY(), s.getZ() + 0.5D, d.yaw(), 0);
        } else {
            npc.getNavigation().moveTo(s.getX() + 0.5D, s.getY(), s.getZ() + 0.5D, 0.7D);
            if (GuhEmotes.canStart(npc)) npc.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
        }
    }

    /** Houdt het "gesloten"-bord met bel op de plek van de NPC in stand zolang
     *  er een speler in de buurt is, en ruimt het anders op. */
    private static void houBord(ServerLevel level, NpcDef d) {
        List<UUID> ids = BORD.computeIfAbsent(d.id(), k -> Ritme.lijst());
        // Sign and bell exist only while a player is within 64 blocks, and are removed once nobody
        // is.
        boolean bij = Ritme.spelerBij(level, d.plek(), 64.0D);
        if (!bij) {
            if (!ids.isEmpty()) {
                Ritme.weg(level, ids);
                BELLEN.values().removeIf(id -> id.equals(d.id()));
            }
            return;
        }
        if (Ritme.leeft(level, ids)) return;
        Ritme.weg(level, ids); // onvolledig: alles opnieuw
        BELLEN.values().removeIf(id -> id.equals(d.id()));
        BlockPos p = Npcs.staanPlek(level, d.plek());
        double x = p.getX() + 0.5D, y = p.getY(), z = p.getZ() + 0.5D;
        Display.TextDisplay t1 = Ritme.tekst(level, x, y + 2.1D, z,
                Component.translatable("vadsrijk.uritme.dicht.bord").withStyle(ChatFormatting.LIGHT_PURPLE), 0.8F, -2144331742);
        Display.TextDisplay t2 = Ritme.tekst(level, x, y + 1.75D, z,
                Component.translatable("vadsrijk.uritme.dicht.bel"), 0.55F, 0x60301822);
        Display.BlockDisplay bel = Ritme.blok(level, x, y + 0.9D, z,
                Blocks.BELL.defaultBlockState(), 0.5F, d.yaw(), true);
        Interaction klik = Ritme.klikvak(level, x, y, z, 0.9F, 1.6F, "bel");
        for (var e : new Entity[]{t1, t2, bel, klik}) {
            if (e != null) ids.add(e.getUUID());
        }
        // The bell is registered only when the hitbox spawned, so belKlik ignores nothing else.
        if (klik != null) BELLEN.put(klik.getUUID(), d.id());
    }

    // —— de bel ——

    /** Klik op een bel: belgeluid, en de rol van de slapende NPC wordt toch
     *  uitgevoerd. Geeft false als het geen bel van het rooster is. */
    static boolean belKlik(ServerPlayer p, Interaction hit) {
        String id = BELLEN.get(hit.getUUID());
        // Returning false for an unknown hitbox lets the caller try Pluizenblaadje next.
        if (id == null) return false;
        NpcDef d = Npcs.van(id);
        p.level().playSound(null, hit.getX(), hit.getY() + 1.0D, hit.getZ(),
                SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 0.6F, 1.4F);
        if (d != null && d.rol() != null) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.uritme.dicht.slaperig",
                    Component.translatable(d.naamKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
            if (!NpcRollen.doe(d.rol(), p)) {
                p.sendSystemMessage(Component.translatable("vadsrijk.uritme.dicht.niemand",
                        Component.translatable(d.naamKey())));
            }
        }
        // The click is consumed even when the NPC definition is missing.
        return true;
    }

    // —— klikken op een slapende NPC ——

    /** Een slapende NPC wekken: de rol wordt uitgevoerd. */
    static boolean klikVoor(ServerPlayer p, RijkGuh npc) {
        // The NPC must appear in both SLAPEND and SLAAP.
        if (!SLAPEND.contains(npc.getUUID()) || !SLAAP.containsKey(npc.npcId())) return false;
        NpcDef d = Npcs.van(npc.npcId());
        if (d == null || d.rol() == null) return false;
        p.sendOverlayMessage(Component.translatable("vadsrijk.uritme.dicht.gewekt",
                Component.translatable(d.naamKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
        return NpcRollen.doe(d.rol(), p);
    }

    // —— test-grond ——

    /** Laat een NPC direct slapen of wakker worden. */
    static void testSlaap(String id, RijkGuh npc, boolean slapen) {
        if (slapen) {
            // There is no bed, sinds is 0 and ligt is true, so the next night pass goes straight
            // to the in-bed branch at d.plek, and day wakes the NPC normally.
            SLAAP.put(id, new Slaap(null, 0, true));
            SLAPEND.add(npc.getUUID());
        } else {
            SLAAP.remove(id);
            SLAPEND.remove(npc.getUUID());
        }
    }

    /**
     * This counts every NPC with sleep state, including those still walking to bed.
     */
    static int aantalSlapend() { return SLAAP.size(); }
    static int aantalBellen() { return BELLEN.size(); }

    @Nullable
    static Bedden.Bed bedVan(String npcId) {
        Slaap s = SLAAP.get(npcId);
        return s != null ? s.bed() : null;
    }

    /** Iedereen meteen wekken. */
    static void allesWakker(ServerLevel level) {
        // The keys are copied first because wakker removes entries from SLAAP while this loop
        // runs.
        for (String id : List.copyOf(SLAAP.keySet())) {
            NpcDef d = Npcs.van(id);
            if (d != null) wakker(level, d, Npcs.levend(level, id));
        }
    }

    static void wis() {
        SLAAP.clear();
        BORD.clear();
        BELLEN.clear();
        SLAPEND.clear();
        questNpcs = null;
    }
}
