/*
 * Registers the tool tabs of the bouwkeet: two VormTab instances and one BlauwdrukTab. The two
 * VormTab instances share one implementation and differ only in order value, modus (0 for shapes,
 * 1 for roofs) and the vormstaf option keys they show. BlauwdrukTab hands all its writing and
 * actions to Blauwdrukken. Every tab reads the keet's werkNiveau on each call, so both the shown
 * state and the handled actions follow the keet's current level.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.List;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Blauwdrukken;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetTabs;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.vormen.VormInstelling;

/**
 * De tabbladen van de bouwkeet voor het gereedschap: vormen, daken en
 * blauwdrukken.
 */
public final class KeetGereedschapTabs {

    /** Opties toepassen op de vorm- of dakinstelling (modus 0/1). */
    public static final int OPTIE = 1;
    /** Het bedachte ontwerp als project in de keet zetten. */
    public static final int PLAATS = 2;

    /**
     * Both shape tabs read and write the same stored vormstaf options; only the key list and the
     * modus separate them.
     */
    public static void register() {
        BouwkeetTabs.registreer(new VormTab("vormen", 10, 0, Opties.KEET_VORMEN));
        BouwkeetTabs.registreer(new VormTab("daken", 20, 1, Opties.KEET_DAKEN));
        BouwkeetTabs.registreer(new BlauwdrukTab());
    }

    /** Een tabblad van de vormstaf — een bedachte vorm of het dak erop. */
    record VormTab(String id, int volgorde, int modus,
                   List<String> keys) implements BouwkeetTabs.Tab {

        @Override
        public void schrijf(ServerPlayer p, ServerLevel level,
                            BouwkeetBlockEntity keet, CompoundTag uit) {
            BouwNiveau n = keet.werkNiveau();
            // The filter keys::contains limits the written options to this tab's keys. The design
            // is then rebuilt from the player's stored vormstaf options, so the tab can show its
            // size and block count next to those options.
            CompoundTag o = Opties.schrijf(Gereedschap.VORMSTAF, p, n,
                    keys::contains, modus);
            uit.merge(o);
            Ontwerp ontwerp = ontwerp(p, n);
            Vec3i g = ontwerp.grootte();
            // The size travels as a three-element array in x, y, z order.
            uit.putIntArray("Grootte", new int[] {g.getX(), g.getY(), g.getZ()});
            uit.putInt("Aantal", ontwerp.aantal());
        }

        private Ontwerp ontwerp(ServerPlayer p, BouwNiveau n) {
            return Vormstaf.ontwerp(VormInstelling.van(
                    Opties.van(p, Gereedschap.VORMSTAF)), n, modus);
        }

        @Override
        public void doe(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet,
                        int actie, int waarde, String tekst) {
            BouwNiveau n = keet.werkNiveau();
            if (actie == OPTIE) {
                // tekst carries key and text as "key=text": for "k=v" the key is "k" and the text
                // is "v". Without '=' the whole string is the key and the text is empty. Keys
                // outside this tab's list are ignored, so one tab cannot change options belonging
                // to the other.
                int is = tekst.indexOf('=');
                String key = is < 0 ? tekst : tekst.substring(0, is);
                if (keys.contains(key)) {
                    Opties.zet(Gereedschap.VORMSTAF, p, n, key, waarde,
                            is < 0 ? "" : tekst.substring(is + 1));
                }
            } else if (actie == PLAATS) {
                // The design is rebuilt from the stored options at the moment of placing, not
                // taken from what the tab last showed.
                VormInstelling v = VormInstelling.van(
                        Opties.van(p, Gereedschap.VORMSTAF));
                Ontwerp o = Vormstaf.ontwerp(v, n, modus);
                // An empty design only shows a hint; no project is created.
                if (o.isLeeg()) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.dicht.natuur"));
                    return;
                }
                // The project name is the translated name of the chosen roof in the roof tab
                // (modus 1) and of the chosen shape otherwise, resolved on the server with
                // getString.
                String naam = Component.translatable(modus == 1
                        ? "gui.guhs.bouwhulp.keuze.dak." + v.dak().id()
                        : "gui.guhs.bouwhulp.keuze.vorm." + v.vorm().id()).getString();
                Blauwdrukken.alsProject(p, level, keet, o, naam);
            }
        }
    }

    /** Het tabblad met de bewaarde blauwdrukken. */
    static final class BlauwdrukTab implements BouwkeetTabs.Tab {

        @Override
        public String id() {
            return "blauwdrukken";
        }

        @Override
        public int volgorde() {
            return 30;
        }

        @Override
        public void schrijf(ServerPlayer p, ServerLevel level,
                            BouwkeetBlockEntity keet, CompoundTag uit) {
            // Everything is delegated to Blauwdrukken; the keet is passed along so blueprint
            // actions can work on it.
            Blauwdrukken.schrijf(p, uit, keet.werkNiveau());
        }

        @Override
        public void doe(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet,
                        int actie, int waarde, String tekst) {
            Blauwdrukken.doe(p, actie, waarde, tekst, keet);
        }
    }

    private KeetGereedschapTabs() { }
}
