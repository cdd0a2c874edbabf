/*
 * Sells wares for a per-player coin balance kept in the AmbachtData tag. The static block fills
 * WAREN once, mapping each id to a price, a kind and a stack supplier. koop checks the balance and
 * the limits of each kind, takes the coins, then delivers by kind: rested time, the material bag,
 * mail or the inventory. scherm builds a screen list from the same map and appends each entry's
 * stack to a shared list.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.Post;

/**
 * Knutselwinkel: voor penningen zijn er materialen, koninginnengelei, thee (uitgerust), kernen,
 * een ambachtskist en waren die per post komen.
 */
public final class Knutselwinkel {

    public static final int WEEKKIST = 10;

    public static final int OPDRACHT = 3;

    public static final int VERHAAL = 5;

    /**
     * Hoeveel een kopje thee bij "uitgerust" optelt.
     */
    public static final int THEE = 1800;

    /**
     * @param soort tas, thee, post of item
     * @param wat   de koop als stack
     */
    public record Waar(String id, int prijs, String soort, Supplier<ItemStack> wat) {
    }

    /**
     * The map keeps registration order, so the screen list and ids() follow the static block.
     * Registering an id again replaces its ware but keeps the first position.
     */
    public static final Map<String, Waar> WAREN = new LinkedHashMap<>();

    static {
        w("kernsplinter", 6, "item", () -> new ItemStack(Materialen.KERNSPLINTER.get()));
        for (String groep : List.of("glinstergruis", "oerbast", "gouden_klaver", "parelschelp")) {
            w(groep, 8, "tas", () -> Materialen.stack(groep, 0, 1));
        }
        w("koninginnengelei", 10, "tas", () -> Materialen.stack("koninginnengelei", 0, 1));
        w("thee", 12, "thee", () -> new ItemStack(Items.CLOCK));
        // Cores are priced by their index, and past the seventh core the last price repeats: index
        // 9 uses prijzen[min(9, 6)] = 75.
        int[] prijzen = {25, 30, 35, 45, 55, 65, 75};
        for (int t = 0; t < Materialen.KERNEN.size(); t++) {
            String naam = Materialen.KERNEN.get(t);
            // The supplier looks up the core's item each time it is called, not once at
            // registration.
            w(naam, prijzen[Math.min(t, prijzen.length - 1)], "item",
                    () -> new ItemStack(Materialen.KERN.get(naam).get()));
        }
        w("ambachtskist", 40, "item", () -> new ItemStack(Materialen.AMBACHTSKIST.get()));
        // Mail wares fetch their stack from Recepten.POST on each call, so the lookup happens when
        // the shop is shown or a purchase is made.
        w("vaandel", 15, "post",
                () -> Recepten.POST.get("vaandel").get());
        w("vlieger", 20, "post",
                () -> Recepten.POST.get("vlieger").get());
        w("klodderknuffel", 25, "post",
                () -> Recepten.POST.get("klodderknuffel").get());
    }

    private Knutselwinkel() {
    }

    private static void w(String id, int prijs, String soort, Supplier<ItemStack> wat) {
        WAREN.put(id, new Waar(id, prijs, soort, wat));
    }

    /**
     * De penningen van deze speler.
     */
    public static int penningen(ServerPlayer speler) {
        return AmbachtData.tag(speler).getIntOr("penningen", 0);
    }

    static void zet(ServerPlayer speler, int aantal) {
        // Clamps at zero, so the stored balance is never negative. Both geef and koop write
        // through here.
        AmbachtData.tag(speler).putInt("penningen", Math.max(0, aantal));
    }

    /**
     * Geeft de speler penningen erbij en meldt het nieuwe totaal.
     */
    public static void geef(ServerPlayer speler, int aantal) {
        // A grant of zero or less returns without writing or sending a message.
        if (aantal <= 0) {
            return;
        }
        zet(speler, penningen(speler) + aantal);
        speler.sendSystemMessage(Component.translatable("vadsrijk.ambacht.penning.erbij",
                aantal, penningen(speler)).withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Koopt een ware. Geeft een vertaalsleutel met de status.
     */
    public static String koop(ServerPlayer speler, String id) {
        Waar ware = WAREN.get(id);
        if (ware == null) {
            return "vadsrijk.ambacht.winkel.onbekend";
        }
        int geld = penningen(speler);
        if (geld < ware.prijs()) {
            return "vadsrijk.ambacht.winkel.te_weinig";
        }
        // Tea is refused if adding 1800 would go past 7200: at 5500 the sum 7300 is refused, while
        // at 5400 the sum is exactly 7200 and allowed.
        if (ware.soort().equals("thee") && AmbachtData.uitgerust(speler) + THEE > 7200L) {
            return "vadsrijk.ambacht.winkel.uitgerust_vol";
        }
        // Only "item" wares need a free slot, since bag and mail wares are not placed in the
        // inventory.
        if (ware.soort().equals("item") && EcoUtil.vrij(speler.getInventory()) == 0) {
            return "vadsrijk.economie.markt.tas_vol";
        }
        // Every refusal returns above this line, so a refused purchase costs nothing. The coins
        // are taken before delivery, using the balance read at the start.
        zet(speler, geld - ware.prijs());
        switch (ware.soort()) {
            case "thee" -> AmbachtData.zetUitgerust(speler, AmbachtData.uitgerust(speler) + THEE);
            case "tas" -> MateriaalTas.geef(speler, ware.wat().get());
            case "post" -> Post.stuur(speler, ware.wat().get());
            // Handles "item" and any other kind not matched above.
            default -> EcoUtil.geefOfBewaar(speler, ware.wat().get());
        }
        EcoUtil.geluid(speler, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.4F);
        return ware.soort().equals("post") ? "vadsrijk.ambacht.winkel.post" : "vadsrijk.ambacht.winkel.gekocht";
    }

    /**
     * Vult de winkellijst voor het scherm; de stacks gaan in items, hun index staat onder "item".
     */
    static void scherm(ServerPlayer speler, CompoundTag data, List<ItemStack> items) {
        ListTag lijst = new ListTag();
        int geld = penningen(speler);
        for (Waar ware : WAREN.values()) {
            CompoundTag entry = new CompoundTag();
            // Each supplier runs once per screen build. For tea it yields a clock that serves only
            // as the icon.
            ItemStack echt = ware.wat().get();
            entry.putString("id", ware.id());
            entry.putString("naam", ware.soort().equals("thee")
                    ? "vadsrijk.ambacht.winkel.thee" : echt.getItem().getDescriptionId());
            entry.putString("soort", ware.soort());
            entry.putInt("prijs", ware.prijs());
            // Compares only the balance with the price. The tea and free-slot checks in koop are
            // not reflected here.
            entry.putBoolean("kan", geld >= ware.prijs());
            // The index is read before the add, so it matches the stack's position even when items
            // already holds stacks.
            entry.putInt("item", items.size());
            items.add(echt);
            lijst.add(entry);
        }
        data.put("winkel", lijst);
    }

    @Nullable
    static Waar van(String id) {
        return WAREN.get(id);
    }

    static List<String> ids() {
        // Returns a new list, so changing it leaves the map untouched.
        return new ArrayList<>(WAREN.keySet());
    }
}
