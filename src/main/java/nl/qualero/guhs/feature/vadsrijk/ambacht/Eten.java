/*
 * Defines the dishes, registers an edible item for each, and keeps each player's active dish buff
 * in their ambacht data. Eating an item outside the realm is refused. Eating one inside calls eet,
 * which stores a buff compound (dish id, expiry in ms, and the vadsigheid of the eaten stack). For
 * a feast dish, eet does this for every party member nearby and also gives them a separate
 * gezellig expiry. The query methods (actief, stats, xpFactor, dubbelKans, gevechtXp, hud) read
 * these values back and compare them with AmbachtData.nu(). A buff only counts while its expiry
 * lies in the future. Expired data is left in place and simply ignored.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;

/**
 * Eten: elk gerecht geeft na het eten een tijdelijke buff. De stats schalen
 * met de vadsigheid van het gemaakte gerecht.
 *
 * Feestmaaltijden werken op iedereen in je partij binnen 10 blokken en maken
 * het daarbij gezellig, wat nog wat extra stats geeft.
 */
public final class Eten {
    /**
     * Only static members; no instances.
     */
    private Eten() {}
    /** Een gerecht.
     * @param ambachtXp   ambacht-xp-vermenigvuldiger zolang de buff loopt
     * @param dubbel      kans dat een geoogst product dubbel wordt
     * @param gevechtXp   vermenigvuldiger op gevecht-xp zolang de buff loopt
     * @param feest       werkt ook op je partijgenoten */
    public record Gerecht(String id, int tier, Stats stats, double ambachtXp, double dubbel, double gevechtXp, boolean feest) {
        /**
         * The item registry name is the dish id with a fixed prefix, for example
         * "vr_amb_eten_feestmaal". The tooltip key in eet is built from it too.
         */
        public String itemId() {
            return "vr_amb_eten_" + id;
        }
    }

    /**
     * Both maps must be declared above the static block: static fields initialize in textual
     * order, so moving them below it would leave them null while registerDish runs. LinkedHashMap
     * keeps the registration order of the static block.
     */
    public static final Map<String, Gerecht> GERECHTEN = new LinkedHashMap<>();
    /**
     * Keyed by the same dish id as GERECHTEN; each entry holds the deferred item registered for
     * that dish.
     */
    public static final Map<String, DeferredItem<EtenItem>> ITEM = new LinkedHashMap<>();

    /** Legt een gerecht vast en registreert het eetbare item ervan. */
    private static void registerDish(String id, int tier, Stats s, double axp, double dubbel, double gxp, boolean feest) {
        // The record g is captured by the item factory, so every EtenItem of this dish refers to
        // this one record. Each item stacks to 16 and takes 1.6 seconds to eat with the eating
        // animation. A repeated id replaces the earlier entry in both maps.
        Gerecht g = new Gerecht(id, tier, s, axp, dubbel, gxp, feest);
        GERECHTEN.put(id, g);
        ITEM.put(id, Materialen.ITEMS.registerItem(g.itemId(), p -> new EtenItem(p, g),
                () -> new Item.Properties().stacksTo(16).component(DataComponents.CONSUMABLE,
                        Consumable.builder().consumeSeconds(1.6f).animation(ItemUseAnimation.EAT)
                                .sound(SoundEvents.GENERIC_EAT).hasConsumeParticles(true).build())));
    }

    /** De actieve eet-buff, of null. */
    public static @Nullable Gerecht actief(Player p) {
        // A missing buff gives an empty compound, and a missing expiry counts as 0, so both yield
        // null. An expiry not later than now also yields null, as does a stored id that is no
        // longer in GERECHTEN.
        CompoundTag b = AmbachtData.tag(p).getCompoundOrEmpty("buff");
        if (!b.isEmpty() && b.getLongOr("tot", 0) > AmbachtData.nu()) {
            return GERECHTEN.get(b.getStringOr("id", ""));
        }
        return null;
    }

    /** Vermenigvuldiger op de stats: +0,3 per 100 vadsigheid van het gegeten gerecht. */
    static double sterkte(Player p) {
        // A stored vadsigheid of 200 gives 1 + 0.3 * 200 / 100 = 1.6, and a missing value gives
        // 1.0. The value is read even after expiry, so callers check actief first, as stats does.
        return 1 + 0.3 * (AmbachtData.tag(p).getCompoundOrEmpty("buff").getIntOr("vads", 0)) / 100.0;
    }

    /** Loopt de gezelligheid van een feestmaal nog? */
    public static boolean gezellig(Player p) {
        // Stored at the top level of the ambacht data, apart from the buff compound. It can
        // therefore still run after a later non-feast dish has replaced the buff.
        return AmbachtData.tag(p).getLongOr("gezellig", 0) > AmbachtData.nu();
    }

    /** Wat het actieve eten en de gezelligheid aan stat-bonus bijdragen, met de
     * vadsigheid-sterkte. */
    public static Stats stats(ServerPlayer p) {
        // A new Stats is filled on each call. The dish stats go through kopie before maal, so
        // scaling acts on the copy and not on the Stats held by the registered record.
        Stats s = new Stats();
        Gerecht g = actief(p);
        if (g != null) {
            s.plus(g.stats().kopie().maal(sterkte(p)));
        }
        // Added whether or not a dish buff is active, and without the sterkte scaling.
        if (gezellig(p)) {
            s.plus(GEZELLIG);
        }
        return s;
    }

    /** Vermenigvuldiger op ambacht-xp. */
    public static double xpFactor(Player p) {
        Gerecht g = actief(p);
        // Without an active buff the neutral factor 1.0 is returned. Only the gatherer-style
        // dishes (verzamelaarshapje, zeemanshapje, machinistenhapje) register a value above 1.
        return g == null ? 1.0 : g.ambachtXp();
    }

    /** Extra kans (0-1) op dubbele opbrengst. */
    public static double dubbelKans(Player p) {
        Gerecht g = actief(p);
        // 0.0 without a buff. For example, zeemanshapje adds 0.15 to the chance of a doubled
        // yield.
        return g == null ? 0.0 : g.dubbel();
    }

    /** Vermenigvuldiger op gevecht-xp. */
    public static double gevechtXp(ServerPlayer p) {
        Gerecht g = actief(p);
        // 1.0 without a buff. Among the registered dishes only ridderontbijt sets 1.05.
        return g == null ? 1.0 : g.gevechtXp();
    }

    /** Past het gegeten gerecht toe; een feestmaal ook op partijleden in de buurt. */
    public static void eet(ServerPlayer p, Gerecht g, int vadsigheid) {
        // For a feast, every member returned by ledenInBuurt within FEEST_STRAAL blocks gets the
        // same buff with the eater's vadsigheid and a new 30-minute gezellig expiry. The l != p
        // check keeps the eater out of the "ate along" message.
        if (g.feest()) {
            for (ServerPlayer l : Partijen.ledenInBuurt(p, FEEST_STRAAL)) {
                zet(l, g, vadsigheid);
                AmbachtData.tag(l).putLong("gezellig", AmbachtData.nu() + DUUR_MS);
                if (l != p) {
                    l.sendSystemMessage(Component.translatable("vadsrijk.ambacht.eten.feest_mee", p.getDisplayName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        } else {
            zet(p, g, vadsigheid);
        }
        // Particles and the burp sound are sent only when the player's level is a ServerLevel:
        // hearts for a feast and happy-villager particles otherwise.
        if (p.level() instanceof ServerLevel sl) {
            sl.sendParticles(g.feest() ? ParticleTypes.HEART : ParticleTypes.HAPPY_VILLAGER,
                    p.getX(), p.getY() + 1.2, p.getZ(), 10, 0.4, 0.4, 0.4, 0.02);
            sl.playSound(null, p.blockPosition(), SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.5f, 1.3f);
        }
        p.sendOverlayMessage(Component.translatable("vadsrijk.ambacht.eten.op",
                        Component.translatable("item.guhs." + g.itemId()))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // zet has already synced each player it touched; the eater is synced again here and then
        // also through Verzamelen.
        Spelers.sync(p);
        Verzamelen.sync(p, true);
    }

    /**
     * Replaces the whole buff compound, so only one dish buff exists at a time, and eating again
     * restarts the timer. With DUUR_MS the expiry is now plus 1,800,000 ms.
     */
    static void zet(ServerPlayer p, Gerecht g, int vadsigheid) {
        CompoundTag b = new CompoundTag();
        b.putString("id", g.id());
        b.putLong("tot", AmbachtData.nu() + DUUR_MS);
        b.putInt("vads", vadsigheid);
        AmbachtData.tag(p).put("buff", b);
        Spelers.sync(p);
    }

    /** Zet de actieve buff en de resterende tijd (in seconden) in de hud-data. */
    static void hud(ServerPlayer p, CompoundTag d) {
        Gerecht g = actief(p);
        if (g != null) {
            d.putString("buff", g.id());
            // The remaining time is integer-divided by 1000, so 1,999 ms left shows as 1 second.
            // When nothing is active, the keys are simply left out of d.
            d.putLong("buffOver", (AmbachtData.tag(p).getCompoundOrEmpty("buff").getLongOr("tot", 0) - AmbachtData.nu()) / 1000);
        }
        if (gezellig(p)) {
            d.putLong("gezellig", (AmbachtData.tag(p).getLongOr("gezellig", 0) - AmbachtData.nu()) / 1000);
        }
    }

    /** Het eetbare gerecht-item; alleen te eten in het rijk. */
    public static class EtenItem extends Item {
        /**
         * The dish this item applies when eaten and describes in its tooltip.
         */
        public final Gerecht gerecht;

        public EtenItem(Properties p, Gerecht g) {
            super(p);
            this.gerecht = g;
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Outside the realm, use fails before eating starts. The message is sent only for a
            // ServerPlayer, so on the client side the failure is silent.
            if (!Vadsrijk.in(player)) {
                if (player instanceof ServerPlayer sp) {
                    sp.sendOverlayMessage(Component.translatable("vadsrijk.ambacht.alleen_rijk").withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                return InteractionResult.FAIL;
            }
            // Inside the realm, the normal item use runs, and eating follows from the CONSUMABLE
            // component set in registerDish.
            return super.use(level, player, hand);
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
            // The buff is applied only for a server player still in the realm when eating
            // finishes. super runs in every case.
            if (entity instanceof ServerPlayer sp && Vadsrijk.in(sp)) {
                eet(sp, gerecht, Gemaakt.vadsigheid(stack));
            }
            return super.finishUsingItem(stack, level, entity);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> t, TooltipFlag flag) {
            // Stat values are shown scaled by the stack's Gemaakt factor. Percentage stats show
            // one decimal with Locale.ROOT, so the separator is always a dot, and other stats are
            // rounded. For example, defence 14 with factor 1.6 shows "22".
            double f = Gemaakt.factor(stack);
            gerecht.stats().alles().forEach((st, v) -> t.accept(Component.translatable("vadsrijk.ambacht.eten.stat",
                    Component.translatable(st.key()),
                    st.procent ? String.format(Locale.ROOT, "%.1f%%", v.doubleValue() * f) : String.valueOf(Math.round(v.doubleValue() * f)))
                    .withStyle(ChatFormatting.GREEN)));
            // Shows the bonus part of the factor as a percent: 1.15 shows 15. The double-yield
            // line is shown only inside this branch, so only when ambachtXp is above 1.
            if (gerecht.ambachtXp() > 1) {
                t.accept(Component.translatable("vadsrijk.ambacht.eten.ambachtxp", Math.round((gerecht.ambachtXp() - 1) * 100))
                        .withStyle(ChatFormatting.GREEN));
                t.accept(Component.translatable("vadsrijk.ambacht.eten.dubbel", Math.round(gerecht.dubbel() * 100))
                        .withStyle(ChatFormatting.GREEN));
            }
            // ridderontbijt's 1.05 shows as 5.
            if (gerecht.gevechtXp() > 1) {
                t.accept(Component.translatable("vadsrijk.ambacht.eten.gevechtxp", Math.round((gerecht.gevechtXp() - 1) * 100))
                        .withStyle(ChatFormatting.GREEN));
            }
            t.accept(Component.translatable(gerecht.feest() ? "vadsrijk.ambacht.eten.feest" : "vadsrijk.ambacht.eten.duur")
                    .withStyle(ChatFormatting.GRAY));
            Gemaakt.tooltip(stack, t);
            t.accept(Component.translatable("vadsrijk.economie.alleen_rijk").withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    static {
        //         id                          T  stats                                                              axp  dubbel gxp
        registerDish("klodderpudding", 1, Stats.van(Stat.VADS, 60, Stat.KRACHT, 3), 1.0, 0.0, 1.0, false);
        registerDish("visstoofje", 1, Stats.van(Stat.VERDEDIGING, 4, Stat.VADS, 40), 1.0, 0.0, 1.0, false);
        // A dish with empty Stats adds no stat lines to the tooltip. Its effect is only the
        // ambacht-xp factor and the double-yield chance.
        registerDish("verzamelaarshapje", 1, new Stats(), 1.1, 0.1, 1.0, false);
        registerDish("kandijsoep", 2, Stats.van(Stat.ELEMENTWEERSTAND, 6, Stat.VADS, 120), 1.0, 0.0, 1.0, false);
        registerDish("forelbroodje", 2, Stats.van(Stat.KRITIEK, 3, Stat.BEHENDIGHEID, 6), 1.0, 0.0, 1.0, false);
        registerDish("ridderontbijt", 2, Stats.van(Stat.KRACHT, 6), 1.0, 0.0, 1.05, false);
        registerDish("honingpannenkoek", 3, Stats.van(Stat.HEALKRACHT, 5, Stat.WIJSHEID, 10, Stat.VADS, 150), 1.0, 0.0, 1.0, false);
        registerDish("wortelstamppot", 3, Stats.van(Stat.VERDEDIGING, 14, Stat.VADS, 200), 1.0, 0.0, 1.0, false);
        // The first feast dish; its last argument true makes eet apply it to the nearby party and
        // start the gezellig bonus.
        registerDish("feestmaal", 3, Stats.van(Stat.VADS, 150, Stat.KRACHT, 6, Stat.BEHENDIGHEID, 6, Stat.WIJSHEID, 6), 1.0, 0.0, 1.0, true);
        registerDish("zeekraalsalade", 4, Stats.van(Stat.ELEMENTWEERSTAND, 8, Stat.VADS, 260), 1.0, 0.0, 1.0, false);
        registerDish("koraalvissoep", 4, Stats.van(Stat.VERDEDIGING, 18, Stat.VADS, 280), 1.0, 0.0, 1.0, false);
        registerDish("zeemanshapje", 4, new Stats(), 1.15, 0.15, 1.0, false);
        registerDish("lampionspiesjes", 4, Stats.van(Stat.KRITIEK, 4, Stat.KRACHT, 9), 1.0, 0.0, 1.0, false);
        registerDish("wolkbessentaart", 5, Stats.van(Stat.HEALKRACHT, 7, Stat.WIJSHEID, 14, Stat.VADS, 320), 1.0, 0.0, 1.0, false);
        registerDish("donderstoofpot", 5, Stats.van(Stat.VERDEDIGING, 22, Stat.VADS, 360), 1.0, 0.0, 1.0, false);
        registerDish("hemelfeestmaal", 5, Stats.van(Stat.VADS, 300, Stat.KRACHT, 9, Stat.BEHENDIGHEID, 9, Stat.WIJSHEID, 9), 1.0, 0.0, 1.0, true);
        registerDish("saffraanrijst", 6, Stats.van(Stat.HEALKRACHT, 9, Stat.WIJSHEID, 18, Stat.VADS, 400), 1.0, 0.0, 1.0, false);
        registerDish("dadelstoofpot", 6, Stats.van(Stat.VERDEDIGING, 26, Stat.VADS, 440), 1.0, 0.0, 1.0, false);
        registerDish("sterrenfeestmaal", 6, Stats.van(Stat.VADS, 360, Stat.KRACHT, 12, Stat.BEHENDIGHEID, 12, Stat.WIJSHEID, 12), 1.0, 0.0, 1.0, true);
        registerDish("dakmuntsoep", 7, Stats.van(Stat.HEALKRACHT, 11, Stat.WIJSHEID, 22, Stat.VADS, 480), 1.0, 0.0, 1.0, false);
        registerDish("ketelstoofpot", 7, Stats.van(Stat.VERDEDIGING, 30, Stat.VADS, 520), 1.0, 0.0, 1.0, false);
        registerDish("raderfeestmaal", 7, Stats.van(Stat.VADS, 420, Stat.KRACHT, 15, Stat.BEHENDIGHEID, 15, Stat.WIJSHEID, 15), 1.0, 0.0, 1.0, true);
        registerDish("koperbaarssoep", 7, Stats.van(Stat.VERDEDIGING, 24, Stat.VADS, 400), 1.0, 0.0, 1.0, false);
        registerDish("gloeipalingspies", 7, Stats.van(Stat.KRITIEK, 4, Stat.KRACHT, 9), 1.0, 0.0, 1.0, false);
        registerDish("machinistenhapje", 7, new Stats(), 1.15, 0.15, 1.0, false);
        registerDish("vonkbloemsalade", 7, Stats.van(Stat.HEALKRACHT, 11, Stat.WIJSHEID, 22, Stat.VADS, 480), 1.0, 0.0, 1.0, false);
        registerDish("ketelkarper", 7, Stats.van(Stat.VERDEDIGING, 30, Stat.VADS, 520), 1.0, 0.0, 1.0, false);
        // Registration order is not sorted by tier; this tier-6 dish comes among tier-7 ones, and
        // the maps keep that order.
        registerDish("paradijstaartje", 6, Stats.van(Stat.HEALKRACHT, 9, Stat.WIJSHEID, 18, Stat.VADS, 400), 1.0, 0.0, 1.0, false);
        registerDish("piepkaasfondue", 7, Stats.van(Stat.VERDEDIGING, 24, Stat.VADS, 400), 1.0, 0.0, 1.0, false);
        registerDish("neuzensoep", 7, Stats.van(Stat.VERDEDIGING, 24, Stat.VADS, 400), 1.0, 0.0, 1.0, false);
        registerDish("honderdjaarpannenkoek", 7, Stats.van(Stat.HEALKRACHT, 11, Stat.WIJSHEID, 22, Stat.VADS, 480), 1.0, 0.0, 1.0, false);
        // DUUR_MS and FEEST_STRAAL below are compile-time constants, so their values are available
        // even before their declarations run. GEZELLIG is not, but the static block does not use
        // it.
        registerDish("vonkenfeestmaal", 7, Stats.van(Stat.VADS, 420, Stat.KRACHT, 15, Stat.BEHENDIGHEID, 15, Stat.WIJSHEID, 15), 1.0, 0.0, 1.0, true);
    }

    /** Duur van de buff en van de gezelligheid: 30 minuten. */
    public static final long DUUR_MS = 30 * 60_000L;

    /** Een feestmaal werkt op je partij binnen deze straal. */
    public static final int FEEST_STRAAL = 10;

    /** Extra stats zolang de gezelligheid van een feestmaal loopt. */
    public static final Stats GEZELLIG = Stats.van(Stat.KRITIEK, 1, Stat.HEALKRACHT, 2, Stat.ELEMENTSCHADE, 2, Stat.ELEMENTWEERSTAND, 2);
}
