/*
 * Registers three zone-2 drinks and the KANDIJKRAAM shop. All three drinks share one Drank class
 * and differ only by their Soort. The shop sells warm chocolate milk and two shared economy items
 * for fixed coin prices. When a Drank is used, use() can refuse to start drinking. After drinking,
 * finishUsingItem runs werk only for a server player inside the realm. werk applies the effect for
 * that Soort, then shows particles and an overlay message.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.economie.Drinken;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/** Winkel in zone 2 en de zone-2-drankjes. */
public final class Z2Winkel {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    public static final String KANDIJKRAAM = "z2_kandijkraam";

    public enum Soort { GROTE_VADS, GROTE_ENERGIE, CHOCOMELK }

    /**
     * These fields call drank(), which uses ITEMS, so ITEMS has to be declared above them; static
     * fields initialize top to bottom.
     */
    public static final DeferredItem<Drank> GROTE_VADSDRANK = drank("vr_z2_grote_vadsdrank", Soort.GROTE_VADS);
    public static final DeferredItem<Drank> GROTE_ENERGIEDRANK = drank("vr_z2_grote_energiedrank", Soort.GROTE_ENERGIE);
    public static final DeferredItem<Drank> WARME_CHOCOMELK = drank("vr_z2_warme_chocomelk", Soort.CHOCOMELK);

    private static DeferredItem<Drank> drank(String id, Soort s) {
        // Each drink gets the same properties from Drinken.eigenschappen(true), and the lambda
        // passes its fixed Soort into the new Drank.
        return ITEMS.registerItem(id, p -> new Drank(p, s),
                () -> Drinken.eigenschappen(true));
    }

    private Z2Winkel() {}

    static void registreer() {
        // Prices are 8, 30 and 50 coins. Each supplier builds a fresh stack per call, so one sale
        // never shares a stack with the next. The large vads and energy drinks are not sold here.
        Winkels.registreer(new Winkels.Winkel(KANDIJKRAAM, true, List.of(
                Winkels.itemWaar("klein_vadsdrankje", 8L, () -> new ItemStack((ItemLike) EcoSpul.KLEIN_VADSDRANKJE.get())),
                Winkels.itemWaar("warme_chocomelk", 30L, () -> new ItemStack((ItemLike) WARME_CHOCOMELK.get())),
                Winkels.itemWaar("verbetersteentje", 50L, () -> new ItemStack((ItemLike) EcoSpul.VERBETERSTEENTJE.get()))
        )));
    }

    public static class Drank extends Item {
        public final Soort soort;

        public Drank(Item.Properties p, Soort soort) {
            super(p);
            this.soort = soort;
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Returning FAIL stops drinking before it starts, so finishUsingItem and werk never
            // run for that use.
            if (Drinken.buiten(player, "vadsrijk.economie.drankje.buiten")) return InteractionResult.FAIL;
            return super.use(level, player, hand);
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level,
                                         LivingEntity entity) {
            // The effect is applied only server-side and only inside the realm, but
            // super.finishUsingItem runs in every case.
            if (entity instanceof ServerPlayer sp && Vadsrijk.in(sp)) werk(sp);
            return super.finishUsingItem(stack, level, entity);
        }

        public void werk(ServerPlayer sp) {
            // Each constant has its own branch. GROTE_VADS heals 700 and GROTE_ENERGIE adds 120
            // energy. CHOCOMELK thaws with 3600 and heals 250.
            switch (soort) {
                case GROTE_VADS -> Schade.heal(sp, sp, 700.0);
                case GROTE_ENERGIE -> Drinken.energie(sp, 120.0);
                case CHOCOMELK -> {
                    // Ontdooit en heelt.
                    Bevroren.ontdooi(sp, 3600);
                    Schade.heal(sp, sp, 250.0);
                }
                default -> {
                }
            }
            if (sp.level() instanceof ServerLevel sl) {
                // Particles and count follow the drink: CHOCOMELK gives 3 campfire smoke,
                // GROTE_ENERGIE 8 glow, GROTE_VADS 8 hearts. All spawn 1.4 above the feet with a
                // 0.3 spread.
                sl.sendParticles(soort == Soort.GROTE_ENERGIE ? ParticleTypes.GLOW
                                : soort == Soort.CHOCOMELK ? ParticleTypes.CAMPFIRE_COSY_SMOKE
                                : ParticleTypes.HEART,
                        sp.getX(), sp.getY() + 1.4, sp.getZ(), soort == Soort.CHOCOMELK ? 3 : 8,
                        0.3, 0.3, 0.3, 0.01);
            }
            // The message key is the item's own translation key plus ".op", so each drink needs
            // its own ".op" entry.
            sp.sendOverlayMessage(Component.translatable(getDescriptionId() + ".op")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            // Three lines per drink: its own ".uitleg" key, then two keys shared by every drink.
            tooltip.accept(Component.translatable(getDescriptionId() + ".uitleg")
                    .withStyle(ChatFormatting.GRAY));
            tooltip.accept(Component.translatable("vadsrijk.economie.drankje.wacht")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tooltip.accept(Component.translatable("vadsrijk.economie.alleen_rijk")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }
}
