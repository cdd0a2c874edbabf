package nl.qualero.guhs.feature.einde2.geestenwereld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De geestenwereld: een eigen dimensie waarvan de plekken en lagen uit het
 * {@code Plekken}-blad "geestenwereld" komen, allemaal vanaf {@link #OORSPRONG}.
 *
 * <p>Hier doet schade geen pijn (behalve wat onkwetsbaarheid negeert), en wie
 * de leegte in valt komt weer op de aankomst-plek. Test-gebieden laten een stuk
 * van een andere dimensie zich als geestenwereld gedragen.</p>
 */
public final class Geestenwereld {

    public static final String NAAM = "geestenwereld";

    public static final ResourceKey<Level> DIM =
            ResourceKey.create(Registries.DIMENSION, Guhs.id(NAAM));

    /** Het onderhoek; alle {@code pos} in het bladschrift zijn hier vanaf. */
    public static final BlockPos OORSPRONG = new BlockPos(-304, 32, -304);

    /** Breedte en hoogte van de wereld. */
    public static final int BREEDTE = 608;
    public static final int HOOGTE = 160;

    /** Onder deze Y ligt de leegte. */
    public static final int LEEGTE_Y = 16;

    /** De zones van de wereld. */
    public static final List<String> ZONES = List.of(
            "meditatiecirkel", "gefluisterwoud", "koh_grot", "lotus_ruines",
            "top_voorgangers", "hemelvijver", "theepaviljoen", "fang_pad");

    /** De aankomst-plek van de speler. */
    public static final String AANKOMST = "aankomst_speler";

    /** De sleutel in de opgeslagen spelerdata voor het punt waar de speler vandaan kwam. */
    public static final String TERUG = "guhs_einde2_geestenwereld_terug";

    /**
     * Aangehaakte controles: geeft er één true, dan is er een meditatiesteen
     * actief voor deze speler op deze plek.
     */
    public static final List<BiFunction<ServerPlayer, BlockPos, Boolean>> MEDITATIESTEEN =
            new CopyOnWriteArrayList<>();

    /** Of er hier een meditatiesteen actief is volgens een van de aangehaakte controles. */
    public static boolean meditatiesteen(ServerPlayer p, BlockPos pos) {
        // The first check that returns TRUE wins. A null result counts as false, and with no
        // checks hooked in the answer is false.
        for (var c : MEDITATIESTEEN)
            if (Boolean.TRUE.equals(c.apply(p, pos))) return true;
        return false;
    }

    /** De lagen die via {@link #laag} aan of uit gezet kunnen worden. */
    public static final List<String> LAGEN = List.of(
            "pad_8", "woud_bloei", "lantaarnboom_licht");

    /** Een gebied in een andere dimensie dat zich als geestenwereld gedraagt, met een eigen
     *  aankomst-punt en leegte-hoogte. */
    public record TestGebied(ResourceKey<Level> dim, AABB doos, Vec3 aankomst, int leegteY) {}

    /**
     * Copy-on-write, so a loop in test() never throws when an area is added or removed during that
     * loop.
     */
    private static final List<TestGebied> TEST =
            new CopyOnWriteArrayList<>();

    private Geestenwereld() {}

    /** De geestenwereld-dimensie, of null. */
    @Nullable
    public static ServerLevel level(@Nullable MinecraftServer server) {
        return server == null ? null : server.getLevel(DIM);
    }

    // ---- in / uit

    /** Ligt dit blok in de geestenwereld? Een test-gebied meegerekend. */
    public static boolean in(Level level, BlockPos pos) {
        // Test areas are matched by the block's middle, so a block at x = 3 is checked at 3.5 and
        // falls in a box whose minX is 3.
        return in(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /** Is deze entiteit in de geestenwereld? Een test-gebied meegerekend. */
    public static boolean in(Entity e) {
        return in(e.level(), e.getX(), e.getZ());
    }

    private static boolean in(Level level, double x, double z) {
        // Inside the dimension itself every point counts, and test areas are never consulted.
        if (level.dimension() == DIM) return true;
        return test(level, x, z) != null;
    }

    /** Het test-gebied waar (x, z) in ligt, of null. */
    @Nullable
    private static TestGebied test(Level level, double x, double z) {
        // Boxes are half-open: min is included and max is excluded, and Y is ignored. The first
        // area in add order that matches wins.
        for (var t : TEST)
            if (t.dim() == level.dimension()
                    && x >= t.doos().minX && x < t.doos().maxX
                    && z >= t.doos().minZ && z < t.doos().maxZ) return t;
        return null;
    }

    /** Voegt een test-gebied toe. */
    public static void testGebied(TestGebied gebied) { TEST.add(gebied); }

    /** Ruimt het test-gebied op. */
    public static void testGebiedWeg(TestGebied gebied) { TEST.remove(gebied); }

    // ---- het bladschrift

    /** De wereld-positie van een plek in de wereld, of null. */
    @Nullable
    public static BlockPos wereld(String plek) {
        var p = Plekken.plek(NAAM, plek);
        // Sheet positions are relative to OORSPRONG, so a place at (304, 18, 304) lands at world
        // (0, 50, 0).
        return p == null ? null : OORSPRONG.offset(p.pos());
    }

    /** Een laag van de wereld, of null als het blad hem niet kent. */
    @Nullable
    public static Plekken.Laag laag(String naam) {
        return Plekken.blad(NAAM).lagen().get(naam);
    }

    /** Zet een laag aan of uit — geeft of dat lukte. */
    public static boolean laag(ServerLevel level, String naam, boolean weg) {
        var l = laag(naam);
        // An unknown layer gives false without touching the world.
        return l != null && Plekken.laag(level, l, OORSPRONG.offset(l.pos()), weg);
    }

    /**
     * De blokken van een laag op hun wereld-positie, gelezen uit de template;
     * lucht telt niet mee.
     */
    public static Map<BlockPos, BlockState> laagBlokken(ServerLevel level, String naam) {
        Map<BlockPos, BlockState> uit = new HashMap<>();
        var l = laag(naam);
        // A missing layer or a missing template both give an empty map.
        var template = l == null ? null : level.getStructureManager().get(l.template()).orElse(null);
        if (template == null) return uit;

        // Blocks are read from the template's saved NBT, which holds a "palette" list and a
        // "blocks" list that indexes into it.
        var tag = template.save(new CompoundTag());
        HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK);
        ListTag palette = tag.getListOrEmpty("palette");
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++)
            states.add(NbtUtils.readBlockState(blocks, palette.getCompoundOrEmpty(i)));

        BlockPos at = OORSPRONG.offset(l.pos());
        ListTag lijst = tag.getListOrEmpty("blocks");
        for (int i = 0; i < lijst.size(); i++) {
            CompoundTag e = lijst.getCompoundOrEmpty(i);
            ListTag pos = e.getListOrEmpty("pos");
            int s = e.getIntOr("state", 0);
            // A missing "state" defaults to palette index 0. Indices outside the palette are
            // skipped, and so is air.
            if (s < 0 || s >= states.size() || states.get(s).isAir()) continue;
            // A missing coordinate in "pos" counts as 0, relative to the layer's corner.
            uit.put(at.offset(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)), states.get(s));
        }
        return uit;
    }

    /** De plek die op dit wereld-blok ligt, of null — zones en paden tellen niet. */
    @Nullable
    public static Plekken.Plek plekOp(BlockPos pos) {
        // The comparison is in local coordinates. The first non-zone, non-path place at that spot
        // wins.
        BlockPos lokaal = pos.subtract(OORSPRONG);
        for (var p : Plekken.van(NAAM).values())
            if (p.pos().equals(lokaal)
                    && !p.soort().equals("zone") && !p.soort().equals("pad"))
                return p;
        return null;
    }

    /**
     * Waar iemand landt die hier neerkomt: het aankomst-punt van een test-gebied,
     * anders de aankomst-plek, of bij gebrek daaraan een vast punt vanaf de oorsprong.
     */
    public static Vec3 aankomst(Level level, double x, double z) {
        // Test areas are skipped inside the dimension itself, so there the sheet's arrival place
        // is always used.
        var t = level.dimension() == DIM ? null : test(level, x, z);
        if (t != null) return t.aankomst();
        BlockPos a = wereld(AANKOMST);
        // With no arrival place, the fallback is OORSPRONG + (304, 18, 304) = (0, 50, 0). Since
        // 608 / 2 = 304, that is the horizontal middle of the world.
        return a == null ? Vec3.atBottomCenterOf(OORSPRONG.offset(304, 18, 304))
                : Vec3.atBottomCenterOf(a);
    }

    /** Waar de leegte begint op dit (x, z) — de standaard, of die van een test-gebied. */
    private static int leegteY(Level level, double x, double z) {
        var t = level.dimension() == DIM ? null : test(level, x, z);
        return t != null ? t.leegteY() : LEEGTE_Y;
    }

    // ---- overzetten

    /**
     * Zet de speler in de geestenwereld, op een benoemde plek, met geluid en een
     * bericht. Komt de speler van buiten, dan wordt eerst onthouden waarvandaan.
     */
    public static boolean stuur(ServerPlayer p, String plek) {
        ServerLevel geest = level(p.level().getServer());
        BlockPos at = wereld(plek);
        if (geest == null || at == null) return false;

        // The return point is stored only when coming from outside. Moving between places inside
        // keeps the original one. A test area counts as outside.
        if (p.level().dimension() != DIM) onthoud(p);
        // The arrival place always faces yaw 180; other places keep the player's heading.
        float yaw = plek.equals(AANKOMST) ? 180f : p.getYRot();

        p.teleportTo(geest, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                Set.of(), yaw, 0f, true);
        // Clears the fall distance built up before the teleport, so it is not counted on landing.
        p.resetFallDistance();
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_geestenwereld.aangekomen")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        geest.playSound(null, at, E2GeestenwereldFeature.MEDITATIE.get(), SoundSource.PLAYERS, 0.8f, 1.2f);
        return true;
    }

    /** Bewaart waar de speler vandaan komt: dimensie, positie, hoek. */
    public static void onthoud(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        t.putString("Dim", p.level().dimension().identifier().toString());
        t.putDouble("X", p.getX());
        t.putDouble("Y", p.getY());
        t.putDouble("Z", p.getZ());
        t.putFloat("Yaw", p.getYRot());
        t.putFloat("Pitch", p.getXRot());
        GuhQuests.saved(p).put(TERUG, t);
    }

    /**
     * Keert de speler terug uit de geestenwereld. Is de oude dimensie niet meer te
     * vinden, dan naar de eigen respawn-plek.
     */
    public static boolean terug(ServerPlayer p) {
        CompoundTag saved = GuhQuests.saved(p);
        CompoundTag t = saved.getCompoundOrEmpty(TERUG);
        // The return point is removed before use, so it works once. A second call with no new
        // onthoud() finds no "Dim" and sends the player to respawn.
        saved.remove(TERUG);

        MinecraftServer server = p.level().getServer();
        ServerLevel naar = null;
        if (t.contains("Dim")) {
            // A missing or unparsable "Dim", or a dimension the server no longer has, leaves naar
            // null.
            Identifier id = Identifier.tryParse(t.getStringOr("Dim", ""));
            naar = id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        }

        if (naar != null) {
            // The defaults (0, 64, 0) only apply when "Dim" is present but a coordinate is
            // missing.
            p.teleportTo(naar, t.getDoubleOr("X", 0), t.getDoubleOr("Y", 64), t.getDoubleOr("Z", 0),
                    Set.of(), t.getFloatOr("Yaw", 0f), t.getFloatOr("Pitch", 0f), true);
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_geestenwereld.terug")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            TeleportTransition bed = p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
            p.teleport(bed);
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_geestenwereld.geen_terug")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        p.resetFallDistance();
        // After the teleport, p.level() is the target level, so the sound plays where the player
        // arrived.
        p.level().playSound(null, p.blockPosition(), E2GeestenwereldFeature.MEDITATIE.get(),
                SoundSource.PLAYERS, 0.7f, 0.9f);
        // Always true. Even without a stored return point, the player is sent somewhere.
        return true;
    }

    // ---- de leegte

    /**
     * Vangt de speler op die onder de leegte-hoogte zakt: neerzetten op de
     * aankomst-plek. Geeft true als iemand is opgevangen.
     */
    public static boolean vangOp(ServerPlayer p) {
        // Spectators are never caught.
        if (!in(p) || p.isSpectator()) return false;
        // Only strictly below the void height: at exactly y = 16 the player is left alone.
        if (p.getY() >= leegteY(p.level(), p.getX(), p.getZ())) return false;

        Vec3 a = aankomst(p.level(), p.getX(), p.getZ());
        // The player stays in the current level. In a test area that is the other dimension, with
        // that area's arrival point.
        p.teleportTo(p.level(), a.x, a.y, a.z, Set.of(), 180f, 0f, true);
        // Zeroes the velocity so the downward speed from the fall does not carry over to the
        // arrival point.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_geestenwereld.leegte")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    // ---- schade

    /**
     * Of deze schade hier geen pijn doet: in de geestenwereld wordt schade
     * tegengehouden, behalve schade die onkwetsbaarheid negeert.
     */
    public static boolean doetGeenPijn(net.minecraft.world.entity.Entity e, DamageSource bron) {
        // Only damage tagged as bypassing invulnerability still hurts here; everything else is
        // blocked.
        return in(e) && !bron.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
}
