package nl.qualero.guhs.feature.park.plek;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.GuhTime;

/**
 * De <b>Duivenoma</b> van <b>Park B</b>: geeft spelers eens per dag een handje kruimels en strooit zelf
 * af en toe voer voor de Duifguhtjes.
 */
public final class DuivenOma implements NpcRole {

    /** Sleutel in de spelerdata: de dag waarop de laatste kruimels gegeven zijn (plus een). */
    public static final String DAG = "guhs_parkb_kruimel_dag";
    /** Aantal kruimels in een handje. */
    public static final int HANDJE = 8;
    /** Aantal begroetingen. */
    public static final int ZINNEN = 4;
    /** Ticks tussen twee keer strooien door de oma. */
    public static final int OMA_STROOIT = 300;
    /** Hoe lang gestrooid voer blijft liggen, in ticks. */
    public static final int LIGT = 400;

    /** Voorvoegsel van de dialoogsleutels ("quest.guhs.parkb.oma.<wat>"). */
    private static final String Q = "quest.guhs.parkb.oma.";

    /** Gestrooid voer en de gametime tot wanneer het blijft liggen. */
    private record Voer(BlockPos plek, long tot) {}
    /** Voer per dimensie, alleen in het geheugen. */
    private static final Map<ResourceKey<Level>, List<Voer>> VOER = new ConcurrentHashMap<>();

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer p) {
        long dag = dag(p.level());
        // This check comes first, so a player with 8 or more crumbs gets nothing and the day is
        // not used up.
        if (GuhQuests.count(p, PlekB.KRUIMELS.get()) >= HANDJE) {
            // Heeft al genoeg kruimels.
            GuhQuests.say(p, npc, Q + "genoeg");
            return;
        }
        // Only an exact match means "already today". A value from an earlier day lets a new
        // handful through.
        if (GuhQuests.saved(p).getLongOr(DAG, 0L) == dag + 1) {
            // Vandaag al kruimels gekregen.
            GuhQuests.say(p, npc, p.getRandom().nextInt(3) == 0 ? Q + "morgen"
                    : Q + "hallo" + p.getRandom().nextInt(4));
            return;
        }
        // The value is stored as day + 1. On day 0 this stores 1, which differs from the default 0
        // of a player who never got any.
        GuhQuests.saved(p).putLong(DAG, dag + 1);
        Minigames.give(p, new ItemStack(PlekB.KRUIMELS.get(), HANDJE));
        GuhQuests.say(p, npc, Q + "kruimels");
        p.level().playSound(null, npc.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS,
                SoundSource.NEUTRAL, 0.6F, 1.2F);
    }

    @Override
    public void tick(GuhNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel lvl)) return;
        // Af en toe strooien, alleen als er een speler in de buurt is.
        if ((npc.tickCount + npc.getId()) % OMA_STROOIT != 0) return;
        // Strews only with a player within 32 blocks.
        if (lvl.getNearestPlayer(npc, 32) == null) return;
        // Net voor haar voeten strooien.
        net.minecraft.world.phys.Vec3 voor = net.minecraft.world.phys.Vec3
                .directionFromRotation(0, npc.getYRot()).scale(1.6);
        // No player is passed, so no advancement is granted.
        strooi(lvl, npc.position().add(voor.x, 0, voor.z), null);
    }

    /** De huidige speldag. */
    public static long dag(ServerLevel level) {
        return GuhTime.day(level);
    }

    /** Strooit voer; alle Duifguhtjes in de buurt komen erop af. */
    public static void strooi(ServerLevel level, net.minecraft.world.phys.Vec3 waar,
                              @Nullable ServerPlayer wie) {
        BlockPos plek = BlockPos.containing(waar);
        // One list per dimension. Copy-on-write lets voerplek iterate over a snapshot while strooi
        // adds or removes.
        List<Voer> lijst = VOER.computeIfAbsent(level.dimension(), d -> new CopyOnWriteArrayList<>());
        long nu = level.getGameTime();
        // Expired food is only pruned here, when strewing. voerplek skips expired entries itself.
        lijst.removeIf(v -> v.tot() < nu);
        // Each strewing is a new entry, even on the same block, and lasts 400 ticks.
        lijst.add(new Voer(plek, nu + LIGT));

        // Kruimeldeeltjes en geluid.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.HAY_BLOCK.defaultBlockState()),
                waar.x, waar.y + 0.2, waar.z, 14, 0.6, 0.05, 0.6, 0.05);
        level.playSound(null, plek, SoundEvents.SAND_BREAK, SoundSource.NEUTRAL, 0.4F, 1.6F);
        // The box is the block grown by 20, a 41-block cube around the food.
        for (DuifguhtjeEntity d : level.getEntitiesOfClass(DuifguhtjeEntity.class,
                new net.minecraft.world.phys.AABB(plek).inflate(20))) {
            d.kom(plek);
        }
        if (wie != null) {
            GuhAdvancements.grant(wie, "parkb_kruimels");
        }
    }

    /** De meest recente nog liggende voerplek binnen straal {@code r} van {@code bij}, of {@code null}. */
    @Nullable
    public static BlockPos voerplek(ServerLevel level, BlockPos bij, int r) {
        List<Voer> lijst = VOER.get(level.dimension());
        if (lijst == null || lijst.isEmpty()) return null;
        long nu = level.getGameTime();
        Voer best = null;
        for (Voer v : lijst) {
            // Compares squared distances. r is widened to double before squaring.
            if (v.tot() < nu || v.plek().distSqr(bij) > (double) r * r) continue;
            // With a fixed LIGT the latest end time is the latest strewing. On a tie the earlier
            // entry wins.
            if (best == null || v.tot() > best.tot()) best = v;
        }
        return best == null ? null : best.plek();
    }

    /** Vergeet al het gestrooide voer. */
    public static void vergeetVoer() {
        // Clears every dimension. The list is only held in memory, so nothing survives a restart.
        VOER.clear();
    }

    // =====================================================================
    //  Kruimels
    // =====================================================================

    /** Een handvol <b>kruimels</b> om voor de duiven te strooien. */
    public static class Kruimels extends Item {
        public Kruimels(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Only the server strews and uses up a crumb. The cooldown and SUCCESS below also
            // apply on the client.
            if (level instanceof ServerLevel lvl && player instanceof ServerPlayer sp) {
                // Net voor je voeten strooien.
                net.minecraft.world.phys.Vec3 voor = net.minecraft.world.phys.Vec3
                        .directionFromRotation(0, player.getYRot()).scale(1.2);
                DuivenOma.strooi(lvl, player.position().add(voor.x, 0, voor.z), sp);
                sp.sendOverlayMessage(Component.translatable("gui.guhs.parkb.kruimels.gestrooid")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                stack.consume(1, player);
            }
            // A 10-tick cooldown for this item, so holding the button does not strew every tick.
            player.getCooldowns().addCooldown(new ItemStack(this), 10);
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                    TooltipDisplay display, java.util.function.Consumer<Component> tooltip,
                                    net.minecraft.world.item.TooltipFlag flag) {
            tooltip.accept(Component.translatable("item.guhs.park_kruimels.lore").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
