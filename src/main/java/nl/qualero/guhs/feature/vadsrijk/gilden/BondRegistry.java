/*
 * Hooks the guild feature into the rest of the mod, and must run once at mod setup. It registers
 * the valley area and places the fixed NPCs. It also attaches guild callbacks to shared hook
 * lists: xp factor, NPC clicks and answers, hiscore export, airship prices, and xp for kills,
 * quests and levels. It adds game-event listeners for login, logout, names, chat, valley block
 * clicks and commands. A per-tick handler drives the valley, the sign placement, guild xp and tag
 * refreshes. Network payloads are registered separately through payloads.
 */
package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtData;
import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Luchtschepen;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.web.WebExport;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registreert de bonden: NPC's, xp, tags, chat, de Vallei, het kasteel en
 * het commando.
 */
public final class BondRegistry {

    /** Naam van deze slice. */
    public static final String SLICE = "gilden";

    private BondRegistry() {}

    public static void register(IEventBus modBus) {
        // De Vallei als eigen gebied, vooraan.
        Gebieden.voegVooraan(Vallei.gebied());

        // Places the fixed bond NPCs; the guard in init makes a repeat call harmless.
        BondNpcs.init();

        // ---- xp --------------------------------------------------------
        Spelers.XP_FACTOR.add(BondXp::factor);
        // BondNpcs.klik only claims NPC ids that start with bond_.
        QuestMotor.KLIK_VOOR.add(BondNpcs::klik);
        // Answers from scenes opened under BondNpcs.SLEUTEL are routed to BondNpcs.antwoord.
        Praat.luister(BondNpcs.SLEUTEL, BondNpcs::antwoord);
        WebExport.EXTRA_HISCORES.add(BondExport::exporteer);

        Luchtschepen.PRIJS_FACTOR.add(p -> {
            Bond b = Bonden.van(p);
            // Factor 1.0 without a bond; otherwise 1 minus the travel discount for the bond's
            // level.
            return b == null ? 1.0 : 1.0 - BondXp.reisKorting(b.level());
        });

        // Bazen geven bond-xp en een trofee; gewone mobs een beetje xp.
        Haken.VERSLAGEN.add(v -> {
            boolean baas = v.mob() instanceof VadsrijkBaas;
            MinecraftServer s = v.mob().level().getServer();
            // Vanuit een bond, niet vanuit een persoon: twee bondsgenoten die de
            // baas samen onderuit halen, verdienen de trofee één keer.
            Set<Integer> trofee = new HashSet<>();
            // Each helper gets xp: 40 under "bazen" for a boss, otherwise 1 under "opgevrolijkt",
            // or 3 for an elite. For trophies, trofee.add is false for a bond already seen in this
            // kill. Example: two members of bond 7 and one of bond 9 give two trophies. No trophy
            // is given without a server.
            for (ServerPlayer p : v.helpers()) {
                if (baas) {
                    BondXp.deed(p, "bazen", 1, 40);
                    Bond b = Bonden.van(p);
                    if (b != null && s != null && trofee.add(b.id)) {
                        Kasteel.trofee(s, b, ((VadsrijkBaas) v.mob()).titelKey());
                    }
                } else {
                    BondXp.deed(p, "opgevrolijkt", 1, v.mob().elite() ? 3 : 1);
                }
            }
        });

        // Quest completion gives 15 xp and a level-up 10, each counted once under its own
        // category.
        NpcApi.QUEST_KLAAR.add((p, q) ->
                BondXp.deed(p, "quests", 1, 15));
        Haken.LEVEL_OP.add((p, wat) -> BondXp.deed(p, "levels", 1, 10));

        // Craft level-ups give 10 xp with no category and a count of 0.
        AmbachtData.LEVEL_OP.add((p, a, lv) -> BondXp.deed(p, null, 0, 10));

        // Een karakterwissel telt als uitloggen; een open bondsbank gaat dicht.
        Karakter.VOOR_WISSEL.add(p -> {
            BondXp.uitgelogd(p);
            if (p.containerMenu instanceof BondBank.Menu) p.closeContainer();
        });
        Karakter.GEWISSELD.add((p, w) -> {
            // After the switch the new character counts as logged in, and everyone's tags are
            // refreshed.
            BondXp.ingelogd(p);
            BondTags.ververs(p.level().getServer());
        });
        // The callback's in-area flag is ignored; any crossing refreshes all tags.
        Haken.BINNEN.add((p, binnen) -> BondTags.ververs(p.level().getServer()));

        // ---- de gewone levenscyclus -------------------------------------
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent e) -> Bonden.server = e.getServer());

        // The new player first receives the current tags, then all players get a refresh.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                BondXp.ingelogd(p);
                BondTags.stuur(p);
                BondTags.ververs(p.level().getServer());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                BondXp.uitgelogd(p);
                // Clears per-player state in the xp, chat, NPC and tag maps, then hands the tag
                // refresh to the server's executor instead of calling it directly.
                BondXp.vergeet(p.getUUID());
                BondChat.vergeet(p.getUUID());
                BondNpcs.vergeet(p.getUUID());
                BondTags.vergeet(p.getUUID());
                MinecraftServer s = p.level().getServer();
                if (s != null) s.execute(() -> BondTags.ververs(s));
            }
        });

        NeoForge.EVENT_BUS.addListener(BondTags::naam);
        NeoForge.EVENT_BUS.addListener(BondTags::tabNaam);
        // Chat runs at high priority, ahead of normal-priority listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, BondChat::opChat);

        // ---- de vallei en de kasteelrand --------------------------------
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerInteractEvent.RightClickBlock e) -> {
            // Only server players in Vadsrijk clicking a block inside the valley bounds reach
            // Kasteel.klik; when it returns true, the normal interaction is cancelled.
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            if (!Vadsrijk.in(p) || !Vallei.in(e.getPos().getX(), e.getPos().getZ())) return;
            if (Kasteel.klik(p, e.getPos(), e.getLevel().getBlockState(e.getPos()),
                    e.getHand() == InteractionHand.MAIN_HAND)) {
                e.setCanceled(true);
            }
        });

        // Vallei.tik runs every tick and BondNpcs.tik throttles itself to one tick in 40. Guild xp
        // is ticked every 20 ticks, at remainder 7, only for players in Vadsrijk with a bond.
        TikWacht.post("BondRegistry:124", e -> {
            MinecraftServer s = e.getServer();
            long t = s.getTickCount();
            Vallei.tik(s, t);
            BondNpcs.tik(s);

            if (t % 20 == 7) {
                for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                    if (Vadsrijk.in(p) && Bonden.van(p) != null) BondXp.tik(p);
                }
            }
            // Elke twintig seconden de tags verversen.
            if (t % 400 == 9) BondTags.ververs(s);
        });

        // Commands are registered through an event listener rather than here directly.
        NeoForge.EVENT_BUS.addListener(BondCommando::register);
    }

    /**
     * Must be called from the mod's payload registration; all guild payloads belong to BondTags.
     */
    public static void payloads(PayloadRegistrar registrar) {
        BondTags.payloads(registrar);
    }
}
