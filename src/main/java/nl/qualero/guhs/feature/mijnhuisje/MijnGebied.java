package nl.qualero.guhs.feature.mijnhuisje;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Het mijnvak onder een mijnhuisje: puur rekenen, geen wereld. Het huisje zit in het plafond, het vak
 * strekt zich [rx] en [rz] blokken naar elke kant uit en loopt omlaag tot [bodem].
 */
public record MijnGebied(BlockPos huisje, Direction voor, int rx, int rz, int bodemInstelling, int minY) {

    /** Hoe ruim het vak rond de schacht mag - in élke richting. */
    public static final int MAX_ZIJ = 20;
    /** Standaard laagste hoogte van de mijnvloer. */
    public static final int MIN_Y = 10;
    /** Om de zoveel lagen een lamplaag. */
    public static final int LAMP_LAGEN = 5;
    /** Afstand tussen de randlampjes langs een wand. */
    public static final int RAND_STAP = 8;

    /**
     * Both reaches are clamped to 0..MAX_ZIJ, so a mine is at most 41 by 41 blocks. A negative
     * reach becomes 0, which leaves a single column.
     */
    public MijnGebied {
        rx = Mth.clamp(rx, 0, MAX_ZIJ);
        rz = Mth.clamp(rz, 0, MAX_ZIJ);
        //  Alleen een horizontale kant: een verticale zou de ladder op de pilaar zetten.
        if (voor.getAxis().isVertical()) voor = Direction.NORTH;
    }

    public static MijnGebied van(BlockPos huisje, Direction voor, int rx, int rz, int bodem) {
        return new MijnGebied(huisje, voor, rx, rz, bodem, MIN_Y);
    }

    /** Bovenste laag, direct onder het huisje. */
    public int boven() {
        return huisje.getY() - 1;
    }

    /** De mijnvloer: de ingestelde bodem, nooit onder [minY] en nooit boven [boven]. */
    public int bodem() {
        // For example, with the house at y 64 (boven 63) and a setting of 5, the floor is 10. A
        // house at y 8 gives a floor of 7, and leeg() is then true.
        return Math.min(boven(), Math.max(minY, bodemInstelling));
    }

    /** Geen ruimte voor een mijn: het huisje staat te laag. */
    public boolean leeg() {
        return boven() < minY;
    }

    public int breedte() {
        // For example, rx 3 gives 7 blocks: three on each side plus the pillar.
        return 2 * rx + 1;
    }

    public int diepte() {
        return 2 * rz + 1;
    }

    public int perLaag() {
        return breedte() * diepte();
    }

    /** Het blok op raster-index [i] in laag [y], rij voor rij. */
    public BlockPos plek(int y, int i) {
        // The index runs row by row from the corner (-rx, -rz). With rx = rz = 1, index 4 is the
        // pillar. Valid indices are 0 to perLaag() - 1.
        int dx = i % breedte() - rx;
        int dz = i / breedte() - rz;
        return new BlockPos(huisje.getX() + dx, y, huisje.getZ() + dz);
    }

    /** Of [p] binnen het mijnvak valt, van [bodem] tot [boven]. */
    public boolean binnen(BlockPos p) {
        // The last test makes an empty mine contain no blocks at all.
        return Math.abs(p.getX() - huisje.getX()) <= rx && Math.abs(p.getZ() - huisje.getZ()) <= rz
                && p.getY() <= boven() && p.getY() >= bodem() && boven() >= minY;
    }

    /** De kolom recht onder het huisje. */
    public boolean isPilaar(BlockPos p) {
        return p.getX() == huisje.getX() && p.getZ() == huisje.getZ();
    }

    public boolean isLadder(BlockPos p) {
        // The ladder column sits one block from the pillar towards voor, which the constructor
        // keeps horizontal.
        return p.getX() == huisje.getX() + voor.getStepX() && p.getZ() == huisje.getZ() + voor.getStepZ();
    }

    /** Om de [LAMP_LAGEN] lagen een lamplaag, te beginnen twee lagen onder [boven]. */
    public boolean isLampLaag(int y) {
        // For example, with boven 63, layers 61, 56, 51 and so on are lamp layers. Layers above
        // boven give a negative remainder and are never lamp layers.
        return (boven() - y) % LAMP_LAGEN == 2;
    }

    /**
     * Een lampje op de rand van een lamplaag: op de hoeken en om de [RAND_STAP] blokken langs de wanden.
     * Alleen in een mijn van minstens 2 naar elke kant.
     */
    public boolean isRandLampje(BlockPos p) {
        if (!isLampLaag(p.getY()) || rx < 2 || rz < 2) return false;
        int dx = p.getX() - huisje.getX();
        int dz = p.getZ() - huisje.getZ();
        boolean randX = Math.abs(dx) == rx;
        boolean randZ = Math.abs(dz) == rz;
        //  Een hoek krijgt altijd een lamp.
        if (randX && randZ) return true;
        // floorMod keeps negative offsets on the same grid, so the wall lamps sit at multiples of
        // RAND_STAP counted from the pillar line, not from the corner.
        return randX && Math.floorMod(dz, RAND_STAP) == 0 || randZ && Math.floorMod(dx, RAND_STAP) == 0;
    }

    /** Punten langs de randen van het vak: de dakrand, de vloerrand en de vier hoekstijlen. */
    public List<Vec3> rand(int stap) {
        List<Vec3> uit = new ArrayList<>();
        double x0 = huisje.getX() - rx;
        // The +1 reaches the far face of the outermost block, so the outline wraps whole blocks.
        double x1 = huisje.getX() + rx + 1.0;
        double z0 = huisje.getZ() - rz;
        double z1 = huisje.getZ() + rz + 1.0;
        //  Dak- en vloerrand.
        double[] hoogtes = {boven() + 1.0, bodem()};
        for (double y : hoogtes) {
            // stap must be at least 1 or these loops never end. If the width is not a multiple of
            // stap, the far corner is only covered by the corner posts.
            for (double x = x0; x <= x1; x += stap) {
                uit.add(new Vec3(x, y, z0));
                uit.add(new Vec3(x, y, z1));
            }
            for (double z = z0; z <= z1; z += stap) {
                uit.add(new Vec3(x0, y, z));
                uit.add(new Vec3(x1, y, z));
            }
        }
        //  De vier hoekstijlen.
        for (double y = bodem(); y <= boven() + 1.0; y += Math.max(stap, 2)) {
            uit.add(new Vec3(x0, y, z0));
            uit.add(new Vec3(x1, y, z0));
            uit.add(new Vec3(x0, y, z1));
            uit.add(new Vec3(x1, y, z1));
        }
        return uit;
    }
}
