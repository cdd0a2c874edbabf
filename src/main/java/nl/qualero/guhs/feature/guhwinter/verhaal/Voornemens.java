package nl.qualero.guhs.feature.guhwinter.verhaal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterData;

/**
 * Het prikbord met voornemens op de server: elke speler één kaartje met tekst, bewaard in de sectie
 * "verhaal" van de Guhwinter-data.
 */
public final class Voornemens {

    /** Maximale lengte van een kaartje. */
    public static final int MAX = 80;

    private static final String KAARTJES = "kaartjes"; // uuid → {Naam, Tekst, Tijd}

    private Voornemens() {}

    static void register() {}

    /** Alle kaartjes; maakt de tag aan als die er nog niet is. */
    static CompoundTag kaartjes(MinecraftServer server) {
        var s = GuhwinterData.sectie(server, "verhaal");
        // A value of another type under this key is replaced by an empty tag. The tag returned is
        // the stored one, so changes to it end up in the data.
        if (!(s.get(KAARTJES) instanceof CompoundTag)) {
            s.put(KAARTJES, new CompoundTag());
        }
        return (CompoundTag) s.get(KAARTJES);
    }

    // --- tekst --- ----------------------------------------------

    /**
     * Maakt de tekst van een kaartje schoon: §-kleurcodes met hun letter, stuurtekens, opmaak- en
     * privé-tekens gaan weg, witruimte wordt één spatie, en er blijven hoogstens {@link #MAX} tekens.
     */
    public static String schoon(@Nullable String in) {
        if (in == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        boolean spatie = false;
        int n = 0;
        int i = 0;
        // n counts code points, not chars, so a surrogate pair counts as one towards MAX.
        while (i < in.length() && n < MAX) {
            int c = in.codePointAt(i);
            i += Character.charCount(c);
            // A § drops itself together with the code point after it. A trailing § is dropped
            // alone.
            if (c == 0x00A7) {
                // codes weg, mét letter
                if (i < in.length()) {
                    i += Character.charCount(in.codePointAt(i));
                }
                continue;
            }
            if ((Character.isISOControl(c) && !Character.isWhitespace(c))
                    || Character.getType(c) == Character.FORMAT
                    || Character.getType(c) == Character.PRIVATE_USE) {
                continue;
            }
            if (Character.isWhitespace(c)) {
                // A space is only remembered after some text, so leading whitespace never gets in.
                // A run of whitespace becomes one space, written just before the next visible
                // character.
                spatie = b.length() > 0;
                continue;
            }
            if (spatie) {
                b.append(' ');
                n++;
                spatie = false;
                // A space that fills the limit ends the loop, and strip then removes it. The
                // result can therefore be shorter than MAX.
                if (n >= MAX) {
                    break;
                }
            }
            b.appendCodePoint(c);
            n++;
        }
        return b.toString().strip();
    }

    // --- het bord sturen --- -----------------------

    /** Schrijven mag in het Oud & Nieuw-hoofdstuk, vanaf stap 1 met de vlag "gehoord" of later. */
    static boolean mag(ServerPlayer p) {
        // Step 0 may never write. Step 1 needs the "gehoord" flag, and step 2 and later may always
        // write.
        return WinterVerhaal.open(p, WinterVerhaal.Hoofdstuk.OUDJAAR)
                && (WinterVerhaal.OUDJAAR.stap(p) > 1
                        || WinterVerhaal.OUDJAAR.stap(p) == 1
                                && WinterVerhaal.OUDJAAR.vlag(p, "gehoord"));
    }

    /** Het bord is vrij te lezen. */
    static void openBord(ServerPlayer p) {
        stuur(p, false);
    }

    /** Opent het bord om te schrijven, als dat mag. */
    static void openSchrijven(ServerPlayer p) {
        stuur(p, mag(p));
    }

    private static void stuur(ServerPlayer p, boolean schrijf) {
        var server = p.level().getServer();
        var data = new CompoundTag();
        // kopieën meesturen
        var lijst = new ListTag();
        for (var k : lijst(server)) {
            lijst.add(k.copy());
        }
        data.put("Kaartjes", lijst);
        data.putBoolean("Mag", mag(p));
        data.putBoolean("Schrijf", schrijf);
        // Empty when the player has no card yet.
        data.putString("Eigen", kaartjes(server).getCompoundOrEmpty(p.getUUID().toString()).getStringOr("Tekst", ""));
        data.putInt("Max", MAX);
        PacketDistributor.sendToPlayer(p, new WinterVerhaalPayloads.Prikbord(data));
    }

    /** Alle kaartjes, oudste eerst. */
    static List<CompoundTag> lijst(MinecraftServer server) {
        var alle = kaartjes(server);
        List<CompoundTag> uit = new ArrayList<>();
        for (var k : alle.keySet()) {
            if (alle.get(k) instanceof CompoundTag t) {
                uit.add(t);
            }
        }
        // A card without Tijd counts as 0 and sorts first.
        uit.sort(Comparator.comparingLong(t -> t.getLongOr("Tijd", 0L)));
        return uit;
    }

    // --- hangen --- ---------------------------------------------

    /**
     * Hangt het kaartje van de speler op of vervangt de tekst ervan; de tijd blijft die van het
     * eerste kaartje.
     */
    static void opslaan(ServerPlayer p, String tekst) {
        // Checked again on the server before anything is written.
        if (!mag(p)) {
            p.sendSystemMessage(Component.translatable("guhwinter.verhaal.kaartje.niet")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        var schoon = schoon(tekst);
        if (schoon.isEmpty()) {
            p.sendSystemMessage(Component.translatable("guhwinter.verhaal.kaartje.leeg")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        var server = p.level().getServer();
        var alle = kaartjes(server);
        var id = p.getUUID().toString();
        // Works on a copy. The stored card only changes at the put below, and Tijd is kept for an
        // existing card, so its place on the board stays.
        var k = alle.getCompoundOrEmpty(id).copy();
        var nieuw = !alle.contains(id);
        // de huidige naam, zodat wis() het kaartje kan vinden
        k.putString("Naam", p.getGameProfile().name());
        k.putString("Tekst", schoon);
        if (nieuw) {
            k.putLong("Tijd", Guhwinter.nuMs(server));
        }
        alle.put(id, k);
        GuhwinterData.opslaan(server);

        p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1.2f);
        p.sendSystemMessage(Component.translatable(
                        nieuw ? "guhwinter.verhaal.kaartje.hangt" : "guhwinter.verhaal.kaartje.nieuw")
                .withStyle(ChatFormatting.LIGHT_PURPLE));

        // Advances only from step 1; saving again later does not advance twice.
        WinterVerhaal.OUDJAAR.verder(p, 1);
        stuur(p, false);
    }

    /**
     * Haalt het kaartje weg van de speler met deze naam (hoofdletters tellen niet mee).
     */
    static boolean wis(MinecraftServer server, String naam) {
        var alle = kaartjes(server);
        // Iterates over a copy of the keys because an entry is removed during the loop. Only the
        // first matching card is removed.
        for (var k : List.copyOf(alle.keySet())) {
            if (alle.get(k) instanceof CompoundTag t
                    && t.getStringOr("Naam", "").toLowerCase(Locale.ROOT).equals(naam.toLowerCase(Locale.ROOT))) {
                alle.remove(k);
                GuhwinterData.opslaan(server);
                return true;
            }
        }
        return false;
    }
}
