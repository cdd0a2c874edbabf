package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3Reizen;

/** De knapzak, per karakter: {@link #GRATIS} gratis tabs, plus één per
 *  ontgrendelde bron en één per aankoop, tot {@link #MAX_TABS}. */
public final class Knapzak {
    /** Maximaal aantal tabs. */
    public static final int MAX_TABS = 7;
    /** Gratis basistabs. */
    public static final int GRATIS = 3;
    /** Rijen en vakken per tab. */
    public static final int RIJEN = 6, VAKKEN = RIJEN * 9;   // 54
    public static final int STAPEL_FACTOR = 10;

    /** Prijs van de eerstvolgende tab; 0 als er geen meer te koop is. */
    public static long prijs(ServerPlayer s) {
        // Prices are indexed by the number already bought on this character.
        return koopbaar(s) ? OpslagBalans.knapzakPrijs(zak(s).gekochtAantal()) : 0;
    }

    /** Kan er nog een tab gekocht worden? */
    public static boolean koopbaar(ServerPlayer s) {
        return zak(s).gekochtAantal() < OpslagBalans.maxKoopbaar() && tabs(s) < MAX_TABS;
    }

    /** Aantal tabs als alles wat nog kan (kopen en open bronnen) erbij komt, afgekapt op {@link #MAX_TABS}. */
    public static int binnenkortVanaf(ServerPlayer s) {
        OpslagData.Zak z = zak(s);
        int nog = Math.max(0, OpslagBalans.maxKoopbaar() - z.gekochtAantal());
        // A source that is neither stored nor earned yet still counts as a tab to come.
        for (Bron b : BRONNEN) if (!z.bronnen.contains(b.id()) && !b.heeft().test(s)) nog++;
        return Math.min(MAX_TABS, tabs(s) + nog);
    }

    /** Een ontgrendelbron: een id + of de speler 'm al heeft. */
    public record Bron(String id, java.util.function.Predicate<ServerPlayer> heeft) {}

    /** Alle tab-bronnen. */
    public static final List<Bron> BRONNEN = new CopyOnWriteArrayList<>(List.of(
            new Bron("zone1", p -> NpcApi.zone1Klaar(p)),
            new Bron("zone2", p -> Z3Reizen.zone2Klaar(p))));

    private Knapzak() {}

    public static OpslagData.Zak zak(ServerPlayer s) {
        // Each character, as chosen by Opslag.KARAKTER, has its own Zak.
        return Opslag.data(s).zak(Opslag.KARAKTER.apply(s));
    }

    /** {@link #GRATIS} + 1 per opgeslagen bron + 1 per koop + 1 per behaalde maar nog niet opgeslagen bron,
     *  afgekapt op {@link #MAX_TABS}. */
    public static int tabs(ServerPlayer s) {
        OpslagData.Zak z = zak(s);
        // Stored sources are counted here; earned but unstored ones are added below. The contains
        // check keeps a source from counting twice. Example: 3 free + 1 bought + zone1 stored +
        // zone2 earned = 6.
        int n = GRATIS + z.gekochtAantal() + z.bronnen.size();
        for (Bron b : BRONNEN) if (!z.bronnen.contains(b.id()) && b.heeft().test(s)) n++;
        return Math.min(MAX_TABS, n);
    }

    /** Ontgrendel een tab vanuit een bron. Idempotent per bron. */
    public static boolean ontgrendel(ServerPlayer s, String bron) {
        OpslagData.Zak z = zak(s);
        // Set.add returns false for a known source, so the message and sound never repeat.
        if (!z.bronnen.add(bron)) return false;
        s.sendSystemMessage(Component.translatable("vadsrijk.opslag.knapzak.nieuw_vak", tabs(s))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        s.level().playSound(null, s.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 0.8f, 1.2f);
        return true;
    }

    /** Open de knapzak op tab 1. */
    public static boolean open(ServerPlayer s) { return open(s, 0); }

    /** Open de knapzak op een gegeven tab (bijvoorbeeld na een aankoop). */
    public static boolean open(ServerPlayer s, int tab) {
        if (!Opslag.magOpenen(s)) {
            s.sendOverlayMessage(Component.translatable("vadsrijk.opslag.alleen_rijk").withStyle(ChatFormatting.GRAY));
            return false;
        }
        OpslagData.Zak z = zak(s);
        // The info is built once at opening; koop reopens the menu so new prices and tabs appear.
        CompoundTag info = info(s, z);
        // Unlike the bank there is no distance check, only magOpenen. The buffer writer must
        // mirror 0, RIJEN, MAX_TABS and info.
        s.openMenu(new SimpleMenuProvider((id, inv, sp) -> new OpslagMenu(id, inv, 0, RIJEN, MAX_TABS,
                z::tab, () -> tabs(s), Opslag::magOpenen, info, () -> koop(s), tab), Component.translatable("vadsrijk.opslag.knapzak")),
                (RegistryFriendlyByteBuf buf) -> OpslagMenu.schrijf(buf, 0, RIJEN, MAX_TABS, info));
        Tips.toon(s, "vadsrijk.opslag.tip.knapzak");
        return true;
    }

    /** Extra gegevens voor het menu. De regels zijn vertaalsleutels met een
        voorvoegsel "1" (behaald) of "0" (nog niet): één per bron, dan kopen en
        later. Daarnaast prijzen, het haalbare aantal tabs en de VIP-grap. */
    static CompoundTag info(ServerPlayer s, OpslagData.Zak z) {
        CompoundTag t = new CompoundTag();
        ListTag regels = new ListTag();
        for (Bron b : BRONNEN)
            regels.add(net.minecraft.nbt.StringTag.valueOf(
                    ((b.heeft().test(s) || z.bronnen.contains(b.id())) ? "1" : "0") + "vadsrijk.opslag.knapzak.bron." + b.id()));
        regels.add(net.minecraft.nbt.StringTag.valueOf(
                (z.gekochtAantal() > 0 ? "1" : "0") + "vadsrijk.opslag.knapzak.bron.kopen"));
        regels.add(net.minecraft.nbt.StringTag.valueOf(
                (z.bronnen.isEmpty() ? "0" : "1") + "vadsrijk.opslag.knapzak.bron.later"));
        t.put("regels", regels);
        t.putLong("prijs", prijs(s));
        // The index is clamped to 0..maxKoopbaar-1, so a last price can be shown even when nothing
        // is left to buy.
        t.putLong("koop_prijs", OpslagBalans.knapzakPrijs(Math.max(0, Math.min(z.gekochtAantal(), OpslagBalans.maxKoopbaar() - 1))));
        t.putInt("binnenkort", binnenkortVanaf(s));
        t.putBoolean("vip", Opslag.data(s).vipGrapGezien);
        if (VipGrap.pakMeteen(s)) t.putBoolean("vip_nu", true);
        return t;
    }

    /** Koop de volgende knapzak-tab en open het menu opnieuw op dezelfde tab. */
    static void koop(ServerPlayer s) {
        OpslagData.Zak z = zak(s);
        // The tab is read before anything changes, while the current menu is still open.
        int tab = s.containerMenu instanceof OpslagMenu m ? m.huidigeTab() : 0;  // dezelfde tab terug na heropenen
        if (!koopbaar(s)) return;
        long prijs = prijs(s);
        if (!Spelers.neemMunten(s, prijs)) {
            s.sendOverlayMessage(Component.translatable("vadsrijk.opslag.te_weinig", Spelers.munten(prijs)).withStyle(ChatFormatting.RED));
            return;
        }
        // The new count continues from gekochtAantal, and gekocht is set as well. Neither changes
        // if paying fails above.
        z.gekochtN = z.gekochtAantal() + 1;
        z.gekocht = true;
        s.level().playSound(null, s.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 0.6f, 1.4f);
        s.sendSystemMessage(Component.translatable("vadsrijk.opslag.knapzak.gekocht").withStyle(ChatFormatting.LIGHT_PURPLE));
        // The reopen runs as a server task instead of inside the menu callback.
        s.level().getServer().execute(() -> open(s, tab));
    }
}
