/*
 * Draws each contraption block entity with the model registered for its soort. extractRenderState
 * hands the block entity to vul, which fills the shared Model.Staat with clock time, a
 * per-position phase, the camera offset in model space and sampled light. submit then looks up the
 * model, has it paint into a Tekenaar and sends the result to the collector. shouldRender and
 * getRenderBoundingBox size visibility to the whole rotated machine rather than the single base
 * block.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.ContraBlokEntity;
import nl.qualero.guhs.feature.vadsrijk.contra.ContraSoort;
import nl.qualero.guhs.feature.vadsrijk.zone7.stad.client.StadClient;

/**
 * De contraption-renderer: tekent een {@link ContraBlokEntity} met het {@link Model}
 * dat bij zijn {@link ContraSoort} hoort.
 */
public class ContraRenderer implements BlockEntityRenderer<ContraBlokEntity, ContraRenderer.State> {

    /**
     * One model instance per soort, shared by every block entity of that kind; a soort without an
     * entry here is skipped in submit and draws nothing.
     */
    static final Map<ContraSoort, Model> MODELLEN = new EnumMap<>(ContraSoort.class);

    static {
        MODELLEN.put(ContraSoort.RADERKADE, new RaderkadeModel());
        MODELLEN.put(ContraSoort.ZONNEKROON, new ZonnekroonModel());
        MODELLEN.put(ContraSoort.STORMVANGER, new StormvangerModel());
        MODELLEN.put(ContraSoort.WINDVLIEGER, new WindvliegerModel());
        MODELLEN.put(ContraSoort.POORTWACHTER, new PoortwachterModel());
        MODELLEN.put(ContraSoort.STOOMGEISERS, new StoomgeisersModel());
        MODELLEN.put(ContraSoort.HEMELORRERY, new HemelorreryModel());
        MODELLEN.put(ContraSoort.RADERLIFT, new RaderliftModel());
        MODELLEN.put(ContraSoort.BUBBELBATTERIJEN, new BatterijenModel());
        MODELLEN.put(ContraSoort.VADSSCHROEF, new VadsschroefModel());
        MODELLEN.put(ContraSoort.STOOMCARROUSEL, new CarrouselModel());
        MODELLEN.put(ContraSoort.GUHRAD, new GuhradModel());
        MODELLEN.put(ContraSoort.KLOKSPITS, new KlokspitsModel());
        MODELLEN.put(ContraSoort.TRAMRING, new TramModel());
    }

    /** De per-frame momentopname; de eigenlijke staat zit in de {@link Model.Staat}. */
    public static class State extends BlockEntityRenderState {
        final Model.Staat staat = new Model.Staat();
    }

    public ContraRenderer(final BlockEntityRendererProvider.Context context) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    /** Vult de staat vanuit de blokentiteit en de camerapositie. */
    static void vul(final Model.Staat s, final ContraBlokEntity be, final float partialTick,
                    final Vec3 camera) {
        final Level level = be.getLevel();
        s.be = be;
        s.soort = be.soort();
        s.facing = be.facing();
        s.pos = be.getBlockPos();
        // tijd begrensd houden voor float-precisie bij grote game-time
        final long gt = level == null ? 0 : level.getGameTime();
        // The tick count wraps every 1728000 ticks, which is 86400 seconds at 20 ticks per second,
        // so the float never grows past that.
        s.t = (gt % 1728000 + partialTick) / 20f;
        // Without a level the day clock falls back to 6000.
        s.dag = level == null ? 6000f : level.getDefaultClockTime() % 24000 + partialTick;
        // The packed position is folded to an int and hashed, so machines at different positions
        // get different phase offsets.
        s.fase = Model.hash((int) (s.pos.asLong() ^ (s.pos.asLong() >>> 32))) * 97f;
        for (int i = 0; i < 5; i++) s.vulling[i] = be.vulling(i);
        // StadClient.machine receives the clock-based time and the five fill levels just copied.
        StadClient.machine(be, s.t, s.vulling);
        s.stil = be.stil;
        // The drawing time is replaced by the block entity's own tZicht after the clock-based
        // value was used above.
        s.t = be.tZicht;
        // A still machine always sees the fixed day time 6000.
        if (s.stil) s.dag = 6000f;

        // The offset is measured from the centre of the base block's bottom face, in world axes.
        final double dx = camera.x - (s.pos.getX() + 0.5);
        final double dy = camera.y - s.pos.getY();
        final double dz = camera.z - (s.pos.getZ() + 0.5);
        s.afstand = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // kijkrichting naar de lokale ruimte: roteer over de -yaw van het blok
        final double a = Math.toRadians(-s.yaw());
        final double c = Math.cos(a);
        final double sn = Math.sin(a);
        s.kijk.set((float) (dx * c + dz * sn), (float) dy, (float) (-dx * sn + dz * c));

        // 15728880 is full block and sky light packed the same way licht returns it: 15 << 4 plus
        // 15 << 20.
        s.licht = level == null ? 15728880 : licht(level, s);
    }

    /**
     * Samples light at six points inside the machine and keeps the brightest block and sky level
     * separately, then repacks them as lightmap coordinates.
     */
    private static int licht(final Level level, final Model.Staat s) {
        int blok = 0;
        int lucht = 0;
        // het hoogste blok- en luchtlicht over enkele plekken binnen de machine
        final int midden = (s.soort.y0 + s.soort.y1) / 2;
        final int[][] plekken = {{0, 1, 0}, {0, midden, 0}, {0, s.soort.y1, 0},
            {0, 1, s.soort.z1}, {s.soort.x1, midden, 0}, {s.soort.x0, midden, 0}};
        for (final int[] p : plekken) {
            final Vec3 w = s.wereld(p[0], p[1], p[2]);
            // Block light sits in bits 4 to 7 and sky light in bits 20 to 23 of the packed value.
            final int l = LevelRenderer.getLightCoords(level, BlockPos.containing(w));
            blok = Math.max(blok, (l >> 4) & 0xF);
            lucht = Math.max(lucht, (l >> 20) & 0xF);
        }
        return (blok << 4) | (lucht << 20);
    }

    @Override
    public void extractRenderState(final ContraBlokEntity be, final State state,
            final float partialTick, final Vec3 camera,
            final @Nullable ModelFeatureRenderer.CrumblingOverlay breaking) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, camera, breaking);
        vul(state.staat, be, partialTick, camera);
    }

    @Override
    public void submit(final State state, final PoseStack pose, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        final Model.Staat s = state.staat;
        final Model m = MODELLEN.get(s.soort);
        if (m == null) return;

        // zorg runs before every teken call on the shared model.
        m.zorg();
        // Parts are collected in the Tekenaar and only submitted once verstuur is called with the
        // pose and collector.
        final Tekenaar t = new Tekenaar(s.yaw(), s.licht, s.afstand);
        // Glow is turned off while the machine is still.
        t.gloed = !s.stil;
        m.teken(t, s);
        t.verstuur(pose, collector);
    }

    public boolean shouldRenderOffScreen() {
        return true; // grote machines verdwijnen niet als het basisblok uit beeld is
    }

    public int getViewDistance() {
        return 256;
    }

    @Override
    public boolean shouldRender(final ContraBlokEntity be, final Vec3 camera) {
        // Each soort has its own render radius, measured from the centre of the base block.
        return Vec3.atCenterOf(be.getBlockPos()).closerThan(camera, be.soort().zicht);
    }

    @Override
    public AABB getRenderBoundingBox(final ContraBlokEntity be) {
        final ContraSoort s = be.soort();
        final BlockPos p = be.getBlockPos();
        // een as-uitgelijnde doos rond de GEROTEERDE noot-hoeken (zelfde rot als teken)
        final double a = Math.toRadians(be.facing().toYRot());
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        // The far edges add 1 because x1 and z1 are the last occupied cells. With yaw 0 the box
        // therefore runs from x0 to x1 + 1 in world blocks from the base.
        for (final int x : new int[]{s.x0, s.x1 + 1}) {
            for (final int z : new int[]{s.z0, s.z1 + 1}) {
                final double lx = x - 0.5;
                final double lz = z - 0.5;
                final double c = Math.cos(-a);
                final double sn = Math.sin(-a);
                final double wx = lx * c + lz * sn;
                final double wz = -lx * sn + lz * c;
                minX = Math.min(minX, wx);
                maxX = Math.max(maxX, wx);
                minZ = Math.min(minZ, wz);
                maxZ = Math.max(maxZ, wz);
            }
        }
        // The vertical range is not rotated; it spans y0 to y1 + 1 above the base block.
        return new AABB(
                p.getX() + 0.5 + minX, p.getY() + s.y0, p.getZ() + 0.5 + minZ,
                p.getX() + 0.5 + maxX, p.getY() + s.y1 + 1, p.getZ() + 0.5 + maxZ);
    }
}
