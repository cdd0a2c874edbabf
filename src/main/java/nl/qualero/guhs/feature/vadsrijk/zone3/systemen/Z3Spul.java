/*
 * Registers the loose zone 3 items in a deferred register under the "guhs" namespace: a seal that
 * only shows a tooltip, gold feathers, a bounty chest, and three drinks. The feather and chest use
 * handlers act only for a server player, but they report success on both sides. A drink is refused
 * before the drinking starts when Drinken.buiten says so. Its effect runs when the drinking
 * finishes, and only while Vadsrijk.in holds for the player. ITEMS has to be attached to the mod
 * bus, which Z3SystemenRegistry.register does, before any of these DeferredItem handles can be
 * resolved.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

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
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.economie.Drinken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Losse items van zone 3: gouden veren, het vahoegzegel, de premiekist en de dranken.
 */
public final class Z3Spul {
    private Z3Spul() {}

    /**
     * Every item field below is added to this register while the class initialises, so the class
     * must load before the register is attached to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Rechtsklik levert gouden veren op (met shift de hele stapel). */
    public static final DeferredItem<GoudenVeer> GOUDEN_VEER =
        ITEMS.registerItem("vr_z3_gouden_veer", GoudenVeer::new,
            () -> new Item.Properties().stacksTo(64).rarity(Rarity.EPIC));

    /**
     * Uses the plain Uitleg class, so the seal has no use behaviour and only adds its explanatory
     * tooltip line.
     */
    public static final DeferredItem<Uitleg> VAHOEGZEGEL =
        ITEMS.registerItem("vr_z3_vahoegzegel", Uitleg::new,
            () -> new Item.Properties().stacksTo(16).rarity(Rarity.RARE));

    /** Rechtsklik opent een premiekist (Premies). */
    public static final DeferredItem<Premiekist> PREMIEKIST =
        ITEMS.registerItem("vr_z3_premiekist", Premiekist::new,
            () -> new Item.Properties().stacksTo(16).rarity(Rarity.EPIC));

    // ---- dranken ----

    public static final int REUZEN_VADS = 1500;
    /**
     * The giant energy drink restores 200 energy. The tea gives less of both, 400 healing and 60
     * energy, and also clears two statuses.
     */
    public static final int REUZEN_ENERGIE = 200;
    public static final int THEE_VADS = 400;
    public static final int THEE_ENERGIE = 60;

    /**
     * Chooses both the effect applied in werk and the particle type shown afterwards.
     */
    public enum Soort { REUZEN_VADS, REUZEN_ENERGIE, BLOESEMTHEE }

    public static final DeferredItem<Drank> REUZEN_VADSDRANK =
        drank("vr_z3_reuzen_vadsdrank", Soort.REUZEN_VADS);
    public static final DeferredItem<Drank> REUZEN_ENERGIEDRANK =
        drank("vr_z3_reuzen_energiedrank", Soort.REUZEN_ENERGIE);
    public static final DeferredItem<Drank> BLOESEMTHEE =
        drank("vr_z3_bloesemthee", Soort.BLOESEMTHEE);

    /**
     * The lambda captures soort, so each drink item gets its own kind while all three share the
     * properties from Drinken.eigenschappen(true).
     */
    private static DeferredItem<Drank> drank(String id, Soort soort) {
        return ITEMS.registerItem(id, props -> new Drank(props, soort),
            () -> Drinken.eigenschappen(true));
    }

    /**
     * Adds one gray tooltip line from the item's description key plus ".uitleg". The feather and
     * the chest inherit this tooltip.
     */
    public static class Uitleg extends Item {
        public Uitleg(Properties props) { super(props); }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            tooltip.accept(Component.translatable(getDescriptionId() + ".uitleg")
                .withStyle(ChatFormatting.GRAY));
        }
    }

    public static class GoudenVeer extends Uitleg {
        public GoudenVeer(Properties props) { super(props); }

        // Met shift wordt de hele stapel ingewisseld, anders één veer.
        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            if (player instanceof ServerPlayer sp) {
                // If the player holds 12 feathers while sneaking, aantal is 12, the stack drops to
                // 0 and GoudenVeren.geef receives 12. Without sneaking only one feather is
                // exchanged.
                int aantal = sp.isShiftKeyDown() ? stack.getCount() : 1;
                // The stack is shrunk before the reward is handed out, so the count exchanged is
                // the count removed.
                stack.shrink(aantal);
                GoudenVeren.geef(sp, aantal);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Each use removes one chest from the stack and then calls Premies.openKist for that server
     * player.
     */
    public static class Premiekist extends Uitleg {
        public Premiekist(Properties props) { super(props); }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            if (player instanceof ServerPlayer sp) {
                ItemStack stack = player.getItemInHand(hand);
                stack.shrink(1);
                Premies.openKist(sp);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * soort is fixed at registration and decides what werk does.
     */
    public static class Drank extends Item {
        public final Soort soort;

        public Drank(Properties props, Soort soort) {
            super(props);
            this.soort = soort;
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // When Drinken.buiten returns true, FAIL is returned before super.use, so no drinking
            // animation starts. The message key is passed along to it.
            if (Drinken.buiten(player, "vadsrijk.economie.drankje.buiten")) return InteractionResult.FAIL;
            return super.use(level, player, hand);
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
            // The effect is skipped for non-players and for players outside the realm, but the
            // stack is passed to the base method in every case.
            if (entity instanceof ServerPlayer sp && Vadsrijk.in(sp)) werk(sp);
            return super.finishUsingItem(stack, level, entity);
        }

        // De uitwerking van de drank, met deeltjes, geluid en een melding.
        public void werk(ServerPlayer sp) {
            switch (soort) {
                // The case labels are the Soort constants, while the amounts passed are the int
                // fields of Z3Spul with the same names. Inside Drank, the simple name REUZEN_VADS
                // resolves to the field, so this heals 1500.
                case REUZEN_VADS -> Schade.heal(sp, sp, REUZEN_VADS);
                case REUZEN_ENERGIE -> Drinken.energie(sp, REUZEN_ENERGIE);
                // The tea combines a smaller heal with energy and removes both PLAKKERIG and
                // GESPOREN.
                case BLOESEMTHEE -> {
                    Schade.heal(sp, sp, THEE_VADS);
                    Drinken.energie(sp, THEE_ENERGIE);
                    Statussen.wis(sp, Status.PLAKKERIG);
                    Statussen.wis(sp, Status.GESPOREN);
                }
            }
            // Ten particles appear 1.4 blocks above the player's feet, spread 0.35 on each axis:
            // GLOW for energy, CHERRY_LEAVES for tea, and HEART for the vads drink.
            if (sp.level() instanceof ServerLevel level) {
                level.sendParticles(
                    soort == Soort.REUZEN_ENERGIE ? ParticleTypes.GLOW
                        : soort == Soort.BLOESEMTHEE ? ParticleTypes.CHERRY_LEAVES : ParticleTypes.HEART,
                    sp.getX(), sp.getY() + 1.4, sp.getZ(), 10, 0.35, 0.35, 0.35, 0.01);
                // A null player argument means the sound is sent to everyone nearby, the drinker
                // included.
                level.playSound(null, sp.blockPosition(), SoundEvents.HONEY_DRINK.value(),
                    SoundSource.PLAYERS, 0.6f, 1.1f);
            }
            // The confirmation appears above the hotbar, using the item's own key plus ".op".
            sp.sendOverlayMessage(Component.translatable(getDescriptionId() + ".op")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        /**
         * Adds three lines: the item's explanation, then shared texts about waiting and about use
         * being limited to the realm.
         */
        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            tooltip.accept(Component.translatable(getDescriptionId() + ".uitleg")
                .withStyle(ChatFormatting.GRAY));
            tooltip.accept(Component.translatable("vadsrijk.economie.drankje.wacht")
                .withStyle(ChatFormatting.DARK_GRAY));
            tooltip.accept(Component.translatable("vadsrijk.economie.alleen_rijk")
                .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }
}
