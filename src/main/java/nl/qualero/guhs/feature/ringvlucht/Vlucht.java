package nl.qualero.guhs.feature.ringvlucht;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.feature.ring.Ring;
import nl.qualero.guhs.feature.ring.Sam;
import nl.qualero.guhs.feature.ringh1.Gouw;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.feature.wereld.Kopieen;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModSounds;

public final class Vlucht {
    public static final String KOPIE = "guhs_ringvlucht_kopie_";
    private static final String GOUW_PLEK = "guhs_ringh1_thuis";
    private static final String GOUW_DIM = "guhs_ringh1_thuis_dim";
    /** Zo lang (in ticks) telt een speler na de landing als nét geland. */
    public static final int GELAND_TICKS = 200;
    /** Zóver mag je maximaal bij de RookGuh staan om hem aan te klikken. */
    public static final double REIK = 8.0;
    /** Zó ver van een ingang (manhattan) tel je nog «op die plek» ten opzichte van je vorige halte. */
    private static final int NAAST = 32;
    /** Straal in blokken waarbinnen we naar verspreide structuren zoeken. */
    private static final int ZOEK_STRAAL = 1200;
    /** Hoeveel kandidaat-chunks we hoogstens bekijken per zoektocht. */
    private static final int ZOEK_MAX = 64;

    /** Vaste wereld voor tests; zolang die gezet is worden er geen chunks warm gehouden. */
    @Nullable
    public static net.minecraft.server.level.ServerLevel testLevel;
    /**
     * Destinations keyed by halte id, used before any search.
     */
    public static final Map<String, Doelplek> TEST_DOEL = new ConcurrentHashMap<>();

    /**
     * Waar je naartoe kunt: de wereld, de ingangen met hun uit-richting, de doos van de structuur
     * en de afstand waarbinnen geland mag worden.
     */
    public record Doelplek(ServerLevel level, List<Landing.Ingang> ingangen, @Nullable BoundingBox doos, int afstand) {
        /** Zet een plan om naar de wereld: de uit-richting van elke ingang draait mee met de structuur. */
        public static Doelplek vanHoek(ServerLevel level, Haltes.Halte h, BlockPos hoek, Rotation draai, BlockPos grootte) {
            List<Landing.Ingang> ingangen = new ArrayList<>();
            for (Haltes.Ingang i : h.ingangen()) {
                // Each entrance is rotated around the template origin and then shifted to the
                // structure corner.
                BlockPos plek = hoek.offset(StructureTemplate.transform(
                        i.plek(), Mirror.NONE, draai, BlockPos.ZERO));
                // The exit direction is rotated without an offset and has no vertical part.
                BlockPos uit = StructureTemplate.transform(new BlockPos(i.dx(), 0, i.dz()), Mirror.NONE, draai, BlockPos.ZERO);
                ingangen.add(new Landing.Ingang(plek, uit.getX(), uit.getZ()));
            }
            // The far corner is size minus one, rotated: a 10 by 5 by 8 template gives hoek + (9,
            // 4, 7) unrotated and hoek + (-7, 4, 9) with CLOCKWISE_90; fromCorners orders the
            // corners into min and max.
            BlockPos ver = hoek.offset(StructureTemplate.transform(
                    grootte.offset(-1, -1, -1), Mirror.NONE, draai, BlockPos.ZERO));
            return new Doelplek(level, List.copyOf(ingangen), BoundingBox.fromCorners(hoek, ver), h.afstand());
        }
    }

    private record Reis(Component naam, Doelplek doel) {}

    /**
     * A player with an entry here is in flight; the entry lasts from the start of the cutscene
     * until landing.
     */
    private static final Map<UUID, Reis> REIZEN = new ConcurrentHashMap<>();
    /** Spelers die nét geland zijn, met de tick waarop. */
    private static final Map<UUID, Integer> GELAND = new ConcurrentHashMap<>();

    /* ---------- het menu ---------- */

    /** Plekken die nu open staan voor deze speler, met de volgende halte vooraan. */
    public static List<Haltes.Halte> bestemmingen(ServerPlayer p, @Nullable Haltes.Halte hier) {
        List<Haltes.Halte> uit = new ArrayList<>();
        Haltes.Halte volgende = volgende(p);
        for (Haltes.Halte h : Haltes.ALLE) {
            if (!Haltes.bereikt(p, h) || naast(hier, h)) {
                continue;
            }
            if (h == volgende) {
                // Only one halte can be the next one, because volgende returns the first match.
                uit.add(0, h);
            } else {
                uit.add(h);
            }
        }
        return uit;
    }

    /** De halte van het huidige hoofdstuk, of {@code null} buiten hoofdstuk 1 tot en met 6. */
    @Nullable
    public static Haltes.Halte volgende(ServerPlayer p) {
        int n = Ring.hoofdstuk(p);
        if (n < 1 || n > 6) {
            return null;
        }
        for (Haltes.Halte h : Haltes.ALLE) {
            // The first halte of this chapter in Haltes.ALLE order, except "aanleg".
            if (h.hoofdstuk() == n && !h.id().equals("aanleg")) {
                return h;
            }
        }
        return null;
    }

    /** Ligt halte {@code h} zo dicht bij {@code hier} dat erheen vliegen geen zin heeft? */
    static boolean naast(@Nullable Haltes.Halte hier, Haltes.Halte h) {
        if (hier == null) {
            return false;
        }
        // Without a RookGuh position only the same halte counts as nearby.
        if (hier.rookguh() == null) {
            return hier == h;
        }
        if (!hier.structuur().equals(h.structuur())) {
            return false;
        }
        for (Haltes.Ingang i : h.ingangen()) {
            // Any entrance of h within 32 blocks (Manhattan) of this RookGuh makes h nearby.
            if (i.plek().distManhattan(hier.rookguh()) < NAAST) {
                return true;
            }
        }
        // A halte without entrances is only nearby itself.
        return h.ingangen().isEmpty() && hier == h;
    }

    /* ---------- ophalen en wegvliegen ---------- */

    /** Klik op de RookGuh: opent het menu als de halte klaar is of de speler de sluiers passeert. */
    public static void klik(ServerPlayer p, VluchtRookguhEntity rookguh) {
        Haltes.Halte hier = rookguh.halte();
        // Without a halte, or when the stop is not ready and the player cannot pass the veils, the
        // click does nothing.
        if (hier == null || (!Haltes.klaar(p, hier) && !Sluiers.passeert(p))) {
            return;
        }
        String nee = waaromNiet(p);
        if (nee != null) {
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(nee)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        CompoundTag data = menu(p, hier, false);
        if (!RookPlatform.heeftKeuze(data)) {
            GuhQuests.say(p, rookguh, "quest.guhs.ringvlucht.niks");
            return;
        }
        rookguh.playSound(ModSounds.GUH_HAPPY.get(), 0.8F, rookguh.getVoicePitch());
        ModNetworking.sendTo(p, new VluchtPayloads.Open(rookguh.getId(), data));
    }

    /** Alle haltes die het menu aanbiedt, plus de extra platformkeuzes. */
    static CompoundTag menu(ServerPlayer p, @Nullable Haltes.Halte hier, boolean vanafPlatform) {
        List<Haltes.Halte> lijst = bestemmingen(p, hier);
        Haltes.Halte volgende = volgende(p);
        CompoundTag data = new CompoundTag();
        ListTag haltes = new ListTag();
        for (Haltes.Halte h : lijst) {
            CompoundTag t = new CompoundTag();
            t.putString("Id", h.id());
            t.putString("Naam", h.naamKey());
            /* De wereld van de halte, als vertaalsleutel. */
            t.putString("Wereld", h.dimensie() == BarbecuetherFeature.BARBECUETHER
                    ? "gui.guhs.ringvlucht.wereld.barbecuether"
                    : "gui.guhs.ringvlucht.wereld.guhmensie");
            t.putBoolean("Volgende", h == volgende);
            haltes.add(t);
        }
        RookPlatform.extra(p, haltes, vanafPlatform);
        data.put("Haltes", haltes);
        return data;
    }

    /** Waarom je nu niet mag vliegen, als een sleutel — of {@code null} als het mag. */
    @Nullable
    static String waaromNiet(ServerPlayer p) {
        if (Minigames.playing(p) != null) {
            return "quest.guhs.ringvlucht.spel";
        } else if (!Duwtje.mag(p) || Cutscenes.bezig(p) || REIZEN.containsKey(p.getUUID())) {
            return "quest.guhs.ringvlucht.bezig";
        }
        return null;
    }

    /**
     * Een bestemming is gekozen in het menu van {@code rookguh}: controleer alles en start de vlucht.
     */
    public static boolean kies(ServerPlayer p, VluchtRookguhEntity rookguh, String halteId) {
        Haltes.Halte hier = rookguh.halte();
        // From "#guhrio" the menu works without a halte check, and destinations are listed without
        // filtering out nearby stops.
        boolean kasteel = "#guhrio".equals(rookguh.halteId());
        // Checked again on choosing, so a menu left open cannot be used once the RookGuh is dead,
        // in another level or more than 8 blocks away.
        if (!rookguh.isAlive() || rookguh.level() != p.level() || rookguh.distanceTo(p) > REIK) {
            return false;
        }
        if (!kasteel && (hier == null || (!Haltes.klaar(p, hier) && !Sluiers.passeert(p)))) {
            return false;
        }
        if (RookPlatform.isExtra(halteId)) {
            /* Vanuit het kasteel vlieg je niet naar het kasteel zelf. */
            if (kasteel && "#guhrio".equals(halteId)) {
                return false;
            }
            return RookPlatform.vlieg(p, halteId, rookguh, false);
        }
        Haltes.Halte naar = Haltes.van(halteId);
        // Only a halte the menu would currently offer may be chosen.
        if (naar == null || !bestemmingen(p, kasteel ? null : hier).contains(naar)) {
            return false;
        }
        return vlieg(p, naar, rookguh);
    }

    /** Vlieg naar een vaste halte. {@code spreker} zegt de meldingen; zonder spreker komen ze in de chat. */
    public static boolean vlieg(ServerPlayer p, Haltes.Halte naar, @Nullable Entity spreker) {
        String nee = waaromNiet(p);
        if (nee != null) {
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(nee)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return false;
        }
        return vliegNaar(p, net.minecraft.network.chat.Component.translatable(naar.naamKey()),
                doelplek(p, naar), spreker);
    }

    /**
     * De vlucht zelf: controleert doel en grens, speelt de cutscene en landt daarna via {@link #land}.
     */
    static boolean vliegNaar(ServerPlayer p, net.minecraft.network.chat.Component naam, @Nullable Doelplek doel,
                             @Nullable Entity spreker) {
        String nee = waaromNiet(p);
        if (nee != null) {
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(nee)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return false;
        }
        if (doel == null) {
            zeg(p, spreker, "quest.guhs.ringvlucht.weg_kwijt");
            return false;
        }
        // Only entering BARBECUETHER from another dimension is blocked, until Ring.magDoorPortaal
        // allows it.
        if (grensDicht(p, p.level().dimension(), doel.level().dimension())) {
            zeg(p, spreker, "quest.guhs.ringvlucht.portaal");
            return false;
        }
        // Tickets are placed before the cutscene, so the destination chunks can load while it
        // plays.
        warm(doel);
        Cutscene scene = samMee(p) ? VluchtScenes.MET_SAM : VluchtScenes.ZONDER_SAM;
        BlockPos anker = p.blockPosition();
        REIZEN.put(p.getUUID(), new Reis(naam, doel));
        // The trip is recorded before the cutscene starts, so waaromNiet refuses a second flight
        // while this one plays and land can find it; if the cutscene does not start it is dropped
        // again.
        if (!Cutscenes.speel(p, scene, anker, VluchtScenes.openste(p.level(), anker), Vlucht::land)) {
            REIZEN.remove(p.getUUID());
            return false;
        }
        // Keeps Sam waiting for as long as the player counts as just landed.
        Sam.wacht(p, GELAND_TICKS);
        return true;
    }

    /** Is de grens van {@code van} naar {@code naar} voor {@code p} nog dicht? */
    public static boolean grensDicht(ServerPlayer p, ResourceKey<Level> van, ResourceKey<Level> naar) {
        return naar == BarbecuetherFeature.BARBECUETHER && van != BarbecuetherFeature.BARBECUETHER
                && !Ring.magDoorPortaal(p);
    }

    /** Een spreker zegt het, anders komt het als systeembericht. */
    private static void zeg(ServerPlayer p, @Nullable Entity spreker, String key) {
        if (spreker != null) {
            GuhQuests.say(p, spreker, key);
        } else {
            p.sendSystemMessage(Component.translatable(key).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Vliegt er een Sam mee? De meelopende Sam, of een eigen getemde Sam-guh in de buurt. */
    static boolean samMee(ServerPlayer p) {
        return Sam.looptMee(p) || eigenSam(p) != null;
    }

    /** Een eigen getemde Sam-guh binnen 16 blokken die niet zit en niet rijdt, of {@code null}. */
    @Nullable
    static GuhEntity eigenSam(ServerPlayer p) {
        // The first matching Sam within 16 blocks of the player's block position; sitting or
        // riding Sams are left behind.
        for (GuhEntity g : p.level().getEntitiesOfClass(GuhEntity.class, new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(16), g ->
                g.isAlive() && g.getVariant() == GuhVariant.SAM_GUH && g.isTame()
                        && g.isOwnedBy(p) && !g.isOrderedToSit() && !g.isPassenger())) {
            return g;
        }
        return null;
    }

    /* ---------- landen ---------- */

    /** Na de cutscene: zoek een landingsplek bij een ingang en zet de speler daar neer. */
    static void land(ServerPlayer p) {
        // Removing first means land acts at most once per trip; after vergeet or a second call
        // there is nothing to land.
        Reis reis = REIZEN.remove(p.getUUID());
        if (reis == null) {
            return;
        }
        Doelplek doel = reis.doel();
        ServerLevel level = doel.level();
        BlockPos plek = Landing.zoek(level, doel.ingangen(), doel.afstand(), doel.doos(),
                c -> magLanden(p, level, c));
        if (plek == null) {
            // The trip is already gone, so the player stays where the cutscene left them.
            p.sendSystemMessage(Component.translatable("quest.guhs.ringvlucht.niet_landen").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            return;
        }
        /* Kijk naar de eerste ingang als je daar niet precies op geland bent. */
        Landing.Ingang ingang = doel.ingangen().isEmpty() ? null : doel.ingangen().get(0);
        float yaw = p.getYRot();
        if (ingang != null && !ingang.plek().equals(plek)) {
            double dx = ingang.plek().getX() - plek.getX(), dz = ingang.plek().getZ() - plek.getZ();
            // Turns the offset into a Minecraft yaw, where 0 faces +Z: an entrance one block
            // toward +Z gives atan2(1, 0) = 90 degrees, minus 90 is 0.
            yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        }
        // Sam and the starting dimension are read before the teleport, because afterwards the
        // player's level and position already belong to the destination.
        GuhEntity sam = eigenSam(p);
        ResourceKey<Level> van = p.level().dimension();
        // The player is dismounted before Duwtje.terug moves them.
        if (p.isPassenger()) {
            p.stopRiding();
        }
        Vec3 daar = Vec3.atBottomCenterOf(plek);
        Duwtje.terug(p, level.dimension(), daar, yaw);
        GELAND.put(p.getUUID(), tick(p));
        p.fallDistance = 0.0;
        p.clearFire();
        if (sam != null) {
            sam.fallDistance = 0.0;
            // The 0.8 offset on x and z puts Sam beside the player rather than in the same spot.
            sam.teleportTo(level, daar.x + 0.8, daar.y, daar.z + 0.8, java.util.Set.of(), yaw, 0.0F, false);
        }
        if (Sam.looptMee(p)) {
            Sam.kom(p);
        }
        if (Ring.opReis(p)) {
            Ring.rustpunt(p, daar, yaw);
        }
        GuhAdvancements.grant(p, "ringvlucht_gevlogen");
        if (van != level.dimension()) {
            GuhAdvancements.grant(p, "ringvlucht_grens");
        }
        p.sendSystemMessage(Component.translatable("quest.guhs.ringvlucht.geland", reis.naam()).withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    /** Mag er op {@code c} geland worden? Buiten een sluierzone altijd, daarbinnen alleen als die open is. */
    static boolean magLanden(ServerPlayer p, ServerLevel level, BlockPos c) {
        Sluiers.Zone zone = Sluiers.zone(level, c);
        // Landing inside an open zone, or for a player who passes the veils, is allowed.
        return zone == null || Sluiers.open(p, zone.structuur()) || Sluiers.passeert(p);
    }

    /** Is de speler minder dan {@link #GELAND_TICKS} ticks geleden geland? */
    public static boolean netGeland(ServerPlayer p) {
        Integer t = GELAND.get(p.getUUID());
        if (t == null) {
            return false;
        }
        int sinds = tick(p) - t;
        // A negative difference, for instance when tick returns 0 without a server, counts as
        // expired just like one of 200 ticks or more, and the entry is cleared.
        if (sinds < 0 || sinds >= GELAND_TICKS) {
            GELAND.remove(p.getUUID());
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when the level has no server.
     */
    private static int tick(ServerPlayer p) {
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        return server == null ? 0 : server.getTickCount();
    }

    public static boolean onderweg(ServerPlayer p) {
        return REIZEN.containsKey(p.getUUID());
    }

    /** Vergeet lopende reis en landingstijd van deze speler. */
    static void vergeet(UUID speler) {
        REIZEN.remove(speler);
        GELAND.remove(speler);
    }

    /** Houd de chunks rond de ingangen geladen voor de landing. */
    static void warm(Doelplek doel) {
        // Under a test level no tickets are added.
        if (testLevel != null) {
            return;
        }
        for (Landing.Ingang i : doel.ingangen()) {
            // Each entrance chunk gets a ticket with radius 2.
            doel.level().getChunkSource().addTicketWithRadius(RingVluchtFeature.TICKET.get(), ChunkPos.containing(i.plek()), 2);
        }
    }

    @Nullable
    static ServerLevel level(net.minecraft.server.MinecraftServer server, ResourceKey<Level> dim) {
        // A test level replaces every dimension.
        return testLevel != null ? testLevel : server.getLevel(dim);
    }

    /* ---------- doelen zoeken ---------- */

    /**
     * Het doel voor een halte: de onthouden of dichtstbijzijnde kopie van de structuur, zie {@link Kopieen}.
     */
    @Nullable
    public static Doelplek doelplek(ServerPlayer p, Haltes.Halte h) {
        // A test destination for this halte id wins over everything else.
        Doelplek test = TEST_DOEL.get(h.id());
        if (test != null) {
            return test;
        }
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        ServerLevel level = server == null ? null : level(server, h.dimensie());
        if (level == null) {
            return null;
        }
        /* De Gouw landt bij het kamp van Guhdalf. */
        if (h.id().equals("gouw")) {
            return gouw(p, level, h);
        }
        StructureStart start = kopie(p, level, h.structuur());
        return start == null ? null : vanStart(level, h, start);
    }

    /** Zet een gevonden structuur om in een doelplek. */
    @Nullable
    static Doelplek vanStart(ServerLevel level, Haltes.Halte h, StructureStart start) {
        Rotation draai = Kopieen.draai(start, null);
        List<Landing.Ingang> ingangen = new ArrayList<>();
        for (Haltes.Ingang i : h.ingangen()) {
            BlockPos plek = Kopieen.wereld(start, null, i.plek());
            // If any entrance cannot be placed in the world, the whole destination is dropped.
            if (plek == null) {
                return null;
            }
            BlockPos uit = StructureTemplate.transform(new BlockPos(i.dx(), 0, i.dz()), Mirror.NONE, draai, BlockPos.ZERO);
            ingangen.add(new Landing.Ingang(plek, uit.getX(), uit.getZ()));
        }
        /* De doos van de héle structuur, over alle stukken. */
        java.util.Optional<BoundingBox> doos = BoundingBox.encapsulatingBoxes(
                start.getPieces().stream().map(net.minecraft.world.level.levelgen.structure.StructurePiece::getBoundingBox).toList());
        // Without pieces there is no box, and the destination carries null.
        return new Doelplek(level, List.copyOf(ingangen), doos.orElse(null), h.afstand());
    }

    /** De Gouw: het kamp staat waar Guhdalf is opgeslagen, of op zijn vaste plek in de structuur. */
    @Nullable
    static Doelplek gouw(ServerPlayer p, ServerLevel level, Haltes.Halte h) {
        CompoundTag saved = GuhQuests.saved(p);
        BlockPos guhdalf = null;
        /* De opgeslagen plek geldt alleen in de dimensie waar hij bewaard is. */
        if (saved.contains(GOUW_PLEK) && level.dimension().identifier().toString().equals(
                saved.getStringOr(GOUW_DIM, ""))) {
            guhdalf = BlockPos.of(saved.getLongOr(GOUW_PLEK, 0L));
        }
        if (guhdalf == null) {
            StructureStart start = kopie(p, level, "knabbelgouw");
            guhdalf = start == null ? null : Kopieen.wereld(start, null, Gouw.GOUW_KAMP.offset(Gouw.GUHDALF));
        }
        // Positions at or below the world's minimum height are rejected as unusable.
        if (guhdalf == null || guhdalf.getY() <= level.getMinY()) {
            return null;
        }
        // The area around Guhdalf is handled with Landing.laad before Gouw.kampBij inspects the
        // camp.
        Landing.laad(level,guhdalf,8);
        Gouw.Plek kamp = Gouw.kampBij(level, guhdalf);
        // The exit direction is +Z turned by the camp's rotation; with CLOCKWISE_90 it becomes -X.
        BlockPos uit = StructureTemplate.transform(new BlockPos(0, 0, 1), Mirror.NONE, kamp.draai(), BlockPos.ZERO);
        return new Doelplek(level, List.of(new Landing.Ingang(guhdalf, uit.getX(), uit.getZ())),
                kamp.doos(), h.afstand());
    }

    @Nullable
    static StructureStart kopie(ServerPlayer p, ServerLevel level, String structuur) {
        net.minecraft.world.level.levelgen.structure.Structure s = Kopieen.structuur(level, structuur);
        if (s == null) {
            return null;
        }
        String w = GuhQuests.saved(p).getStringOr(KOPIE + structuur, "");
        // Stored as "dimension|chunk". The last bar splits it, and a position above 0 requires a
        // non-empty dimension part; an empty or malformed value falls through to a fresh search.
        int streep = w.lastIndexOf('|');
        if (streep > 0 && w.substring(0, streep).equals(level.dimension().identifier().toString())) {
            try {
                // An unparsable chunk number is ignored and the structure is searched for again.
                long chunk = Long.parseLong(w.substring(streep + 1));
                /* De onthouden start geldt alleen als hij nog geldig is en stukken heeft. */
                StructureStart start = level.getChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk), ChunkStatus.STRUCTURE_STARTS).getStartForStructure(s);
                if (start != null && start.isValid() && !start.getPieces().isEmpty()) {
                    return start;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // The search starts at the player when the player is already in that level, otherwise at
        // the level's respawn position.
        BlockPos van = p.level() == level ? p.blockPosition() : level.getRespawnData().pos();
        StructureStart start = zoekStart(level, structuur, van);
        if (start != null) {
            onthoud(p, level, structuur, start);
        }
        return start;
    }

    /** Bewaart dimensie en chunk van deze kopie, zodat een volgende vlucht niet hoeft te zoeken. */
    static void onthoud(ServerPlayer p, ServerLevel level, String structuur, StructureStart start) {
        // Writes exactly the format kopie parses back: dimension id, a bar, then the packed chunk
        // position.
        GuhQuests.saved(p).putString(KOPIE + structuur, level.dimension().identifier() + "|"
                + start.getChunkPos().pack());
    }

    /**
     * Onthoudt in één keer de kopieën rond de speler van alle bereikte haltes in deze dimensie,
     * behalve de Gouw.
     */
    static void onthoudRond(ServerPlayer p) {
        ServerLevel level = p.level();
        /* Meerdere haltes kunnen dezelfde structuur gebruiken: elke structuur maar één keer. */
        Set<String> gedaan = new HashSet<>();
        for (Haltes.Halte h : Haltes.ALLE) {
            // Gouw is skipped before its structure is recorded; for any other structure only the
            // first halte using it is handled.
            if (h.id().equals("gouw") || !gedaan.add(h.structuur())) {
                continue;
            }
            // With a test level set, haltes of every dimension are remembered into that level.
            if (testLevel == null && h.dimensie() != level.dimension()) {
                continue;
            }
            if (!Haltes.bereikt(p, h)) {
                continue;
            }
            StructureStart start = Bezetting.start(level, h.structuur(), p.blockPosition());
            if (start != null) {
                onthoud(p, level, h.structuur(), start);
            }
        }
    }

    /**
     * Zoekt de dichtstbijzijnde geldige start van de structuur rond {@code van}: kandidaat-chunks
     * op afstand gesorteerd, hoogstens {@link #ZOEK_MAX} bekeken.
     */
    @Nullable
    static StructureStart zoekStart(ServerLevel level, String structuur, BlockPos van) {
        Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.level.levelgen.structure.Structure>> holder =
                level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                        .get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.STRUCTURE,
                                nl.qualero.guhs.Guhs.id(structuur)));
        if (holder.isEmpty()) {
            return null;
        }
        net.minecraft.world.level.chunk.ChunkGeneratorStructureState state =
                level.getChunkSource().getGeneratorState();
        List<Object[]> kandidaten = new ArrayList<>(); /* afstand², chunk, placement */
        // An arithmetic shift floors, so block -1 becomes chunk -1, matching the chunk grid.
        int px = van.getX() >> 4, pz = van.getZ() >> 4;
        for (net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement
                : state.getPlacementsForStructure(holder.get())) {
            if (placement instanceof net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement rings) {
                /* Ringposities liggen vast: allemaal kandidaat. */
                List<ChunkPos> plekken = state.getRingPositionsFor(rings);
                if (plekken == null) {
                    continue;
                }
                for (ChunkPos c : plekken) {
                    // Squared distances are computed in long so large coordinates cannot overflow
                    // int; ring positions are not limited to the search radius.
                    kandidaten.add(new Object[]{(long) (c.x() - px) * (c.x() - px)
                            + (long) (c.z() - pz) * (c.z() - pz), c, placement});
                }
            } else if (placement instanceof net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement spread) {
                // Radius in chunks: 1200 / 16 = 75. One extra cell per side covers a partial cell,
                // so with spacing 32 that is 75 / 32 + 1 = 3 cells each way, a 7 by 7 grid of 49
                // potential chunks.
                int straal = ZOEK_STRAAL / 16;
                int cellen = straal / spread.spacing() + 1;
                // floorDiv keeps negative chunks in the right cell: chunk -1 with spacing 32 is
                // cell -1, not 0.
                int cx = Math.floorDiv(px, spread.spacing());
                int cz = Math.floorDiv(pz, spread.spacing());
                for (int dx = -cellen; dx <= cellen; dx++)
                    for (int dz = -cellen; dz <= cellen; dz++) {
                        ChunkPos c = spread.getPotentialStructureChunk(state.getLevelSeed(),
                                (cx + dx) * spread.spacing(), (cz + dz) * spread.spacing());
                        long d = (long) (c.x() - px) * (c.x() - px) + (long) (c.z() - pz) * (c.z() - pz);
                        if (d <= (long) straal * straal) {
                            kandidaten.add(new Object[]{d, c, placement});
                        }
                    }
            }
        }
        // Nearest first, so the first valid start found is also the closest one examined.
        kandidaten.sort(java.util.Comparator.comparingLong(o -> (Long) o[0]));
        int gevraagd = 0;
        for (Object[] k : kandidaten) {
            // The counter also counts candidates ruled out without loading, so at most 64 entries
            // of the sorted list are ever examined, however many are skipped.
            if (gevraagd++ >= ZOEK_MAX) {
                break;
            }
            ChunkPos c = (ChunkPos) k[1];
            net.minecraft.world.level.levelgen.structure.StructureCheckResult al =
                    level.structureManager().checkStructurePresence(c, holder.get().value(),
                            (net.minecraft.world.level.levelgen.structure.placement.StructurePlacement) k[2], false);
            // Only a definite "no start" skips the chunk; any other answer falls through to
            // loading it at STRUCTURE_STARTS.
            if (al == net.minecraft.world.level.levelgen.structure.StructureCheckResult.START_NOT_PRESENT) {
                continue; /* hier staat zeker geen start */
            }
            net.minecraft.world.level.chunk.ChunkAccess chunk = level.getChunk(c.x(), c.z(),
                    net.minecraft.world.level.chunk.status.ChunkStatus.STRUCTURE_STARTS);
            StructureStart start = level.structureManager().getStartForStructure(
                    net.minecraft.core.SectionPos.bottomOf(chunk), holder.get().value(), chunk);
            if (start != null && start.isValid() && !start.getPieces().isEmpty()) {
                return start;
            }
        }
        return null;
    }

    private Vlucht() {
    }
}
