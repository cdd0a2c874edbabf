package nl.qualero.guhs.feature.einde2.vetbootje;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.quest.GuhQuests;

/** De voorwerpen van het vetbootje: het vetfluitje, het werfboekje en de heteluchtballon. */
public final class VetbootjeItems {

    private VetbootjeItems() {}

    /** Hoe lang je na het blazen op het vetfluitje moet wachten voor je er nóg eens op kunt blazen. */
    public static final int FLUIT_WACHT = 60; // 3 s

    // ---- het vetfluitje ---------------------------------------------------------------------------------------

    /** Het fluitje: blaas erop en je vetbootje komt naar je toe. */
    public static class Vetfluitje extends Item {
        public Vetfluitje(Properties props) { super(props); }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // On the client nothing happens; the sound, the cooldown and the messages all come
            // from the server side of the same use.
            if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
            ItemStack stuk = player.getItemInHand(hand);
            // Het fluitje hoor je altijd — ook als er even niets komt.
            level.playSound(null, player.blockPosition(), E2VetbootjeFeature.FLUITJE.get(),
                    SoundSource.PLAYERS, 1.0f, 0.95f + level.getRandom().nextFloat() * 0.1f);
            // Daarna even wachten voor je weer kunt fluiten.
            player.getCooldowns().addCooldown(stuk, FLUIT_WACHT);

            // The cooldown is already set at this point, so a whistle that brings no boat still
            // blocks for FLUIT_WACHT ticks.
            if (!Vetbootje.heeft(sp)) {
                sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.fluit.geen").withStyle(ChatFormatting.LIGHT_PURPLE));
                return InteractionResult.SUCCESS;
            }
            // Je zit al in je eigen vetbootje: dan hoeft ie niet te komen.
            if (sp.getVehicle() instanceof VetbootjeEntity eigen && eigen.isVan(sp)) {
                sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.fluit.aan_boord").withStyle(ChatFormatting.LIGHT_PURPLE));
                return InteractionResult.SUCCESS;
            }
            // roep gives null when no place for the boat was found; that gets its own message.
            VetbootjeEntity boot = Vetbootje.roep(sp);
            sp.sendOverlayMessage(boot == null
                    ? Component.translatable("gui.guhs.einde2_vetbootje.fluit.geen_plek").withStyle(ChatFormatting.LIGHT_PURPLE)
                    : Component.translatable("gui.guhs.einde2_vetbootje.fluit.komt", boot.naam()).withStyle(ChatFormatting.GOLD));
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> adder, TooltipFlag flag) {
            adder.accept(Component.translatable("item.guhs.vetbootje_fluitje.lore").withStyle(ChatFormatting.GOLD));
            adder.accept(Component.translatable("item.guhs.vetbootje_fluitje.lore2").withStyle(ChatFormatting.GRAY));
        }
    }

    // ---- het werfboekje ---------------------------------------------------------------------------------------

    /** Het boekje waarmee je je vetbootje aanpast: kleur van je romp, je zeil, je naam. */
    public static class Werfboekje extends Item {
        public Werfboekje(Properties props) { super(props); }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Unlike the whistle there is no cooldown: only players who own a boat open the
            // shipyard.
            if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
            if (!Vetbootje.heeft(sp)) {
                sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.fluit.geen").withStyle(ChatFormatting.LIGHT_PURPLE));
                return InteractionResult.SUCCESS;
            }
            Vetbootje.openWerf(sp);
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> adder, TooltipFlag flag) {
            adder.accept(Component.translatable("item.guhs.vetbootje_werfboekje.lore").withStyle(ChatFormatting.GOLD));
            adder.accept(Component.translatable("item.guhs.vetbootje_werfboekje.lore2").withStyle(ChatFormatting.GRAY));
        }
    }

    // ---- de heteluchtballon -----------------------------------------------------------------------------------

    /** De opgevouwen heteluchtballon: gebruik &lsquo;m op een blok en hij vouwt daar uit tot een ballon. */
    public static class Ballon extends Item {
        public Ballon(Properties props) { super(props); }

        @Override
        public InteractionResult useOn(UseOnContext ctx) {
            Level level = ctx.getLevel();
            // The client does no checks; validity and placement are decided only on the server.
            if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
            Player speler = ctx.getPlayer();
            ItemStack stack = ctx.getItemInHand();
            // Een ballon die niet meer geldig is, is lek: dan raak je &lsquo;m kwijt.
            UUID vader = Heteluchtballon.eigenaar(stack);
            // A balloon that is no longer valid is removed even in creative, and CONSUME is
            // returned so nothing else happens with the click.
            if (!Heteluchtballon.geldig(sl.getServer(), vader, Heteluchtballon.nr(stack))) {
                stack.shrink(1);
                if (speler != null) speler.sendOverlayMessage(
                        Component.translatable("gui.guhs.einde2_vetbootje.ballon.lek").withStyle(ChatFormatting.LIGHT_PURPLE));
                return InteractionResult.CONSUME;
            }
            // Op het blok naast de klikplek, bovenop wat daar al staat.
            BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
            // The balloon stands on top of the collision shape of the block against the clicked
            // face. For example, a bottom slab at y=64 with shape top 0.5 gives a floor of 64.5,
            // while air (an empty shape) gives exactly 64.
            VoxelShape vorm = level.getBlockState(pos).getCollisionShape(level, pos);
            double bodem = pos.getY() + (vorm.isEmpty() ? 0 : vorm.max(Direction.Axis.Y));
            // The balloon faces the same way as the player, or yaw 0 when there is no player.
            HeteluchtballonEntity ballon = Heteluchtballon.vouwUit(sl,
                    new Vec3(pos.getX() + 0.5, bodem, pos.getZ() + 0.5),
                    speler == null ? 0 : speler.getYRot(), stack);
            // FAIL without shrink: the item stays in the hand.
            if (ballon == null) {
                if (speler != null) speler.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.ballon.geen_plek").withStyle(ChatFormatting.LIGHT_PURPLE));
                return InteractionResult.FAIL; // de ballon blijft in de hand: zet hem elders neer
            }
            // Behalve in creative raak je het voorwerp kwijt.
            if (speler == null || !speler.getAbilities().instabuild) stack.shrink(1);
            // De eerste keer neerzetten geeft eenmalig een bericht.
            if (speler instanceof ServerPlayer sp && !GuhQuests.saved(sp).getBooleanOr("guhs_einde2_vetbootje_ballon_neergezet", false)) {
                // The flag is stored per player in the quest data, so the message appears only the
                // first time, across all balloons.
                GuhQuests.saved(sp).putBoolean("guhs_einde2_vetbootje_ballon_neergezet", true);
                sp.sendSystemMessage(Component.translatable("gui.guhs.einde2_vetbootje.ballon.neergezet").withStyle(ChatFormatting.AQUA));
            }
            return InteractionResult.CONSUME;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> adder, TooltipFlag flag) {
            adder.accept(Component.translatable("item.guhs.heteluchtballon.lore").withStyle(ChatFormatting.GOLD));
            adder.accept(Component.translatable("item.guhs.heteluchtballon.lore2").withStyle(ChatFormatting.GRAY));
        }
    }
}
