/*
 * Wires the Sherlock storyline into the mod. It registers the magnifying-glass item, loads the
 * scenes, adds the command, interaction and moment listeners, and posts three tick handlers to
 * TikWacht. It also hooks dialogue answers by key through Praat, assigns a Sherlock role to each
 * cast NPC kind, and registers one title per titled case. register takes the mod event bus for the
 * deferred item register; everything else goes to NeoForge's game bus. payloads and creative are
 * separate entry points for network payload registration and creative-tab contents.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.erfenis.ErfenisMomenten;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/** Registratie van de Sherlock-erfenislijn: item, commando's, luisteraars, rollen en titels. */
public final class SherlockFeature {
    /**
     * Items are registered under the "guhs" namespace, which the "guhs:sherlock_vergrootglas"
     * title icon below depends on.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    /** Het speurglas; rechtsklikken ermee laat de speler speuren. */
    public static final DeferredItem<Item> VERGROOTGLAS = ITEMS.registerItem(
            "sherlock_vergrootglas", Vergrootglas::new, () -> new Item.Properties());

    private SherlockFeature() {}

    public static void register(IEventBus modBus) {
        // The deferred register must be attached to the mod bus, or VERGROOTGLAS.get() would have
        // nothing to return.
        ITEMS.register(modBus);
        SherlockScenes.laad();
        NeoForge.EVENT_BUS.addListener(SherlockCommando::register);
        TikWacht.post("Sherlock.tick", Sherlock::tick);
        TikWacht.post("Cast.tick", Cast::tick);
        TikWacht.post("Rechtbank.tick", Rechtbank::tick);
        NeoForge.EVENT_BUS.addListener(Cast::opLaden);

        // met hoogste prioriteit, vóór andere interactie-luisteraars
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Sherlock::opInteractie);
        // het vergrootglas: rechtsklikken met de hoofdhand laat speuren
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.RightClickItem e) -> {
            // Only the main hand counts, so a glass in the offhand does nothing. The ServerPlayer
            // check keeps speur on the server side of the event. The event is left uncancelled.
            if (e.getHand() == InteractionHand.MAIN_HAND
                    && e.getEntity() instanceof ServerPlayer speler
                    && e.getItemStack().getItem() instanceof Vergrootglas) {
                Sherlock.speur(speler);
            }
        });
        // reageren op erfenismomenten
        ErfenisMomenten.luister(Sherlock::opMoment);

        Praat.luister("sherlock_getuige", Sherlock::opGetuigeAntwoord);
        Praat.luister("sherlock_vadson", Sherlock::opVadsonAntwoord);
        Praat.luister("sherlock_terugbord", (speler, npc, optie) -> {
            // Only a negative option value acts here. It resends the board of the active case, or
            // passes null when no case is active or the id is unknown.
            if (optie < 0) {
                Voortgang v = SherlockData.van(speler.level().getServer(), speler.getUUID());
                Sherlock.stuurBord(speler, v.actief == null ? null : Zaken.van(v.actief));
            }
        });

        // de rechtbank
        Praat.luister("sherlock_verhaal", Rechtbank::opVerhaalAntwoord);
        Praat.luister("sherlock_bezwaar", Rechtbank::opBewijs);
        Praat.luister("sherlock_bezwaar_fout", (speler, npc, optie) -> {
            // As with the board key, only a negative option acts; it calls Rechtbank.kies.
            if (optie < 0) Rechtbank.kies(speler);
        });

        // de rollen van de hele bezetting
        NpcRollen.zet(GuhNpcEntity.Kind.SHERLOCK_GUH, Sherlock.rol("sherlock"));
        NpcRollen.zet(GuhNpcEntity.Kind.DOKTER_VADSON, Sherlock.rol("vadson"));
        NpcRollen.zet(GuhNpcEntity.Kind.MAKELAAR_GUHRRIT, Sherlock.rol("guhrrit"));
        // Both Guhrrit kinds share the "guhrrit" role, matching the role names the cast command
        // uses.
        NpcRollen.zet(GuhNpcEntity.Kind.GUHRRIT_VAKANTIE, Sherlock.rol("guhrrit"));
        NpcRollen.zet(GuhNpcEntity.Kind.MORRIS_MIKA, Sherlock.rol("morris"));
        NpcRollen.zet(GuhNpcEntity.Kind.PIM_MIKA, Sherlock.rol("pim"));
        NpcRollen.zet(GuhNpcEntity.Kind.OEHOE, Sherlock.rol("oehoe"));
        NpcRollen.zet(GuhNpcEntity.Kind.KNABBELHAMER, Sherlock.rol("knabbelhamer"));

        // elke zaak met een titel levert die titel op zodra de zaak is opgelost
        ChatFormatting[] kleuren = {ChatFormatting.GOLD, ChatFormatting.GRAY,
                ChatFormatting.DARK_AQUA, ChatFormatting.GREEN, ChatFormatting.YELLOW,
                ChatFormatting.LIGHT_PURPLE, ChatFormatting.AQUA};
        // kleuren and iconen each hold seven entries, and nr indexes both. Zaken.TITELS must
        // therefore give titles to at most seven cases, or the loop runs past the arrays.
        String[] iconen = {"minecraft:egg", "minecraft:cobweb", "minecraft:book",
                "minecraft:oak_fence", "minecraft:glow_berries", "minecraft:feather",
                "guhs:sherlock_vergrootglas"};
        // nr advances only for cases that have a title. Example: if the first case in Zaken.ALLE
        // has no title, the first case that does gets GOLD and the egg icon.
        int nr = 0;
        for (Zaak zaak : Zaken.ALLE) {
            String id = Zaken.TITELS.get(zaak.id());
            if (id == null) continue;
            String zaakId = zaak.id();
            Titels.registreer(new Titels.Titel(id, "gui.guhs.titels.naam." + id,
                    kleuren[nr], iconen[nr], p -> {
                // Uses als rather than van, so checking the title creates no dossier. A player
                // without progress simply does not have the title.
                Voortgang v = SherlockData.als(p.level().getServer(), p.getUUID());
                return v != null && v.isOpgelost(zaakId);
            }));
            nr++;
        }
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Hands the network payload registration over to SherlockPayloads.
        SherlockPayloads.register(registrar);
    }

    /** Voegt het vergrootglas toe aan de creative-tab. */
    public static void creative(Consumer<ItemStack> output) {
        // Adds one magnifying glass to the given creative-tab output.
        output.accept(new ItemStack(VERGROOTGLAS.get()));
    }
}
