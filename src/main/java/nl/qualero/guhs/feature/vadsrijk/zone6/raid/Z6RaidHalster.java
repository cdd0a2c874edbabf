/*
 * Item that, when used on the server, grants the bultguh mount and the sterrennacht coat and
 * selects that coat. use consumes one item only when geefSterrennacht reports a grant, and
 * otherwise sends the "already owned" message. heeftSterrennacht decides this up front, and the
 * tooltip adds a fixed explanation line.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;

/**
 * Het halster: rechts-klik geeft de bultguh-rit en de vacht "sterrennacht".
 * Het halster wordt alleen verbruikt als er iets nieuws bij kwam.
 */
public class Z6RaidHalster extends Item {
    /**
     * The full key is used for lookup and grant; the coat is selected by its short name
     * sterrennacht.
     */
    public static final String VACHT = "vacht:bultguh:sterrennacht";

    public Z6RaidHalster(Properties p) {
        super(p);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client nothing is granted; it only returns SUCCESS.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // The stack shrinks only when something was added, so a player who has both keeps the
        // halster.
        if (geefSterrennacht(sp)) {
            player.getItemInHand(hand).shrink(1);
        } else {
            sp.sendSystemMessage(Component.translatable("vadsrijk.vint.z6raid.halster.al")
                    .withStyle(ChatFormatting.GRAY));
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * True when the mount is owned and the coat is either owned or its key does not resolve; with
     * an unknown key, owning the mount is enough.
     */
    public static boolean heeftSterrennacht(ServerPlayer p) {
        var v = Uiterlijk.vanSleutel(VACHT);
        return Rijdieren.heeft(p, RijdierSoort.BULTGUH)
                && (v == null || Aankleden.heeft(p, v));
    }

    /** true als er iets nieuws aan kwam (rit / vacht). */
    public static boolean geefSterrennacht(ServerPlayer p) {
        // When both are already there, nothing changes and use shows the gray message.
        if (heeftSterrennacht(p)) return false;
        Rijdieren.geef(p, RijdierSoort.BULTGUH);
        Aankleden.geef(p, VACHT);
        // Makes the new coat the active coat of the bultguh straight away.
        Aankleden.kies(p, RijdierSoort.BULTGUH, Uiterlijk.As.VACHT, "sterrennacht");
        p.sendSystemMessage(Component.translatable("vadsrijk.vint.z6raid.halster.ok")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The explanation comes after whatever the base tooltip adds.
        super.appendHoverText(stack, ctx, display, tooltip, flag);
        tooltip.accept(Component.translatable("vadsrijk.vint.z6raid.halster.uitleg")
                .withStyle(ChatFormatting.GRAY));
    }
}
