package nl.qualero.guhs.feature.einde2.biomeguhs;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Einde2Bescherming;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.registry.ModEntities;

/** De biome-guhs: wilde buiten-guhs in het Guheinde, per biome een eigen variant. */
public final class Biomeguhs {
    /** De tag van de wilde biome-guhs. */
    public static final String WILD = "guhs_einde2_biomeguhs_wild";

    /** Interval in ticks tussen spawn-pogingen. */
    public static final int TIJD = 600;
    /** Per speler per poging: kans 1-op-dit-getal op een guh. */
    public static final int KANS = 3;
    /** Zoveel wilde guhs binnen 64 blok: niets meer bij. */
    public static final int VOL = 2;
    /** Zoveel wilde guhs binnen 128 blok: niets meer bij. */
    public static final int VOL_WIJD = 3;

    private Biomeguhs() {
    }

    /** De guh-variant die bij een biome hoort, of null. */
    @Nullable
    public static GuhVariant variantVoor(ResourceKey<Biome> biome) {
        if (biome == Einde2Ids.GATENKAASHEUVELS) {
            return GuhVariant.KORSTGUH;
        }
        if (biome == Einde2Ids.KORSTWOESTIJN) {
            return GuhVariant.DUINGUH;
        }
        if (biome == Einde2Ids.KRUIMELWOLKEN) {
            return GuhVariant.KRUIMELGUH;
        }
        if (biome == Einde2Ids.SCHIMMELKAASVLAKTE) {
            return GuhVariant.SCHIMMELGUH;
        }
        if (biome == Einde2Ids.KRISTALKAASKLIPPEN) {
            return GuhVariant.KRISTALGUH;
        }
        if (biome == Einde2Ids.KNABBELKOORBOS) {
            return GuhVariant.KOORGUH;
        }
        return null;
    }

    /** Eens per [TIJD] ticks, alleen in het Guheinde: per speler met kans 1-op-[KANS] een wilde guh aanvullen. */
    static void onLevelTick(LevelTickEvent.Post event) {
        // Spawning only happens on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // vaste fase (310) binnen de periode
        if (!GuheindeFeature.isGuheinde(level) || level.getGameTime() % TIJD != 310L
                || !level.getGameRules().get(GameRules.SPAWN_MOBS)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // Each player rolls separately. With 1-in-3 odds and one attempt per 600 ticks, a
            // player gets on average one try every 1800 ticks.
            if (level.getRandom().nextInt(KANS) == 0) {
                aanvullen(level, player, level.getRandom());
            }
        }
    }

    /**
     * Probeert één wilde biome-guh op 24 tot 48 blok van de speler te zetten, met de variant van het biome daar.
     */
    @Nullable
    public static GuhEntity aanvullen(ServerLevel level, ServerPlayer player, RandomSource random) {
        return aanvullen(level, player, random,
                pos -> level.getBiome(pos).unwrapKey().map(Biomeguhs::variantVoor).orElse(null));
    }

    /** De kern, met de variant-bron per positie als parameter. */
    @Nullable
    static GuhEntity aanvullen(ServerLevel level, ServerPlayer player, RandomSource random, Function<BlockPos, GuhVariant> streek) {
        // Spectators never get a spawn, and a full area stops the attempt before a spot is chosen.
        if (player.isSpectator() || vol(level, player)) {
            return null;
        }
        double angle = random.nextDouble() * Math.PI * 2.0;
        // nextInt(25) gives 0 to 24, so the distance runs from 24 to 48 blocks inclusive.
        double distance = 24 + random.nextInt(25);
        // floor rather than an int cast, so negative coordinates round down: -3.5 becomes -4, not
        // -3.
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
        // Only x and z matter here. An unloaded column ends the attempt before the heightmap is
        // read.
        if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
            return null;
        }
        // The heightmap gives the first free block above the surface, leaves ignored. The guh
        // stands there, and op() checks the block below it.
        BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        return op(level, pos, streek.apply(pos), random);
    }

    /** Zijn er al genoeg wilde guhs rond de speler? */
    public static boolean vol(ServerLevel level, Player player) {
        // Two limits apply. Two wild guhs within 64 blocks, or three within 128, count as full.
        // inflate makes a box, not a sphere, so corners reach further.
        return level.getEntitiesOfClass(GuhEntity.class, player.getBoundingBox().inflate(64), Biomeguhs::isWild).size() >= VOL
                // of binnen 128 blok
                || level.getEntitiesOfClass(GuhEntity.class, player.getBoundingBox().inflate(128), Biomeguhs::isWild).size() >= VOL_WIJD;
    }

    /** Zet een wilde buiten-guh op `pos` — `null` als er geen buiten-variant is, de grond geen eilandgrond is,
     *  de plek beschermd is, of er geen ruimte is. */
    @Nullable
    public static GuhEntity op(ServerLevel level, BlockPos pos, @Nullable GuhVariant variant, RandomSource random) {
        // If the height equals the world minimum the column is empty, and below() would leave the
        // world.
        if (variant == null || !variant.isBuitenGuh() || pos.getY() <= level.getMinY()
                || !level.getBlockState(pos.below()).is(Einde2Ids.EILANDGROND)
                || Einde2Bescherming.beschermd(level, pos)) {
            return null;
        }
        // create can return null. In that case nothing is spawned.
        GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
        if (guh == null) {
            return null;
        }
        // The guh is centred on the block and gets a random facing.
        guh.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0f, 0.0f);
        guh.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
        // The variant is set after finalizeSpawn, so any variant picked during finalizeSpawn is
        // replaced by the biome's.
        guh.setVariant(variant);
        guh.addTag("guhs_guheinde_enderguh");
        guh.addTag(WILD);
        // The collision check needs the final position. The guh was never added, so discarding it
        // is enough.
        if (!level.noCollision(guh)) {
            guh.discard();
            return null;
        }
        level.addFreshEntity(guh);
        return guh;
    }

    /** Een wilde, ongetemde, levende biome-guh. */
    public static boolean isWild(GuhEntity guh) {
        // Tamed or dead guhs keep the tag but no longer count toward vol().
        return guh.entityTags().contains(WILD) && !guh.isTame() && guh.isAlive();
    }

    /** Is dit blok kruimelzand? De halve laag telt mee. */
    public static boolean isKruimelzand(BlockState state) {
        // Only the registry path is compared, so a block with that name from any namespace counts.
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return id.equals("kruimelzand") || id.equals("kruimelzandlaag");
    }

    /** Alleen de duinguh zakt niet weg. */
    public static boolean zaktNiet(Entity entiteit) {
        return entiteit instanceof GuhEntity guh && guh.getVariant() == GuhVariant.DUINGUH;
    }

    /** De disco-vermenigvuldiger van een guh — de koorguh telt dubbel. */
    public static int discoFactor(GuhEntity guh) {
        return guh.getVariant() == GuhVariant.KOORGUH ? 2 : 1;
    }
}
