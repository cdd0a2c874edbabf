package nl.qualero.guhs.feature.vadsrijk.questlopen;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;

/** Bepaalt waar de speler voor een stap naartoe gebracht wordt; {@code null} = geen vaste plek. */
public final class QlPlek {

    private QlPlek() {}

    /**
     * Checks run in a fixed order: opening or unknown quest, then NPC for taking and handing in,
     * then boss, then the place tag, then the goal type. Moving the boss check below the place tag
     * would send boss steps to the tag instead of the arena door. Returns null when a step has no
     * fixed place, such as a LEVEL goal.
     */
    public static @Nullable BlockPos van(ServerPlayer speler, QlStap stap) {
        var lvl = level(speler);
        var q = stap.q();

        // Opening of onbekende quest: naar het kampplein.
        if (stap.soort() == QlStap.Soort.OPENING || q == null) return NpcPlekken.KAMPPLEIN;

        // Aannemen en inleveren gebeuren bij de betreffende NPC.
        if (stap.soort() == QlStap.Soort.NEEM) return QuestStap.npcPos(speler, q.gever());
        if (stap.soort() == QlStap.Soort.LEVER) return QuestStap.npcPos(speler, q.inleveren());

        var d = stap.d();
        // Null here means the goal index lies outside the quest's goal list, so there is no fixed
        // place.
        if (d == null) return null;

        if (stap.baas()) {
            var b = baasPos(stap);
            if (b != null) {
                // Ligt de baas in een arena, dan naar de deur van die arena.
                var arena = Arenas.op(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5);
                if (arena != null) return arena.deur();
                return b;
            }
        }

        // Plek-tag eerst; val anders terug op type/doel.
        if (!d.plek().isEmpty()) {
            var p = QuestPlek.pos(lvl, d.plek());
            if (p != null) return p;
        }

        return switch (d.type()) {
            case PRAAT, ESCORTE       -> QuestStap.npcPos(speler, d.doel());
            // The goal "*" means any campfire and leads to the camp square. Any other name that is
            // missing from the map gives null.
            case KAMPVUUR             -> d.doel().equals("*") ? NpcPlekken.KAMPPLEIN : NpcPlekken.KAMPVUUR.get(d.doel());
            case GEBIED, GEHEIM       -> {
                // substring(4) drops the "poi:" prefix, so "poi:tempelpoort" becomes
                // "tempelpoort".
                if (d.doel().startsWith("poi:")) yield poi(d.doel().substring(4));
                // Only the part before the first "|" is the area name, so "bos|3" looks up "bos".
                if (d.type() == Quest.Doel.Type.GEBIED) yield gebied(d.doel().split("\\|")[0]);
                // Geheimen: de eerste bekende plek van de soort.
                Map<String, BlockPos> m = switch (d.doel()) {
                    case "knuffel"    -> NpcPlekken.KNUFFEL;
                    case "aanwijzing" -> NpcPlekken.AANWIJZING;
                    case "schat"      -> NpcPlekken.SCHAT;
                    default           -> Map.of();
                };
                // The chosen entry follows the map's iteration order. An unknown kind gives an
                // empty map and so null.
                yield m.isEmpty() ? null : m.values().iterator().next();
            }
            // substring(7) drops the "gebied:" prefix before the "|" split.
            case OPVROLIJK, ELITE     -> d.doel().startsWith("gebied:") ? gebied(d.doel().substring(7).split("\\|")[0]) : null;
            case VERZAMEL             -> d.bron().startsWith("gebied:") ? gebied(d.bron().substring(7).split("\\|")[0]) : null;
            case LEVEL                -> null;
            case MELD                 -> d.doel().startsWith("opruimen:")
                                                    ? QuestStap.npcPos(speler, d.doel().equals("opruimen:verkocht") ? "kok" : "rekruteerder")
                                                    : d.doel().startsWith("quiz:") ? QuestStap.npcPos(speler, q.gever())
                                                    : d.doel().equals("zwamtempel:deur") ? poi("tempelpoort")
                                                        : null;
            case BAAS                 -> baasPos(stap);
            case KLASSE               -> QuestStap.npcPos(speler, "priesteres");
            case POP                  -> NpcPlekken.TRAINING;
        };
    }

    /** De plek van de baas: eerst de quest-plek, anders de vaste NPC-plek. */
    public static @Nullable BlockPos baasPos(QlStap stap) {
        var d = stap.d();
        if (d == null) return null;
        String naam;
        if (d.plek().startsWith("baas:")) naam = d.plek().substring(5);
        else if (d.doel().startsWith("gebied:")) naam = d.doel().substring(7).split("\\|")[0];
        else naam = d.doel().substring(d.doel().indexOf(':') + 1);
        var v = QuestPlek.BAAS.get(naam);
        return v != null ? v : NpcPlekken.BAAS.get(naam);
    }

    static @Nullable BlockPos poi(String naam) {
        var v = QuestPlek.POI.get(naam);
        return v != null ? v : NpcPlekken.poi(naam);
    }

    static @Nullable BlockPos gebied(String gebied) {
        var v = QuestPlek.GEBIED.get(gebied);
        return v != null ? v : NpcPlekken.GEBIED_DOEL.get(gebied);
    }

    static @Nullable ServerLevel level(ServerPlayer speler) {
        var s = speler.level().getServer();
        return s == null ? null : Vadsrijk.level(s);
    }

    /* ============================ Staanplek ============================ */

    // Vaste bodem eronder, het blok zelf en het blok erboven vrij van botsing en vloeistof.
    static boolean staanOp(ServerLevel lvl, BlockPos p) {
        // Checks solid ground below, then feet and head free of collision and fluid, so the player
        // neither sinks nor suffocates.
        return !lvl.getBlockState(p.below()).getCollisionShape(lvl, p.below()).isEmpty()       // vaste bodem
                && lvl.getBlockState(p).getCollisionShape(lvl, p).isEmpty()                    // voeten vrij
                && lvl.getFluidState(p).isEmpty()
                && lvl.getBlockState(p.above()).getCollisionShape(lvl, p.above()).isEmpty()    // hoofd vrij
                && lvl.getFluidState(p.above()).isEmpty();
    }

    /**
     * Zoekt rond {@code bin} een blok om op te staan, zo dicht mogelijk op afstand {@code usg}, met zo weinig
     * mogelijk hoogteverschil. Valt terug op {@link Npcs#staanPlek} als er niets gevonden wordt.
     */
    public static BlockPos staanPlek(ServerLevel lvl, BlockPos bin, int usg) {
        // Loads the chunk around the centre first, so the block checks below read real states.
        lvl.getChunk(bin.getX() >> 4, bin.getZ() >> 4);                                        // chunk laden
        BlockPos beste = null; double score = Double.MAX_VALUE;
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4, 6, -6}) {                       // kleinste hoogteverschil eerst
            for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++) {
                var p = bin.offset(dx, dy, dz);
                var hor = Math.sqrt(dx * dx + dz * dz);
                var deltaU = Math.abs(hor - usg);
                // Score example with usg 3: dx=3, dz=0, dy=0 gives 0*2 + 0 + 0.3 = 0.3. Standing
                // on the centre one block up gives 3*2 + 1.5 + 0 = 7.5.
                var s = deltaU * 2.0 + Math.abs(dy) * 1.5 + hor * 0.1;
                // The cheap score test comes before staanOp, so block lookups only happen for
                // better candidates.
                if (s < score && staanOp(lvl, p)) { score = s; beste = p; }
            }
            // The search stops only after a whole height layer, and only once the best score is
            // below 3. Otherwise it keeps looking further up and down.
            if (beste != null && score < 3.0) break;                                        // goed genoeg
        }
        return beste != null ? beste : Npcs.staanPlek(lvl, bin);
    }

    /* ============================ Stappen ============================ */

    /** Teleporteert de speler naar een staanplek bij {@code p}, met het gezicht naar {@code p} toe. */
    public static void naar(ServerPlayer speler, BlockPos p, int usg) {
        var lvl = level(speler);
        if (lvl == null) return;
        var voet = staanPlek(lvl, p, usg);
        var aan = Vec3.atBottomCenterOf(voet);
        var dx = p.getX() + 0.5 - aan.x;
        var dz = p.getZ() + 0.5 - aan.z;
        // Within 0.1 block horizontally the current yaw is kept. Otherwise atan2(-dx, dz) follows
        // the game's yaw, where 0 faces +Z and -90 faces +X.
        float yaw = dx * dx + dz * dz < 0.01 ? speler.getYRot() : (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The player is dismounted before the teleport, so they arrive on foot.
        if (speler.isPassenger()) speler.stopRiding();
        speler.teleport(new TeleportTransition(lvl, aan, Vec3.ZERO, yaw, 0f, Set.of(), TeleportTransition.DO_NOTHING));
        // Clears the fall distance, so a fall from before the teleport causes no damage on
        // arrival.
        speler.resetFallDistance();
    }

    /** Een punt binnen de arena, tussen centrum en deur. */
    public static BlockPos inArena(Arena a) {
        var c = a.centrum();
        var d = a.deur();
        // Fractions of the way from centre to door, tried from near the middle outward. The first
        // one inside the arena wins.
        for (double t : new double[]{0.55, 0.45, 0.65, 0.35, 0.75, 0.25}) {
            var p = BlockPos.containing(c.getX() + (d.getX() - c.getX()) * t, c.getY(), c.getZ() + (d.getZ() - c.getZ()) * t);
            if (a.binnen(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5)) return p;
        }
        // Fallback when no fraction is inside: at least 3 blocks along +X from the centre.
        return c.offset(Math.max(3, a.straal() / 2), 0, 0);
    }

    /* ============================ Hulpen ============================ */

    /** Afstand van de speler tot het midden van het blok. */
    public static double afstand(ServerPlayer speler, BlockPos p) {
        // Y uses the bottom of the block, so the distance is measured at foot height.
        return Math.sqrt(speler.distanceToSqr(p.getX() + 0.5, p.getY(), p.getZ() + 0.5));
    }
}
