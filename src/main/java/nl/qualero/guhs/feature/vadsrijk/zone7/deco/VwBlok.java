/*
 * Builds a generic decorative block whose state properties, default state, hit shape, placement,
 * neighbour updates, rotation, mirroring and client particles all come from one VwDefs.Def. The
 * constructor stores the Def in a thread-local before the Block constructor runs, because that
 * constructor calls createBlockStateDefinition while this.def is still unset. It then picks
 * default values and caches a VoxelShape for every possible state. Shapes and particle origins
 * both pass through punt(), so they turn with the block. Placement and updateShape share stapel()
 * for stacked vats and banners, and verbindt() for pipe arms.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.deco;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Universeel bloktype voor het Vadsrijk: elk blok leest rotatie, aan-vlag,
 * extra eigenschappen, vorm en deeltjes uit zijn {@link VwDefs.Def}.
 */
public class VwBlok extends Block {
    /** Is een bewegend/gloeiend deel op het blok ingeschakeld of uitgeschakeld? */
    public static final BooleanProperty AAN = BooleanProperty.create("aan");
    /** Welk deel van een gestapeld vat is dit blok? */
    public static final EnumProperty<VatDeel> VAT = EnumProperty.create("deel", VatDeel.class);
    /** Welk deel van een gestapeld vaandel is dit blok? */
    public static final EnumProperty<VaandelDeel> VAANDEL = EnumProperty.create("deel", VaandelDeel.class);
    /** De kleur van een vaandel. */
    public static final EnumProperty<Kleur> KLEUR = EnumProperty.create("kleur", Kleur.class);
    /** Hoe ligt een spoorstuk? */
    public static final EnumProperty<SpoorVorm> SPOOR = EnumProperty.create("vorm", SpoorVorm.class);
    /** De maat van een klok (1-3). */
    public static final IntegerProperty MAAT = IntegerProperty.create("maat", 1, 3);
    /** Het getoonde cijfer (0-9). */
    public static final IntegerProperty CIJFER = IntegerProperty.create("cijfer", 0, 9);
    /** De ingestelde noot (0-5). */
    public static final IntegerProperty NOOT = IntegerProperty.create("noot", 0, 5);
    /** Of het blok veiliggesteld is. */
    public static final BooleanProperty VEILIG = BooleanProperty.create("veilig");
    /**
     * The six pipe-arm flags, in the same order as RICHTING, so index r means the same side in
     * both arrays; arm(), index(), rotate() and mirror() rely on this order.
     */
    public static final BooleanProperty[] KANT = {
            BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH,
            BlockStateProperties.WEST, BlockStateProperties.UP, BlockStateProperties.DOWN};
    /**
     * Sides in KANT order: the first four are horizontal, which rotate() and mirror() use by
     * looping over i < 4 only.
     */
    public static final Direction[] RICHTING = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN};
    /** De Def die net registreert — createBlockStateDefinition
     *  (aangeroepen vanuit de super-constructor) leest hieruit. */
    private static final ThreadLocal<VwDefs.Def> BEZIG = new ThreadLocal<>();

    /**
     * Shape cache, filled once in the constructor with one entry per possible state and read by
     * getShape, so shapes are never rebuilt during play.
     */
    private final Map<BlockState, VoxelShape> vormen = new HashMap<>();
    /** De definitie van dit blok. */
    public final VwDefs.Def def;

    /**
     * Runs as the argument of super(...), so it is evaluated before the Block constructor; this is
     * the only point where state can be set up before super runs.
     */
    protected static BlockBehaviour.Properties onthoud(BlockBehaviour.Properties eig, VwDefs.Def def) {
        BEZIG.set(def);
        return eig;
    }

    public VwBlok(BlockBehaviour.Properties eig, VwDefs.Def def) {
        super(onthoud(eig, def));
        // Cleared right after super returns so the Def does not linger on this thread; a
        // construction that skips onthoud then reaches createBlockStateDefinition with null and
        // gets no properties.
        BEZIG.remove();
        this.def = def;
        // Starts from an arbitrary state and overwrites each property standaard knows; KLEUR,
        // CIJFER, NOOT, VEILIG, KANT and HORIZONTAL_AXIS keep whatever value any() gave.
        BlockState std = stateDefinition.any();
        for (Property<?> p : std.getProperties()) std = standaard(std, p);
        registerDefaultState(std);
        // Every state gets its own shape; for a pipe that is at least the 64 combinations of the
        // six KANT flags.
        for (BlockState stand : stateDefinition.getPossibleStates()) {
            vormen.put(stand, maakVorm(stand));
        }
    }

    /**
     * Returns s unchanged for any property not listed, so adding a property here is the only way
     * to give it a chosen default.
     */
    private static BlockState standaard(BlockState s, Property<?> p) {
        if (p == AAN) return s.setValue(AAN, Boolean.TRUE);
        else if (p == BlockStateProperties.HORIZONTAL_FACING) return s.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
        else if (p == BlockStateProperties.FACING) return s.setValue(BlockStateProperties.FACING, Direction.UP);
        else if (p == BlockStateProperties.AXIS) return s.setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
        else if (p == VAT) return s.setValue(VAT, VatDeel.MIDDEN);
        else if (p == VAANDEL) return s.setValue(VAANDEL, VaandelDeel.MIDDEN);
        else if (p == MAAT) return s.setValue(MAAT, 2);
        else if (p == SPOOR) return s.setValue(SPOOR, SpoorVorm.Z);
        return s;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        VwDefs.Def d = BEZIG.get();
        if (d == null) return;
        // The rot string selects at most one orientation property; an unmatched string adds none,
        // and punt then leaves every box unrotated.
        switch (d.rot()) {
            case "facing" -> b.add(BlockStateProperties.HORIZONTAL_FACING);
            case "facing6" -> b.add(BlockStateProperties.FACING);
            case "axis" -> b.add(BlockStateProperties.AXIS);
            case "axis_xz", "lijn" -> b.add(BlockStateProperties.HORIZONTAL_AXIS);
            case "spoor" -> b.add(SPOOR);
            // add takes varargs, so the whole KANT array adds all six side flags at once.
            case "buis" -> b.add(KANT);
        }
        if (d.aan()) b.add(AAN);
        // Only one extra applies per block, which matters because VAT and VAANDEL share the
        // serialized name "deel"; a banner gets both its part and its colour.
        switch (d.extra()) {
            case "vat" -> b.add(VAT);
            case "vaandel" -> b.add(VAANDEL, KLEUR);
            case "klok" -> b.add(MAAT);
            case "cijfer" -> b.add(CIJFER);
            case "noot" -> b.add(NOOT);
            case "veilig" -> b.add(VEILIG);
        }
    }

    private VoxelShape maakVorm(BlockState st) {
        // No boxes in the Def means a full cube for every state.
        if (def.vorm() == null) return Shapes.block();
        // Pipes use only the first box, as the core; the other boxes are ignored and no rotation
        // is applied.
        if (def.rot().equals("buis")) {
            // Buizen krijgen alleen een arm naar de kanten waar ze verbonden zijn.
            double[] k = def.vorm()[0];
            VoxelShape s = Block.box(k[0], k[1], k[2], k[3], k[4], k[5]);
            for (int r = 0; r < 6; r++)
                if (st.getValue(KANT[r])) s = Shapes.or(s, doos(arm(k, r)));
            return s;
        }
        // Non-pipe shapes are the union of every Def box after rotating it into this state's
        // orientation.
        VoxelShape s = Shapes.empty();
        for (double[] k : def.vorm()) s = Shapes.or(s, doos(draai(k, st)));
        // Een lege vorm valt terug op een volle blokvorm.
        return s.isEmpty() ? Shapes.block() : s;
    }

    /**
     * Rotation can swap which corner is smaller, so each axis is sorted here before Block.box; for
     * example, under an east turn the corners (2,0,4) and (14,8,6) become (12,0,2) and (10,8,14),
     * giving x from 10 to 12.
     */
    private static VoxelShape doos(double[] k) {
        return Block.box(Math.min(k[0], k[3]), Math.min(k[1], k[4]), Math.min(k[2], k[5]),
                Math.max(k[0], k[3]), Math.max(k[1], k[4]), Math.max(k[2], k[5]));
    }

    /** Verlengt de kern tot de zijde met index r (volgorde van {@link #RICHTING}). */
    private static double[] arm(double[] k, int r) {
        // Works on a clone so the core array in the Def stays unchanged for the next arm and the
        // next state.
        double[] a = k.clone();
        switch (r) {
            // Slots are x0,y0,z0,x1,y1,z1 in 0..16 space; each case stretches one face of the core
            // out to the block edge on that side.
            case 0 -> a[2] = 0;   // noord
            case 1 -> a[3] = 16;  // oost
            case 2 -> a[5] = 16;  // zuid
            case 3 -> a[0] = 0;   // west
            case 4 -> a[4] = 16;  // boven
            default -> a[1] = 0;  // onder
        }
        return a;
    }

    /** Draait een Def-box (blokruimte 0..16) mee met de blokstand. */
    double[] draai(double[] k, BlockState s) {
        // Both corners are turned separately; the pair may come out unordered, which doos then
        // sorts.
        double[] begin = {k[0], k[1], k[2]}, eind = {k[3], k[4], k[5]};
        begin = punt(begin, s);
        eind = punt(eind, s);
        return new double[]{begin[0], begin[1], begin[2], eind[0], eind[1], eind[2]};
    }

    /**
     * Derives quarter turns rx around X and ry around Y from the state, then applies all X turns
     * before the Y turns. Example facing6 EAST: rx=90, ry=90, and the top centre (8,16,8) goes to
     * (8,8,0) and then to (16,8,8), the east face.
     */
    public double[] punt(double[] b, BlockState s) {
        int rx = 0, ry = 0;
        switch (def.rot()) {
            case "facing" -> ry = yRot(s.getValue(BlockStateProperties.HORIZONTAL_FACING));
            case "facing6" -> {
                Direction f = s.getValue(BlockStateProperties.FACING);
                // Horizontal facings tip the model over once around X and then turn it around Y;
                // DOWN flips it with two X turns.
                rx = f == Direction.UP ? 0 : (f == Direction.DOWN ? 180 : 90);
                ry = f.getAxis().isHorizontal() ? yRot(f) : 0;
            }
            case "axis" -> {
                Direction.Axis a = s.getValue(BlockStateProperties.AXIS);
                // Axis X turns around X and then Y, so a column (8,16,8) ends at (16,8,8); axis Z
                // needs only the X turn, ending at (8,8,0).
                rx = a == Direction.Axis.Y ? 0 : 90;
                ry = a == Direction.Axis.X ? 90 : 0;
            }
            // A Z axis is one quarter turn around Y; an X axis is the model as drawn.
            case "axis_xz", "lijn" ->
                ry = s.getValue(BlockStateProperties.HORIZONTAL_AXIS) == Direction.Axis.Z ? 90 : 0;
        }
        double x = b[0], y = b[1], z = b[2];
        // One quarter turn around the block centre on X: (y,z) becomes (z,16-y).
        for (int i = 0; i < rx / 90; i++) { double ny = z, nz = 16 - y; y = ny; z = nz; } // rond X: y,z
        // One quarter turn around Y: (x,z) becomes (16-z,x); for example, facing EAST moves the
        // north centre (8,8,0) to (16,8,8).
        for (int i = 0; i < ry / 90; i++) { double nx = 16 - z, nz = x; x = nx; z = nz; } // rond Y: x,z
        return new double[]{x, y, z};
    }

    /**
     * Counts quarter turns from NORTH; NORTH and the vertical directions give 0.
     */
    private static int yRot(Direction f) {
        return switch (f) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    @Override
    protected VoxelShape getShape(BlockState s, net.minecraft.world.level.BlockGetter world,
                                  net.minecraft.core.BlockPos pos,
                                  net.minecraft.world.phys.shapes.CollisionContext ctx) {
        // Reads the cache built in the constructor; a state missing from the map gets a full cube.
        return vormen.getOrDefault(s, Shapes.block());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Starts from the registered default, so properties not set below keep the values chosen
        // by standaard.
        BlockState s = defaultBlockState();
        Direction klik = ctx.getClickedFace();
        Direction kijk = ctx.getHorizontalDirection();
        switch (def.rot()) {
            // Clicking a side face points the block out of that face; clicking the top or bottom
            // points it back toward the player.
            case "facing" -> s = s.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    klik.getAxis().isHorizontal() ? klik : kijk.getOpposite());
            case "facing6" -> s = s.setValue(BlockStateProperties.FACING, klik);
            case "axis" -> s = s.setValue(BlockStateProperties.AXIS, klik.getAxis());
            // The axis lies across the look direction; for example, looking north gives axis X.
            case "axis_xz" -> s = s.setValue(BlockStateProperties.HORIZONTAL_AXIS,
                    kijk.getClockWise().getAxis());
            case "lijn" -> s = s.setValue(BlockStateProperties.HORIZONTAL_AXIS,
                    lijnAs(ctx.getLevel(), ctx.getClickedPos(), kijk.getAxis()));
            // Placement only sets the straight forms X or Z, following the look axis.
            case "spoor" -> s = s.setValue(SPOOR, kijk.getAxis() == Direction.Axis.X
                    ? SpoorVorm.X : SpoorVorm.Z);
        }
        // Each of the six arms is set by asking verbindt about the neighbour on that side.
        if (def.rot().equals("buis"))
            for (int r = 0; r < 6; r++)
                s = s.setValue(KANT[r], verbindt(ctx.getLevel().getBlockState(
                        ctx.getClickedPos().relative(RICHTING[r]))));
        // Runs after orientation is set because banner stacking compares HORIZONTAL_FACING values.
        return stapel(s, ctx.getLevel(), ctx.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState s, net.minecraft.world.level.LevelReader level,
                                     net.minecraft.world.level.ScheduledTickAccess ticks,
                                     net.minecraft.core.BlockPos pos, Direction dir,
                                     net.minecraft.core.BlockPos buur, BlockState buurSt,
                                     net.minecraft.util.RandomSource rng) {
        // Only the arm toward the changed neighbour is recomputed; the other five keep their
        // values.
        if (def.rot().equals("buis")) s = s.setValue(KANT[index(dir)], verbindt(buurSt));
        // Stack parts depend only on the blocks above and below, so horizontal changes skip
        // stapel.
        if (dir.getAxis() == Direction.Axis.Y) s = stapel(s, level, pos);
        return s;
    }

    /**
     * RICHTING holds all six directions, so the loop always finds a match.
     */
    private static int index(Direction d) {
        for (int i = 0; i < 6; i++) if (RICHTING[i] == d) return i;
        return 0;
    }

    /** Sluit dit blok met een buis aan op het VW-blok in {@code buur}? */
    public boolean verbindt(BlockState buur) {
        // Anything that is not a VwBlok never connects.
        if (!(buur.getBlock() instanceof VwBlok buren)) return false;
        String mij = def.id(), hem = buren.def.id();
        // The check uses only this block's own id, so it is one-sided: a vw_gloeibuis grows an arm
        // toward a vw_vadsvat, while the vat's own verbindt returns false because its id is not
        // one of the two handled here.
        if (mij.equals("vw_gloeibuis"))
            return hem.equals("vw_gloeibuis") || hem.equals("vw_klephuisje")
                    || hem.equals("vw_vadsvat") || hem.equals("vw_buizenverdeler");
        if (mij.equals("vw_buizenpost"))
            return hem.equals("vw_buizenpost") || hem.equals("vw_postzuil");
        return false;
    }

    /** Kiest de as met de zwaarste buren; bij gelijke stand volgt hij de kijkrichting. */
    private Direction.Axis lijnAs(net.minecraft.world.level.LevelReader level,
                                  net.minecraft.core.BlockPos pos, Direction.Axis kijk) {
        // Weights: the same block counts 2, any other non-air block 1, air 0; for example, same
        // blocks east and west (x=4) against stone to the north (z=1) give axis X.
        int x = 0, z = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockState b = level.getBlockState(pos.relative(d));
            int gewicht = b.is(this) ? 2 : (b.isAir() ? 0 : 1);
            if (d.getAxis() == Direction.Axis.X) x += gewicht; else z += gewicht;
        }
        return x == z ? kijk : (x > z ? Direction.Axis.X : Direction.Axis.Z);
    }

    private BlockState stapel(BlockState s, net.minecraft.world.level.LevelReader level,
                              net.minecraft.core.BlockPos pos) {
        // A vat with none of this block above is KAP, one with the block above and below is
        // MIDDEN, and one with it above only is VOET; a lone vat is therefore KAP.
        if (s.hasProperty(VAT)) {
            boolean ond = level.getBlockState(pos.below()).is(this);
            boolean bov = level.getBlockState(pos.above()).is(this);
            return s.setValue(VAT, !bov ? VatDeel.KAP : (ond ? VatDeel.MIDDEN : VatDeel.VOET));
        }
        if (s.hasProperty(VAANDEL)) {
            // Alleen vaandels met dezelfde richting tellen als stapel.
            BlockState boven = level.getBlockState(pos.above());
            BlockState onder = level.getBlockState(pos.below());
            // Same scheme as the vat, but neighbours count only when they face the same way: no
            // matching banner above gives BOVEN, matches above and below give MIDDEN, and a match
            // above only gives PUNT.
            boolean b = boven.is(this) && boven.getValue(BlockStateProperties.HORIZONTAL_FACING)
                    == s.getValue(BlockStateProperties.HORIZONTAL_FACING);
            boolean o = onder.is(this) && onder.getValue(BlockStateProperties.HORIZONTAL_FACING)
                    == s.getValue(BlockStateProperties.HORIZONTAL_FACING);
            return s.setValue(VAANDEL, !b ? VaandelDeel.BOVEN : (o ? VaandelDeel.MIDDEN : VaandelDeel.PUNT));
        }
        return s;
    }

    @Override
    protected BlockState rotate(BlockState s, Rotation rot) {
        // Checks run in this order and the first property found decides the result.
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return s.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    rot.rotate(s.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        if (s.hasProperty(BlockStateProperties.FACING))
            return s.setValue(BlockStateProperties.FACING, rot.rotate(s.getValue(BlockStateProperties.FACING)));
        // Een kwartslag wisselt een horizontale as; een halve slag laat hem staan.
        if ((rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90)
                && s.hasProperty(BlockStateProperties.HORIZONTAL_AXIS))
            return s.setValue(BlockStateProperties.HORIZONTAL_AXIS,
                    s.getValue(BlockStateProperties.HORIZONTAL_AXIS) == Direction.Axis.X
                            ? Direction.Axis.Z : Direction.Axis.X);
        // A Y axis never changes under rotation; X and Z swap on a quarter turn and stay put on a
        // half turn.
        if ((rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90)
                && s.hasProperty(BlockStateProperties.AXIS)
                && s.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y)
            return s.setValue(BlockStateProperties.AXIS,
                    s.getValue(BlockStateProperties.AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        // Moves each horizontal arm to the side it turns to; for example, under CLOCKWISE_90 the
        // north arm's value lands on east, while UP and DOWN are left as they are.
        if (def.rot().equals("buis")) {
            // Reads from the original s and writes into r, so no arm is overwritten before its old
            // value has been moved.
            BlockState r = s;
            for (int i = 0; i < 4; i++)
                r = r.setValue(KANT[index(rot.rotate(RICHTING[i]))], s.getValue(KANT[i]));
            return r;
        }
        return s;
    }

    @Override
    protected BlockState mirror(BlockState s, net.minecraft.world.level.block.Mirror mirror) {
        // Horizontal facings are mirrored by turning the state through getRotation, which goes
        // back through rotate above.
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return s.rotate(mirror.getRotation(s.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        if (s.hasProperty(BlockStateProperties.FACING))
            return s.setValue(BlockStateProperties.FACING, mirror.mirror(s.getValue(BlockStateProperties.FACING)));
        // Horizontal arms swap to their mirrored sides; axis properties stay as they are, since a
        // mirror keeps every axis.
        if (def.rot().equals("buis")) {
            BlockState r = s;
            for (int i = 0; i < 4; i++)
                r = r.setValue(KANT[index(mirror.mirror(RICHTING[i]))], s.getValue(KANT[i]));
            return r;
        }
        return s;
    }

    /** Is een zelfstandig bewegend/gloeiend deel van dit blok ingeschakeld?
     *  (true bij blokken zonder de aan-vlag). */
    public static boolean aan(BlockState s) {
        // Blocks without the AAN property always count as switched on.
        return !s.hasProperty(AAN) || s.getValue(AAN);
    }

    // Roze stofdeeltjes, groot en klein.
    private static final DustParticleOptions ROZE = new DustParticleOptions(0xFF8CD2, 1.1f);
    private static final DustParticleOptions ROZE_KLEIN = new DustParticleOptions(0xFFB4E6, 0.6f);

    /** Wereldpositie van een def-punt (blok-ruimte 0-16, y omhoog) op deze
     *  blokstand — punt() draait het mee met de rotatie. */
    public double[] plek(BlockState s, BlockPos pos) {
        // The Def point is turned like the shape boxes and scaled by 1/16; for example, dpos
        // (8,16,8) on an upright block at (10,64,-3) gives (10.5,65,-2.5).
        double[] b = punt(def.dpos(), s);
        return new double[]{pos.getX() + b[0] / 16, pos.getY() + b[1] / 16, pos.getZ() + b[2] / 16};
    }

    /** Speelt de deeltjes van {@code def.deeltjes()} af zolang het blok aan staat. */
    public void animateTick(BlockState st, Level world, BlockPos pos, RandomSource rng) {
        // No particle name, or AAN set to false, means nothing is spawned; an unmatched name in
        // the switch below also spawns nothing.
        if (def.deeltjes().isEmpty() || !aan(st)) return;
        double[] p = plek(st, pos);
        double px = p[0], py = p[1], pz = p[2];
        switch (def.deeltjes()) {
            case "vonk" -> {
                // Vonken in een bol rond het punt, soms met een roze stipje.
                double hoek = rng.nextDouble() * Math.PI * 2;
                // The elevation runs from -π/2 to π/2, so together with the full circle of hoek
                // the offset lies on a sphere of radius 0.4 blocks around the point.
                double hoogte = rng.nextDouble() * Math.PI - Math.PI / 2;
                double straal = 0.4;
                double vx = Math.cos(hoek) * Math.cos(hoogte) * straal;
                double vy = Math.sin(hoogte) * straal;
                double vz = Math.sin(hoek) * Math.cos(hoogte) * straal;
                world.addParticle(ParticleTypes.ELECTRIC_SPARK, px + vx, py + vy, pz + vz,
                        vx * 0.2, vy * 0.2, vz * 0.2);
                // One call in three also adds a small dust mote just outside the spark.
                if (rng.nextInt(3) == 0)
                    world.addParticle(ROZE_KLEIN, px + vx * 1.2, py + vy * 1.2, pz + vz * 1.2, 0, 0, 0);
            }
            case "spat" -> {
                if (rng.nextInt(2) == 0)
                    world.addParticle(ParticleTypes.SPLASH, px + rng.nextGaussian() * 0.12, py,
                            pz + rng.nextGaussian() * 0.05, 0, 0.05, 0);
            }
            case "nevel" -> {
                world.addParticle(ParticleTypes.SPLASH, px + rng.nextGaussian() * 0.05, py,
                        pz + rng.nextGaussian() * 0.05, 0, -0.02, 0);
            }
            case "glinster" -> {
                // Uses the block position rather than the Def point, spreading sparkles over the
                // middle 0.6 of the block horizontally, one call in four.
                if (rng.nextInt(4) == 0)
                    world.addParticle(ROZE_KLEIN, pos.getX() + 0.2 + rng.nextDouble() * 0.6,
                            pos.getY() + rng.nextDouble(), pos.getZ() + 0.2 + rng.nextDouble() * 0.6,
                            0, -0.01, 0);
            }
            case "bubbel" -> {
                // Middle and foot parts bubble on every call; the top part only on half of them.
                if (st.getValue(VAT) != VatDeel.KAP || rng.nextInt(2) == 0)
                    world.addParticle(ROZE_KLEIN, pos.getX() + 0.25 + rng.nextDouble() * 0.5,
                            pos.getY() + rng.nextDouble() * 0.5, pos.getZ() + 0.25 + rng.nextDouble() * 0.5,
                            0, 0.03, 0);
            }
            case "rook" -> {
                if (rng.nextInt(2) == 0)
                    world.addParticle(ParticleTypes.SMOKE, px + rng.nextGaussian() * 0.08, py,
                            pz + rng.nextGaussian() * 0.08, 0, 0.04, 0);
            }
            // Witte stoom in de kijkrichting (anders omhoog), met roze stof.
            case "roze_stoom" -> {
                // Blocks without FACING puff straight up; the small extra y speed gives the steam
                // some lift in any direction.
                Direction face = st.hasProperty(BlockStateProperties.FACING)
                        ? st.getValue(BlockStateProperties.FACING) : Direction.UP;
                double s = 0.05;
                if (rng.nextInt(2) == 0)
                    world.addParticle(ParticleTypes.WHITE_SMOKE, px, py, pz,
                            face.getStepX() * s, face.getStepY() * s + 0.01, face.getStepZ() * s);
                world.addParticle(ROZE, px + rng.nextGaussian() * 0.06, py + rng.nextGaussian() * 0.06,
                        pz + rng.nextGaussian() * 0.06, 0, 0.02, 0);
            }
            case "stoom" -> {
                if (rng.nextInt(3) == 0)
                    world.addParticle(ParticleTypes.WHITE_SMOKE, px + rng.nextGaussian() * 0.05,
                            py, pz + rng.nextGaussian() * 0.05, 0, 0.03 + rng.nextDouble() * 0.02, 0);
            }
            case "ontlading" -> {
                // Vonken langs de as van het blok.
                double s = rng.nextDouble();
                var as = st.getValue(BlockStateProperties.AXIS);
                double vx = as == Direction.Axis.X ? s - 0.5 : rng.nextGaussian() * 0.1;
                double vy = as == Direction.Axis.Y ? s - 0.5 : rng.nextGaussian() * 0.1;
                double vz = as == Direction.Axis.Z ? s - 0.5 : rng.nextGaussian() * 0.1;
                world.addParticle(ParticleTypes.ELECTRIC_SPARK, px + vx, py + vy, pz + vz, 0, 0, 0);
            }
            case "sproei" -> {
                // Twee stralen aan de armtips (zelfde sproeiTip als de animatie),
                // plus af en toe een vallende druppel.
                for (int i = 0; i < 2; i++) {
                    // Passes the arm index, the game time and a partial tick of 0 so the spray
                    // lines up with the animated arm tips.
                    double[] tip = VwAnim.sproeiTip(this, st, pos, i, world.getGameTime(), 0f);
                    world.addParticle(ParticleTypes.SPLASH, tip[0], tip[1], tip[2], 0, 0.04, 0);
                }
                if (rng.nextInt(3) == 0)
                    world.addParticle(ParticleTypes.FALLING_WATER, px + rng.nextGaussian() * 0.2,
                            py - 0.2, pz + rng.nextGaussian() * 0.2, 0, 0, 0);
            }
            case "vogel" -> {
                // Aan het begin van elk blok van 1000 tikken af en toe een klare toon.
                long tod = Math.floorMod(nl.qualero.guhs.world.GuhTime.timeOfDay(world), 1000L);
                // Inside the first 80 ticks of each 1000, a chime plays on roughly one call in
                // three.
                if (tod < 80 && rng.nextInt(3) == 0) {
                    world.playLocalSound(px, py, pz,
                            net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                            net.minecraft.sounds.SoundSource.BLOCKS, 0.35f,
                            1.6f + rng.nextFloat() * 0.4f, false);
                    world.addParticle(ParticleTypes.NOTE, px, py + 0.3, pz, rng.nextDouble(), 0, 0);
                }
            }
        }
    }

    /** De delen van een gestapeld vat. */
    public enum VatDeel implements StringRepresentable {
        /**
         * Serialized names are lowercase with Locale.ROOT, so block-state names do not depend on
         * the default locale.
         */
        VOET, MIDDEN, KAP;
        @Override
        public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    /** De delen van een gestapeld vaandel. */
    public enum VaandelDeel implements StringRepresentable {
        BOVEN, MIDDEN, PUNT;
        @Override
        public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    /** De kleur van een vaandel. */
    public enum Kleur implements StringRepresentable {
        ROZE, MAGENTA;
        @Override
        public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    /** De vorm van een spoorstuk. */
    public enum SpoorVorm implements StringRepresentable {
        /**
         * Placement here only chooses X or Z; the curved forms are never set by this class.
         */
        X, Z, BOCHT_NE, BOCHT_NW, BOCHT_SE, BOCHT_SW;
        @Override
        public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
