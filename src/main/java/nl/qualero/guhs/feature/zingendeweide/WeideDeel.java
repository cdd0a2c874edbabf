package nl.qualero.guhs.feature.zingendeweide;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.blub.BlubTrekking;

/**
 * De vijf delen van de zingende weide. Welk deel ergens ligt, bepaalt een 2D-ruisveld
 * ({@link #RUIS}) met de drempels hieronder; elk deel kan een eigen {@link BlubTrekking.Soort} hebben.
 */
public enum WeideDeel {
    /**
     * The ranges join end to end without overlap, and -10 and 10 act as open outer ends. Changing
     * one boundary needs the neighbouring range changed too, or a gap falls through to ZANGWEIDE.
     */
    WOLKJESBOS(-10.0, -0.30, BlubTrekking.Soort.ZWAM),
    WIEGWEIDE (-0.30, -0.10, BlubTrekking.Soort.WEIDE),
    ZANGWEIDE (-0.10, 0.22, null),
    SCHILDJESZAND(0.22, 0.38, BlubTrekking.Soort.SCHILD),
    ZINGKLOOFJES(0.38, 10.0, BlubTrekking.Soort.RAVIJN);

    public static final ResourceKey<NormalNoise.NoiseParameters> RUIS = ResourceKey.create(Registries.NOISE,
            Guhs.id("zingende_weide_deel"));

    /** Ondergrens (inclusief) en bovengrens (exclusief) op de ruiswaarde. */
    final double van, tot;

    /** Soort van de blub in dit deel, of {@code null} als er geen is. */
    @Nullable final BlubTrekking.Soort blub;

    WeideDeel(double van, double tot, @Nullable BlubTrekking.Soort blub) {
        this.van = van;
        this.tot = tot;
        this.blub = blub;
    }

    public String id() {
        // Locale.ROOT keeps the lowercase form the same on every system locale, e.g. SCHILDJESZAND
        // gives "schildjeszand".
        return name().toLowerCase(Locale.ROOT);
    }

    /** Welk deel op deze positie ligt volgens de ruis; valt de waarde nergens in, dan de zangweide. */
    public static WeideDeel van(ServerLevel level, int x, int z) {
        // The noise comes from the world's random state and is sampled at y = 0, so the part
        // depends only on seed, x and z, and is the same at every height.
        double v = level.getChunkSource().randomState().getOrCreateNoise(RUIS).getValue(x, 0, z);
        for (WeideDeel d : values()) {
            if (v >= d.van && v < d.tot) return d;
        }
        // Reached for values outside all ranges, such as NaN or values beyond -10 or 10.
        return ZANGWEIDE;
    }

    /**
     * Welk deel hier ligt. {@code null} als er geen serverwereld bij te halen is of de positie
     * niet in de zingende weide ligt.
     */
    @Nullable
    public static WeideDeel op(LevelAccessor level, BlockPos pos) {
        ServerLevel server = server(level);
        // The biome check runs only with a server world present, so client-side levels always give
        // null.
        if (server == null || !level.getBiome(pos).is(ZingendeWeideFeature.ZINGENDE_WEIDE)) return null;
        return van(server, pos.getX(), pos.getZ());
    }

    /** Soort van de blub op deze positie, of {@code null}. */
    @Nullable
    public static BlubTrekking.Soort blubSoort(LevelAccessor level, BlockPos pos) {
        WeideDeel d = op(level, pos);
        return d == null ? null : d.blub;
    }

    /** De serverwereld achter deze wereld, of {@code null} als die er niet is. */
    @Nullable
    static ServerLevel server(LevelAccessor level) {
        if (level instanceof ServerLevel s) return s;
        // During generation the level is a region of the world, which hands out its server world
        // through getLevel.
        if (level instanceof ServerLevelAccessor a) return a.getLevel();
        return null;
    }
}
