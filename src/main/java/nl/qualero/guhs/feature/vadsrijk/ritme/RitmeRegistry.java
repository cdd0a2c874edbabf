package nl.qualero.guhs.feature.vadsrijk.ritme;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.hud.Emotes;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuServer;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.world.TikWacht;

/** Bedrading van dag-en-nacht: alle event-bus-koppelingen van het ritme op één plek. */
public final class RitmeRegistry {
    private RitmeRegistry() {}

    public static void register(IEventBus modBus) {
        Knuffelmeter.titels();
        Nachtmarkt.init();
        Pluizenblaadje.init();

        // klik-haken op quest-NPC's
        QuestMotor.KLIK_VOOR.add(Pluizenblaadje::klikVoor);
        QuestMotor.KLIK_VOOR.add(Rooster::klikVoor);
        // slapende NPC's houden zich stil
        RijkGuh.STIL = Rooster::slaapt;
        // knuffelmoment na een emote
        Emotes.NA_EMOTE.add(Knuffelmeter::opEmote);
        // de knuffelmeter in het karakter-tabblad
        MenuServer.KARAKTER_EXTRA.add(Knuffelmeter::karakter);

        // één tick voor het rooster, het nachtleven, de nachtmarkt,
        // de knuffelmeter en Pluizenblaadje
        TikWacht.post("RitmeRegistry:41", e -> {
            Rooster.tick(e.getServer());
            Nachtleven.tick(e.getServer());
            Nachtleven.houSlapend(e.getServer());
            Nachtmarkt.tick(e.getServer());
            Knuffelmeter.tick(e.getServer());
            Pluizenblaadje.tick(e.getServer());
            Pluizenblaadje.tickBorden(e.getServer());
        });

        // rechtsklik op een ritme-entiteit: Interaction-hitboxen gaan naar de bel
        // of Pluizenblaadje, de rest naar nachtmarkt of nachtleven. Alleen de
        // hoofdhand handelt af; de andere hand wordt enkel opgeslokt.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerInteractEvent.EntityInteractSpecific e) -> {
            // Only server-side clicks by a ServerPlayer are handled. Client clicks go through
            // untouched.
            if (e.getLevel().isClientSide() || !(e.getEntity() instanceof ServerPlayer p)) return;
            if (!e.getTarget().entityTags().contains("guhs_vr_uritme")) return;
            Entity t = e.getTarget();
            // The off-hand short-circuits to true without running any handler, so it is only
            // swallowed. On the main hand, Interaction hitboxes try the bell before
            // Pluizenblaadje, and other entities try the night market before nightlife; the first
            // handler that returns true stops the rest.
            boolean ons = e.getHand() != InteractionHand.MAIN_HAND
                    || switch (t) {
                case Interaction i -> Rooster.belKlik(p, i) || Pluizenblaadje.klik(p, i);
                default -> Nachtmarkt.klik(p, t) || Nachtleven.klik(p, t);
            };
            if (ons) {
                // SUCCESS is given as the result of the cancelled event, so the click counts as
                // handled.
                e.setCancellationResult(InteractionResult.SUCCESS);
                e.setCanceled(true);
            }
        });

        // opgeslagen ritme-entiteiten niet opnieuw laden; het ritme bouwt ze zelf
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Saved tagged entities are cancelled because the rhythm spawns its own. State is also
            // wiped at server start, so a reloaded sign or bell would be in no map and would stay
            // as a duplicate.
            if (e.loadedFromDisk()
                    && e.getEntity().entityTags().contains("guhs_vr_uritme")) e.setCanceled(true);
        });

        // bij start en stop van de server alle ritme-toestand wissen
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> wis());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> wis());

        // het ritme-commando
        NeoForge.EVENT_BUS.addListener(RitmeCommando::register);
    }

    /** De registrar van de feature-payloads ({@link RitmePayloads}). */
    public static void payloads(PayloadRegistrar registrar) {
        RitmePayloads.register(registrar);
    }

    static void wis() {
        Rooster.wis();
        // The test override is cleared too, so a forced day or night never carries over to the
        // next server.
        Rooster.forceer = null;
        Bedden.wis();
        Nachtleven.wis();
        Nachtmarkt.wis();
        Knuffelmeter.wis();
        Pluizenblaadje.wis();
        Pluizenblaadje.dagVerschuiving = 0L;
    }
}
