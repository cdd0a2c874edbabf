/*
 * Draws route decoration from block-textured meshes. A DecorAnker entity's renderer submits twelve
 * swans moving along the "rondvaart" route and, for each route of kind KABEL, its cable bars plus
 * a leg and head at each mast, unless Z8FilmDecor.teken reports that it drew a film scene. Two
 * nested renderers handle single entities: Zitje draws a rider's seat, acorn or swan aligned with
 * its route, and Toestel draws a voxel apparatus chosen by its kind. Each renderer builds its
 * meshes lazily in a zorg method, keeps them in static fields, and rebuilds them only when the
 * block-state model set object changes. Drawing always runs in the same order: extractRenderState
 * copies time and orientation into a state object, then submit stacks transforms and meshes on a
 * Tekenaar and ends with verstuur.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.BaanZitje;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Banen;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.DecorAnker;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Toestellen;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Z8Toestel;

import org.joml.Vector3f;

/** Decor langs de banen: zwanen op de rondvaart en de kabels met hun masten.
 *  Tekent Z8FilmDecor al iets, dan blijft dit decor weg. Alles uit blokken. */
public class Z8Decor extends EntityRenderer<DecorAnker, Z8Decor.State> {

    /** Maximale tekenafstand van de zwanen. */
    private static final double ZWAAN_ZICHT = 200;
    /** Afstand waarbinnen een kabelbaan getekend wordt. */
    private static final double KABEL_ZICHT = 260;

    /** Schakelaar voor het zwanenballet. */
    public static boolean ballet;

    /**
     * Carries the interpolated game time in ticks from extraction to submit, so the swan animation
     * does not have to read the level again.
     */
    public static class State extends EntityRenderState {
        double ticks;
    }

    public Z8Decor(EntityRendererProvider.Context c) {
        super(c);
        this.shadowRadius = 0f;
    }

    /** Steeds tekenen: het decor reikt ver buiten het ankerblok. */
    @Override
    public boolean shouldRender(DecorAnker e, net.minecraft.client.renderer.culling.Frustum f,
                                double cx, double cy, double cz) { return true; }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(DecorAnker e, State s, float pt) {
        super.extractRenderState(e, s, pt);
        // Adding the partial tick keeps the animation smooth between whole ticks; for example,
        // game time 1000 at pt 0.25 gives 1000.25.
        s.ticks = (double) e.level().getGameTime() + pt;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector cmds, CameraRenderState cam) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 kijk = cam.pos;
        Vec3 hier = new Vec3(s.x, s.y, s.z);
        // Camera position relative to the anchor, in the same frame as the offsets produced by
        // naar; the swan models receive it as their view vector.
        Vector3f ruwkijk = new Vector3f((float) (kijk.x - hier.x),
                (float) (kijk.y - hier.y), (float) (kijk.z - hier.z));
        Tekenaar t = new Tekenaar(0f, 15728640, 0f, false);
        // een filmscène gaat voor het gewone decor
        if (!Z8FilmDecor.teken(t, ruwkijk, hier, level)) {
            zwanen(t, ruwkijk, hier, kijk, level, s.ticks);
            kabels(t, hier, kijk, level);
        }
        t.verstuur(pose, cmds);
    }

    /** Verschuift naar een wereldpositie, relatief aan de oorsprong van de renderer. */
    static Tekenaar naar(Tekenaar t, Vec3 wereld, Vec3 cam) {
        // The second argument is the origin to subtract, and every caller passes the anchor
        // position because the pose stack is centred on the anchor entity. A world point at x=105
        // with the anchor at x=100 is placed at x=5.
        return t.zet((float) (wereld.x - cam.x), (float) (wereld.y - cam.y), (float) (wereld.z - cam.z));
    }

    /**
     * Light is sampled four blocks above the point, so a swan's value does not come from a cell at
     * or below its hull.
     */
    private static int licht(ClientLevel level, Vec3 p) {
        return LevelRenderer.getLightCoords(level, BlockPos.containing(p.x, p.y + 4, p.z));
    }

    // — zwanen ——————————————————————————————

    private static final String[] ZWANEN = {"zwaan_toren", "zwaan_tuin", "zwaan_prieel"};

    /**
     * Positions each swan with Banen.zwaan and the route's op, skips swans that are out of range
     * or in unloaded chunks, and derives a heading from the route direction.
     */
    private static void zwanen(Tekenaar t, Vector3f ruwkijk, Vec3 hier, Vec3 kijk,
                               ClientLevel level, double ticks) {
        final Banen.Baan rondvaart = Banen.ALLE.get("rondvaart");
        // Render distance is given in chunks, so it is multiplied by 16 to get blocks; at 8 chunks
        // reik is min(200, 128) = 128.
        double reik = Math.min(ZWAAN_ZICHT, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0);
        for (int i = 0; i < 12; i++) {
            double w = Banen.zwaan(i, ticks);
            Vec3 p = rondvaart.op(w);
            double dx = p.x - kijk.x, dz = p.z - kijk.z;
            // This is a horizontal distance test on squared values, so height differences never
            // hide a swan.
            if (dx * dx + dz * dz > reik * reik) continue;
            // Skipping swans over unloaded chunks keeps licht from sampling light in chunks that
            // are not loaded on the client.
            if (!level.hasChunk(Mth.floor(p.x) >> 4, Mth.floor(p.z) >> 4)) continue;
            Vec3 d = rondvaart.richting(w);
            // Negating z turns the direction into a yaw about Y; a direction of (0,0,1) gives
            // atan2(-1,0) = -90 degrees.
            float koers = (float) Math.toDegrees(Math.atan2(-d.z, d.x));
            // Time is wrapped before it is turned into seconds so the float stays small enough to
            // keep its precision; this produces a visible jump each time the wrap is reached.
            float sec = (float) (ticks % 1_728_000L / 20.0);
            if (i == 3 && !ballet) {
                // zonder ballet draait deze zwaan rond
                koers += sec * 26f;
            } else {
                // de andere wiegen heen en weer langs hun koers
                koers -= (float) Math.sin(sec * 0.5 + i) * (ballet ? 4f : 7f);
            }
            // Models cycle through the three names, so swans 0, 3, 6 and 9 use zwaan_toren.
            Z8Vox zwaan = Z8Vox.van(ZWANEN[i % ZWANEN.length]);
            // A missing model ends the whole loop, so none of the later swans are drawn in that
            // frame either.
            if (zwaan == null) return;
            t.push();
            // The swan bobs 0.18 blocks up and down and rolls up to 0.8 degrees, with phases
            // offset by its index so that neighbouring swans do not move in step.
            naar(t, p.add(0, Math.sin(sec * 0.9 + i * 2) * 0.18, 0), hier)
                    .draaiY(koers).draaiX((float) Math.sin(sec * 0.7 + i) * 0.8f);
            zwaan.teken(t, ruwkijk, licht(level, p));
            t.pop();
        }
    }

    // — kabels ——————————————————————————————

    /** Eén mesh per kabelbaan, opnieuw gebouwd zodra de modelset wisselt. */
    private static final Map<String, Mesh> KABEL = new HashMap<>();
    /**
     * Holds the model set the cable meshes were built from; zorg compares it by reference.
     */
    private static Object kabelSet;
    private static Mesh poot, head;

    /**
     * Rebuilds the per-route cable meshes and the shared poot and head meshes together. This runs
     * only when the block-state model set returned by the model manager is a different object from
     * the one cached.
     */
    private static void zorg() {
        Object nu = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        if (nu == kabelSet) return;
        kabelSet = nu;
        KABEL.clear();
        for (Banen.Baan b : Banen.ALLE.values()) {
            if (b.soort != Banen.Soort.KABEL) continue;
            Mesh.Bouwer bo = Mesh.bouwer();
            // Vertices are stored relative to the first point, and kabels later translates the
            // mesh back to that point; this keeps the float coordinates small.
            Vec3 vader = b.punten[0];
            // staafjes tussen opeenvolgende punten, relatief aan het eerste punt
            for (int i = 0; i + 1 < b.punten.length; i++) {
                Vec3 a = b.punten[i].subtract(vader), c = b.punten[i + 1].subtract(vader);
                bo.staaf((float) a.x, (float) a.y, (float) a.z,
                        (float) c.x, (float) c.y, (float) c.z,
                        0.16f, Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 0xFFB0B0B8, 0);
            }
            KABEL.put(b.id, bo.klaar());
        }

        /** Vier schuine hoeksteunen voor de poot. */
        Mesh.Bouwer l = Mesh.bouwer();
        // Each corner bar runs from ±2 at the bottom to ±0.9 at the top (2 × 0.45), a height of
        // one unit, so vertical scaling stretches the leg to any length.
        for (int[] c : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}})
            l.staaf(c[0], 0f, c[1], c[0] * 0.45f, 1f, c[1] * 0.45f, 0.5f, HOUT, -1, 0);
        poot = l.klaar();
        /** De kop van de mast: arm, hanger, schoor, paal en vlag. */
        Mesh.Bouwer h = Mesh.bouwer();
        // The arm runs from x -5.4 to 0.4 at height 0.9, and the pole and flag sit at x -4; kabels
        // rotates the head so that this negative x side faces where the leg stands.
        h.staaf(-5.4f, 0.9f, 0, 0.4f, 0.9f, 0, 0.5f, HOUT, -1, 0);
        h.staaf(0, 0.9f, 0, 0, 0.05f, 0, 0.2f, Blocks.IRON_BLOCK.defaultBlockState(), 0xFFC0C0C8, 0);
        h.staaf(-4, -2.4f, 0, -1.2f, 0.8f, 0, 0.3f, HOUT, -1, 0);
        h.staaf(-4, 0.6f, 0, -4, 4.4f, 0, 0.35f, HOUT, -1, 0);
        h.staaf(-4, 4.2f, 0, -4, 3.0f, 1.6f, 0.1f, Blocks.GREEN_WOOL.defaultBlockState(), -1, 0);
        head = h.klaar();
    }

    private static final BlockState HOUT = Blocks.STRIPPED_SPRUCE_WOOD.defaultBlockState();
    private static final BlockState DONKER = Blocks.DARK_OAK_PLANKS.defaultBlockState();

    /**
     * zorg must run first, because the KABEL map, poot and head are only filled there.
     */
    private static void kabels(Tekenaar t, Vec3 hier, Vec3 kijk, ClientLevel level) {
        zorg();
        for (Banen.Baan b : Banen.ALLE.values()) {
            if (b.soort != Banen.Soort.KABEL) continue;
            if (!dichtbij(b, kijk)) continue;
            t.push();
            // The route's cable mesh was built relative to its first point, so it is translated
            // there.
            naar(t, b.punten[0], hier).deel(KABEL.get(b.id));
            t.pop();
            for (Vec3 m : b.masten) {
                // zijwaartse richting, loodrecht op de baan bij de mast
                double w = b.bij(m.x, m.z);
                Vec3 r = b.richting(w);
                // If the route runs almost vertically at the mast, its horizontal part cannot give
                // a sideways direction, so that mast is skipped.
                double len = Math.hypot(r.x, r.z);
                if (len < 1e-4) continue;
                // This rotates the horizontal direction by 90 degrees; a route direction of
                // (1,0,0) gives lx=0, lz=-1, which puts the leg four blocks toward -z.
                double lx = r.z / len, lz = -r.x / len;
                /** De poot staat vier blokken opzij en reikt van de grond tot de mast. */
                int gx = Mth.floor(m.x + lx * 4), gz = Mth.floor(m.z + lz * 4);
                if (!level.hasChunk(gx >> 4, gz >> 4)) continue;
                // getHeight on this heightmap gives the first height above the top blocking block,
                // ignoring leaves, so grond-1 is that top block.
                double grond = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
                t.push();
                // The leg mesh is one unit tall and starts at grond-1, so scaling by m.y+1-grond
                // makes it end at the mast height. With the mast at 80 and grond at 70 the scale
                // is 11, from 69 up to 80; the minimum of 1 keeps it from being inverted when the
                // ground is higher.
                naar(t, new Vec3(m.x + lx * 4, grond - 1, m.z + lz * 4), hier)
                        .schaal(1f, (float) Math.max(1, m.y + 1 - grond), 1f);
                t.deel(poot);
                t.pop();
                t.push();
                // This turns the head's negative x axis toward the leg side; with lx=0 and lz=-1
                // the yaw is atan2(-1,-0) = -90 degrees.
                naar(t, m, hier).draaiY((float) Math.toDegrees(Math.atan2(lz, -lx)));
                t.deel(head);
                t.pop();
            }
        }
    }

    /**
     * Only points 0, 3, 6 and so on are tested; a route of seven points checks indices 0, 3 and 6
     * against 260² = 67600.
     */
    private static boolean dichtbij(Banen.Baan b, Vec3 kijk) {
        // elk derde punt volstaat als grove afstandstest
        for (int i = 0; i < b.punten.length; i += 3)
            if (b.punten[i].distanceToSqr(kijk) < KABEL_ZICHT * KABEL_ZICHT) return true;
        return false;
    }

    // — zitjes ——————————————————————————————

    /** Zitje op een baan: een stoeltje aan de kabel, een eikel op de glijbaan
     *  of een zwaan op de rondvaart. */
    public static class Zitje extends EntityRenderer<BaanZitje, Zitje.ZState> {
        /**
         * The shadow radius is zero, so no entity shadow is drawn under the seat.
         */
        public Zitje(EntityRendererProvider.Context c) { super(c); shadowRadius = 0f; }

        public static class ZState extends EntityRenderState {
            float yaw, pitch, t;
            Banen.Soort soort = Banen.Soort.KABEL;
        }

        @Override
        protected AABB getBoundingBoxForCulling(BaanZitje e) {
            // het model steekt ver buiten de entiteit uit
            return e.getBoundingBox().inflate(9);
        }

        @Override public ZState createRenderState() { return new ZState(); }

        @Override
        public void extractRenderState(BaanZitje e, ZState s, float pt) {
            super.extractRenderState(e, s, pt);
            // Direction is taken at the interpolated position e.weg(pt), so the orientation
            // follows the route between ticks.
            Vec3 r = e.rit().baan().richting(e.weg(pt));
            // Yaw uses the same formula as the swans in the decor, so models on the route face the
            // same way as the decor.
            s.yaw = (float) Math.toDegrees(Math.atan2(-r.z, r.x));
            // Pitch is the climb angle against horizontal length; a direction of (1,1,0) gives 45
            // degrees, and GLIJ uses it to tilt the acorn.
            s.pitch = (float) Math.toDegrees(Math.atan2(r.y, Math.hypot(r.x, r.z)));
            s.soort = e.rit().baan().soort;
            // The time is wrapped and converted to seconds, as for the decor swans, and drives the
            // bobbing of the ZWAAN model.
            s.t = (e.level().getGameTime() % 1_728_000L + pt) / 20f;
        }

        private static Object set;
        private static Mesh stoel;
        private static Mesh eikel;

        /**
         * Builds the seat and acorn meshes once for each model set; the comparison works the same
         * way as in Z8Decor.zorg.
         */
        private static void zorg() {
            Object nu = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
            if (nu == set) return;
            set = nu;
            /** Stoeltje: touw, zitplank en hanger aan de kabel. */
            stoel = Mesh.bouwer()
                    .staaf(-0.1f, 4.3f, 0, -0.1f, 0.2f, 0, 0.1f, Blocks.BROWN_WOOL.defaultBlockState(), 0xFFB08A60, 0)
                    .staaf(0, 0.1f, -0.6f, 0, 0.1f, 0.6f, 0.35f, HOUT, -1, 0)
                    .staaf(-0.35f, 4.55f, 0, 0.35f, 4.55f, 0, 0.35f, Blocks.IRON_BLOCK.defaultBlockState(), 0xFFB8B8C0, 0)
                    .klaar();
            /** Eikel: een ovale bodem met een opstaande rand. */
            Voxels e = new Voxels();
            // Loops over an ellipse 13 cells long (x) by 11 wide (z); each cell inside gets a
            // floor block.
            for (int x = -6; x <= 6; x++)
                for (int z = -5; z <= 5; z++) {
                    double r = Math.hypot(x / 6.0, z / 5.0);
                    if (r > 1) continue;
                    e.zet(x, 0, z, DONKER);
                    // Cells past 0.72 of the radius form a two-layer rim, with a wood top past
                    // 0.85. For example, x=6, z=0 (r=1) gets a wood top, and x=5, z=0 (r≈0.83)
                    // gets a dark top.
                    if (r > 0.72) e.zet(x, 1, z, DONKER).zet(x, 2, z, r > 0.85 ? HOUT : DONKER);
                }
            eikel = Mesh.bouwer().voxels(e, 0.125f, 0.5f, 0f, 0.5f).klaar();
        }

        @Override
        public void submit(ZState s, PoseStack pose, SubmitNodeCollector cmds, CameraRenderState cam) {
            zorg();
            // The render state's light and camera distance are passed through, so the seat is lit
            // like the entity, unlike the decor's fixed values.
            Tekenaar t = new Tekenaar(s.yaw, s.lightCoords, (float) Math.sqrt(s.distanceToCameraSq), false);
            switch (s.soort) {
                case KABEL -> t.deel(stoel);
                // Only the acorn is tilted, about Z by the route pitch, so it follows the slope of
                // the slide.
                case GLIJ  -> t.draaiZ(s.pitch).deel(eikel);
                case ZWAAN -> {
                    // de zwaan deint op en neer
                    Z8Vox kano = Z8Vox.van("zwaan_rit");
                    if (kano != null) {
                        // The model bobs up to 0.1 blocks, completing a cycle every 2π/1.1
                        // seconds, which is about 5.7 s.
                        t.zet(0, (float) Math.sin(s.t * 1.1f) * 0.1f, 0);
                        // The view vector is the camera relative to the entity, in the same frame
                        // as the one the decor computes relative to its anchor.
                        Vector3f ruwkijk = new Vector3f((float) (cam.pos.x - s.x),
                                (float) (cam.pos.y - s.y), (float) (cam.pos.z - s.z));
                        kano.teken(t, ruwkijk, s.lightCoords);
                    }
                }
            }
            t.verstuur(pose, cmds);
            super.submit(s, pose, cmds, cam);
        }
    }

    // — toestellen ——————————————————————————————

    public static class Toestel extends EntityRenderer<Z8Toestel, Toestel.TState> {
        public Toestel(EntityRendererProvider.Context c) { super(c); shadowRadius = 0f; }

        public static class TState extends EntityRenderState {
            float yaw, t;
            Toestellen.Soort soort;
        }

        @Override public TState createRenderState() { return new TState(); }

        @Override
        public void extractRenderState(Z8Toestel e, TState s, float pt) {
            super.extractRenderState(e, s, pt);
            Toestellen.Toestel toestel = Toestellen.ALLE.get(e.toestel());
            // Unknown apparatus ids leave soort null, and submit then draws only the base
            // renderer's output.
            s.soort = toestel == null ? null : toestel.soort();
            s.yaw = e.getYRot();
            s.t = (e.level().getGameTime() % 1_728_000L + pt) / 20f;
        }

        private static Object set;
        /**
         * Holds one mesh per kind, all rebuilt together in zorg.
         */
        private static final EnumMap<Toestellen.Soort, Mesh> MESH = new EnumMap<>(Toestellen.Soort.class);
        private static Mesh wiel;

        private static void zorg() {
            Object nu = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
            if (nu == set) return;
            set = nu;
            BlockState goud = Blocks.GOLD_BLOCK.defaultBlockState();
            BlockState ijzer = Blocks.IRON_BLOCK.defaultBlockState();
            BlockState groen = Blocks.GREEN_WOOL.defaultBlockState();
            BlockState blauw = Blocks.BLUE_WOOL.defaultBlockState();
            BlockState wit = Blocks.WHITE_WOOL.defaultBlockState();
            BlockState oranje = Blocks.ORANGE_WOOL.defaultBlockState();

            // Each kind starts from the same plate (7 × 7, dark) and pole (2 × 2 by 10 high), and
            // the switch adds its own top on that pole.
            for (Toestellen.Soort s : Toestellen.Soort.values()) {
                Voxels v = new Voxels();
                /** Elk toestel staat op een grondplaat van donker hout met een paal erop. */
                v.blok(-3, 0, -3, 3, 0, 3, DONKER).blok(-1, 1, -1, 0, 10, 0, HOUT);
                switch (s) {
                    case KABEL -> v
                            .blok(-1, 11, -4, 0, 11, 4, HOUT)
                            .blok(-1, 8, 3, 0, 10, 4, ijzer)
                            .blok(-1, 7, 2, 0, 7, 5, goud)
                            .blok(-1, 12, -1, 0, 16, 0, HOUT)
                            .blok(0, 14, 0, 4, 16, 0, groen)
                            .blok(1, 15, 0, 4, 15, 0, oranje);
                    case GLIJBAAN -> v
                            .blok(-4, 1, 1, 2, 1, 4, DONKER)
                            .blok(-3, 2, 1, 1, 2, 4, HOUT)
                            .blok(-4, 3, 1, 2, 3, 4, DONKER)
                            .blok(-3, 4, 1, 1, 4, 4, HOUT)
                            .blok(-3, 8, -1, 2, 10, -1, groen)
                            .blok(-2, 9, -1, 1, 9, -1, oranje);
                    case STEIGER -> v
                            .blok(-4, 8, 0, 3, 13, 0, blauw)
                            .blok(-2, 9, 0, 1, 12, 0, wit)
                            .blok(-1, 14, -1, 0, 14, 0, goud);
                    case KATROL -> v
                            .blok(-1, 11, -1, 0, 13, 0, HOUT)
                            .blok(-1, 13, 0, 0, 13, 5, HOUT)
                            .blok(-1, 2, 4, 0, 9, 4, Blocks.BROWN_WOOL.defaultBlockState());
                    case GEWICHTEN -> {
                        v.blok(-5, 11, -1, 5, 11, 0, HOUT);
                        // vijf gewichten, elk een blok langer dan het vorige
                        for (int i = 0; i < 5; i++) {
                            // Weight i hangs from y=9 down to 10-(1+i), so weight 0 is one block
                            // tall and weight 4 is five.
                            int x = -5 + i * 2, g = 1 + i;
                            // Only the last weight is two cells wide (x 3 to 4); iron and gold
                            // alternate, and a single iron link at y=10 ties each weight to the
                            // beam.
                            v.blok(x, 10 - g, -1, x + (i == 4 ? 1 : 0), 9, 0,
                                    i % 2 == 0 ? ijzer : goud)
                             .zet(x, 10, 0, ijzer);
                        }
                    }
                    case LESSENAAR -> v
                            .blok(-4, 10, 0, 3, 10, 2, DONKER)
                            .blok(-4, 11, 1, 3, 13, 1, DONKER)
                            .blok(-3, 11, 0, 2, 13, 0, wit)
                            .blok(-2, 12, 0, 1, 12, 0, blauw);
                }
                MESH.put(s, Mesh.bouwer().voxels(v, 0.125f, 0f, 0f, 0f).klaar());
            }

            /** Wiel van de katrol: een ring met spaken en een gouden naaf. */
            Voxels w = new Voxels();
            // Builds a flat disk in the y-z plane with a radius of about 3.2 cells.
            for (int y = -3; y <= 3; y++)
                for (int z = -3; z <= 3; z++) {
                    double r = Math.hypot(y, z);
                    // Cells keep a ring beyond radius 2 plus the two axes as spokes: (3,1) at
                    // r≈3.16 is ring, (1,1) at r≈1.41 is left empty, and only the centre (r<1) is
                    // gold.
                    if (r <= 3.2 && (r > 2 || y == 0 || z == 0))
                        w.zet(0, y, z, r < 1 ? goud : DONKER);
                }
            wiel = Mesh.bouwer().voxels(w, 0.125f, 0.5f, 0.5f, 0.5f).klaar();
        }

        @Override
        public void submit(TState s, PoseStack pose, SubmitNodeCollector cmds, CameraRenderState cam) {
            // An unknown kind skips mesh building and drawing entirely.
            if (s.soort == null) { super.submit(s, pose, cmds, cam); return; }
            zorg();
            // The yaw is negated compared with Zitje, which passes its computed yaw unchanged.
            Tekenaar t = new Tekenaar(-s.yaw, s.lightCoords, (float) Math.sqrt(s.distanceToCameraSq), false);
            t.deel(MESH.get(s.soort));
            // The wheel swings up to ±20 degrees about X with a period of 2π/0.8 seconds, which is
            // about 7.9 s; push and pop keep this transform from affecting later meshes.
            if (s.soort == Toestellen.Soort.KATROL) {
                /** Het wiel van de katrol slingert heen en weer. */
                t.push().zet(-0.2f, 1.35f, 0.55f)
                        .draaiX((float) Math.sin(s.t * 0.8f) * 20f)
                        .deel(wiel).pop();
            }
            t.verstuur(pose, cmds);
            super.submit(s, pose, cmds, cam);
        }
    }
}
