/*
 * Loads a voxel model from a gzip-compressed classpath resource, turning its palette of
 * block-state strings into BlockStates and its voxels into six meshes, one per face direction,
 * plus a bounding box. van caches models by name and drops the whole cache when the block-state
 * model set changes, so meshes are rebuilt after a model reload. A model that fails to read is
 * logged and cached as null. teken maps the camera into model space and draws only the face groups
 * that can face the viewer.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

import org.joml.Vector3f;

/**
 * Een voxelmodel uit een gzip-gecomprimeerd .vox-bestand, per kantrichting in een eigen mesh gebouwd,
 * zodat alleen de naar de kijker gekeerde kanten worden getekend.
 */
final class Z8Vox {
    /**
     * A null value records a failed read, so that name is not retried until the next reload.
     */
    private static final Map<String, Z8Vox> ALLE = new HashMap<>();
    private static Object set;

    private final Mesh[] kant = new Mesh[6];
    private final Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);

    /** Het model met deze naam, gecachet tot de blockstate-modellen herladen; {@code null} als het niet te lezen is. */
    @Nullable
    static Z8Vox van(String naam) {
        Object nu = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        // Compared by identity: a new model set object means a reload, so every cached model is
        // discarded.
        if (nu != set) {
            set = nu;
            ALLE.clear();
        }
        // containsKey rather than a null check on get, so a cached failure counts as present.
        if (!ALLE.containsKey(naam)) {
            Z8Vox v = null;
            try {
                v = new Z8Vox(naam);
            } catch (Exception e) {
                LogUtils.getLogger().warn("z8 model {} could not be read", naam, e);
            }
            ALLE.put(naam, v);
        }
        return ALLE.get(naam);
    }

    private Z8Vox(String naam) throws Exception {
        Voxels v = new Voxels();
        try (InputStream in = Z8Vox.class.getResourceAsStream("/assets/guhs/vadsrijk/z8/" + naam + ".vox");
             DataInputStream d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in), 65536))) {
            // The leading int is read and not used.
            d.readInt();
            // The palette is a count, then for each entry an unsigned-short byte length followed
            // by that many UTF-8 bytes.
            BlockState[] pal = new BlockState[d.readInt()];
            for (int i = 0; i < pal.length; i++) {
                byte[] b = new byte[d.readUnsignedShort()];
                d.readFully(b);
                pal[i] = staat(new String(b, StandardCharsets.UTF_8));
            }
            // After the palette comes a voxel count; each voxel is four signed shorts: x, y, z and
            // a palette index.
            int n = d.readInt();
            for (int i = 0; i < n; i++) {
                int x = d.readShort(), y = d.readShort(), z = d.readShort();
                BlockState s = pal[d.readShort()];
                if (s != null) { // onbekende blokken worden overgeslagen
                    v.zet(x, y, z, s);
                    // The bounds grow per kept voxel, with max exclusive: a voxel at (2, 0, 5)
                    // raises max to at least (3, 1, 6). If no voxel is kept, min stays at
                    // MAX_VALUE and max at -MAX_VALUE.
                    min.min(new Vector3f(x, y, z));
                    max.max(new Vector3f(x + 1, y + 1, z + 1));
                }
            }
        }
        Mesh.Bouwer b = Mesh.bouwer();
        b.vulling = Blocks.BEDROCK;
        // The per-face builders must be in place before voxels() runs; kant is then indexed by
        // Direction ordinal, which is how teken reads it.
        b.kanten = new Mesh.Bouwer[6];
        for (int i = 0; i < 6; i++) {
            b.kanten[i] = Mesh.bouwer();
        }
        b.voxels(v, 1f, 0f, 0f, 0f);
        for (int i = 0; i < 6; i++) {
            this.kant[i] = b.kanten[i].klaar();
        }
    }

    /** Een blockstate uit de palettekst; valt zonder eigenschappen terug op het kale blok, anders {@code null}. */
    @Nullable
    private static BlockState staat(String s) {
        if (s.equals("~")) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        // The full string is tried first, then the part before '[', so "oak_stairs[facing=north]"
        // falls back to "oak_stairs". If both fail, the result is null and those voxels are
        // skipped.
        for (String ss : new String[]{s, s.contains("[") ? s.substring(0, s.indexOf('[')) : s}) {
            try {
                return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, ss, false).blockState();
            } catch (CommandSyntaxException e) {
                // volgende vorm proberen
            }
        }
        return null;
    }

    /** Het totale aantal quads over alle kanten. */
    int quads() {
        int n = 0;
        for (Mesh m : this.kant) {
            n += m.quads();
        }
        return n;
    }

    void teken(Tekenaar t, Vector3f camPos, int licht) {
        // De kijker in modelruimte; een kant wordt alleen getekend als de kijker aan zijn buitenzijde staat.
        Vector3f c = t.matrix().invert().transformPosition(new Vector3f(camPos));
        for (Direction d : Direction.values()) {
            boolean zichtbaar = switch (d) {
                // A face pointing toward +x lies at or beyond min.x, so when the camera is at or
                // below min.x, no east face can be seen; the other five cases mirror this per axis
                // and sign.
                case EAST -> c.x > min.x;
                case WEST -> c.x < max.x;
                case UP -> c.y > min.y;
                case DOWN -> c.y < max.y;
                case SOUTH -> c.z > min.z;
                case NORTH -> c.z < max.z;
            };
            if (zichtbaar) {
                t.deel(this.kant[d.ordinal()], licht, -1);
            }
        }
    }
}
