/*
 * Renders and handles Vadsrijk equipment stacks: each override first reads the stack's Uitrusting
 * through Rollen.van and falls back to vanilla behaviour, or an 'unrolled' line, when there is
 * none. The name gets the rarity colour, a verpluisd prefix and a +stars suffix. The tooltip
 * stacks a star header, a level requirement checked against the last HUD payload, weapon damage
 * and tempo, scaled stats, bonuses, lines from TOOLTIP_EXTRA and flag lines. Right-click equips
 * jewellery on the server, and the top two rarities glow.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;

/**
 * De generieke Vadsrijk-item-klasse. Toont de naam in de zeldzaamheidskleur en een
 * tooltip met de rol van de stack.
 */
public class RijkItem extends Item {
    /** Het maximale aantal sterren van een item. */
    public static final int MAX_STERREN = 10;

    /**
     * Extra tooltip-regels van andere features. Elke entry krijgt de uitrusting en de
     * tooltip-consumer.
     */
    public static final List<BiConsumer<Uitrusting, Consumer<Component>>> TOOLTIP_EXTRA
            = new CopyOnWriteArrayList<>();

    public RijkItem(Item.Properties p) {
        super(p);
    }

    /**
     * With no Uitrusting the vanilla name is returned unstyled. Otherwise the name is rebuilt: a
     * verpluisd item at 3 stars becomes '<verpluisd text> Name +3', all in the rarity's RGB with
     * italics switched off; 0 stars adds no suffix.
     */
    @Override public Component getName(ItemStack stack) {
        Component basis = super.getName(stack);
        Uitrusting u    = Rollen.van(stack);
        if (u == null) return basis;

        MutableComponent n = Component.empty();
        if (u.verpluisd()) n.append(Component.translatable("vadsrijk.kern.verpluisd")).append(" ");
        n.append(basis);
        if (u.sterren() > 0) n.append(" +" + u.sterren());
        return n.withStyle(Style.EMPTY
                .withColor(TextColor.fromRgb(u.zeldzaamheid().rgb)).withItalic(false));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> t, TooltipFlag flag) {
        Uitrusting u = Rollen.van(stack);
        if (u == null) {
            t.accept(Component.translatable("vadsrijk.kern.item.ongerold")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        BasisType   bt = u.basisType();
        Zeldzaamheid z = u.zeldzaamheid();

        // Sterren + zeldzaamheidsnaam, als kop.
        StringBuilder sterren = new StringBuilder();
        // The header always shows exactly five symbols and caps the filled ones at five, so
        // sterren 2 gives ★★☆☆☆ and sterren 7 (MAX_STERREN allows 10) shows all five filled; the
        // full count only appears in the name suffix.
        for (int i = 0; i < 5; i++) sterren.append(i < Math.min(5, u.sterren()) ? "★" : "☆");
        t.accept(Component.literal(sterren + "  ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatable(z.key()).withStyle(Style.EMPTY
                        .withColor(TextColor.fromRgb(z.rgb)).withBold(true))));

        // Vereist niveau: per wapenklasse of generiek. Groen als je het haalt, rood als
        // niet, geel zonder hud-info.
        String wk = Spelers.wapenKlasse(bt);
        // The requirement is compared with the last HUD payload received. No payload, or one with
        // binnen false, leaves heeft null and the line yellow; a weapon class missing from
        // klasseLv also yields null. Example: item level 12 against class level 10 gives red,
        // while 12 or more gives green.
        KernPayloads.Hud hud = KernPayloads.laatsteHud;
        Integer heeft = hud == null || !hud.binnen() ? null
                : (wk != null ? hud.klasseLv().get(wk) : Integer.valueOf(hud.generiek()));
        ChatFormatting eis = heeft == null ? ChatFormatting.YELLOW
                : heeft >= u.level() ? ChatFormatting.GREEN : ChatFormatting.RED;
        // Items with a weapon class name that class, via Klassen.ofRidder, next to the level; all
        // others use the generic requirement key.
        t.accept(wk != null
                ? Component.translatable("vadsrijk.kern.item.vereist_klasse",
                        Component.translatable(Klassen.ofRidder(wk).naamKey()), u.level())
                        .withStyle(eis)
                : Component.translatable("vadsrijk.kern.item.vereist_generiek",
                        u.level()).withStyle(eis));

        // Damage and tempo lines are only shown for weapon-slot types; unknown types (bt null)
        // skip them and the base stats below.
        if (bt != null && bt.slot() == Slot.WAPEN) {
            // Schade per klap plus element, daaronder het aanvalstempo.
            Element e = u.element();
            // Shows Rollen.klapSchade, which is weapon damage times class factor times seconds per
            // attack, rounded to a whole number; the element is appended only when it is not GEEN.
            MutableComponent s = Component.translatable("vadsrijk.kern.item.schade",
                    String.format(Locale.ROOT, "%.0f", Rollen.klapSchade(u)))
                    .withStyle(ChatFormatting.WHITE);
            if (e != Element.GEEN) s.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(e.icoon()).append(Component.translatable(e.key()).withStyle(e.kleur));
            t.accept(s);
            t.accept(Component.translatable("vadsrijk.kern.item.aanvalssnelheid",
                    Aanvalstempo.tekst(Aanvalstempo.seconden(bt))).withStyle(ChatFormatting.GRAY));
        }

        // Basis-stats, geschaald met zeldzaamheid, erfstuk en slotbudget; kleine waarden
        // blijven weg.
        if (bt != null) {
            // Base stats use the same factors as Rollen.stats (rarity, erfstuk, slot budget),
            // applied here to the base part alone. Example: base 10 at ZELDZAAM (1.22) with erf
            // and budget 1 gives 12.2, shown as +12. Entries under 0.5 in magnitude are hidden.
            Stats basis = bt.statsOp(u.level())
                    .maal(z.factor * Rollen.ERF_FACTOR.applyAsDouble(u) * Rollen.budget(u));
            basis.alles().forEach((st, v) -> {
                if (Math.abs(v) >= 0.5) t.accept(regel(st, v, ChatFormatting.WHITE));
            });
        }
        // Bonussen tellen met het slotbudget, net als in Rollen.stats.
        double budget = Rollen.budget(u);
        // Each bonus is multiplied by the slot budget so the shown value matches what Rollen.stats
        // adds; star and sokje stats get no line of their own here.
        for (Bonus b : u.bonussen())
            t.accept(regel(b.stat(), b.waarde() * budget, ChatFormatting.GREEN));

        // Extra regels van andere features.
        TOOLTIP_EXTRA.forEach(f -> f.accept(u, t));

        // Flag and flavour lines come after any TOOLTIP_EXTRA lines, in a fixed order: bound,
        // verpluisd explanation, flavour text, then the GUHDDELIJK note.
        if (u.gebonden())
            t.accept(Component.translatable("vadsrijk.kern.item.gebonden").withStyle(ChatFormatting.RED));
        if (u.verpluisd())
            t.accept(Component.translatable("vadsrijk.kern.item.verpluisd_uitleg").withStyle(ChatFormatting.RED));
        // The flavour index was rolled in 0..flavours()-1 by Rollen.rol; types with no flavours
        // get no line.
        if (bt != null && bt.flavours() > 0)
            t.accept(Component.translatable(bt.flavourKey(u.flavour()))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        if (z == Zeldzaamheid.GUHDDELIJK)
            t.accept(Component.translatable("vadsrijk.kern.item.guhddelijk")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
    }

    /** Eén stat-regel in de tooltip: "+3.2% crit kans" / "+14 max gezondheid". */
    public static Component regel(Stat s, double v, ChatFormatting kleur) {
        // %+ forces a sign; percent stats keep one decimal and others none, so 3.24 gives '+3.2%',
        // 14 gives '+14' and -2 gives '-2'.
        String getal = s.procent ? String.format(Locale.ROOT, "%+.1f%%", v)
                                 : String.format(Locale.ROOT, "%+.0f", v);
        return Component.literal(getal + " ").withStyle(kleur)
                .append(Component.translatable(s.key()).withStyle(ChatFormatting.GRAY));
    }

    /** Rechts-klikken met een sieraad draagt het (op de server). */
    @Override
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level,
            Player player, net.minecraft.world.InteractionHand hand) {
        // Only jewellery (a slot with no vanilla equivalent) is handled here. On the server a
        // successful Sieraden.draag reports the transformed held stack; on the client, or when
        // draag refuses, SUCCESS is still returned, so the vanilla use never runs for jewellery.
        Uitrusting u = Rollen.van(player.getItemInHand(hand));
        if (u != null && u.basisType() != null && u.basisType().slot().sieraad()) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp && Sieraden.draag(sp, hand))
                return net.minecraft.world.InteractionResult.SUCCESS
                        .heldItemTransformedTo(sp.getItemInHand(hand));
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return super.use(level, player, hand);
    }

    /** Legendarische en guhddelijke items gloeien. */
    @Override public boolean isFoil(ItemStack stack) {
        Uitrusting u = Rollen.van(stack);
        // Relies on declaration order: LEGENDARISCH and GUHDDELIJK are the last two constants, so
        // both glow and every lower rarity does not.
        return u != null && u.zeldzaamheid().ordinal() >= Zeldzaamheid.LEGENDARISCH.ordinal();
    }
}
