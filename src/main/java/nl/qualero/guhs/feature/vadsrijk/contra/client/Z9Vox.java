package nl.qualero.guhs.feature.vadsrijk.contra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9Vorm;

import org.joml.Vector3f;

/**
 * Voxelvorm aan de client-kant van {@link Z9Vorm}: de delen als meshes.
 * Gecachet op naam en weggegooid zodra de modelset wisselt (resource reload).
 */
public final class Z9Vox {

    /**
     * Maps each name to its shape, or to null when reading failed, so a failed name is not read
     * again until the model set changes.
     */
    private static final Map<String, Z9Vox> ALLE = new HashMap<>();
    /**
     * The model set seen last, compared by reference to tell when the cache is stale.
     */
    private static Object set;

    /** Een deel: de meshes die het samenstelt. */
    public static final class Deel {
        public final Z9Vorm.Deel d;
        private final Mesh[] meshes = new Mesh[3];
        /** Plat deel: per zijvlak een eigen mesh. */
        private final boolean plat;

        private Deel(Z9Vorm v, Z9Vorm.Deel d, BlockState[] palet) {
            this.d = d;
            this.plat = d.plat();
            Voxels x = new Voxels();
            // The vox array holds four ints per voxel: x, y, z and a palette index, so its length
            // must be a multiple of four.
            for (int i = 0; i < d.vox().length; i += 4) {
                x.zet(d.vox()[i], d.vox()[i + 1], d.vox()[i + 2], palet[d.vox()[i + 3]]);
            }
            Mesh.Bouwer b = Mesh.bouwer();
            b.voxels(x, 1f, d.spilX(), d.spilY(), d.spilZ());
            if (!plat) {
                meshes[0] = b.klaar();
                return;
            }
            // Plat deel: per zijvlak een mesh — voorkant (+z), achterkant (-z)
            // en zijvlakken — zodat de renderer per blik kan kiezen.
            Mesh.Bouwer[] kant = {Mesh.bouwer(), Mesh.bouwer(), Mesh.bouwer()};
            // For each of the three layers, every quad takes 12 position floats (4 corners × 3), 8
            // uv floats, 4 colours, 3 normal floats and 1 glow value, so quad q starts at q*12,
            // q*8, q*4 and q*3.
            for (int l = 0; l < 3; l++) {
                int n = b.gloed[l].size();
                for (int q = 0; q < n; q++) {
                    float nz = b.normaal[l].getFloat(q * 3 + 2);
                    // A normal z above .5 goes to the front mesh, below -.5 to the back mesh, and
                    // everything between to the sides.
                    Mesh.Bouwer naar = kant[nz > .5f ? 0 : nz < -.5f ? 1 : 2];
                    for (int j = q * 12; j < q * 12 + 12; j++) {
                        naar.pos[l].add(b.pos[l].getFloat(j));
                    }
                    for (int j = q * 8; j < q * 8 + 8; j++) {
                        naar.uv[l].add(b.uv[l].getFloat(j));
                    }
                    for (int j = q * 4; j < q * 4 + 4; j++) {
                        naar.kleur[l].add(b.kleur[l].getInt(j));
                    }
                    for (int j = q * 3; j < q * 3 + 3; j++) {
                        naar.normaal[l].add(b.normaal[l].getFloat(j));
                    }
                    naar.gloed[l].add(b.gloed[l].getInt(q));
                }
            }
            // Only a flat part fills all three slots; a non-flat part fills just meshes[0].
            for (int i = 0; i < 3; i++) {
                meshes[i] = kant[i].klaar();
            }
        }
    }

    public final List<Deel> delen = new ArrayList<>();

    private Z9Vox(String naam) throws IOException {
        Z9Vorm v = new Z9Vorm(naam);
        BlockState[] pal = v.palet.stream().map(Z9Vorm::staat)
            .toArray(BlockState[]::new);
        for (Z9Vorm.Deel d : v.delen) {
            delen.add(new Deel(v, d, pal));
        }
    }

    /** De vorm op naam, of null als die niet gelezen kon worden. */
    public static @Nullable Z9Vox van(String naam) {
        Object nu = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        // After a resource reload the model set is a new object, so every cached shape is dropped
        // and rebuilt against it.
        if (nu != set) {
            set = nu;
            ALLE.clear();
        }
        // Uses containsKey so that a cached null also counts as known.
        if (!ALLE.containsKey(naam)) {
            Z9Vox v = null;
            try {
                v = new Z9Vox(naam);
            } catch (Exception e) {
                LogUtils.getLogger().warn("z9 model {} could not be read", naam, e);
            }
            ALLE.put(naam, v);
        }
        return ALLE.get(naam);
    }

    /** De huidige modelset — de versiewaarde waarop {@link #van} zijn cache leegt. */
    public static Object versie() {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet();
    }

    /** Een losse laag cellen, elk als bovenvlak getekend. */
    public static final class Cellen {
        private final Mesh.Bouwer builder = Mesh.bouwer();
        private Mesh klaar;

        /** Een cel: een bovenvlak van 1 bij 1 op (x, y, z). */
        public void cel(float x, float y, float z, BlockState s, int gloed) {
            float[] op = {0, 1, 0};
            builder.quad(new float[]{x, y, z}, new float[]{x, y, z + 1f},
                new float[]{x + 1f, y, z + 1f}, new float[]{x + 1f, y, z},
                op, op, op, op,
                -1, Mesh.sprite(s), 0, 0, 1, 1, gloed);
            // Drops the built mesh so the next draw rebuilds it with this cell included.
            klaar = null;
        }

        private Mesh mesh() {
            if (klaar == null) {
                klaar = builder.klaar();
            }
            return klaar;
        }
    }

    /** Teken-helper voor delen en cellen. */
    public static final class Vel {
        private final Tekenaar drawer;
        private final int licht;

        public Vel(int licht, float afstand) {
            this.drawer = new Tekenaar(0, licht, afstand, false);
            this.licht = licht;
        }

        /** Een deel op zijn plek; {@code draai} = de speelhoek. */
        public void deel(Deel p, float mx, float my, float mz, float draai,
                float schaal, Vector3f kijk) {
            Z9Vorm.Deel d = p.d;
            float ox = mx + d.px(), oy = my + d.py(), oz = mz + d.pz();
            float s = d.schaal() * schaal;
            drawer.push().zet(ox, oy, oz).draaiY(d.yaw());
            // Groep 3 kantelt om z, de rest om x.
            if (d.groep() == 3) {
                drawer.draaiZ(draai);
            } else {
                drawer.draaiX(draai);
            }
            // Dikte schaalt alleen de z-as.
            drawer.schaal(s, s, s * d.dikte());
            if (!p.plat) {
                drawer.deel(p.meshes[0]);
            } else {
                // Plat: voorkant alleen van voren, achterkant alleen van
                // achteren, zijkanten altijd. De blik eerst naar de deelruimte.
                double y = Math.toRadians(d.yaw());
                // Group 3 tilts about z, which leaves local z unchanged, so only the x tilt
                // affects the view test.
                double a = d.groep() == 3 ? 0 : Math.toRadians(draai);
                float vx = kijk.x - ox, vy = kijk.y - oy, vz = kijk.z - oz;
                // Local z of the view vector after undoing the yaw.
                double lz = vx * Math.sin(y) + vz * Math.cos(y);
                // Then undoing the x tilt by draai.
                lz = -vy * Math.sin(a) + lz * Math.cos(a);
                if (lz > 0) {
                    drawer.deel(p.meshes[0]);
                } else if (lz < -s * d.dikte()) {
                    drawer.deel(p.meshes[1]);
                }
                drawer.deel(p.meshes[2]);
            }
            drawer.pop();
        }

        /** Een deel los op x/y/z, met alle meshes. */
        public void los(Deel p, float x, float y, float z, float yaw, float draaiZ) {
            float s = p.d.schaal();
            drawer.push().zet(x, y, z).draaiY(yaw).draaiZ(draaiZ).schaal(s, s, s);
            for (Mesh m : p.meshes) {
                drawer.deel(m);
            }
            drawer.pop();
        }

        public void cellen(@Nullable Cellen c, float x, float y, float z) {
            if (c != null) {
                drawer.push().zet(x, y, z).deel(c.mesh(), licht, -1);
                drawer.pop();
            }
        }

        public void verstuur(PoseStack pose, SubmitNodeCollector collector) {
            drawer.verstuur(pose, collector);
        }
    }
}
