/*
 * Loads a named voxel shape from a gzip resource during construction: a header check, a list of
 * block-state strings, then the parts. Each Deel holds a part's placement floats and a flat array
 * of voxel coordinates, and can report its radius around its pivot, its count of exposed faces,
 * and whether it is flat. Z9Vorm.vlakken adds up the part counts, and staat turns a palette string
 * into a BlockState with fallbacks.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.decor;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Een voxelvorm uit {@code /assets/guhs/vadsrijk/z9/<naam>.vox}: gzip met de kop
 * Z9V1, een palet van blokstanden en een lijst delen.
 */
public final class Z9Vorm {

    public static final int SLOT = 0;
    public static final int ALLE = 1;
    public static final int VIERDE = 2;
    public static final int WIJZER = 3;

    /**
     * Eén deel van de vorm. {@code vox} houdt vier shorts per voxel, met x, y en z
     * voorop.
     */
    public record Deel(
            String naam,
            int groep,
            boolean toon,
            float px,
            float py,
            float pz,
            float yaw,
            float dicht,
            float open,
            float schaal,
            float dikte,
            float spilX,
            float spilY,
            float spilZ, int wacht,
            short[] vox) {

        /**
         * Each voxel takes four shorts, so an array of 12 shorts holds 3 voxels. The fourth short
         * is not used by the geometry methods here.
         */
        public int aantal() {
            return vox.length / 4;
        }

        /**
         * De grootste afstand van een voxelhoek tot de spil, geschaald.
         */
        public float straal() {
            // Each voxel's centre is v + 0.5, and adding 0.5 per axis reaches its far corner.
            // Voxel (0,0,0) with the pivot at 0 gives 1 on every axis and r = √3 ≈ 1.73 before
            // scaling. An empty part gives 0.
            float r = 0;
            for (int i = 0; i < vox.length; i += 4) {
                float x = Math.abs(vox[i] + 0.5F - spilX) + 0.5F;
                float y = Math.abs(vox[i + 1] + 0.5F - spilY) + 0.5F;
                float z = Math.abs(vox[i + 2] + 0.5F - spilZ) + 0.5F;
                r = Math.max(r, (float) Math.sqrt(x * x + y * y + z * z));
            }
            return r * schaal;
        }

        /**
         * Aantal buitenvlakken: voxelzijden zonder buurvoxel.
         */
        public int vlakken() {
            // Positions go into a set first, so duplicate voxels count once. Each of the six
            // directions without a neighbour adds a face, so one voxel gives 6 and two adjacent
            // voxels give 10.
            Set<Long> s = new HashSet<>();
            for (int i = 0; i < vox.length; i += 4) s.add(BlockPos.asLong(vox[i], vox[i + 1], vox[i + 2]));
            int n = 0;
            for (long p : s) {
                for (Direction d : Direction.values()) {
                    if (!s.contains(BlockPos.offset(p, d))) n++;
                }
            }
            return n;
        }

        /**
         * Of alle voxels op z = 0 liggen.
         */
        public boolean plat() {
            // Starting at index 2 and stepping by 4 reads only z values. A part with no voxels
            // counts as flat.
            for (int i = 2; i < vox.length; i += 4) {
                if (vox[i] != 0) return false;
            }
            return true;
        }
    }

    /**
     * palet and delen are filled only by the constructor, in file order.
     */
    public final String naam;
    public final List<String> palet = new ArrayList<>();
    public final List<Deel> delen = new ArrayList<>();

    public Z9Vorm(String naam) throws IOException {
        this.naam = naam;
        InputStream bron = Z9Vorm.class.getResourceAsStream("/assets/guhs/vadsrijk/z9/" + naam + ".vox");
        if (bron == null) throw new IOException("no " + naam + ".vox");
        // try-with-resources closes the whole stream chain, including the resource stream, even
        // when reading fails.
        try (var d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(bron), 32768))) {
            // "Z9V1"
            if (d.readInt() != 0x5A395631) throw new IOException(naam + ": not a Z9V1 file");
            // All counts are read as ints. A negative palette or part count just skips its loop.
            int n = d.readInt();
            for (int i = 0; i < n; i++) palet.add(d.readUTF());
            n = d.readInt();
            for (int i = 0; i < n; i++) {
                String deel = d.readUTF();
                // readByte is signed, so groep ranges from -128 to 127.
                int groep = d.readByte();
                boolean toon = d.readByte() != 0;
                float[] f = new float[11];
                // The eleven floats are consumed in record order: px, py, pz, yaw, dicht, open,
                // schaal, dikte, spilX, spilY, spilZ.
                for (int k = 0; k < f.length; k++) f[k] = d.readFloat();
                int wacht = d.readInt();
                // The stored value is a voxel count, so it is multiplied by four to get the number
                // of shorts.
                var vox = new short[d.readInt() * 4];
                for (int k = 0; k < vox.length; k++) vox[k] = d.readShort();
                delen.add(new Deel(deel, groep, toon, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10],
                        wacht, vox));
            }
        }
    }

    /**
     * Each part is counted on its own, so faces where two different parts touch still count as
     * exposed.
     */
    public int vlakken() {
        return delen.stream().mapToInt(Deel::vlakken).sum();
    }

    /** Leest een blokstand; lukt dat niet, dan het blok zonder eigenschappen, en anders steen. */
    public static BlockState staat(String s) {
        // First tries the full string, then the block name before '['. For example,
        // "oak_stairs[facing=bogus]" falls back to the default oak_stairs. Without '[' the same
        // string is tried twice, and NBT is not allowed.
        for (String q : new String[]{s, s.contains("[") ? s.substring(0, s.indexOf('[')) : s}) {
            try {
                return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, q, false).blockState();
            } catch (CommandSyntaxException ignored) {
            }
        }
        // Reached only when neither form names a known block.
        return Blocks.STONE.defaultBlockState();
    }

}
