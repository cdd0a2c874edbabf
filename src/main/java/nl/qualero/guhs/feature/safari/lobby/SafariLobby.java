package nl.qualero.guhs.feature.safari.lobby;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.safari.ParkBouwer;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.bus.Busrit;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/** De safarilobby: registreert de lobby-items, NPC-rollen, payloads, de server-tik en de
 * interactie-, bus- en wakker-worden-hooks. */
public final class SafariLobby {

    public static final String VROEGE_VOGEL = "vroege_vogel";

    public static void register(IEventBus modBus) {
        LobbyItems.ITEMS.register(modBus);
        Rollen.register();
        SafariWinkel.registreerVast();
        TikWacht.post("SafariLobby.tick", SafariLobby::tick);
        NeoForge.EVENT_BUS.addListener(SafariLobby::opInteractie);
        NeoForge.EVENT_BUS.addListener(Bezoekers::opInteractieSpecifiek);
        NeoForge.EVENT_BUS.addListener(Kijkguhs::opInteractieSpecifiek);
        NeoForge.EVENT_BUS.addListener(SafariLobby::opCritter);
        NeoForge.EVENT_BUS.addListener(SafariLobby::opCritterSpecifiek);
        NeoForge.EVENT_BUS.addListener(SafariLobby::opWakker);
        NeoForge.EVENT_BUS.addListener(SafariLobby::opBus);
    }

    public static void payloads(PayloadRegistrar registrar) {
        LobbyPayloads.register(registrar);
    }

    public static void creative(Consumer<ItemStack> out) {
        LobbyItems.creative(out);
    }

    /** Eén EntityInteract-listener houdt de volgorde in eigen hand: Aaihoek, dan Kijkguhs, dan Bezoekers -
     * wie het event annuleert, blokkeert de rest. */
    private static void opInteractie(PlayerInteractEvent.EntityInteract event) {
        if (Safari.in(event.getEntity())) {
            Aaihoek.opInteractie(event);
            if (!event.isCanceled()) Kijkguhs.opInteractie(event);
            if (!event.isCanceled()) Bezoekers.opInteractie(event);
        }
    }

    /** Interactie met een safari-critter wordt geblokt, met een tip voor de speler. */
    private static void opCritter(PlayerInteractEvent.EntityInteract event) {
        if (critter(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            critterTip(event.getEntity(), event.getHand());
        }
    }

    /** Idem voor de specifieke interactie, zonder tip. */
    private static void opCritterSpecifiek(PlayerInteractEvent.EntityInteractSpecific event) {
        // Both interaction paths are cancelled so neither reaches the critter. Only opCritter
        // shows the tip, so it does not appear twice.
        if (critter(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    static boolean critter(Entity e) {
        // Only the presence of the key is checked, not its value.
        return e.getPersistentData().contains("guhs_safari_critter");
    }

    /** Alleen voor de hoofdhand, zodat de tip één keer per klik verschijnt. */
    private static void critterTip(Player p, net.minecraft.world.InteractionHand hand) {
        // Interact events fire once per hand, so the tip is limited to the main hand.
        if (p instanceof ServerPlayer sp && hand == net.minecraft.world.InteractionHand.MAIN_HAND)
            sp.sendOverlayMessage(Component.translatable("gui.guhs.safari.critter.blijft")
                    .withStyle(ChatFormatting.YELLOW));
    }

    /** Elke server-tik: de lobby-onderdelen tikken; het welkom en het balielicht minder vaak. */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer s = event.getServer();
        SafariNpcs.tick(s);
        Aaihoek.tick(s);
        Bezoekers.tick(s);
        Kijkguhs.tick(s);
        Speeltuin.tick(s);
        Kampvuur.tick(s);
        // Eenmalig welkom - 1×/s is genoeg, de vlag filtert 't
        if (s.getTickCount() % 20 == 3) welkom(s);
        // Balielicht: claimbare zones lichten op binnen 32 blokken
        if (s.getTickCount() % 40 == 11) balies(s);
    }

    /** De eenmalige welkomstscène met de hoofdranger zodra het park klaar is. Een lopend gesprek
     * stelt 'm uit; toeschouwers krijgen 'm niet. */
    private static void welkom(MinecraftServer s) {
        ServerLevel lvl = Safari.level(s);
        // With no level, no players or an unfinished park, the flag stays unset, so the welcome is
        // retried a second later.
        if (lvl == null || lvl.players().isEmpty() || !ParkBouwer.klaar(s)) return;
        for (ServerPlayer p : lvl.players())
            if (!SafariSpeler.vlag(p, "welkom") && !Praat.bezig(p) && !p.isSpectator()) {
                // The flag is set before the scene starts, so the next pass will not start it a
                // second time.
                SafariSpeler.zetVlag(p, "welkom", true);
                var ranger = SafariNpcs.van(lvl, "hoofdranger");
                String naam = "entity.guhs.guh_npc.safari_hoofdranger";
                // The camera is handed out before the scene so that the third line can mention it.
                boolean camera = Rollen.geefCamera(p); // alleen als de speler er nog geen heeft
                Praat.scene(p, "safari_welkom", java.util.List.of(
                        new Praat.Regel(ranger, naam, "gui.guhs.safari.welkom.1"),
                        new Praat.Regel(ranger, naam, "gui.guhs.safari.welkom.2"),
                        new Praat.Regel(ranger, naam, camera ? "gui.guhs.safari.welkom.3.camera"
                                : "gui.guhs.safari.welkom.3"),
                        new Praat.Regel(ranger, naam, "gui.guhs.safari.welkom.4")),
                        new Praat.Optie(0, "gui.guhs.safari.welkom.optie"));
            }
    }

    /** Het balielicht: per speler deeltjes boven de balie van elke zone die hij kan claimen,
     * alleen binnen 32 blokken. */
    private static void balies(MinecraftServer s) {
        ServerLevel lvl = Safari.level(s);
        if (lvl == null || lvl.players().isEmpty()) return;
        for (ServerPlayer p : lvl.players())
            for (LobbyPlekken.Npc n : LobbyPlekken.get().npcs) {
                BlockPos b = n.balie();
                if (n.zone() == null || b == null
                        || p.distanceToSqr(b.getX(), b.getY(), b.getZ()) > 32 * 32) continue;
                if (Rollen.claimbaar(s, p.getUUID(), n.zone())) {
                    // Sent to this player only, so nobody sees another player's claimable zones.
                    lvl.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, false,
                            b.getX() + 0.5, b.getY() + 1.4, b.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.0);
                    lvl.sendParticles(p, ParticleTypes.END_ROD, true, false,
                            b.getX() + 0.5, b.getY() + 2.0, b.getZ() + 0.5, 1, 0.1, 0.2, 0.1, 0.01);
                }
            }
    }

    /** De bushalte: rechtsklik op de bel of in de bus brengt de speler terug. */
    private static void opBus(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !Safari.in(p) || event.getHand() != InteractionHand.MAIN_HAND) return;
        LobbyPlekken l = LobbyPlekken.get();
        BlockPos pos = event.getPos();
        // If no bell is set, equals is false and only the bus area counts. If no bus is set
        // either, the click is ignored.
        boolean bel = pos.equals(l.busBel);
        if (!bel && (l.bus == null
                || !l.bus.contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5))) return;
        // Alleen klikken in de bus worden geannuleerd; de bel zelf blijft gewoon werken
        if (!bel) event.setCanceled(true);
        p.sendSystemMessage(Component.translatable("gui.guhs.safari.bus.terug").withStyle(ChatFormatting.GOLD));
        Busrit.uitstappen(p);
    }

    /** Wakker worden in de lodge zet de lodge-vlag; de eerste keer ook de vroege-vogel-vlag met een bericht. */
    private static void opWakker(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Safari.in(p)) return;
        if (!LobbyPlekken.get().lodge.contains(p.position())) return;
        // The lodge flag is set on every wake-up in the lodge. The early-bird flag and its message
        // come only the first time.
        SafariSpeler.zetVlag(p, "lodge", true);
        if (!SafariSpeler.vlag(p, VROEGE_VOGEL)) {
            SafariSpeler.zetVlag(p, VROEGE_VOGEL, true);
            p.sendSystemMessage(Component.translatable("gui.guhs.safari.lodge.vroege_vogel")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    private SafariLobby() {}
}
