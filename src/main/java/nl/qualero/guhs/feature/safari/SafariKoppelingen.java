/*
 * Connects the Safari to other parts of the mod by filling function fields and registering
 * entries. register sets the camera's birthday check, the head-ranger dialog hook, the shop's
 * board factory and the zone-painting lookup. It then adds one shop offer per entry in
 * SCHILDERIJEN and subscribes opItem on the NeoForge event bus. schilderij turns a variant name
 * into a painting stack, and both the zone lookup and the shop offers use it. Those hooks hold
 * nothing useful until register has run.
 */
package nl.qualero.guhs.feature.safari;

import java.util.Map;

import net.minecraft.server.MinecraftServer;

import nl.qualero.guhs.feature.safari.camera.Fotograaf;
import nl.qualero.guhs.feature.safari.lobby.Rollen;
import nl.qualero.guhs.feature.safari.lobby.SafariWinkel;
import nl.qualero.guhs.feature.safari.momenten.Momenten;
import nl.qualero.guhs.feature.safari.quests.SafariQuests;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfData;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfWinkel;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordItem;

/**
 * Alle koppelingen van de Safari naar de rest van de mod, op één plek.
 */
public final class SafariKoppelingen {

    // Welke zone-expert welk schilderij geeft.
    static final Map<String, String> ZONE_SCHILDERIJ = Map.of(
            "savanne", "safari_savanne",
            "delta", "safari_flamingo",
            "regenwoud", "safari_regenwoud",
            "bamboe", "safari_rode_panda",
            "ijskust", "safari_pinguinfamilie",
            "oertijd", "safari_grote_trek",
            "europa", "safari_otters",
            "australie", "safari_koala",
            "kriebelhuis", "safari_kriebelhuis");

    // De schilderijen in de winkel, met hun prijs.
    static final Map<String, Integer> SCHILDERIJEN = new java.util.LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps insertion order, so offers are registered in this order. The
        // nine names from the two loops cost 10 or 15, and the six added by hand cost 20 to 30.
        for (String v : new String[]{"rode_panda", "pinguin", "koala", "stokstaartje"})
            SCHILDERIJEN.put("safari_" + v, 10);
        for (String v : new String[]{"giraffe", "flamingo", "pinguinfamilie", "otters", "kriebelhuis"})
            SCHILDERIJEN.put("safari_" + v, 15);
        SCHILDERIJEN.put("safari_leeuwenfamilie", 20);
        SCHILDERIJEN.put("safari_reuzenpanda", 20);
        SCHILDERIJEN.put("safari_savanne", 25);
        SCHILDERIJEN.put("safari_regenwoud", 25);
        SCHILDERIJEN.put("safari_olifant", 30);
        SCHILDERIJEN.put("safari_grote_trek", 30);
    }

    public static void register() {
        // De camera kent de jarige soort van vandaag.
        Fotograaf.JARIG = soort -> soort != null && soort.equals(Momenten.jarigeSoort());

        // Het Safari-entry van de dialoog, op naam in het rolregister.
        Rollen.haak("hoofdranger", (npc, p) -> SafariQuests.hoofdranger(p, npc));

        // De winkel: een bord voor elk dier dat in het park leeft.
        SafariWinkel.borden = soort -> VerblijfData.dier(soort) == null
                ? net.minecraft.world.item.ItemStack.EMPTY : VerblijfsbordItem.bord(soort);
        // Elke zone heeft zijn eigen schilderij.
        Rollen.zoneSchilderij = (server, zone) -> {
            // A zone without an entry, such as the entree, yields ItemStack.EMPTY rather than
            // null.
            String schilderijNaam = ZONE_SCHILDERIJ.get(zone);
            return schilderijNaam == null ? net.minecraft.world.item.ItemStack.EMPTY : schilderij(server, schilderijNaam);
        };

        // Elk schilderij als aanbod in de winkel.
        for (Map.Entry<String, Integer> e : SCHILDERIJEN.entrySet()) {
            String v = e.getKey();
            // Offer ids get the prefix kunst_, so safari_koala becomes kunst_safari_koala, and its
            // title key is painting.guhs.safari_koala.title.
            SafariWinkel.aanbod("kunst_" + v).groep("kunst")
                    .icoon(() -> new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAINTING))
                    .naam(net.minecraft.network.chat.Component.translatable("painting.guhs." + v + ".title"))
                    .prijs(e.getValue())
                    .lever((p, ctx) -> {
                        var s = schilderij(p.level().getServer(), v);
                        // A delivery succeeds when the variant exists and the stack either fits in
                        // the inventory or is dropped as an item entity. An unknown variant makes
                        // it fail without giving anything.
                        return !s.isEmpty() && (p.getInventory().add(s) || p.drop(s, false) != null);
                    })
                    .registreer();
        }
        // De bordbon voor de Gouden dikdik inwisselen.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SafariKoppelingen::opItem);
    }

    /** Een schilderij met de gegeven variant, of leeg als die variant niet bestaat. */
    public static net.minecraft.world.item.ItemStack schilderij(MinecraftServer server, String variant) {
        // Looks up the name in the mod's namespace in the server's painting-variant registry. An
        // unknown name gives ItemStack.EMPTY, so callers check isEmpty.
        var key = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.PAINTING_VARIANT,
                nl.qualero.guhs.Guhs.id(variant));
        return server.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.PAINTING_VARIANT)
                .get(key).map(h -> {
                    var s = new net.minecraft.world.item.ItemStack(
                            net.minecraft.world.item.Items.PAINTING);
                    s.set(net.minecraft.core.component.DataComponents.PAINTING_VARIANT, h);
                    return s;
                }).orElse(net.minecraft.world.item.ItemStack.EMPTY);
    }

    /**
     * Fires for every right-click with an item. Any item other than the Gouden dikdik voucher
     * returns at once, untouched.
     */
    static void opItem(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        if (!event.getItemStack().is(SafariQuests.BORDBON_GOUDEN_DIKDIK.get())) return;
        // Only a ServerPlayer redeems: one voucher is consumed and the Gouden dikdik board is
        // given.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) {
            event.getItemStack().shrink(1);
            VerblijfWinkel.geef(p, "gouden_dikdik");
            p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("gui.guhs.safari.bordbon.ingewisseld"));
        }
        // The event is cancelled with SUCCESS even when the player is not a ServerPlayer, so the
        // client side also stops here instead of running the item's normal use.
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
    }

    private SafariKoppelingen() {}
}
