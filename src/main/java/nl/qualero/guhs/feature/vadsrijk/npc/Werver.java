package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.wereld.PortaalBlok;
import nl.qualero.guhs.feature.vadsrijk.wereld.VasteTempel;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De werver: de NPC bij de portaaltempel. Wie nog niet met hem gepraat heeft, mag het portaal
 * in een portaaltempel niet door.
 */
public final class Werver {

    public static final String ID = "werver";
    public static final String GESPROKEN = "vr_npc_werver_gesproken";
    public static final ResourceKey<Structure> TEMPEL = ResourceKey.create(
            net.minecraft.core.registries.Registries.STRUCTURE,
            nl.qualero.guhs.Guhs.id("vr_w_portaaltempel"));
    static final String ACTIE = "werver_klaar";
    public static final String TIP = "vadsrijk.npc.tip.weergave";

    /**
     * Each entry is the speaker of the next conversation line, in order.
     */
    static final List<String> GESPREK = List.of("npc", "jij", "npc",
            "npc", "npc", "npc", "jij", "npc", "npc", "jij", "npc");

    /** Staanplek en kijkrichting van de werver, en het portaal waarbij die hoort. */
    record Plek(BlockPos stand, float yaw, BlockPos portaal) {}

    private Werver() {
    }

    /** Koppelt de klik op de werver en de slotactie van zijn gesprek aan de questmotor. */
    static void init() {
        QuestMotor.KLIK_VOOR.add((p, npc) -> {
            if (!ID.equals(npc.npcId())) return false;
            praat(p, npc); return true;
        });
        // The closing action of the first conversation sets the flag. Its extra argument is
        // ignored.
        QuestMotor.ACTIES.put(ACTIE, (p, rest) -> gesproken(p, true));
    }

    // ------------------------------------------------------------------- vlaggen

    public static boolean gesproken(ServerPlayer p) {
        SpelerData d = Spelers.data(p);
        // Any of the three flags counts as having talked. Clearing GESPROKEN alone does not lock
        // the portal again once a player has woken it or been inside.
        return d.gezien.contains(GESPROKEN)             // gepraat
                || d.gezien.contains("vr_w_portaal_ontwaakt")   // portaal al ontwaakt
                || d.gezien.contains("vr_w_binnen_geweest");    // al binnen geweest
    }

    static void gesproken(ServerPlayer p, boolean ja) {
        if (ja) Spelers.data(p).gezien.add(GESPROKEN);
        else Spelers.data(p).gezien.remove(GESPROKEN);
    }

    // ---------------------------------------------------------------- de hek-poort

    /**
     * Mag je door dit portaal? Ja als je al met de werver gepraat hebt, of als het portaal
     * wakker is en niet in een portaaltempel staat.
     *
     * @param wakker of 't portaal al wakker is
     */
    public static boolean magDoor(ServerPlayer p, net.minecraft.server.level.ServerLevel sl,
            BlockPos pos, boolean wakker) {
        if (gesproken(p)) return true;     // had 'm al
        // Outside a temple, an awake portal is enough. Inside a temple, only having talked lets
        // you through.
        if (wakker && !inTempel(sl, pos)) return true;
        return false;
    }

    /** Weiger: eerst met de werver praten. Paars, in je beeld, en de werver in de buurt zwaait. */
    public static void weiger(ServerPlayer p) {
        p.sendOverlayMessage(Component.translatable("vadsrijk.npc.werver.eerst_praten")
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        if (p.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            RijkGuh g = dichtsbij(sl, p.blockPosition(), 64);
            if (g != null) {
                g.emotes.start(nl.qualero.guhs.feature.emotes.Emote.ZWAAIEN, false,
                        nl.qualero.guhs.feature.emotes.GuhEmotes.Source.SELF);
            }
        }
    }

    /** Ben je in een portaaltempel? De vaste tempel telt ook mee. */
    static boolean inTempel(net.minecraft.server.level.ServerLevel sl, BlockPos pos) {
        if (VasteTempel.in(sl, pos)) return true;
        Structure s = structuur(sl);
        return s != null && sl.structureManager().getStructureWithPieceAt(pos, s).isValid();
    }

    @Nullable
    private static Structure structuur(net.minecraft.server.level.ServerLevel sl) {
        return sl.registryAccess().lookupOrThrow(
                net.minecraft.core.registries.Registries.STRUCTURE).getValue(TEMPEL);
    }

    // -------------------------------------------------------------------- praten

    /**
     * Praten. De eerste keer het hele gesprek, dat eindigt met de actie die onthoudt dat je
     * gesproken hebt; daarna alleen een korte regel.
     */
    static void praat(ServerPlayer p, RijkGuh npc) {
        String id = npc.npcId();
        // This checks only the GESPROKEN flag, not gesproken(p). A player let through by one of
        // the other flags still gets the full conversation.
        if (Spelers.data(p).gezien.contains(GESPROKEN)) {
            QuestMotor.open(p, npc, List.of(new Praat.Regel(npc, "", "vadsrijk.npc.werver.weer")),
                    new QuestMotor.Gesprek(id, npc.getId(), "", "", ""));
            return;
        }
        QuestMotor.open(p, npc, QuestMotor.regels(p, npc, GESPREK, "vadsrijk.npc.werver.gesprek."),
                new QuestMotor.Gesprek(id, npc.getId(), "", "", ACTIE));
    }

    // ------------------------------------------------------- de tempel-houder-motor

    // Per tempel (sleutel: hoekpunt van de doos): de gevonden plek, en de UUID van de levende werver.
    private static final Map<Long, Optional<Plek>> TEMPELS = new HashMap<>();
    private static final Map<Long, java.util.UUID> LEVEND = new HashMap<>();

    /** Eens per 40 ticks: houd de werver bij in tempels bij spelers buiten het Vadsrijk. */
    static void tick(MinecraftServer server) {
        // The tick work runs once every 40 ticks, on the ticks whose count modulo 40 is 23.
        if (server.getTickCount() % 40 != 23) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator() || Vadsrijk.in(p)) continue;
            if (!(p.level() instanceof net.minecraft.server.level.ServerLevel sl)) continue;
            BlockPos b = p.blockPosition();
            net.minecraft.world.level.levelgen.structure.BoundingBox vast = VasteTempel.doos(sl);
            // The fixed temple is handled whenever the player is within 48 blocks of its box.
            if (vast != null && vast.inflatedBy(48).isInside(b)) {
                houdBij(sl, vast);
            }
            Structure s = structuur(sl);
            if (s == null) return;
            // The player position and four points 40 blocks away on X and Z are probed. Only the
            // first valid structure start found per player is kept up.
            for (BlockPos q : new BlockPos[]{b, b.offset(40, 0, 0), b.offset(-40, 0, 0),
                    b.offset(0, 0, 40), b.offset(0, 0, -40)}) {
                if (!sl.isLoaded(q)) continue;
                var start = sl.structureManager().getStructureAt(q, s);
                if (start != null && start.isValid()) {
                    houdBij(sl, start.getBoundingBox());
                    break;
                }
            }
        }
    }

    /** Eén tempel bijhouden: onthouden waar 't portaal stond, en de werver neerzetten als hij er niet is. */
    static void houdBij(net.minecraft.server.level.ServerLevel sl,
            net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        // The min corner of the box, packed into a long, is the key for both maps. vergeet must
        // derive it the same way.
        long key = BlockPos.asLong(box.minX(), box.minY(), box.minZ());
        // Leeft 'm al? Dan is 't goed.
        RijkGuh g = levend(sl, LEVEND.get(key));
        if (g != null) return;
        // Plek nog onbekend? Zoeken — maar "geen portaal" pas onthouden als alles geladen is
        Optional<Plek> plek = TEMPELS.get(key);
        if (plek == null) {
            plek = Optional.ofNullable(zoekPortaal(sl, box));
            // An empty search is remembered only once every chunk of the box is loaded. Otherwise
            // a portal in a still-unloaded chunk would be cached as absent for good.
            if (plek.isEmpty() && !geladen(sl, box)) return;   // nog niet alles geladen
            TEMPELS.put(key, plek);
        }
        if (plek.isPresent()) {
            g = zet(sl, plek.get());
            if (g != null) LEVEND.put(key, g.getUUID());
        }
    }

    /** De levende RijkGuh met dit UUID — of null. */
    @Nullable
    private static RijkGuh levend(net.minecraft.server.level.ServerLevel sl, @Nullable java.util.UUID u) {
        return u != null && sl.getEntity(u) instanceof RijkGuh g && g.isAlive() ? g : null;
    }

    /** De dichtstbijzijnde levende werver binnen afstand r — of null. */
    @Nullable
    private static RijkGuh dichtsbij(net.minecraft.server.level.ServerLevel sl, BlockPos pos, double r) {
        RijkGuh best = null;
        // Distances are compared squared, so only wervers strictly closer than r count.
        double bestAfstand = r * r;
        for (java.util.UUID u : LEVEND.values()) {
            RijkGuh g = levend(sl, u);
            if (g == null) continue;
            double afstand = g.distanceToSqr(pos.getX(), pos.getY(), pos.getZ());
            if (afstand < bestAfstand) { best = g; bestAfstand = afstand; }
        }
        return best;
    }

    /** Zijn de chunks van deze doos allemáál geladen? Anders weten we 't simpelweg niet. */
    private static boolean geladen(net.minecraft.server.level.ServerLevel sl,
            net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        // Stepping by 16 visits each chunk column once. The +15 and the clamp to maxX/maxZ make
        // sure the chunk holding the far edge is checked too. For example, minX 0 and maxX 20
        // checks x = 0, 16 and 20.
        for (int x = box.minX(); x <= box.maxX() + 15; x += 16) {
            for (int z = box.minZ(); z <= box.maxZ() + 15; z += 16) {
                if (!sl.isLoaded(new BlockPos(Math.min(x, box.maxX()), box.minY(), Math.min(z, box.maxZ()))))
                    return false;
            }
        }
        return true;
    }

    /**
     * Het portaal in deze doos: het midden van alle geladen portaalblokken, op de laagste hoogte.
     * Null als er geen staat.
     */
    @Nullable
    static Plek zoekPortaal(net.minecraft.server.level.ServerLevel sl,
            net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        int n = 0;
        long sx = 0, sz = 0;
        int minY = Integer.MAX_VALUE;
        Direction.Axis as = Direction.Axis.X;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    m.set(x, y, z);
                    if (!sl.isLoaded(m)) continue;
                    BlockState s = sl.getBlockState(m);
                    if (!(s.getBlock() instanceof PortaalBlok)) continue;
                    n++; sx += x; sz += z;
                    minY = Math.min(minY, y);
                    as = s.getValue(PortaalBlok.AXIS);
                }
            }
        }
        if (n == 0) return null;
        // The portal is placed at the rounded mean X and Z of its blocks, at the lowest Y. For
        // example, blocks at x=10 and x=11 give 21/2 = 10.5, which rounds to 11.
        return plek(new BlockPos((int) Math.round((double) sx / n), minY,
                (int) Math.round((double) sz / n)), as, box.getCenter());
    }

    /**
     * Waar staat de werver? Vier blokken voor het portaal aan de kant van het midden van de
     * tempel en drie opzij, met het portaal in de rug.
     */
    static Plek plek(BlockPos portaal, Direction.Axis as, BlockPos midden) {
        // de normaal van het portaalvlak, gedraaid naar het midden van de tempel
        int nx = as == Direction.Axis.X ? 0 : 1;
        int nz = as == Direction.Axis.X ? 1 : 0;
        // The sign points the normal toward the temple middle. A middle exactly in the portal
        // plane counts as the positive side.
        int teken = (midden.getX() - portaal.getX()) * nx
                + (midden.getZ() - portaal.getZ()) * nz >= 0 ? 1 : -1;
        nx *= teken; nz *= teken;
        // Axis X portal at the origin with the middle at +Z: the normal is (0,1) and the stand is
        // (3,0,4). Axis Z with the middle at +X: the normal is (1,0) and the stand is (4,0,3).
        BlockPos stand = portaal.offset(nx * 4 + nz * 3, 0, nz * 4 + nx * 3);
        // Axis X with the middle at +Z gives atan2(0,1) = 0°, facing +Z. Axis Z with the middle at
        // +X gives -90°, facing +X. Either way the werver faces away from the portal.
        float yaw = (float) Math.toDegrees(Math.atan2(-nx, nz));
        return new Plek(stand, yaw, portaal);
    }

    // ---------------------------------------------------------------- de spawn

    /** Zet een werver op de plek van de speler, met het gezicht naar hem toe. */
    static RijkGuh zetHier(ServerPlayer p) {
        net.minecraft.server.level.ServerLevel sl = p.level();
        RijkGuh g = zet(sl, new Plek(p.blockPosition(), p.getYRot() + 180F, p.blockPosition()));
        // This is keyed by the player position, not a temple corner, so it is only forgotten
        // through wis.
        if (g != null) LEVEND.put(p.blockPosition().asLong(), g.getUUID());
        return g;
    }

    @Nullable
    public static RijkGuh zet(net.minecraft.server.level.ServerLevel sl, Plek plek) {
        BlockPos s = Npcs.staanPlek(sl, plek.stand());
        NpcDef d = def(s, plek.yaw());
        RijkGuh g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
        if (g == null) return null;
        // The +0.5 centres the werver on the block.
        g.snapTo(s.getX() + 0.5, s.getY(), s.getZ() + 0.5, d.yaw(), 0);
        g.setYHeadRot(d.yaw());
        g.setYBodyRot(d.yaw());
        g.stelIn(d);
        sl.addFreshEntity(g);
        return g;
    }

    /** Een sneeuwguh in ridderhelm, ridderharnas en koninklijke cape, die blijft staan. */
    static NpcDef def(BlockPos plek, float yaw) {
        return new NpcDef(ID, plek, yaw, nl.qualero.guhs.entity.GuhVariant.SNOW,
                java.util.List.of(nl.qualero.guhs.entity.GuhClothes.KNIGHT_HELMET,
                        nl.qualero.guhs.entity.GuhClothes.KNIGHT_ARMOUR,
                        nl.qualero.guhs.entity.GuhClothes.ROYAL_CAPE),
                NpcDef.Gedrag.STAAN, null, 1.05f);
    }

    /** Tempel vergeten: de onthouden plek en de levende werver van deze doos. */
    public static void vergeet(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        long key = BlockPos.asLong(box.minX(), box.minY(), box.minZ());
        TEMPELS.remove(key);
        LEVEND.remove(key);
    }

    /** Alles vergeten. */
    static void wis() {
        TEMPELS.clear();
        LEVEND.clear();
    }
}
