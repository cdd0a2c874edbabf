/*
 * Wires the party corner into the game: it registers three items on the mod bus, the pillow-fight
 * session type, talk roles and lobby NPCs for three games, and one menu group that lists them.
 * During play, a highest-priority attack listener turns a hit by a player in a pillow-fight
 * session into a push and cancels the hit. A damage listener cancels incoming damage to entities
 * that carry the bot tag while inside guhpixel. The board games run through BordSpel: a tick hook,
 * clearing of its VAN and WACHT collections when the server stops, and ending a player's board
 * game when they log out. register must run once during mod setup with the mod event bus.
 */
package nl.qualero.guhs.feature.guhpixel.gezel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.guhpixel.GuhpixelFeature;
import nl.qualero.guhs.feature.guhpixel.Sessie;
import nl.qualero.guhs.feature.guhpixel.Sessies;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/**
 * De gezelschapshoek: drie spellen die je samen speelt.
 * <p>
 * • <b>Kussengevecht</b> (guhpixel, arena): duw de anderen van het bed —
 * bots vullen aan tot vier deelnemers.
 * <p>
 * • <b>Wie is het?</b> en <b>Opeenrij</b>: aan het Spelbord.
 */
public final class GezelSlice {

    /**
     * Deferred register in the "guhs" namespace; the three items below exist only after register
     * has attached it to the mod bus, so calling get() on them earlier fails.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    // ---------------- items ----------------

    /** Het kussen van het gevecht. */
    public static final DeferredItem<Item> KUSSEN = ITEMS.registerItem("kussengevecht_kussen", GuhpixelFeature.LoreItem::new,
            () -> new Item.Properties().stacksTo(1));
    /** Een schijfje voor Opeenrij. */
    public static final DeferredItem<Item> SCHIJFJE = ITEMS.registerItem("opeenrij_schijfje", GuhpixelFeature.LoreItem::new,
            () -> new Item.Properties());
    /** Het kaartje van Wie is het?. */
    public static final DeferredItem<Item> KAARTJE = ITEMS.registerItem("wieishet_kaartje", GuhpixelFeature.LoreItem::new,
            () -> new Item.Properties());

    public static void register(IEventBus modBus) {
        // Attaches the item register to the mod bus so the three items are registered along with
        // the rest of the game.
        ITEMS.register(modBus);

        // Makes the pillow-fight type known to Sessies; the KUSSENBAAS role later starts a round
        // by passing this same SPEL to Sessies.start.
        Sessies.registreer(KussenSessie.SPEL);

        // ---- NPC-rollen ----
        NpcRollen.zet(GuhNpcEntity.Kind.KUSSENBAAS_GUH, KUSSENBAAS);
        // Both board games share one role shape and differ only in the game id handed to
        // BordSpel.open.
        NpcRollen.zet(GuhNpcEntity.Kind.WIEISHET_GUH, bordRol("wieishet"));
        NpcRollen.zet(GuhNpcEntity.Kind.OPEENRIJ_GUH, bordRol("opeenrij"));

        // ---- wachtruimte-NPC's ----
        nl.qualero.guhs.feature.guhpixel.LobbyNpcs.registreer(nl.qualero.guhs.feature.guhpixel.LobbyPlek.SPEL_KUSSEN,
                GuhNpcEntity.Kind.KUSSENBAAS_GUH, null,
                server -> nl.qualero.guhs.feature.guhpixel.LobbyNpcs.spelersRegel("kussengevecht", 4));
        // The pillow fight's lobby line comes from LobbyNpcs.spelersRegel with its id and 4, while
        // the two board games show a fixed grey translated text.
        nl.qualero.guhs.feature.guhpixel.LobbyNpcs.registreer(nl.qualero.guhs.feature.guhpixel.LobbyPlek.SPEL_WIEISHET,
                GuhNpcEntity.Kind.WIEISHET_GUH, null,
                server -> Component.translatable("gui.guhs.gezel.npc.wieishet").withStyle(ChatFormatting.GRAY));
        nl.qualero.guhs.feature.guhpixel.LobbyNpcs.registreer(nl.qualero.guhs.feature.guhpixel.LobbyPlek.SPEL_OPEENRIJ,
                GuhNpcEntity.Kind.OPEENRIJ_GUH, null,
                server -> Component.translatable("gui.guhs.gezel.npc.opeenrij").withStyle(ChatFormatting.GRAY));

        // ---- de gezelschapshoek in het Spelmenu ----
        nl.qualero.guhs.feature.spelen.SpelGroepen.groep(new nl.qualero.guhs.feature.spelen.SpelGroepen.Groep(
                "gezelschapshoek", nl.qualero.guhs.feature.spelen.SpelGroepen.Tijdperk.GUHPIXEL,
                nl.qualero.guhs.feature.spelen.SpelGroepen.icoon("kussengevecht_kussen", Items.WHITE_WOOL),
                null, GuhNpcEntity.Kind.KUSSENBAAS_GUH, List.of("kussengevecht", "wieishet", "opeenrij")));

        // With HIGHEST priority the push replaces the hit before normal-priority listeners see the
        // attack, and the cancel in opAanval stops the vanilla damage and knockback.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, GezelSlice::opAanval);
        NeoForge.EVENT_BUS.addListener(GezelSlice::opSchade);

        // ---- Spelbord-spellen ----
        TikWacht.post("GezelSlice:112", event -> BordSpel.tick(event.getServer()));
        // VAN and WACHT are static, so they outlive a stopped server in the same process; clearing
        // them keeps board state from one world out of the next.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            nl.qualero.guhs.feature.guhpixel.gezel.BordSpel.VAN.clear();
            nl.qualero.guhs.feature.guhpixel.gezel.BordSpel.WACHT.clear();
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // A logout ends the leaving player's board game through BordSpel.stop with true;
            // player entities that are not server players are ignored.
            if (event.getEntity() instanceof ServerPlayer sp) nl.qualero.guhs.feature.guhpixel.gezel.BordSpel.stop(sp, true);
        });
    }

    /**
     * Slaan in het kussengevecht is <b>duwen</b>; de aanval zelf wordt
     * afgebroken.
     */
    static void opAanval(AttackEntityEvent event) {
        // Only server players count; other attackers pass through untouched.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Players outside a session, or in a session of another type, attack normally.
        if (Sessies.van(sp) instanceof KussenSessie sessie) {
            sessie.klap(sp, event.getTarget());
            // The hit is cancelled even when klap refuses the push (countdown, pusher already off,
            // wrong target), so nobody in the session deals melee damage; klap's return value is
            // not used here.
            event.setCanceled(true);
        }
    }

    /** Kussenbots in guhpixel krijgen geen schade. */
    static void opSchade(LivingIncomingDamageEvent event) {
        // Damage is cancelled only when both hold: the entity carries BOT_TAG, which
        // KussenSessie.maakBot sets, and Guhpixel.in is true for it; tagged bots elsewhere take
        // damage normally.
        if (event.getEntity().entityTags().contains(KussenSessie.BOT_TAG) && nl.qualero.guhs.feature.guhpixel.Guhpixel.in(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static void payloads(net.neoforged.neoforge.network.registration.PayloadRegistrar registrar) {
        GezelPayloads.register(registrar);
    }

    public static void creative(Consumer<ItemStack> output) {
        // Only the pillow goes into the creative tab; the disc and card items are registered but
        // not added here.
        output.accept(new ItemStack(KUSSEN.get()));
    }

    // ---------------- NPC-rollen ----------------

    private static final NpcRole KUSSENBAAS = new NpcRole() {
        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer player) {
            // Both options use SPELEN and UITLEG, which antwoord compares against, so these ids
            // must stay in step.
            Praat.open(player, npc, null, "quest.guhs.gezel.kussenbaas.hallo", new Object[0],
                    new Praat.Optie(SPELEN, "quest.guhs.gezel.kussenbaas.optie.spelen"),
                    new Praat.Optie(UITLEG, "quest.guhs.gezel.kussenbaas.optie.uitleg"));
        }

        @Override
        public void antwoord(GuhNpcEntity npc, ServerPlayer player, int optie) {
            if (optie == SPELEN) {
                Praat.sluit(player);
                // The group starts with the talking player, then takes others from the server's
                // player list who are in the NPC's level, within SAMEN (6 blocks) of it and not
                // already in a session.
                List<ServerPlayer> samen = new ArrayList<>();
                samen.add(player);
                for (ServerPlayer p : player.level().getServer().getPlayerList().getPlayers()) {
                    if (p == player || p.level() != npc.level() || p.distanceTo(npc) > SAMEN) continue;
                    if (Sessies.van(p) != null) continue;
                    // The size check comes before the add, so the group stops at maxSpelers();
                    // with a maximum of 8, that is the talker plus the first seven eligible
                    // players in list order.
                    if (samen.size() >= KussenSessie.SPEL.maxSpelers()) break;
                    samen.add(p);
                }
                // Fewer than four players is fine here, because KussenSessie.begin fills the round
                // with bots.
                Sessies.start(KussenSessie.SPEL, samen, new CompoundTag());
            } else if (optie == UITLEG) {
                // SAMEN is cast to int so the text shows 6 instead of 6.0; after the explanation
                // only the play option is offered.
                Praat.open(player, npc, null, "quest.guhs.gezel.kussenbaas.uitleg", new Object[]{(int) SAMEN},
                        new Praat.Optie(SPELEN, "quest.guhs.gezel.kussenbaas.optie.spelen"));
            }
        }
    };

    /**
     * Option ids for the KUSSENBAAS dialogue; any other value passed to antwoord does nothing.
     */
    static final int SPELEN = 0;
    static final int UITLEG = 1;
    /** Op deze afstand van de kussenbaas tel je mee met de groep. */
    static final double SAMEN = 6.0;

    /** Rol voor Wie is het en Opeenrij: opent het Spelbord. */
    private static NpcRole bordRol(String spel) {
        // The lambda supplies only talk, so talking to these NPCs opens the board for the named
        // game at once, with no dialogue step.
        return (npc, player) -> BordSpel.open(player, spel);
    }

    /** De naam van deze spelgroep. */
    public static final String GROEP = "gezelschapshoek";

    /**
     * Returns the player's session of any type, or null when the player is in none.
     */
    static Sessie sessie(ServerPlayer p) {
        return Sessies.van(p);
    }

    private GezelSlice() {
    }
}
