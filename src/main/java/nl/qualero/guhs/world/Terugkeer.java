package nl.qualero.guhs.world;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.indeling.ZeeVulling;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.Ondergrond;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De terugkeer in het Vadsrijk: wie het verlaat, komt de volgende keer terug waar hij wegging.
 * Stond hij bij een portaal, dan komt hij ernaast uit, ervan afgekeerd. Is zijn zone nu dicht of
 * is er geen vloer meer, dan vangt De Haven hem op. In dungeons, scènes, de proeftuin en buiten de
 * eilandzee wordt geen plek onthouden.
 */
public final class Terugkeer {

    /** De bewaarsleutel van de onthouden plek (in de spelersvoortgang). */
    static final String SLEUTEL = "guhs_vr_terugkeer";

    /** Waar je uitkomt, kijkend naar {@code yaw}, en waarom ("terug", "zone_dicht", "ongeldig", "portaal"). */
    public record Doel(Vec3 pos, float yaw, String waarom) {}

    private Terugkeer() {}

    /** Zet de onthouden plek van de speler (null = niets onthouden). */
    public static void zet(ServerPlayer p, @Nullable BlockPos plek) {
        if (plek == null) GuhQuests.saved(p).remove(SLEUTEL);
        else GuhQuests.saved(p).putLong(SLEUTEL, plek.asLong());
    }

    @Nullable
    static BlockPos bewaard(ServerPlayer p) {
        return GuhQuests.saved(p).getLong(SLEUTEL).map(BlockPos::of).orElse(null);
    }

    /** Onthoudt de plek waar de speler nu het Vadsrijk verlaat, als die onthouden mag worden. */
    public static void onthoud(ServerPlayer p) {
        BlockPos k = uitgangVoor(p.getX(), p.getY(), p.getZ(), Cutscenes.bezig(p));
        if (k != null) zet(p, k);
    }

    /**
     * De plek die onthouden wordt als iemand hier weggaat: in een dungeon de buitenkant van de
     * hoofddeur, anders de plek zelf; null tijdens een scène, in de proeftuin of buiten de eilandzee.
     */
    @Nullable
    public static BlockPos uitgangVoor(double x, double y, double z, boolean inScene) {
        if (inScene) return null;
        BlockPos plek = BlockPos.containing(x, y, z);
        if (Ondergrond.proeftuin(plek)) return null;
        if (!ZeeVulling.inZee(plek.getX(), plek.getZ())) return null;
        Dungeon dg = dungeonOp(x, y, z);
        if (dg != null) {
            DungeonDeurData.Deur deur = DungeonDeur.hoofd(dg.id());
            return deur == null ? null : deur.voor();
        }
        return plek;
    }

    /** De dungeon waar deze plek in ligt, of null. */
    @Nullable
    public static Dungeon dungeonOp(double x, double y, double z) {
        for (Dungeon dg : Dungeons.alle()) {
            if (dg.bevat(x, y, z)) return dg;
        }
        return null;
    }

    /** Is dit een Vadsrijk-portaalblok? */
    public static boolean isPortaal(BlockState state) {
        return state.is(WereldRegistry.PORTAAL.get());
    }

    /**
     * Waar de speler binnenkomt bij zijn onthouden plek: naast het portaal als daar een staat, op
     * de plek zelf als die goed is, anders De Haven. Null als er niets onthouden is.
     */
    @Nullable
    public static Doel ingang(ServerPlayer p, ServerLevel level, BlockPos standaard) {
        BlockPos plek = bewaard(p);
        if (plek == null) return null;
        int zone = ZonePoort.zoneOp(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5);
        if (zone > 0 && ZonePoort.dicht(p, zone)) return haven("zone_dicht");
        Doel naast = uitPortaal(level, Vec3.atBottomCenterOf(plek));
        if (naast != null) return new Doel(naast.pos(), naast.yaw(), "terug");
        if (!staanbaar(level, plek)) return haven("ongeldig");
        return new Doel(Vec3.atBottomCenterOf(plek), 180.0F, "terug");
    }

    private static Doel haven(String waarom) {
        return new Doel(Vec3.atBottomCenterOf(WereldPlekken.HAVEN_LANDING), 180.0F, waarom);
    }

    /** Kun je hier staan: vloer eronder, twee blokken ruimte, geen portaal? */
    private static boolean staanbaar(ServerLevel level, BlockPos plek) {
        BlockState onder = level.getBlockState(plek.below());
        return !onder.isAir() && !isPortaal(onder)
                && level.getBlockState(plek).getCollisionShape(level, plek).isEmpty() && !isPortaal(level.getBlockState(plek))
                && level.getBlockState(plek.above()).getCollisionShape(level, plek.above()).isEmpty()
                && !isPortaal(level.getBlockState(plek.above()));
    }

    /**
     * Staat er op deze plek (of er vlak naast) een portaal, dan een plek op de vloer twee tot vier
     * blokken ervan af, ervan afgekeerd; null als er geen portaal is of geen plek gevonden wordt.
     */
    @Nullable
    public static Doel uitPortaal(ServerLevel level, Vec3 pos) {
        BlockPos midden = BlockPos.containing(pos);
        BlockPos portaal = null;
        for (BlockPos q : BlockPos.betweenClosed(midden.offset(-1, -1, -1), midden.offset(1, 2, 1))) {
            if (isPortaal(level.getBlockState(q))) {
                portaal = q.immutable();
                break;
            }
        }
        if (portaal == null) return null;
        // Walk down to the portal's foot.
        while (isPortaal(level.getBlockState(portaal.below()))) portaal = portaal.below();
        for (int afstand = 2; afstand <= 4; afstand++) {
            for (int[] r : new int[][] {{0, 1}, {0, -1}, {1, 0}, {-1, 0}}) {
                BlockPos plek = portaal.offset(r[0] * afstand, 0, r[1] * afstand);
                if (staanbaar(level, plek)) {
                    float yaw = (float) Math.toDegrees(Math.atan2(-r[0], r[1]));
                    return new Doel(Vec3.atBottomCenterOf(plek), yaw, "portaal");
                }
            }
        }
        return null;
    }
}
