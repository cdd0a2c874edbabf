package nl.qualero.guhs.feature.vadsrijk.wereld;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.Ondergrond;
import nl.qualero.guhs.feature.vadsrijk.piep.leven.PpGebied;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/** Waar je veilig terugkomt in Vadsrijk: de onthouden uitgang en een veilige landing ernaast. */
public final class Terugkeer {
    private Terugkeer() {}

    /** Een landing: plek, kijkrichting en waarom daar geland wordt. */
    public record Doel(Vec3 pos, float yaw, String waarom) {}

    /**
     * Key under the player's "wereld" extra tag, holding an x, y, z compound.
     */
    static final String SLEUTEL = "uitgang";
    static final int ZOEK = 4;

    /** Onthoudt de huidige uitgang van de speler; zonder geldige plek blijft de oude staan. */
    public static void onthoud(ServerPlayer p) {
        if (!Vadsrijk.in(p)) return;
        BlockPos plek = uitgangVoor(p.getX(), p.getY(), p.getZ(), RijkScenes.bezig(p));
        CompoundTag w = Spelers.data(p).extra("wereld");
        if (plek == null) return; // oude plek blijft, een ongeldige wordt nooit opgeslagen
        CompoundTag t = new CompoundTag();
        t.putInt("x", plek.getX());
        t.putInt("y", plek.getY());
        t.putInt("z", plek.getZ());
        w.put(SLEUTEL, t);
    }

    /** De uitgang voor deze plek, of null: tijdens een scene, buiten het zeegebied of
        in een proeftuin. In een dungeon telt de plek voor het hoofdportaal ervan. */
    @javax.annotation.Nullable
    public static BlockPos uitgangVoor(double x, double y, double z, boolean inScene) {
        // The checks run cheapest first; the dungeon lookup is reached only for a plain spot
        // inside the sea area.
        if (inScene) return null;
        if (!Barrieres.inZeegebied(x, z)) return null;
        if (Ondergrond.proeftuin(BlockPos.containing(x, y, z))) return null;
        // In een dungeon is de uitgang de plek voor het hoofdportaal; zonder
        // hoofddeur geen uitgang.
        Dungeon dungeon = dungeonOp(x, y, z);
        if (dungeon != null) {
            DungeonDeurData.Deur deur = DungeonDeur.hoofd(dungeon.id());
            return deur == null ? null : deur.voor();
        }
        return BlockPos.containing(x, y, z);
    }

    /** De dungeon die deze plek bevat, of null; fouten bij het opvragen tellen als geen dungeon. */
    @Nullable
    static Dungeon dungeonOp(double x, double y, double z) {
        // LinkageError is caught as well, so a class that fails to load or initialise also counts
        // as no dungeon.
        try {
            for (Dungeon d : Dungeons.alle())
                if (d.bevat(x, y, z)) return d;
        } catch (RuntimeException | LinkageError e) {
            // fouten in de data tellen hier als leeg.
        }
        return null;
    }

    /** De opgeslagen uitgang, of null als er geen is. */
    @Nullable
    public static BlockPos onthouden(ServerPlayer p) {
        CompoundTag w = Spelers.data(p).extra("wereld");
        // Without this check a missing exit would read back as 0,0,0 instead of null.
        if (!w.contains(SLEUTEL)) return null;
        CompoundTag t = w.getCompoundOrEmpty(SLEUTEL);
        // A stored compound that lacks a coordinate reads that coordinate as 0.
        return new BlockPos(t.getIntOr("x", 0), t.getIntOr("y", 0), t.getIntOr("z", 0));
    }

    /** Zet of wist de uitgang, zonder verdere controle. */
    public static void zet(ServerPlayer p, @Nullable BlockPos plek) {
        CompoundTag w = Spelers.data(p).extra("wereld");
        if (plek == null) {
            w.remove(SLEUTEL);
            return;
        }
        CompoundTag t = new CompoundTag();
        t.putInt("x", plek.getX());
        t.putInt("y", plek.getY());
        t.putInt("z", plek.getZ());
        w.put(SLEUTEL, t);
    }

    /** Waar de speler terugkomt, of null als er geen uitgang onthouden is. */
    @Nullable
    public static Doel ingang(ServerPlayer p, net.minecraft.server.level.ServerLevel sl, BlockPos start) {
        BlockPos plek = onthouden(p);
        if (plek == null) return null;
        // The +0.5 offsets test the centre of the block column, not its corner.
        int zone = ZonePoort.zoneOp(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5);
        boolean dicht = ZonePoort.dicht(p, zone);
        // Alleen naast de uitgang landen als de zone open is, de plek niet in een
        // dungeon ligt en vrij is.
        if (!dicht
                && dungeonOp(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5) == null
                && Barrieres.vrij(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5)) {
            Doel d = naast(sl, plek);
            if (d != null) return d;
        }
        // Only reached when landing beside the exit was not allowed or found no spot.
        if (GrauweNevel.inParadijs(plek.getX() + 0.5, plek.getZ() + 0.5)) {
            return new Doel(PpGebied.veilig(sl), 180f, "paradijs");
        }
        // Zone vergrendeld (dicht), of de uitgang is ongeldig: landen op de landing van de hoogste geopende zone.
        int z = Math.min(zone, ZonePoort.open());
        while (z > 0 && ZonePoort.dicht(p, z)) z--;
        // z is first capped at the highest opened zone, then lowered while it is closed for this
        // player. Reaching 0 gives no hub, so the player lands on start.
        BlockPos hub = hub(z);
        if (hub != null) {
            Vec3 v = WereldReizen.veiligeLanding(sl, hub);
            // The reason is "zone_dicht" only when the exit's own zone is closed; every other
            // fallback says "ongeldig".
            return new Doel(v, 180f, dicht ? "zone_dicht" : "ongeldig");
        }
        // Geen hub voor deze zone: op de start landen.
        return new Doel(Vec3.atBottomCenterOf(start), 180f, dicht ? "zone_dicht" : "ongeldig");
    }

    /** De landingsplek van een zone, of null als die zone er geen heeft. */
    @Nullable
    public static BlockPos hubVan(int zone) {
        return hub(zone);
    }

    @Nullable
    static BlockPos hub(int zone) {
        // A zone class whose constants fail to initialise yields null, and the caller then falls
        // back to start.
        try {
            return switch (zone) {
                case 1 -> WereldPlekken.HAVEN_LANDING;
                case 2 -> Z2WereldPlekken.DOK_LANDING;
                case 3 -> Z3WereldPlekken.DOK_LANDING;
                case 4 -> Z4VerhaalPlekken.LANDING;
                case 5 -> Z5VerhaalPlekken.AANKOMST;
                case 6 -> Z6VerhaalPlekken.AANKOMST;
                case 7 -> Z7VerhaalPlekken.POORTPLEIN;
                case 8 -> Z8WereldPlekken.DRIESPRONG;
                case 9 -> Z9WereldPlekken.BOEKENLEGGER;
                default -> null;
            };
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** De dichtstbijzijnde plek om te staan rond de gegeven plek, niet vlak bij een portaal. */
    @Nullable
    public static Doel naast(net.minecraft.server.level.ServerLevel sl, BlockPos plek) {
        // Loads the 3x3 chunks around the spot so the ±4 stand search and the ±6 portal scan read
        // loaded blocks.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) sl.getChunk((plek.getX() >> 4) + dx, (plek.getZ() >> 4) + dz);
        // Portaalblokken in de buurt: daar mag niet naast geland worden.
        List<BlockPos> poort = portalen(sl, plek, 6);
        BlockPos beste = null;
        double bs = Double.MAX_VALUE;
        for (int dy = -3; dy <= 3; dy++)
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++) {
                    BlockPos s = plek.offset(dx, dy, dz);
                    // Height counts double. For example, offset (1,0,1) scores 2, the same as
                    // (0,1,0), while (0,1,1) scores 3.
                    double score = dx * dx + dz * dz + dy * dy * 2;
                    // Skipping on >= avoids the block checks for worse spots and keeps the first
                    // spot found on a tie.
                    if (score >= bs) continue;
                    if (!staan(sl, s) || teDicht(poort, s)) continue;
                    bs = score;
                    beste = s;
                }
        if (beste == null) return null;
        // Kijk van het midden van de portalen af.
        float yaw = 180f;
        // The yaw turns the player away from the portals' average position. With Minecraft's yaw,
        // 0 faces +Z, so a portal straight to the north gives yaw 0.
        if (!poort.isEmpty()) {
            double mx = 0, mz = 0;
            for (BlockPos q : poort) { mx += q.getX(); mz += q.getZ(); }
            double ax = beste.getX() - mx / poort.size(), az = beste.getZ() - mz / poort.size();
            // When the spot sits on the average position the direction is undefined, so the yaw
            // stays 180.
            if (ax * ax + az * az > 1e-4) yaw = (float) Math.toDegrees(Math.atan2(-ax, az));
        }
        return new Doel(Vec3.atBottomCenterOf(beste), yaw, "terug");
    }

    /**
     * Too close means less than 2 blocks away horizontally (squared < 4) and at most 3 blocks
     * apart in height. The casts make the squares double, so large differences cannot overflow
     * int.
     */
    static boolean teDicht(List<BlockPos> poort, BlockPos s) {
        for (BlockPos q : poort)
            if ((double) (q.getX() - s.getX()) * (q.getX() - s.getX())
                    + (double) (q.getZ() - s.getZ()) * (q.getZ() - s.getZ()) < 4.0
                    && Math.abs(q.getY() - s.getY()) <= 3) return true;
        return false;
    }

    /** Ons eigen portaalblok en het gewone netherportaal: allebei geen plek om neer te komen. */
    static boolean isPortaal(BlockState b) {
        return b.getBlock() instanceof PortaalBlok || b.getBlock() instanceof NetherPortalBlock;
    }

    /** Staat deze plek in of direct boven of onder een portaal, dan een landing ernaast; anders null. */
    @Nullable
    public static Doel uitPortaal(ServerLevel l, Vec3 v) {
        // Checks the block itself and the blocks directly above and below it, so standing on or
        // under a portal also counts.
        BlockPos b = BlockPos.containing(v);
        if (isPortaal(l.getBlockState(b)) || isPortaal(l.getBlockState(b.above()))
                || isPortaal(l.getBlockState(b.below()))) return naast(l, b);
        return null;
    }

    /**
     * The floor must have a collision shape, no fluid and no portal. Feet and head must have no
     * collision, no fluid and no portal.
     */
    static boolean staan(ServerLevel sl, BlockPos s) {
        BlockState vloer = sl.getBlockState(s.below());
        if (vloer.getCollisionShape(sl, s.below()).isEmpty()
                || !vloer.getFluidState().isEmpty() || isPortaal(vloer)) return false;
        for (BlockPos q : new BlockPos[]{s, s.above()}) {
            BlockState b = sl.getBlockState(q);
            if (!b.getCollisionShape(sl, q).isEmpty() || !b.getFluidState().isEmpty() || isPortaal(b)) return false;
        }
        return true;
    }

    /** Alle portaalblokken in de buurt van de plek. */
    static List<BlockPos> portalen(ServerLevel sl, BlockPos plek, int r) {
        List<BlockPos> l = new ArrayList<>();
        // The box reaches 3 down and 4 up. immutable() is needed because betweenClosed reuses one
        // mutable position.
        for (BlockPos q : BlockPos.betweenClosed(plek.offset(-r, -3, -r), plek.offset(r, 4, r)))
            if (isPortaal(sl.getBlockState(q))) l.add(q.immutable());
        return l;
    }
}
