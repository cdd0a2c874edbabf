package nl.qualero.guhs.feature.vadsrijk.contra.client;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.contra.Contrapties;
import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;
import nl.qualero.guhs.feature.vadsrijk.zone7.stad.client.StadClient;

/**
 * Het deel van de brug dat omhoog klapt. De blokken rond het anker worden in de
 * client-wereld weggehaald en als één gebakken mesh getekend, gedraaid volgens de
 * brugstand. {@link #herstel} zet de blokken weer terug.
 */
public final class BrugDeel {

    /** het vak rond het anker dat meeklapt */
    private static final int DX = 5, Y0 = -2, Y1 = 3, Z0 = -5, Z1 = 6;
    /** hoeveel graden hij open staat bij stand 1 */
    private static final float OPEN = 78f;

    /** de blokken die we wegtikten, met hun oorspronkelijke toestand - zodat {@link #herstel} ze terugzet */
    private static final Map<BlockPos, BlockState> WEG = new LinkedHashMap<>();

    /** het anker van het gevangen deel - of {@code null} als er geen is */
    @Nullable private static BlockPos deel;
    /** het gebakken deel, of {@code null} als er niets gevangen is */
    @Nullable private static Mesh mesh;
    /** de BlockStateModelSet waarvoor {@link #mesh} geldt */
    private static Object set;

    private BrugDeel() {}

    /**
     * Pak het deel rond {@code anker}: zet eerst een eventueel vorig deel terug, haalt dan
     * de blokken weg en bakt ze tot een mesh.
     */
    public static void vang(ClientLevel level, BlockPos anker) {
        // Any earlier capture is restored first, so WEG holds only this one.
        herstel(level);
        // A copy is kept so later changes to the caller's position cannot move the anchor.
        deel = anker.immutable();
        Voxels v = new Voxels();
        for (int x = -DX; x <= DX; x++)
            for (int y = Y0; y <= Y1; y++)
                for (int z = Z0; z <= Z1; z++) {
                    BlockPos p = anker.offset(x, y, z);
                    BlockState s = level.getBlockState(p);
                    // geen lucht, geen vloeistof, en niets van onszelf of barrières
                    if (s.isAir() || !s.getFluidState().isEmpty()
                            || s.is(Contrapties.BLOK.get()) || s.is(Blocks.BARRIER)) continue;
                    WEG.put(p, s);
                    // z is shifted by -Z0 so voxel z runs 0..11; x and y keep their offsets from
                    // the anchor.
                    v.zet(x, y, z - Z0, s);
                }
        // en nu echt wegtikken
        for (BlockPos p : WEG.keySet())
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // An empty box leaves mesh null while deel is still set, so bezig() is true but nothing is
        // drawn.
        mesh = v.leeg() ? null : Mesh.bouwer().voxels(v, 1f, 0, 0, 0).klaar();
        // Records which model set the mesh was baked with; teken draws nothing once that set is
        // replaced.
        set = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
    }

    /**
     * Zet de weggehaalde blokken terug, voor zover hun plek nog lucht is. Veilig om vaker
     * te roepen dan nodig.
     */
    public static void herstel(@Nullable ClientLevel level) {
        if (level != null) {
            // Only spots that are still air get their block back, so anything placed there in the
            // meantime stays.
            for (var e : WEG.entrySet())
                if (level.getBlockState(e.getKey()).isAir())
                    level.setBlock(e.getKey(), e.getValue(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // Cleared even without a level, so a later call can never put back stale blocks.
        WEG.clear();
        mesh = null;
        deel = null;
    }

    /** Is er op dit moment een deel gevangen? */
    public static boolean bezig() { return deel != null; }

    /**
     * Teken het open deel, gedraaid om het scharnier volgens de brugstand.
     */
    static void teken(Tekenaar t, Model.Staat s) {
        // A negative stand means there is no bridge state; 0..1 opens 0..78 degrees, so 0.5 tilts
        // the part -39 degrees about X.
        float stand = StadClient.brugStand(0f);
        Mesh m = mesh;
        BlockPos d = deel;
        // geen stand, niets gevangen, of de modellen zijn intussen herladen
        if (stand < 0f || m == null || d == null
                || m != null && set != Minecraft.getInstance().getModelManager().getBlockStateModelSet()) return;
        float ox = (d.getX() - DX - s.pos.getX()) - 0.5f;
        float ox2 = ox + DX;
        float oy = d.getY() - s.pos.getY();
        float oz = (d.getZ() - DX - s.pos.getZ()) - 0.5f;
        // The mesh is turned about X only after moving to the hinge point, so it swings around
        // that edge.
        t.push()
                // naar het scharnier toe
                .zet(ox2, oy, oz)
                .draaiX(-OPEN * stand)
                .deel(m)
                .pop();
    }
}
