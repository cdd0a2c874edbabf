/*
 * Base item for the building tools. Using it in the air sends the settings screen for its tool
 * kind, together with the current working level. Using it on a block first tries, while sneaking,
 * to link to a keet; otherwise it checks the working level against `soort.vanaf` and hands the
 * click to the subclass's `opBlok`. The link is kept in the stack's CUSTOM_DATA as Keet (packed
 * position), Dim (dimension id) and KeetNiveau (level number); `niveau` reads and refreshes it,
 * and the tooltip shows it. `pipet` lets a subclass copy a clicked block into a block option of
 * the player's settings.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlock;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.vadskracht.MachineDeelBlock;

/**
 * Basis voor alle bouwhulp-gereedschappen: rechtsklik opent het instellen-
 * scherm, klikken op een blok werkt op die blok, sluipend klikken op een keet
 * koppelt het gereedschap.
 */
public abstract class GereedschapItem extends Item {
    /**
     * Decides the option set, the minimum level and the settings screen for this item.
     */
    public final Gereedschap soort;

    protected GereedschapItem(Properties properties, Gereedschap soort) {
        super(properties);
        this.soort = soort;
    }

    /**
     * Het werkniveau: zonder keet HANDWERK; met geladen gekoppelde keet haar
     * huidige niveau (dat ook onthouden wordt); staat er op die plek geen keet
     * meer, dan HANDWERK; anders het onthouden niveau.
     */
    public static BouwNiveau niveau(ServerLevel level, ItemStack stack) {
        // `data` returns a copy, so changes to t persist only through the `stack.set` below.
        CompoundTag t = data(stack);
        if (!t.contains("Keet")) return BouwNiveau.HANDWERK;
        BlockPos pos = BlockPos.of(t.getLongOr("Keet", 0L));
        // Three outcomes: a loaded keet in the same dimension gives its live level; a loaded spot
        // in the same dimension with no keet gives HANDWERK; another dimension or an unloaded spot
        // gives the remembered KeetNiveau.
        if (level.dimension().identifier().toString().equals(t.getStringOr("Dim", ""))
                && level.isLoaded(pos) && level.getBlockEntity(pos) instanceof BouwkeetBlockEntity keet) {
            BouwNiveau n = keet.werkNiveau();
            // Writes back only when the number differs, avoiding a component update on every call.
            if (n.nummer() != t.getIntOr("KeetNiveau", 0)) {
                t.putInt("KeetNiveau", n.nummer());
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
            }
            return n;
        }
        // keet weg op een geladen plek: terug naar handwerk
        if (level.dimension().identifier().toString().equals(t.getStringOr("Dim", "")) && level.isLoaded(pos)) {
            return BouwNiveau.HANDWERK;
        }
        return BouwNiveau.van(t.getIntOr("KeetNiveau", 0)); // keet niet geladen: onthouden niveau
    }

    /** Het ooit onthouden keet-niveau (0 = nooit gekoppeld). */
    public static int bekendNiveau(ItemStack stack) {
        CompoundTag t = data(stack);
        // Gives 0 whenever Keet is absent, whatever KeetNiveau holds.
        return t.contains("Keet") ? t.getIntOr("KeetNiveau", 0) : 0;
    }

    static CompoundTag data(ItemStack stack) {
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        // `copyTag` gives an independent copy; changes need `stack.set` to reach the item.
        return d == null ? new CompoundTag() : d.copyTag();
    }

    /**
     * Koppelt dit gereedschap aan de keet op deze blok (multiblock-onderdeel
     * telt).
     */
    private static boolean koppel(ServerPlayer p, ItemStack stack, BlockPos geklikt) {
        ServerLevel level = p.level();
        BlockState s = level.getBlockState(geklikt);
        // A click on a MachineDeelBlock part resolves to its core through `kern`, so linking works
        // from any part of the multiblock.
        BlockPos pos = s.getBlock() instanceof MachineDeelBlock ? MachineDeelBlock.kern(s, geklikt) : geklikt;
        if (level.getBlockEntity(pos) instanceof BouwkeetBlockEntity keet) {
            // Returns true even when refused, so `useOn` stops and `opBlok` never runs on someone
            // else's keet.
            if (!BouwkeetBlock.magBewerken(keet, p)) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.bouwkeet.niet_van_jou"));
                return true;
            }
            CompoundTag t = data(stack);
            // Stored as a packed long; `niveau` unpacks it with `BlockPos.of`.
            t.putLong("Keet", pos.asLong());
            t.putString("Dim", level.dimension().identifier().toString());
            // The level is recorded now so `niveau` has a value to fall back on when the keet is
            // unloaded later.
            t.putInt("KeetNiveau", keet.werkNiveau().nummer());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.4f);
            p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.gekoppeld",
                    Component.translatable(keet.werkNiveau().sleutel())));
            return true;
        }
        // False means no keet here; `useOn` then carries on with the normal block action, with
        // sluipend true.
        return false;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Off the server nothing happens, but SUCCESS is still returned.
        if (!(ctx.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        ItemStack stack = ctx.getItemInHand();
        // sluipend: koppelen aan de aangeklikte keet
        if (p.isSecondaryUseActive() && koppel(p, stack, ctx.getClickedPos())) return InteractionResult.SUCCESS;
        BouwNiveau n = niveau(p.level(), stack);
        // Enum `compareTo` uses declaration order, so this relies on BouwNiveau being declared
        // from lowest to highest.
        if (n.compareTo(soort.vanaf) < 0) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.vanaf", Component.translatable(soort.vanaf.sleutel())));
            return InteractionResult.FAIL;
        }
        // The sneak flag is passed on so subclasses can give sneaking on ordinary blocks their own
        // meaning.
        opBlok(p, stack, n, ctx.getClickedPos(), ctx.getClickedFace(), p.isSecondaryUseActive());
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer p) {
            ItemStack stack = p.getItemInHand(hand);
            // The level is worked out fresh here, which also refreshes the stored KeetNiveau
            // before the screen opens.
            GereedschapPayloads.openInstellingen(p, soort, niveau(p.level(), stack));
        }
        return InteractionResult.SUCCESS;
    }

    /** De werking op de aangeklikte blok. */
    protected abstract void opBlok(ServerPlayer speler, ItemStack stack, BouwNiveau niveau, BlockPos pos, Direction zijde, boolean sluipend);

    /** Pipet-achtig: zet de blok in een blok-optie op key. */
    protected void pipet(ServerPlayer p, String key, BlockPos pos) {
        Block b = p.level().getBlockState(pos).getBlock();
        Optie o = soort.optie(key);
        // Does nothing if this tool has no such option, if the block has a block entity, or if it
        // has no item form.
        if (o == null || b.defaultBlockState().hasBlockEntity() || b.asItem() == Items.AIR) return;
        // The write goes into the player's stored settings, so `veranderd` must follow for
        // BouwSpelers to save it.
        Opties.zetBlok(Opties.van(p, soort), o, b);
        BouwSpelers.van(p.level().getServer()).veranderd();
        // The message key ends in the option's soort name in lower case.
        p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.pipet." + o.soort().name().toLowerCase(Locale.ROOT), b.getName()));
        // Only VORMSTAF resends its settings after a pick.
        if (soort == Gereedschap.VORMSTAF) GereedschapPayloads.stuurStaf(p);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
        CompoundTag t = data(stack);
        if (t.contains("Keet")) {
            // Shows the remembered KeetNiveau, not a live lookup, since tooltips have no server
            // level here.
            tooltip.accept(Component.translatable("gui.guhs.bouwhulp.keet",
                    Component.translatable("gui.guhs.bouwkeet.niveau." + t.getIntOr("KeetNiveau", 0))).withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tooltip.accept(Component.translatable("gui.guhs.bouwhulp.geen_keet").withStyle(ChatFormatting.DARK_GRAY));
        }
        // The level requirement line appears only for tools that need more than HANDWERK.
        if (soort.vanaf != BouwNiveau.HANDWERK)
            tooltip.accept(Component.translatable("gui.guhs.bouwhulp.vanaf", Component.translatable(soort.vanaf.sleutel())).withStyle(ChatFormatting.GOLD));
    }
}
