/*
 * The shop sells a fixed list of items for a price settled through SpelBrug. open stores the
 * player's position and time in a shared concurrent map and sends the client every price in enum
 * order, together with the value SpelBrug.tel returns for that player. koop relies on that stored
 * entry: it checks the index, the age and the distance, lets SpelBrug.neem take the price, and
 * hands over the item. vergeet drops the entry, so open has to run before any purchase can
 * succeed.
 */
package nl.qualero.guhs.feature.guhwinter.spellen;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.Minigames;

/** De guhwinter-winkel: sneeuwballen, warme chocomel, chocoladeletters, vuurwerk
 *  en de winterkledij. Kopen kan alleen binnen 12 blokken van waar je de winkel opende,
 *  en tot tien minuten daarna. */
public final class GuhwinterWinkel {

    /**
     * The enum order is the index used on the wire. open sends prices in values() order and koop
     * resolves indexes through van, so reordering or inserting constants changes which item a
     * client index buys.
     */
    public enum Waar {
        SNEEUWBALLEN("sneeuwballen", 3, naam -> new ItemStack(Items.SNOWBALL, 8)),
        CHOCOMEL("chocomel", 6, naam -> new ItemStack(SpellenFeature.CHOCOMEL.get())),
        /**
         * Only this entry uses the name argument, which koop fills with the buyer's profile name.
         * The other factories ignore it.
         */
        CHOCOLADELETTER("chocoladeletter", 8, ChocoladeletterItem::maak),
        VUURWERK("vuurwerk", 6, naam -> vuurwerk()),
        SCHAATSEN("schaatsen", 30, naam -> new ItemStack(SpellenFeature.SCHAATSEN.get())),
        KERSTMUTS("kerstmuts", 40, naam -> new ItemStack(SpellenFeature.KERSTMUTS.get())),
        MIJTER("mijter", 40, naam -> new ItemStack(SpellenFeature.MIJTER.get())),
        KERSTLAMPJES("kerstlampjes", 10, naam -> new ItemStack(SpellenFeature.KERSTLAMPJES_ITEM.get(), 4));

        public final String id;
        public final int prijs;
        private final Function<String, ItemStack> maak;

        Waar(String id, int prijs, Function<String, ItemStack> maak) {
            this.id = id;
            this.prijs = prijs;
            this.maak = maak;
        }

        public ItemStack maak(String naam) {
            return maak.apply(naam);
        }

        /**
         * Any index outside 0 to 7, such as -1 or 8, yields null, which koop treats as a silent
         * rejection.
         */
        public static Waar van(int i) {
            return i >= 0 && i < values().length ? values()[i] : null;
        }
    }

    /**
     * 600,000 ms is ten minutes.
     */
    static final long OPEN_MS = 600_000L;
    static final double BEREIK = 12.0;

    private record Open(Vec3 waar, long ms) {}

    /**
     * Keyed by player UUID. A new open overwrites the earlier position and time, which restarts
     * both the clock and the place the range is measured from.
     */
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();

    private GuhwinterWinkel() {
    }

    /** Drie vuurwerkpijlen met een ster en een grote bol. */
    static ItemStack vuurwerk() {
        ItemStack s = new ItemStack(Items.FIREWORK_ROCKET, 3);
        FireworkExplosion ster = new FireworkExplosion(FireworkExplosion.Shape.STAR,
                IntList.of(0xFF9EC4, 0xFFD34E), IntList.of(0xFFFFFF), true, true);
        FireworkExplosion bol = new FireworkExplosion(FireworkExplosion.Shape.LARGE_BALL,
                IntList.of(0xE0384C, 0x4A7BE0), IntList.of(), false, true);
        // Both explosions ride on one flight duration of 2, and the stack holds three rockets.
        s.set(DataComponents.FIREWORKS, new Fireworks(2, List.of(ster, bol)));
        return s;
    }

    /** Opent de winkel voor deze speler, zolang de spellen nog open zijn. */
    public static void open(ServerPlayer p) {
        // When this check fails, nothing is stored and no shop packet is sent.
        if (!SpelBrug.open(p.level().getServer())) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.voorbij")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        OPEN.put(p.getUUID(), new Open(p.position(), System.currentTimeMillis()));
        List<Integer> prijzen = new ArrayList<>();
        for (Waar w : Waar.values()) {
            prijzen.add(w.prijs);
        }
        PacketDistributor.sendToPlayer(p, new SpellenPayloads.WinkelOpen(SpelBrug.tel(p), prijzen));
    }

    static void vergeet(UUID id) {
        OPEN.remove(id);
    }

    static void koop(ServerPlayer p, int i) {
        Waar w = Waar.van(i);
        Open o = OPEN.get(p.getUUID());
        // A failed check returns without sending any packet, unlike a failed payment below. For
        // example, opening at 0 ms and buying at 600,001 ms is rejected, while a distance of
        // exactly 12.0 still passes.
        if (w == null || o == null || System.currentTimeMillis() - o.ms() > OPEN_MS
                || p.position().distanceTo(o.waar()) > BEREIK) {
            return;
        }
        // The item is created and given only after neem reports success.
        boolean gelukt = SpelBrug.neem(p, w.prijs);
        if (gelukt) {
            Minigames.give(p, w.maak(p.getGameProfile().name()));
            p.level().playSound(null, p.blockPosition(), SoundEvents.VILLAGER_YES,
                    SoundSource.PLAYERS, 0.4f, 1.5f);
            p.level().playSound(null, p.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.5f, 1.0f);
        } else {
            p.sendOverlayMessage(Component.translatable("gui.guhs.guhwinter_spellen.winkel.te_weinig",
                    w.prijs).withStyle(ChatFormatting.GRAY));
        }
        // De nieuwe stand gaat altijd terug, ook als het kopen mislukte.
        PacketDistributor.sendToPlayer(p, new SpellenPayloads.WinkelStand(SpelBrug.tel(p), i, gelukt));
    }
}
