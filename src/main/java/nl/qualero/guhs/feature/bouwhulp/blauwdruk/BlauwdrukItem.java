/*
 * Turns blueprints into item stacks whose custom data holds only a reference: the blueprint id
 * under "Blauwdruk", plus a name and maker name for display. van builds such a stack for a player
 * design, and catalogus builds one for a catalogue design, marked by a "c:" id prefix. Using the
 * item on a block looks the id up through Blauwdrukken and shows the design as a ghost at the
 * clicked spot via Plaatsen. getName and appendHoverText read the same custom data for the name
 * and tooltip.
 */
package nl.qualero.guhs.feature.bouwhulp.blauwdruk;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import nl.qualero.guhs.feature.bouwhulp.GereedschapFeature;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Plaatsen;

/**
 * De blauwdruk als item: verwijst naar een ontwerp en toont dat als spook bij gebruik op een blok.
 */
public class BlauwdrukItem extends Item {

    public BlauwdrukItem(Properties properties) {
        super(properties);
    }

    /** Een blauwdruk-item dat naar het gegeven ontwerp verwijst, met naam en maker erbij. */
    public static ItemStack van(Blauwdruk b) {
        ItemStack stapel = new ItemStack(GereedschapFeature.BLAUWDRUK.get());
        CompoundTag tag = new CompoundTag();
        // Name and maker are stored as strings at this moment, so renaming the blueprint later
        // leaves existing stacks unchanged.
        tag.putString("Blauwdruk", b.id);
        tag.putString("Naam", b.naam());
        tag.putString("Maker", b.makerNaam);
        stapel.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stapel;
    }

    /** Een blauwdruk voor een catalogusontwerp; de naam komt uit de vertaling. */
    public static ItemStack catalogus(String id) {
        // An unknown id gives an empty stack instead of a blueprint that points nowhere.
        if (!Catalogus.bekend(id)) {
            return ItemStack.EMPTY;
        }
        ItemStack stapel = new ItemStack(GereedschapFeature.BLAUWDRUK.get());
        CompoundTag tag = new CompoundTag();
        tag.putString("Blauwdruk", "c:" + id);
        // The name stays empty because getName builds a translated name from the "c:" id instead.
        tag.putString("Naam", "");
        tag.putString("Maker", "Guhs");
        stapel.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stapel;
    }

    private static CompoundTag data(ItemStack stapel) {
        CustomData data = stapel.get(DataComponents.CUSTOM_DATA);
        // copyTag returns a copy, so reading never changes the stack's stored data, and a stack
        // without custom data reads as an empty tag.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The lookup only runs on the server, and on the client the method goes straight to
        // SUCCESS.
        if (ctx.getPlayer() instanceof ServerPlayer speler) {
            String id = data(ctx.getItemInHand()).getStringOr("Blauwdruk", "");
            // An empty id skips the lookup. Both that case and a failed lookup, such as a deleted
            // blueprint, end in the kwijt message and FAIL.
            Blauwdruk b = id.isEmpty() ? null : Blauwdrukken.zoek(speler.level().getServer(), id);
            if (b == null) {
                speler.sendOverlayMessage(Component.translatable("gui.guhs.blauwdruk.kwijt"));
                return InteractionResult.FAIL;
            }
            // The ghost's origin is worked out from the clicked block and face, and its label is
            // the blueprint's display name as a plain string.
            Plaatsen.spook(speler, b.ontwerp, Plaatsen.oorsprong(b.ontwerp, ctx.getClickedPos(), ctx.getClickedFace()),
                    Plaatsen.naarSpeler(speler), Blauwdrukken.naam(b).getString());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stapel) {
        CompoundTag data = data(stapel);
        String id = data.getStringOr("Blauwdruk", "");
        // A stack without a blueprint id keeps the default item name.
        if (id.isEmpty()) {
            return super.getName(stapel);
        }
        // Catalogusontwerpen ("c:"-id) krijgen een vertaalde naam, eigen ontwerpen hun opgeslagen naam.
        Component naam = id.startsWith("c:")
                ? Component.translatable("gui.guhs.blauwdruk.cat." + id.substring(2))
                : Component.literal(data.getStringOr("Naam", "?"));
        // For id "c:toren", substring(2) gives the key gui.guhs.blauwdruk.cat.toren. Either kind
        // of name is then wrapped in the item.guhs.blauwdruk.van translation.
        return Component.translatable("item.guhs.blauwdruk.van", naam);
    }

    @Override
    public void appendHoverText(ItemStack stapel, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.guhs.blauwdruk.lore").withStyle(ChatFormatting.GRAY));
        String maker = data(stapel).getStringOr("Maker", "");
        // The maker line is left out only when no Maker string is stored, and catalogue stacks
        // show Guhs here.
        if (!maker.isEmpty()) {
            tooltip.accept(Component.translatable("item.guhs.blauwdruk.maker", maker).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
