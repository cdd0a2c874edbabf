/*
 * Sliding doors drawn from WereldPlekken.DEUREN plus EXTRA, each with its state kept by id in
 * STAAT. The open and close calls only set a target step and a close time. tick then moves each
 * loaded door one step toward its target every STAP_TICKS and calls zet to rebuild its blocks.
 * After OPEN_TICKS, tick closes the door unless a player stands in the opening, in which case it
 * tries again 5 seconds later. A player's click goes through klik, which checks the lock and
 * unlocking, then opens the door with a camera ceremony the first time.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/**
 * Schuifdeuren in het Vadsrijk: een deur opent stap voor stap vanuit het midden en sluit vanzelf na
 * OPEN_TICKS, zodra er geen speler meer in de opening staat.
 */
public final class WereldDeuren {

    /**
     * 20 ticks per second, so 600 ticks, or 30 seconds.
     */
    public static final int OPEN_TICKS = 20 * 30;
    /**
     * A door 7 wide has maxStap 4, so it opens fully in about 20 ticks.
     */
    public static final int STAP_TICKS = 5;

    /**
     * Entries are created on the first open or close of a door and are removed only by wis.
     */
    private static final Map<String, Staat> STAAT = new HashMap<>();

    /**
     * stap is how far each half has slid out now, and doel is the target. sluitOp is the game time
     * for auto-closing, with MAX_VALUE meaning none. volgendeStap is the earliest time for the
     * next step.
     */
    private static final class Staat {
        int stap;
        int doel;
        long sluitOp = Long.MAX_VALUE;
        long volgendeStap;
        /** Vastgezet: een klik opent de deur niet. */
        boolean vast;
    }

    private WereldDeuren() {}

    /** Extra deuren naast WereldPlekken.DEUREN. */
    public static final List<WereldPlekken.Deur> EXTRA = new ArrayList<>();

    /** De deur met dit id, of null. */
    @Nullable
    public static WereldPlekken.Deur deur(String id) {
        for (WereldPlekken.Deur d : alle()) {
            if (d.id().equals(id)) return d;
        }
        return null;
    }

    /** De vaste deuren plus EXTRA. */
    public static List<WereldPlekken.Deur> alle() {
        // With EXTRA empty, this returns the DEUREN list itself rather than a copy.
        if (EXTRA.isEmpty()) return WereldPlekken.DEUREN;
        List<WereldPlekken.Deur> l = new ArrayList<>(WereldPlekken.DEUREN);
        l.addAll(EXTRA);
        return l;
    }

    /**
     * Opent een deur voor een speler en ontgrendelt hem voor die speler; de eerste keer speelt eerst de
     * ceremonie. Geeft false bij een onbekend id of buiten het Vadsrijk.
     */
    public static boolean open(String id, ServerPlayer p) {
        WereldPlekken.Deur d = deur(id);
        if (d == null || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) return false;
        ontgrendel(id, p);
        SpelerData data = Spelers.data(p);
        // Holding this key in gezien marks the ceremony as seen. The first time, the door opens 30
        // ticks after the scene starts instead of at once.
        String sleutel = "vr_w_deur_" + id;
        if (!data.gezien.contains(sleutel)) {
            data.gezien.add(sleutel);
            ceremonie(p, d);
            Later.na(30, () -> openZonderScene(sl, id));
        } else {
            openZonderScene(sl, id);
        }
        return true;
    }

    public static void ontgrendel(String id, ServerPlayer p) {
        // The unlock is kept per player in the "wereld" extra data under "deur_" plus the id.
        Spelers.data(p).extra("wereld").putBoolean("deur_" + id, true);
    }

    public static boolean ontgrendeld(String id, ServerPlayer p) {
        // A door counts as unlocked by the stored flag or, failing that, by a predicate registered
        // in SLEUTELS.
        if (Spelers.data(p).extra("wereld").getBooleanOr("deur_" + id, false)) return true;
        Predicate<ServerPlayer> k = SLEUTELS.get(id);
        return k != null && k.test(p);
    }

    /** Extra ontgrendel-voorwaarden per deur-id. */
    public static final Map<String, Predicate<ServerPlayer>> SLEUTELS = new ConcurrentHashMap<>();

    /** Opent zonder ceremonie naar maxStap; sluit vanzelf na OPEN_TICKS. */
    public static void openZonderScene(ServerLevel sl, String id) {
        WereldPlekken.Deur d = deur(id);
        if (d == null) return;
        // stap is left as it is, so a door that is closing turns around from its current position.
        Staat s = STAAT.computeIfAbsent(id, k -> new Staat());
        // Opening always lifts a lock set by sluit.
        s.vast = false;
        s.doel = maxStap(d);
        // Each call restarts the close timer from now.
        s.sluitOp = sl.getGameTime() + OPEN_TICKS;
        sl.playSound(null, d.voor(), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 2.0f, 0.45f);
        sl.playSound(null, d.voor(), SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.4f, 0.6f);
    }

    /** Sluit een deur; met vast opent een klik hem niet meer tot hij weer geopend wordt. */
    public static void sluit(ServerLevel sl, String id, boolean vast) {
        WereldPlekken.Deur d = deur(id);
        if (d == null) return;
        Staat s = STAAT.computeIfAbsent(id, k -> new Staat());
        s.doel = 0;
        s.vast = vast;
        // MAX_VALUE keeps tick from trying to auto-close a door that is already closing.
        s.sluitOp = Long.MAX_VALUE;
    }

    /** Zoals [openZonderScene]. */
    public static void open(ServerLevel sl, String id) {
        openZonderScene(sl, id);
    }

    /** [sluit] zonder vast te zetten. */
    public static void sluit(ServerLevel sl, String id) {
        sluit(sl, id, false);
    }

    public static boolean isOpen(String id) {
        Staat s = STAAT.get(id);
        // This is true from the first slid step on, even while the door is closing. gaatOpen looks
        // at the target instead.
        return s != null && s.stap > 0;
    }

    /** True als de deur open gaat of open staat. */
    public static boolean gaatOpen(String id) {
        Staat s = STAAT.get(id);
        return s != null && s.doel > 0;
    }

    /** De deur rond deze positie (één blok marge opzij), of null. */
    @Nullable
    public static WereldPlekken.Deur bij(BlockPos p) {
        for (WereldPlekken.Deur d : alle()) {
            // There is a one-block margin on both X and Z, whatever the slide axis, but none on Y.
            if (p.getX() >= d.min().getX() - 1 && p.getX() <= d.max().getX() + 1
                    && p.getY() >= d.min().getY() && p.getY() <= d.max().getY()
                    && p.getZ() >= d.min().getZ() - 1 && p.getZ() <= d.max().getZ() + 1) return d;
        }
        return null;
    }

    /** Klik bij een deur; geeft true als er een deur was. */
    static boolean klik(ServerPlayer p, BlockPos pos) {
        WereldPlekken.Deur d = bij(pos);
        if (d == null) return false;
        Staat s = STAAT.get(d.id());
        // The lock is checked first, so creative players also get the locked message.
        if (s != null && s.vast) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.wereld.deur.vast").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else if (!ontgrendeld(d.id(), p) && !p.getAbilities().instabuild) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.wereld.deur.dicht." + d.id()).withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            // This open call also unlocks the door for the player, so a creative player's click
            // unlocks it for good.
            open(d.id(), p);
        }
        return true;
    }

    /** Camerascène bij de eerste opening van een deur. */
    private static void ceremonie(ServerPlayer p, WereldPlekken.Deur d) {
        // The +1 covers the inclusive max block. For example, x from 10 to 14 gives (10+14+1)/2 =
        // 12.5, the true centre.
        Vec3 mid = new Vec3(
                (d.min().getX() + d.max().getX() + 1) / 2.0,
                (d.min().getY() + d.max().getY() + 1) / 2.0,
                (d.min().getZ() + d.max().getZ() + 1) / 2.0);
        Vec3 voor = Vec3.atBottomCenterOf(d.voor());
        // A horizontal unit vector from the door's centre toward its voor position, whose y part
        // is always zero.
        Vec3 uit = voor.subtract(mid.x, voor.y, mid.z).multiply(1, 0, 1).normalize();
        double h = d.max().getY() - d.min().getY() + 1;
        // A 150-tick scene whose camera closes in from 0.9h to 2 blocks out. The last key frame
        // looks through the door at a point 8 blocks past the centre.
        RijkScene s = RijkScene.maak("vr_w_deur_" + d.id(), 150)
                .camera(0,  voor.add(uit.scale(h * 0.9)).add(0, 2.0, 0), mid.add(0, h * 0.25, 0))
                .camera(60, voor.add(uit.scale(h * 0.6)).add(0, 1.2, 0), mid.add(0, h * 0.1, 0))
                .camera(148, voor.add(uit.scale(2.0)).add(0, 1.6, 0),
                        mid.subtract(uit.scale(8.0)))
                .titel("vadsrijk.wereld.deur.titel." + d.id(), "vadsrijk.wereld.deur.onder." + d.id(), 70, 70, 0xFFD27F)
                .bouw();
        RijkScenes.speel(p, s);
    }

    /** Breedte van de deur in de schuifrichting. */
    private static int breedte(WereldPlekken.Deur d) {
        // Inclusive block count along X when langsX is set, otherwise along Z.
        return d.langsX() ? d.max().getX() - d.min().getX() + 1 : d.max().getZ() - d.min().getZ() + 1;
    }

    private static int maxStap(WereldPlekken.Deur d) {
        // Rounding up lets both halves slide fully out. For example, w=5 gives 3 steps, and w=4
        // gives 2.
        return (breedte(d) + 1) / 2;
    }

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Nothing to do before any door has been opened or closed.
        if (sl == null || STAAT.isEmpty()) return;
        long nu = sl.getGameTime();
        for (Map.Entry<String, Staat> e : STAAT.entrySet()) {
            WereldPlekken.Deur d = deur(e.getKey());
            Staat s = e.getValue();
            // Doors whose corners are not loaded are skipped, so their timers and steps simply
            // wait.
            if (d == null || !sl.isLoaded(d.min()) || !sl.isLoaded(d.max())) continue;
            // Niet sluiten zolang er een speler in de opening staat; later opnieuw proberen.
            if (nu >= s.sluitOp && s.doel > 0) {
                // The door blocks plus one block on each horizontal side. Adding 2 to max makes
                // the box reach the far face of that margin block.
                AABB gat = new AABB(d.min().getX() - 1, d.min().getY(), d.min().getZ() - 1,
                        d.max().getX() + 2, d.max().getY() + 1, d.max().getZ() + 2);
                if (sl.getEntitiesOfClass(ServerPlayer.class, gat).isEmpty()) {
                    s.doel = 0;
                    sl.playSound(null, d.voor(), SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 2.0f, 0.45f);
                } else {
                    // 100 ticks, so the check repeats every 5 seconds.
                    s.sluitOp = nu + 20 * 5;
                }
            }
            if (s.stap != s.doel && nu >= s.volgendeStap) {
                // signum moves one step up or down per STAP_TICKS, so reaching doel from any stap
                // takes |doel - stap| steps.
                s.stap += Integer.signum(s.doel - s.stap);
                s.volgendeStap = nu + STAP_TICKS;
                // zet runs only when stap changes, not on every tick.
                zet(sl, d, s.stap);
            }
        }
    }

    /**
     * Zet één schuifstand: elke helft schuift stap blokken naar buiten, met blokken gekopieerd van de laag op
     * kopieY; alleen blokken die veranderen worden gezet.
     */
    static void zet(ServerLevel sl, WereldPlekken.Deur d, int stap) {
        int w = breedte(d);
        int mid = w / 2;
        // Block looks are copied from the layer at kopieY, offset by dy from the row being set,
        // and not from the door blocks themselves.
        int dy = d.kopieY() - d.min().getY();
        for (int y = d.min().getY(); y <= d.max().getY(); y++) {
            // dikte runs across the door's thickness, at right angles to the slide axis, with the
            // max included.
            for (int dikte = 0; dikte <= (d.langsX() ? d.max().getZ() - d.min().getZ() : d.max().getX() - d.min().getX()); dikte++) {
                for (int u = 0; u < w; u++) {
                    // Each half shifts its pattern outward by stap. For example, with w=6, mid=3
                    // and stap=1, u=0 takes bron 1 and u=2 would take bron 3. Since bron 3 lies
                    // across the middle, u=2 becomes air, opening a one-block gap on each side of
                    // the centre.
                    int bron = u < mid ? u + stap : u - stap;
                    boolean geldig = u < mid ? bron < mid : bron >= mid;
                    BlockPos doel = pos(d, u, y, dikte);
                    // Positions whose source is out of range or in the other half become air.
                    BlockState st = (geldig && bron >= 0 && bron < w)
                            ? sl.getBlockState(pos(d, bron, y + dy, dikte))
                            : Blocks.AIR.defaultBlockState();
                    // BlockStates are shared instances, so comparing by reference finds changes.
                    // UPDATE_CLIENTS only sends the change to clients.
                    if (sl.getBlockState(doel) != st) sl.setBlock(doel, st, Block.UPDATE_CLIENTS);
                }
            }
        }
        // The seam is the inner edge of the left half, clamped at 0, at the bottom row and the
        // first thickness layer.
        BlockPos naad = pos(d, Math.max(0, mid - stap), d.min().getY(), 0);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PINK_CONCRETE.defaultBlockState()),
                naad.getX() + 0.5, naad.getY() + 1, naad.getZ() + 0.5, 12, 0.3, (d.max().getY() - d.min().getY()) * 0.35, 0.3, 0.05);
        sl.sendParticles(ParticleTypes.CLOUD, Vec3.atBottomCenterOf(d.voor()).x, d.min().getY() + 0.2,
                Vec3.atBottomCenterOf(d.voor()).z, 6, w * 0.3, 0.1, 0.6, 0.01);
        sl.playSound(null, naad, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.7f, 0.5f);
    }

    private static BlockPos pos(WereldPlekken.Deur d, int u, int y, int dikte) {
        // u counts along the slide axis and dikte across it, both from the door's min corner.
        return d.langsX() ? new BlockPos(d.min().getX() + u, y, d.min().getZ() + dikte)
                : new BlockPos(d.min().getX() + dikte, y, d.min().getZ() + u);
    }

    static void wis() {
        // This forgets every door's progress, timers and lock, leaving the blocks as they are.
        // State is created anew on the next open or close.
        STAAT.clear();
    }
}
