/*
 * Defines the drinkable brews: a fixed table of drinks, each with a tier, a Vads heal amount, an
 * energy amount and a wash flag, registered once as items in the static block. A DrankItem can
 * refuse to start being used through Drinken.buiten. When drinking finishes for a server player
 * inside the Vadsrijk, it applies werk, scaled by Gemaakt.factor of the stack. The tooltip reads
 * the same factor, so the amounts it shows follow the crafted quality.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.feature.vadsrijk.economie.Drinken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Brouwsels: drinkbare items die Vads herstellen, energie geven en/of
 * Plakkerig en Gesporen wissen. Ze werken alleen in het Vadsrijk.
 */
public final class Brouwsels {
    private Brouwsels() {}

    /** Eén drank: id, tier en wat hij doet. */
    public record Drank(String id, int tier, int vads, int energie, boolean wast) {
        /**
         * The item id prefix matches Bestelbord.naamKey, which builds the translation key as
         * item.guhs.vr_amb_drank_ plus the drink id.
         */
        public String itemId() { return "vr_amb_drank_" + id; }
    }

    /** Alle dranken, per id. */
    public static final Map<String, Drank> DRANKEN = new LinkedHashMap<>();
    /** Het item achter elke drank. */
    public static final Map<String, DeferredItem<DrankItem>> ITEM = new LinkedHashMap<>();

    static {
        // A zero vads or energie value means werk skips that effect entirely. Ids must be unique,
        // because a repeated id replaces the earlier entry in both maps.
        reg("vadsdrankje", 1, 300, 0, false);
        reg("energiedrankje", 1, 0, 50, false);
        reg("grote_vadsdrank", 2, 700, 0, false);
        reg("grote_energiedrank", 2, 0, 120, false);
        reg("reuzen_vadsdrank", 3, 1_500, 0, false);
        reg("reuzen_energiedrank", 3, 0, 200, false);
        reg("honingelixer", 3, 800, 100, true);
        reg("zee_vadsdrank", 4, 1_900, 0, false);
        reg("zee_energiedrank", 4, 0, 250, false);
        reg("wolken_vadsdrank", 5, 2_400, 0, false);
        reg("wolken_energiedrank", 5, 0, 300, false);
        reg("hemelelixer", 5, 1_100, 140, true);
        reg("saffraan_vadsdrank", 6, 2_900, 0, false);
        reg("saffraan_energiedrank", 6, 0, 350, false);
        reg("sterrenelixer", 6, 1_400, 180, true);
        reg("stoom_vadsdrank", 7, 3_400, 0, false);
        reg("stoom_energiedrank", 7, 0, 400, false);
        reg("vonkelixer", 7, 1_700, 220, true);
        reg("muntsiroop", 7, 0, 400, false);
        reg("vonkenthee", 7, 3_400, 0, false);
        reg("koperlimonade", 7, 0, 400, false);
        reg("topelixer", 7, 1_700, 220, true);
        reg("bloesemthee", 7, 3_400, 0, false);
        reg("zesuurthee", 7, 0, 400, false);
    }

    private static void reg(String id, int tier, int vads, int energie, boolean wast) {
        Drank d = new Drank(id, tier, vads, energie, wast);
        DRANKEN.put(id, d);
        // The factory closes over d, so every registered item carries its own Drank record. ITEM
        // keeps the deferred handle under the same id as DRANKEN, in the same insertion order.
        ITEM.put(id, Materialen.ITEMS.registerItem(d.itemId(), p -> new DrankItem(p, d),
                () -> Drinken.eigenschappen(true)));
    }

    /** Een drinkbaar brouwsel; de werking schaalt met Gemaakt.factor van de stack. */
    public static class DrankItem extends Item {
        public final Drank drank;

        public DrankItem(Item.Properties eig, Drank drank) {
            super(eig);
            this.drank = drank;
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // When Drinken.buiten returns true the use fails and drinking never starts; otherwise
            // super.use begins the normal drinking use.
            if (Drinken.buiten(player, "vadsrijk.economie.drankje.buiten"))
                return InteractionResult.FAIL;
            return super.use(level, player, hand);
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity who) {
            // The effect is applied only for a ServerPlayer inside the Vadsrijk.
            // super.finishUsingItem still runs in every case, so the normal finish behaviour
            // happens even when werk is skipped.
            if (who instanceof ServerPlayer p && Vadsrijk.in(p)) werk(p, Gemaakt.factor(stack));
            return super.finishUsingItem(stack, level, who);
        }

        /** De werking bij het opdrinken, geschaald met factor. */
        public void werk(ServerPlayer p, double factor) {
            // The amount is not rounded here. For example, grote_vadsdrank (700) with a factor of
            // 1.5 heals 1050.0.
            if (drank.vads() > 0) Schade.heal(p, p, drank.vads() * factor);
            if (drank.energie() > 0) Drinken.energie(p, drank.energie() * factor);
            // Only drinks registered with wast set to true clear Plakkerig and Gesporen, for
            // example honingelixer or vonkelixer.
            if (drank.wast()) {
                Statussen.wis(p, Status.PLAKKERIG);
                Statussen.wis(p, Status.GESPOREN);
            }
            if (p.level() instanceof ServerLevel sl) {
                // Heart particles show for any drink that restores Vads, including the elixirs
                // that also give energy; glow particles show only for drinks with no Vads amount.
                sl.sendParticles(drank.vads() > 0 ? ParticleTypes.HEART : ParticleTypes.GLOW,
                        p.getX(), p.getY() + 1.4, p.getZ(), 8, 0.35, 0.35, 0.35, 0.01);
                sl.playSound(null, p.blockPosition(), SoundEvents.HONEY_DRINK.value(),
                        SoundSource.PLAYERS, 0.6f, 1.2f);
            }
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay disp,
                                    Consumer<Component> tip, TooltipFlag flag) {
            // The tooltip rounds each scaled amount. For example, vadsdrankje (300) with a factor
            // of 1.25 shows 375, and an odd product such as 301.5 rounds up to 302.
            double f = Gemaakt.factor(stack);
            if (drank.vads() > 0)
                tip.accept(Component.translatable("vadsrijk.ambacht.drank.vads", Math.round(drank.vads() * f))
                        .withStyle(ChatFormatting.GREEN));
            if (drank.energie() > 0)
                tip.accept(Component.translatable("vadsrijk.ambacht.drank.energie", Math.round(drank.energie() * f))
                        .withStyle(ChatFormatting.GREEN));
            if (drank.wast())
                tip.accept(Component.translatable("vadsrijk.ambacht.drank.wast").withStyle(ChatFormatting.GREEN));
            // The cooldown line and the Vadsrijk-only line are always appended, whatever effects
            // the drink has.
            tip.accept(Component.translatable("vadsrijk.economie.drankje.wacht").withStyle(ChatFormatting.DARK_GRAY));
            Gemaakt.tooltip(stack, tip);
            tip.accept(Component.translatable("vadsrijk.economie.alleen_rijk").withStyle(ChatFormatting.DARK_PURPLE));
        }
    }
}
