package nl.qualero.guhs.feature.bouwhulp.blauwdruk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.bouwhulp.BouwGeluid;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.BouwSpelers;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.GereedschapPayloads;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;

/**
 * De lijst en de knoppen van het blauwdrukkenboek. Per speler wordt onthouden welke bron en pagina
 * aan staat; paginagrootte is {@link #PER_PAGINA}. De bronnen: <b>eigen</b> (de blauwdrukken van de
 * speler), <b>catalogus</b> (ingebakken) en <b>bibliotheek</b> (de server-breed gedeelde verzameling).
 * De actieknoppen werken op een regel uit die lijst.
 */
public final class Blauwdrukken {
    private Blauwdrukken() {}

    /** De bronnen van het blauwdrukkenboek. */
    public enum Bron { EIGEN, CATALOGUS, BIBLIOTHEEK }

    /** Zo veel regels per pagina. */
    public static final int PER_PAGINA = 4;

    /** De acties voor {@link #doe}. */
    public static final int BRON = 1, PAGINA = 2, PLAATS = 3, PRINT = 4, DUIMPJE = 5, VERWIJDER = 6, PUBLICEER = 7;

    /** Per speler de stand: [bron, pagina]. Alleen in-memory. */
    private static final Map<UUID, int[]> STAND = new ConcurrentHashMap<>();

    private static int[] stand(UUID speler) {
        return STAND.computeIfAbsent(speler, k -> new int[] {Bron.CATALOGUS.ordinal(), 0});
    }

    /**
     * Vult {@code uit} met de huidige pagina van de lijst van deze speler ({@code Bron/Pagina/Lijst/...})
     * en de tellers voor eigen en gepubliceerde blauwdrukken. {@code keet} is het niveau van de keet;
     * {@code null} bij het bureau.
     */
    public static void schrijf(ServerPlayer speler, CompoundTag uit, @Nullable BouwNiveau keet) {
        // The per-player array is changed in place, so the page clamp below is remembered for the
        // next call.
        MinecraftServer server = speler.level().getServer();
        int[] st = stand(speler.getUUID());
        // st[0] is always a valid ordinal because BRON sets it with floorMod over the number of
        // sources.
        Bron bron = Bron.values()[st[0]];
        List<CompoundTag> alle = new ArrayList<>();
        boolean op = speler.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        switch (bron) {
            case EIGEN -> {
                // Publiceren kan alleen vanuit een keet waarvan het niveau het toelaat en het ontwerp niet te groot is.
                for (Blauwdruk b : BouwSpelers.van(server).eigen(speler.getUUID())) {
                    CompoundTag r = regel(b, speler.getUUID());
                    r.putBoolean("Weg", true);
                    // The publish button is shown whenever a keet is given. PubliceerKan
                    // separately says whether publishing is allowed.
                    r.putBoolean("Publiceer", keet != null);
                    r.putBoolean("PubliceerKan", keet != null && keet.publiceren()
                            && b.ontwerp.maat() <= keet.maxBlauwdruk);
                    alle.add(r);
                }
            }
            case CATALOGUS -> {
                for (Catalogus.Ontwerpje o : Catalogus.lijst()) {
                    Blauwdruk b = Catalogus.get(o.id());
                    CompoundTag r = regel(b, speler.getUUID());
                    r.putString("Sleutel", "gui.guhs.blauwdruk.cat." + o.id());
                    r.putString("Groep", o.groep());
                    alle.add(r);
                }
                // drie lege "binnenkort"-regels achter de catalogus
                for (int i = 0; i < 3; i++) {
                    CompoundTag r = new CompoundTag();
                    r.putBoolean("Binnenkort", true);
                    alle.add(r);
                }
            }
            case BIBLIOTHEEK -> {
                for (Blauwdruk b : Bibliotheek.van(server).lijst()) {
                    CompoundTag r = regel(b, speler.getUUID());
                    // In the library, only gamemasters and the blueprint's own maker may remove an
                    // entry.
                    r.putBoolean("Weg", op || speler.getUUID().equals(b.maker));
                    r.putBoolean("Duim", true);
                    alle.add(r);
                }
            }
        }
        // This is rounding-up division with a minimum of one page. For example, 7 rows give (7 +
        // 3) / 4 = 2 pages, and 0 rows still give 1 page.
        int paginas = Math.max(1, (alle.size() + PER_PAGINA - 1) / PER_PAGINA);
        // Clamps the page to 0..paginas-1 and stores it back. This keeps a PAGINA step past either
        // end in range. For example, page 5 with 2 pages becomes 1, and -1 becomes 0.
        st[1] = Math.max(0, Math.min(paginas - 1, st[1]));
        ListTag l = new ListTag();
        // Copies only the rows of the current page, so the last page may be short. For example,
        // page 1 of 7 rows holds indices 4 to 6.
        for (int i = st[1] * PER_PAGINA; i < Math.min(alle.size(), (st[1] + 1) * PER_PAGINA); i++) {
            l.add(alle.get(i));
        }
        uit.putInt("Bron", bron.ordinal());
        uit.putInt("Pagina", st[1]);
        uit.putInt("Paginas", paginas);
        uit.put("Lijst", l);
        uit.putBoolean("Keet", keet != null);
        uit.putInt("Eigen", BouwSpelers.van(server).eigen(speler.getUUID()).size());
        // The limits sent to the screen are fixed here. The publish message in doe also passes 10.
        uit.putInt("MaxEigen", 30);
        uit.putInt("Gepubliceerd", Bibliotheek.van(server).vanSpeler(speler.getUUID()));
        uit.putInt("MaxPubliceer", 10);
    }

    private static CompoundTag regel(Blauwdruk b, UUID wie) {
        CompoundTag r = new CompoundTag();
        r.putString("Id", b.id);
        r.putString("Naam", b.naam());
        r.putString("Maker", b.makerNaam);
        net.minecraft.core.Vec3i g = b.ontwerp.grootte();
        r.putIntArray("Grootte", new int[] {g.getX(), g.getY(), g.getZ()});
        r.putInt("Aantal", b.ontwerp.aantal());
        r.putInt("Duimpjes", b.duimpjes());
        r.putBoolean("Mijn", b.heeftDuimpje(wie));
        r.put("Voorbeeld", new IntArrayTag(b.voorbeeld));
        return r;
    }

    /** Vindt een blauwdruk door id — ingebakken (voorvoegsel {@code c:}), eigen of uit de bibliotheek. */
    @Nullable
    public static Blauwdruk zoek(MinecraftServer server, String id) {
        // Ids starting with "c:" go only to the catalogue and are looked up without the prefix.
        // All other ids are tried among own blueprints first, then in the library.
        if (id.startsWith("c:")) {
            return Catalogus.get(id.substring(2));
        }
        Blauwdruk b = BouwSpelers.van(server).zoek(id);
        return b != null ? b : Bibliotheek.van(server).get(id);
    }

    /** De getoonde naam — ingebakken regels worden hier vertaald. */
    public static net.minecraft.network.chat.Component naam(Blauwdruk b) {
        // Builds the same translation key as "Sleutel" in schrijf, so list rows and shown names
        // stay in step.
        return b.id.startsWith("c:")
                ? net.minecraft.network.chat.Component.translatable("gui.guhs.blauwdruk.cat." + b.id.substring(2))
                : net.minecraft.network.chat.Component.literal(b.naam());
    }

    /**
     * Voert een actie uit de lijst uit: bron of pagina wisselen, een blauwdruk als project van de keet
     * plaatsen, op papier printen, een duimpje geven, verwijderen of publiceren. Geeft {@code false}
     * als de actie niet doorging of onbekend is.
     */
    public static boolean doe(ServerPlayer speler, int knop, int pijl, String id, @Nullable BouwkeetBlockEntity bureau) {
        MinecraftServer server = speler.level().getServer();
        int[] st = stand(speler.getUUID());
        switch (knop) {
            // Changing the source always returns to page 0. floorMod keeps a negative step in
            // range: -1 gives BIBLIOTHEEK.
            case BRON -> { st[0] = Math.floorMod(pijl, Bron.values().length); st[1] = 0; }
            // 255 steps back one page and any other value steps forward. Out-of-range pages are
            // corrected by the clamp in schrijf.
            case PAGINA -> st[1] += (pijl == 255 ? -1 : 1);
            case PLAATS -> {
                Blauwdruk b = zoek(server, id);
                if (b != null && bureau != null) alsProject(speler, speler.level(), bureau, b.ontwerp, naam(b).getString());
            }
            case PRINT -> {
                Blauwdruk b = zoek(server, id);
                if (b == null) return false;
                // Creative players print for free. Others pay one paper, and nothing is taken when
                // none is found.
                if (!speler.isCreative()) {
                    int slot = speler.getInventory().findSlotMatchingItem(new ItemStack(Items.PAPER));
                    if (slot < 0) {
                        speler.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("gui.guhs.blauwdruk.papier"));
                        return false;
                    }
                    speler.getInventory().removeItem(slot, 1);
                }
                ItemStack papier = BlauwdrukItem.van(b);
                // With a full inventory the print is dropped at the player rather than lost.
                if (!speler.getInventory().add(papier)) speler.drop(papier, false);
                speler.level().playSound(null, speler.blockPosition(), BouwGeluid.PAPIER.get(),
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.0f);
            }
            case DUIMPJE -> Bibliotheek.van(server).duimpje(id, speler.getUUID());
            case VERWIJDER -> {
                // Removal follows the source currently selected, not where the id came from.
                if (Bron.values()[st[0]] == Bron.EIGEN) {
                    BouwSpelers.van(server).weg(speler.getUUID(), id);
                } else {
                    Bibliotheek.van(server).verwijder(id, speler.getUUID(),
                            speler.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
                }
            }
            case PUBLICEER -> {
                // Alleen een eigen blauwdruk, alleen vanuit een keet met een niveau dat publiceren toelaat
                // en dat groot genoeg is voor het ontwerp.
                Blauwdruk b = BouwSpelers.van(server).eigen(speler.getUUID(), id);
                BouwNiveau n = BouwNiveau.van(bureau);
                if (b == null || bureau == null) return false;
                if (!n.publiceren()) {
                    speler.sendOverlayMessage(net.minecraft.network.chat.Component
                            .translatable("gui.guhs.blauwdruk.publiceer.vanaf"));
                    return false;
                }
                if (b.ontwerp.maat() > n.maxBlauwdruk) {
                    speler.sendOverlayMessage(net.minecraft.network.chat.Component
                            .translatable("gui.guhs.blauwdruk.publiceer.te_groot", n.maxBlauwdruk));
                    return false;
                }
                Bibliotheek.Uitkomst uit = Bibliotheek.van(server)
                        .publiceer(b, speler.getUUID(), speler.getGameProfile().name());
                // The message key comes from the outcome name in lower case, for example OK gives
                // "...publiceer.ok". 10 is passed as the message argument.
                speler.sendOverlayMessage(net.minecraft.network.chat.Component
                        .translatable("gui.guhs.blauwdruk.publiceer." + uit.name().toLowerCase(java.util.Locale.ROOT),
                                10));
                if (uit == Bibliotheek.Uitkomst.OK) {
                    speler.level().playSound(null, speler.blockPosition(),
                            net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.5f);
                }
            }
            default -> { return false; }
        }
        return true;
    }

    /** Een actie vanaf het bureau: voer hem uit zonder keet en stuur de lijst terug, zonder het scherm te openen. */
    public static void doeBureau(ServerPlayer speler, int knop, int pijl, String id) {
        // The result is ignored. The list is always resent, so the screen also shows the current
        // state after a refused action.
        doe(speler, knop, pijl, id, null);
        openBureau(speler, false);
    }

    /** Stuurt de lijst naar het bureau van de speler; {@code open} zegt of het scherm geopend wordt. */
    public static void openBureau(ServerPlayer speler, boolean open) {
        CompoundTag t = new CompoundTag();
        // Without a keet, own rows show no publish button.
        schrijf(speler, t, null);
        t.putBoolean("Open", open);
        GereedschapPayloads.stuur(speler, "bureau", t);
    }

    /**
     * Zet het ontwerp als project van de keet: gedraaid naar de voorkant van de keet en gecentreerd
     * voor de deur. Een project dat al aan het bouwen is blijft staan; een ander vorig project wordt
     * eerst geannuleerd.
     */
    public static void alsProject(ServerPlayer speler, ServerLevel level, BouwkeetBlockEntity keet,
                                  Ontwerp o, String naam) {
        Spook oud = keet.project();
        // A project that is building is never replaced. The player only gets a message.
        if (oud != null && oud.status() == Spook.Status.BOUWT) {
            speler.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("gui.guhs.bouwkeet.bezig"));
            return;
        }
        // Draai het ontwerp mee met de voorkant van de keet.
        net.minecraft.world.level.block.Rotation draai = switch (keet.voorkant()) {
            case EAST -> net.minecraft.world.level.block.Rotation.CLOCKWISE_90;
            case WEST -> net.minecraft.world.level.block.Rotation.COUNTERCLOCKWISE_90;
            case SOUTH -> net.minecraft.world.level.block.Rotation.CLOCKWISE_180;
            default -> net.minecraft.world.level.block.Rotation.NONE;
        };
        net.minecraft.core.Vec3i g = o.grootte();
        // Bij een kwartslag wisselen breedte en diepte van plaats.
        int diep = (draai == net.minecraft.world.level.block.Rotation.NONE
                || draai == net.minecraft.world.level.block.Rotation.CLOCKWISE_180)
                ? g.getZ() : g.getX();
        // The centre lies 2 + diep/2 blocks before the door. For example, diep 9 gives 6.
        BlockPos midden = keet.voorDeDeur(2 + diep / 2);
        // Shifts back by half the unturned width and depth. For example, X 5 gives -2 and Z 9
        // gives -4.
        BlockPos oorsprong = midden.offset(-((g.getX() - 1) / 2), 0, -((g.getZ() - 1) / 2));
        // The old project is cancelled before the new one starts. If start returns null, the old
        // one stays cancelled and the keet gets no new project.
        if (oud != null) Spookbouw.annuleer(level, oud);
        Spook s = Spookbouw.start(speler, o, oorsprong, draai, net.minecraft.world.level.block.Mirror.NONE);
        if (s != null) {
            Spookbouw.zetNaam(level, s, naam);
            keet.zetProject(level, s);
        }
    }

}
