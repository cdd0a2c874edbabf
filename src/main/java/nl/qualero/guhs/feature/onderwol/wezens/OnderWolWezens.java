package nl.qualero.guhs.feature.onderwol.wezens;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.zwevers.DasMolguhEntity;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.onderwol.OnderWolFeature;
import nl.qualero.guhs.feature.weerder.WeerderFeature;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.ModDimensions;

/**
 * Wezens onder de grond in de guhmension: grotguhs op grotvloeren, molguhs tussen Y 25 en
 * 64 op molguh-grond, {@link GrotGlimwormEntity grotglimwormen} aan plafonds in de
 * glitterspelonk, en slapende guhs in de slaapgrot.
 */
public final class OnderWolWezens {

    /**
     * Entries are only registered when register() hands this register to the mod bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * The 0.35 height is used by hangt() and by the spawn placement in glimwormen.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GrotGlimwormEntity>> GROTGLIMWORM =
            ENTITY_TYPES.register("grotglimworm", () -> EntityType.Builder
                    .of(GrotGlimwormEntity::new, MobCategory.AMBIENT)
                    .sized(0.3F, 0.35F)
                    .eyeHeight(0.15F)
                    .clientTrackingRange(6)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("grotglimworm"))));

    /** Grond waarop molguhs onder de grond mogen verschijnen. */
    public static final TagKey<Block> MOLGUH_GROND = DasMolguhEntity.ONDERWOL_GROND;

    /** Tag voor guhs die hier in een grot zijn verschenen. */
    public static final String GROT = "guhs_onderwol_grot";
    /** Tag voor molguhs die hier onder de grond zijn verschenen. */
    public static final String MOL = "guhs_onderwol_mol";
    /** Onthoudt of de molguh bij de vorige tick onder de grond zat. */
    private static final String WAS_ONDER = "guhs_onderwol_was_onder";

    /** Aantal ticks tussen twee aanvulchecks. */
    public static final int TIJD = 200;
    /** Kans van 1 op zoveel per speler per check. */
    public static final int KANS = 2;
    /** Maximaal aantal wilde grotguhs in de buurt van een gewone grot. */
    public static final int GUHS = 2;
    /** Maximaal aantal wilde grotguhs in de buurt in de glitterspelonk. */
    public static final int GUHS_GLITTER = 3;
    /** Maximaal aantal molguhs in de buurt. */
    public static final int MOLGUHS = 2;
    /** Maximaal aantal glimwormen in de buurt. */
    public static final int GLIMWORMEN = 10;
    /** Maximaal aantal wilde grotguhs in de buurt in de slaapgrot. */
    public static final int GUHS_SLAAPGROT = 4;
    /**
     * Molguh chance on molguh ground inside the slaapgrot, compared with nextFloat.
     */
    public static final float MOLGUH_KANS_SLAAPGROT = 0.15F;

    /**
     * Molguh chance on molguh ground outside the slaapgrot and glitterspelonk.
     */
    public static final float MOLGUH_KANS = 0.4F;
    /** Kans in promille dat een grotguh de GROTGUH-variant krijgt. */
    public static final int GROTGUH_KANS = GuhVariant.CHOCO.weight;

    /** Laagste hoogte waarop molguhs verschijnen. */
    public static final int MOL_ONDER = 25;
    /** Hoogste hoogte waarop molguhs verschijnen. */
    public static final int MOL_BOVEN = 64;

    /** Kans dat een molguh iets achterlaat als hij van onder de grond weer bovenkomt. */
    public static final float ACHTERLAAT_KANS = 0.35F;

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        // The entity type needs its attributes here, or worms cannot be created.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(GROTGLIMWORM.get(), GrotGlimwormEntity.createAttributes().build()));
        NeoForge.EVENT_BUS.addListener(OnderWolWezens::onLevelTick);
        NeoForge.EVENT_BUS.addListener(OnderWolWezens::onEntityTick);
        SlaapGuhs.register();
    }

    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != ModDimensions.GUHMENSION) return;
        // Runs once per TIJD ticks, at offset 137 in each cycle (200 / 2 + 37). Example: game
        // times 137, 337, 537.
        if (level.getGameTime() % TIJD != TIJD / 2 + 37) return;
        if (!level.getGameRules().get(GameRules.SPAWN_MOBS)) return;
        for (ServerPlayer player : level.players()) {
            // Each non-spectator player has a 1 in KANS chance, so a 1 in 2 chance, per check.
            if (!player.isSpectator() && level.getRandom().nextInt(KANS) == 0) {
                aanvullen(level, player, level.getRandom());
            }
        }
    }

    /** Probeert iets bij de speler te laten verschijnen en geeft terug wat dat werd ("" als niets). */
    public static String aanvullen(ServerLevel level, ServerPlayer player, RandomSource random) {
        // Only a failed floor search is retried. Once a floor is found, that spawn attempt decides
        // the result, even if nothing spawns.
        for (int poging = 0; poging < 4; poging++) {
            BlockPos vloer = grotplek(level, player.blockPosition(), random);
            if (vloer == null) continue;
            boolean glitter = level.getBiome(vloer).is(OnderWolFeature.GLITTERSPELONK);
            // In the glitterspelonk, half the tries make worms. The other half fall through to a
            // grotguh, because molguhs are skipped there.
            if (glitter && random.nextBoolean()) {
                return glimwormen(level, vloer, random) > 0 ? "glimworm" : "";
            }
            boolean molLaag = vloer.getY() >= MOL_ONDER && vloer.getY() <= MOL_BOVEN
                    && level.getBlockState(vloer.below()).is(MOLGUH_GROND);
            boolean slaapgrot = !glitter && level.getBiome(vloer).is(SlaapGuhs.SLAAPGROT);
            if (!glitter && molLaag && random.nextFloat()
                    < (slaapgrot ? MOLGUH_KANS_SLAAPGROT : MOLGUH_KANS)) {
                return molguh(level, vloer, random) != null ? "molguh" : "";
            }
            GuhEntity guh = grotguh(level, vloer, glitter, slaapgrot, random);
            // The result is "grotguh" or "guh", with " (slaapt)" added if the guh fell asleep.
            return guh == null ? "" : (guh.getVariant() == GuhVariant.GROTGUH
                    ? "grotguh" : "guh") + (SlaapGuhs.slaapt(guh) ? " (slaapt)" : "");
        }
        return "";
    }

    /** Zoekt een grotvloer op 12 tot 40 blokken van de speler, of null. */
    @Nullable
    public static BlockPos grotplek(ServerLevel level, BlockPos bij, RandomSource random) {
        double hoek = random.nextDouble() * Math.PI * 2;
        // The distance is 12 to 40 blocks, since nextInt(29) gives 0 to 28.
        double afstand = 12 + random.nextInt(29);
        int x = (int) Math.floor(bij.getX() + Math.cos(hoek) * afstand);
        int z = (int) Math.floor(bij.getZ() + Math.sin(hoek) * afstand);
        // Only columns whose chunk is loaded are searched.
        if (!level.hasChunkAt(new BlockPos(x, 0, z))) return null;
        int oppervlak = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        // starthoogte rond de speler, minstens 6 onder het oppervlak en 6 boven de bodem
        int y0 = Math.max(6, Math.min(oppervlak - 6,
                bij.getY() + random.nextInt(41) - 20));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y0, z);
        // Scans down at most 16 blocks from y0 and gives up below Y 6. Example: with the player at
        // Y 30, y0 lies between 10 and 50, capped at surface minus 6.
        for (int dy = 0; dy < 16; dy++) {
            p.setY(y0 - dy);
            if (p.getY() < 6) return null;
            if (isGrotVloer(level, p, oppervlak)) return p.immutable();
        }
        return null;
    }

    static boolean isGrotVloer(ServerLevel level, BlockPos p, int oppervlak) {
        // A floor is two blocks of air with a sturdy top face below. It has no fluid, no sky view,
        // and lies at least 6 blocks under the surface.
        return p.getY() <= oppervlak - 6
                && level.getBlockState(p).isAir()
                && level.getBlockState(p.above()).isAir()
                && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)
                && level.getFluidState(p).isEmpty()
                // geen open hemel
                && !level.canSeeSky(p);
    }

    @Nullable
    public static GuhEntity grotguh(ServerLevel level, BlockPos vloer, boolean glitter, RandomSource random) {
        return grotguh(level, vloer, glitter, false, random);
    }

    /**
     * Zet een wilde grotguh op de vloer neer, tenzij er al genoeg in de buurt zijn of hij niet
     * past. In de slaapgrot valt hij meestal meteen in slaap.
     */
    @Nullable
    public static GuhEntity grotguh(ServerLevel level, BlockPos vloer, boolean glitter, boolean slaapgrot,
                                    RandomSource random) {
        // The cap depends on the place: 3 in the glitterspelonk, 4 in the slaapgrot, 2 elsewhere.
        int max = glitter ? GUHS_GLITTER : (slaapgrot ? GUHS_SLAAPGROT : GUHS);
        if (!WeerderFeature.wildeGuhMag(level, vloer)) return null;
        // Only untamed guhs carrying the GROT tag count, within a box reaching 48 blocks each way
        // from the floor.
        int n = aantal(level, GuhEntity.class, vloer, 48, g -> g.entityTags().contains(GROT) && !g.isTame());
        if (n >= max) return null;
        GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.NATURAL);
        if (guh == null) return null;
        guh.snapTo(vloer.getX() + 0.5, vloer.getY(), vloer.getZ() + 0.5, random.nextFloat() * 360, 0);
        guh.finalizeSpawn(level, level.getCurrentDifficultyAt(vloer), EntitySpawnReason.NATURAL, null);
        // GROTGUH_KANS is in per mille, so it is compared with nextInt(1000).
        guh.setVariant(random.nextInt(1000) < GROTGUH_KANS
                ? GuhVariant.GROTGUH : GuhEntity.wildeVariant(random, true));
        guh.addTag(GROT);
        // A guh that does not fit is discarded before it is ever added to the level.
        if (!level.noCollision(guh)) {
            guh.discard();
            return null;
        }
        // Sleep is set before addFreshEntity, so the guh enters the level already asleep.
        if (slaapgrot && random.nextFloat() < SlaapGuhs.SLAAP_KANS) {
            SlaapGuhs.inslapen(guh);
        }
        level.addFreshEntity(guh);
        return guh;
    }

    @Nullable
    public static DasMolguhEntity molguh(ServerLevel level, BlockPos vloer, RandomSource random) {
        if (!WeerderFeature.wildeGuhMag(level, vloer)) return null;
        int n = aantal(level, DasMolguhEntity.class, vloer, 48, m -> m.entityTags().contains(MOL));
        if (n >= MOLGUHS) return null;
        DasMolguhEntity mol = E2ZweversFeature.DAS_MOLGUH.get().create(level, EntitySpawnReason.NATURAL);
        if (mol == null) return null;
        mol.snapTo(vloer.getX() + 0.5, vloer.getY(), vloer.getZ() + 0.5, random.nextFloat() * 360, 0);
        mol.finalizeSpawn(level, level.getCurrentDifficultyAt(vloer), EntitySpawnReason.NATURAL, null);
        mol.addTag(MOL);
        if (!level.noCollision(mol)) {
            mol.discard();
            return null;
        }
        level.addFreshEntity(mol);
        return mol;
    }

    /** Hangt een groepje glimwormen aan het plafond, als er in de buurt nog niet te veel zijn. */
    public static int glimwormen(ServerLevel level, BlockPos vloer, RandomSource random) {
        // Every living worm counts here, tagged or not.
        if (aantal(level, GrotGlimwormEntity.class, vloer, 48, w -> true) >= GLIMWORMEN) return 0;
        int n = 0;
        // Wants 2 to 4 worms and makes at most three times that many tries.
        int wil = 2 + random.nextInt(3);
        for (int i = 0; i < wil * 3 && n < wil; i++) {
            // Each try is offset by -3 to 3 blocks in X and Z from the floor.
            BlockPos plafond = plafond(level, vloer.offset(
                    random.nextInt(7) - 3, 0, random.nextInt(7) - 3));
            if (plafond == null) continue;
            GrotGlimwormEntity worm = GROTGLIMWORM.get().create(level, EntitySpawnReason.NATURAL);
            // If creation fails, the loop stops and returns the worms made so far.
            if (worm == null) return n;
            // X and Z land 0.3 to 0.7 into the block. Y puts the top of the hitbox 0.05 below the
            // ceiling, so hangt(), probing 0.2 higher, lands in the ceiling block.
            worm.snapTo(plafond.getX() + 0.3 + random.nextDouble() * 0.4,
                    plafond.getY() - worm.getBbHeight() - 0.05,
                    plafond.getZ() + 0.3 + random.nextDouble() * 0.4,
                    random.nextFloat() * 360, 0);
            if (level.noCollision(worm) && worm.hangt()) {
                level.addFreshEntity(worm);
                n++;
            }
        }
        return n;
    }

    /** Een stevig plafond boven de plek, als er minstens een paar blokken lucht is om in te hangen. */
    @Nullable
    static BlockPos plafond(ServerLevel level, BlockPos van) {
        BlockPos.MutableBlockPos p = van.mutable();
        // The start must be air and must not see the sky.
        if (!level.getBlockState(p).isAir() || level.canSeeSky(p)) return null;
        for (int dy = 1; dy <= 12; dy++) {
            p.setY(van.getY() + dy);
            if (!level.getBlockState(p).isAir()) {
                // The first non-air block within 12 blocks is the ceiling. It counts only if at
                // least three air blocks lie below it, the start included, and its bottom face is
                // sturdy.
                return dy >= 3 && level.getBlockState(p).isFaceSturdy(level, p, Direction.DOWN)
                        ? p.immutable() : null;
            }
        }
        return null;
    }

    private static <T extends Mob> int aantal(ServerLevel level, Class<T> soort, BlockPos bij, int straal,
                                              Predicate<T> wie) {
        // The box is the single block at bij grown by straal in every direction, so 97 blocks
        // across for 48.
        return level.getEntitiesOfClass(soort, new AABB(bij).inflate(straal),
                e -> e.isAlive() && wie.test(e)).size();
    }

    /**
     * Houdt per hier verschenen molguh bij of hij onder de grond zit. Komt hij weer boven,
     * dan laat hij soms iets achter.
     */
    static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof DasMolguhEntity mol)
                || !(mol.level() instanceof ServerLevel level)) return;
        if (!mol.entityTags().contains(MOL)) return;
        boolean onder = mol.isOnder();
        // A missing flag counts as above ground, so a new molguh that starts underground drops
        // nothing until it surfaces.
        boolean was = mol.getPersistentData().getBooleanOr(WAS_ONDER, false);
        if (onder != was) {
            mol.getPersistentData().putBoolean(WAS_ONDER, onder);
            // Drops happen only on the change from underground to above ground, never the other
            // way.
            if (was && level.getRandom().nextFloat() < ACHTERLAAT_KANS) {
                achterlaten(level, mol, level.getRandom());
            }
        }
    }

    static void achterlaten(ServerLevel level, DasMolguhEntity mol, RandomSource random) {
        ItemStack vondst = vondst(random);
        ItemEntity item = new ItemEntity(level,
                mol.getX(), mol.getY() + 0.3, mol.getZ(), vondst);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        BlockPos onder = mol.getBlockPosBelowThatAffectsMyMovement();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(onder)),
                mol.getX(), mol.getY() + 0.2, mol.getZ(), 12, 0.3, 0.1, 0.3, 0.05);
    }

    /** Wat een molguh mee naar boven neemt: meestal klei, soms kleurstof, zelden vahoegiet. */
    public static ItemStack vondst(RandomSource random) {
        float r = random.nextFloat();
        // Chances: 3% vahoegiet, 35% a random dye, 62% one or two clay balls.
        if (r < 0.03F) {
            return new ItemStack(OnderWolFeature.VAHOEGIET.get());
        }
        if (r < 0.38F) {
            DyeColor kleur = DyeColor.values()[random.nextInt(DyeColor.values().length)];
            // The dye id is the color name plus "_dye" in the vanilla namespace.
            return new ItemStack(BuiltInRegistries.ITEM.getValue(
                    Identifier.withDefaultNamespace(kleur.getSerializedName() + "_dye")));
        }
        return new ItemStack(Items.CLAY_BALL, 1 + random.nextInt(2));
    }

    private OnderWolWezens() {}
}
