/*
 * Registers the Piepcape item, three sound events and a wardrobe look. It hooks into the Piepvel
 * boss moment, entering the Vadsrijk and player login, so that a player who has beaten Piepvel
 * gets the look unlocked and, while inside the Vadsrijk, the item once per character. That
 * once-only rule rests on a boolean under GEKREGEN in the player's DATA extra compound; geefItem
 * checks and sets it, and the "geef" command sets it too. draagt decides whether the cape counts
 * as worn: as the chosen "rug" look anywhere, or as the item in the cape slot inside the Vadsrijk.
 * register must receive the mod bus so the deferred registers attach, and it also starts PiepBoos
 * and a gamemaster test command.
 */
package nl.qualero.guhs.feature.vadsrijk.piepcape;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.piep.PiepFeature;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenApi;
import nl.qualero.guhs.registry.ModEntities;

import org.slf4j.LoggerFactory;

/** De Piepcape: de drop van de baas Piepvel, als look in de Kledingkast en als stuk voor het cape-vak in het Vadsrijk. */
public final class Piepcape {
    /**
     * TYPE is the shared key: the item's BaasItem, the BasisType, the Rollen.GRAP entry and
     * isPiepcape all compare against it.
     */
    public static final String TYPE = "z3baas_piepcape";
    public static final String ITEM_ID = "vr_z3_baas_piepcape";
    /**
     * DATA names the per-player extra compound and GEKREGEN the boolean inside it; the game tests
     * read both, so they are package-private.
     */
    static final String DATA = "piepcape";
    static final String GEKREGEN = "gekregen";

    /**
     * ITEMS and SOUNDS only collect entries; nothing reaches the game registries until register
     * hands them the mod bus.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** De cape als item, één per stapel. */
    public static final DeferredItem<Item> ITEM = ITEMS.registerItem(
            ITEM_ID,
            p -> new BazenLoot.BaasItem(p, TYPE),
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final DeferredHolder<SoundEvent, SoundEvent> PAUW_ALARM = geluid("piepcape.pauw_alarm");

    public static final DeferredHolder<SoundEvent, SoundEvent> PAUW_ANTWOORD = geluid("piepcape.pauw_antwoord");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOZE_PIEP = geluid("piepcape.boze_piep");

    /** De look voor de Kledingkast, vrijgespeeld door Piepvel te verslaan. */
    public static final Cosmetica.Ding KAAP = Cosmetica.registreer(new Cosmetica.Ding(
            "kaap:piepcape", Cosmetica.Soort.KAAP, "baas:piepvel", null,
            0, 3));

    private Piepcape() {}

    /**
     * Registers under the given name and builds a variable-range event whose id is Guhs.id of that
     * same name, so "piepcape.boze_piep" is both the registry name and the event path.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> geluid(String naam) {
        return SOUNDS.register(naam, () -> SoundEvent.createVariableRangeEvent(Guhs.id(naam)));
    }

    /**
     * The deferred registers are attached first; the hooks and listeners added after that only run
     * later, at game time.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        // Eigen basis-type voor het cape-vak, zonder stats.
        BasisTypes.registreer(new BasisType(TYPE, "guhs:" + ITEM_ID, Slot.CAPE,
                "cape", null, Element.GEEN, 0, 0, new Stats(), new Stats(),
                1));
        Rollen.GRAP.add(TYPE);
        // Piepvel verslagen: de beloning.
        Z3BazenApi.MOMENT.add((p, moment) -> {
            // Only the "baas:piepvel" moment rewards; every other boss moment passing through this
            // listener is ignored.
            if (moment.equals("baas:piepvel")) beloon(p);
        });
        // Het Vadsrijk in: inhalen wat nog niet gegeven is.
        Haken.BINNEN.add((p, binnen) -> { if (binnen) inhalen(p); });
        // En bij elke login.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Catch-up runs on login only for server players; inhalen itself checks whether
            // Piepvel counts as beaten.
            if (e.getEntity() instanceof ServerPlayer p) inhalen(p);
        });

        // The first-drop entry counts as obtained when either the item flag is set or the look is
        // unlocked, so a player who only got the look outside the Vadsrijk still has it marked.
        Bazenboek.EERSTE_DROPS.add(new Bazenboek.EersteDrop("piepvel",
                Component.translatable("vadsrijk.bazenboek.drop.cape", Component.translatable("item.guhs.vr_z3_baas_piepcape")),
                p -> heeftGekregen(p) || Kledingkast.heeft(p, KAAP.id())));

        PiepBoos.register();

        // Added to NeoForge.EVENT_BUS, where RegisterCommandsEvent is posted, not to the mod bus.
        NeoForge.EVENT_BUS.addListener(Piepcape::commando);
    }

    public static void payloads(PayloadRegistrar r) { PiepcapePayloads.register(r); }

    // ---- dragen ----

    public static boolean isPiepcape(ItemStack s) {
        // A null from Rollen.van counts as not a Piepcape, so plain items and empty stacks give
        // false.
        Uitrusting u = Rollen.van(s);
        return u != null && TYPE.equals(u.type());
    }

    /** Draagt de speler de Piepcape, als look op de rug of in het Vadsrijk in het cape-vak? */
    public static boolean draagt(ServerPlayer p) {
        // Spectators never count as wearing it, even with the look chosen.
        if (p.isSpectator()) return false;
        // De look uit de kast telt overal.
        if (KAAP.id().equals(Kledingkast.keuze(p, "rug")) && Kledingkast.heeft(p, KAAP.id())) return true;
        // Het stuk telt alleen in het Vadsrijk.
        return Vadsrijk.in(p) && isPiepcape(Sieraden.get(p, Slot.CAPE));
    }

    /** Het stuk zelf: legendarisch, zonder stats. */
    public static ItemStack maakItem() {
        // Built with the cape's TYPE, LEGENDARISCH rarity and an empty list; the game tests check
        // that its stats are all zero, even at five stars.
        return Rollen.stack(new Uitrusting(TYPE, Zeldzaamheid.LEGENDARISCH, 1, List.of(),
                Element.GEEN, 0, 0, false, true, 0L));
    }

    /** De look in de Kledingkast, en in het Vadsrijk ook het stuk. */
    static void beloon(ServerPlayer p) {
        // The look is unlocked wherever the player is, but the item only comes now if they are
        // inside; otherwise inhalen gives it on a later entry.
        Kledingkast.ontgrendel(p, KAAP.id(), true);
        geefItem(p, Vadsrijk.in(p));
    }

    /** Geeft het stuk hooguit één keer per karakter, en alleen binnen het Vadsrijk. */
    public static boolean geefItem(ServerPlayer p, boolean binnen) {
        // Outside the Vadsrijk nothing is written, so the flag stays false and a later call from
        // inside can still give the item.
        if (!binnen) return false;
        CompoundTag d = Spelers.data(p).extra(DATA);
        if (d.getBooleanOr(GEKREGEN, false)) return false;
        // The flag is set before the stack is handed out, so a second call returns false at the
        // check above.
        d.putBoolean(GEKREGEN, true);
        EcoUtil.geefOfBewaar(p, maakItem());
        p.sendSystemMessage(Component.translatable("vadsrijk.piepcape.gekregen").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Is het stuk al gegeven? */
    static boolean heeftGekregen(ServerPlayer p) {
        return Spelers.data(p).extra(DATA).getBooleanOr(GEKREGEN, false);
    }

    /** Telt Piepvel als verslagen? Eerst het Bazenboek, anders de vlag in de z3bazen-data. */
    public static boolean piepvelVerslagen(ServerPlayer p) {
        try {
            Bazenboek.Baas b = Bazenboek.van("piepvel");
            if (b != null && Bazenboek.verslagen(p, b)) return true;
        } catch (RuntimeException ignored) {
            // dan beslist de vlag hieronder
        }
        // Reached when Bazenboek.van returns null or throws, or when the boss is not marked
        // beaten; the game test sets this flag to stand for an earlier winner.
        return Spelers.data(p).extra("z3bazen").getBooleanOr("eerste_piepvel", false);
    }

    /** Catch-up voor wie Piepvel al versloeg: de look, en in het Vadsrijk het stuk. */
    static void inhalen(ServerPlayer p) {
        try {
            // The look is unlocked only if missing, and geefItem applies its own inside and
            // once-only checks, so running this on every login and entry gives no duplicates.
            if (!piepvelVerslagen(p)) return;
            if (!Kledingkast.heeft(p, KAAP.id())) Kledingkast.ontgrendel(p, KAAP.id(), true);
            geefItem(p, Vadsrijk.in(p));
        } catch (RuntimeException e) {
            // The failure is logged with the player's name and not rethrown, so a failing catch-up
            // does not break login or entering the Vadsrijk.
            LoggerFactory.getLogger("guhs/piepcape").warn(
                    "piepcape catch-up failed for {}", p.getName().getString(), e);
        }
    }

    // ---- testcommando: piepcape ----

    /** De dieren die het spawn-commando kent. */
    static final List<String> DIEREN = List.of("guh", "blub", "schilly", "poepschilly");

    private static void commando(RegisterCommandsEvent event) {
        // Every subcommand needs gamemaster permission and acts on the calling player, so running
        // it from a non-player source throws.
        var root = Commands.literal("piepcape").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        root.then(Commands.literal("geef").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            Kledingkast.ontgrendel(p, KAAP.id(), true);
            boolean binnen = Vadsrijk.in(p);
            // Unlike geefItem, this branch does not check the flag before giving the item; it only
            // sets it afterwards, so later geefItem calls for this character return false.
            if (binnen) {
                EcoUtil.geefOfBewaar(p, maakItem());
                Spelers.data(p).extra(DATA).putBoolean(GEKREGEN, true);
            }
            c.getSource().sendSuccess(() -> Component.literal(binnen ? "Piepcape: de look in je Kledingkast + het stuk in je tas (doe het in je cape-vak)."
                    : "Piepcape: de look staat in je Garderobe (het stuk zelf krijg je alleen in het Vadsrijk). Aandoen: /guhs vadsrijk piepcape aan"), false);
            return 1;
        }));
        root.then(Commands.literal("aan").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The look is unlocked before kies, and ok reports whether kies accepted the choice.
            Kledingkast.ontgrendel(p, KAAP.id(), false);
            boolean ok = Kledingkast.kies(p, Cosmetica.Soort.KAAP, KAAP.id());
            c.getSource().sendSuccess(() -> Component.literal(ok ? "Piepcape aan (als look). Pas op voor guhs..." : "kon de Piepcape niet aandoen"), false);
            return 1;
        }));
        root.then(Commands.literal("uit").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The choice is cleared with an empty id only when the Piepcape is the current "rug"
            // look, so another chosen look stays; the item in the cape slot is untouched.
            if (KAAP.id().equals(Kledingkast.keuze(p, "rug"))) Kledingkast.kies(p, Cosmetica.Soort.KAAP, "");
            c.getSource().sendSuccess(() -> Component.literal("Piepcape-look uit (zit hij nog in je cape-vak in het Vadsrijk? Klik het vakje om hem af te doen)."), false);
            return 1;
        }));
        root.then(Commands.literal("status").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            c.getSource().sendSuccess(() -> Component.literal("draagt Piepcape: " + draagt(p)
                    + ", look ontgrendeld: " + Kledingkast.heeft(p, KAAP.id())
                    + ", stuk gekregen (dit karakter): " + heeftGekregen(p)
                    + ", Piepvel verslagen: " + piepvelVerslagen(p)
                    + ", boze dieren nu: " + PiepBoos.aantalBoos()), false);
            return 1;
        }));
        // Spawnt een piepdier voor de speler, wild of tam.
        root.then(Commands.literal("spawn")
                .then(Commands.argument("dier", StringArgumentType.word())
                        .suggests((c, builder) -> SharedSuggestionProvider.suggest(DIEREN, builder))
                        .executes(c -> spawn(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "dier"), false))
                        .then(Commands.argument("soort", StringArgumentType.word())
                        .suggests((c, builder) -> SharedSuggestionProvider.suggest(List.of("wild", "tam"), builder))
                        .executes(c -> spawn(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "dier"),
                                StringArgumentType.getString(c, "soort").equals("tam"))))));
        // The tree is passed through VadsrijkCommando.wortel before registering; the reply text
        // names the resulting path "/guhs vadsrijk piepcape".
        event.getDispatcher().register(VadsrijkCommando.wortel(root));
    }

    /**
     * Without a soort argument the animal spawns wild; with one, only the word "tam" tames it and
     * any other word counts as wild.
     */
    static int spawn(ServerPlayer p, String dier, boolean tam) {
        // Unknown names fall to the default, so "guh" and any typo both spawn a GUH.
        EntityType<? extends Mob> type = switch (dier) {
            case "blub" -> BlubFeature.BLUBGUH.get();
            case "schilly" -> PiepFeature.SCHILLY.get();
            case "poepschilly" -> PiepFeature.POEPSCHILLY.get();
            default -> ModEntities.GUH.get();
        };
        ServerLevel sl = p.level();
        Mob m = type.create(sl, EntitySpawnReason.COMMAND);
        // create can return null; the command then returns 0 and spawns nothing.
        if (m == null) return 0;
        // The look vector loses its vertical part and is normalized, then scaled by 5: a player
        // looking along +X gets the mob 5 blocks ahead at their own Y. Its yaw is the player's
        // plus 180, so it faces back toward them.
        Vec3 kijk = p.getLookAngle().multiply(1, 0, 1).normalize();
        m.snapTo(p.getX() + kijk.x * 5, p.getY(), p.getZ() + kijk.z * 5, p.getYRot() + 180, 0F);
        // finalizeSpawn runs before addFreshEntity, at the difficulty of the mob's new block
        // position.
        m.finalizeSpawn(sl, sl.getCurrentDifficultyAt(m.blockPosition()), EntitySpawnReason.COMMAND, null);
        // Taming only applies when the mob is a TamableAnimal.
        if (tam && m instanceof TamableAnimal t) t.tame(p);
        m.setPersistenceRequired(); // géén despawn
        sl.addFreshEntity(m);
        p.sendSystemMessage(Component.literal((tam ? "Tamme " : "Wilde ") + dier + " gespawnd.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }
}
