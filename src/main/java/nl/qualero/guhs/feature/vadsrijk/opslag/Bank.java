package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;

/** De bank: opslag die je bij een bankier opent. Begint met 1 tab; extra tabs
 *  zijn te koop, tot {@link #MAX_TABS}. Het menu blijft open zolang je binnen
 *  {@link #BEREIK} blokken van de plek van openen blijft. */
public final class Bank {

    public static final int VAKKEN  = 54;   // 6 rijen
    public static final int MAX_TABS = 5;
    public static final double BEREIK = 8.0;

    /** Kan er nog een bank-tab gekocht worden? */
    public static boolean koopbaar(ServerPlayer s) {
        int g = Opslag.data(s).bankGekocht;
        // Both limits apply: purchases are capped by maxKoopbaar and the total tab count by
        // MAX_TABS.
        return g < OpslagBalans.maxKoopbaar() && tabs(s) < MAX_TABS;
    }

    /** Prijs van de eerstvolgende bank-uitbreiding — 0 als er geen meer is. */
    public static long prijs(ServerPlayer s) {
        // Prices are indexed by the number already bought, so the first purchase costs
        // bankPrijs(0).
        return koopbaar(s) ? OpslagBalans.bankPrijs(Opslag.data(s).bankGekocht) : 0L;
    }

    /** Aantal tabs als alle nog koopbare tabs gekocht zijn, afgekapt op {@link #MAX_TABS}. */
    public static int binnenkortVanaf(ServerPlayer s) {
        // Example: maxKoopbaar 4 with 1 bought gives 2 tabs plus 3 still to buy, so min(5, 5) = 5.
        int nog = Math.max(0, OpslagBalans.maxKoopbaar() - Opslag.data(s).bankGekocht);
        return Math.min(MAX_TABS, tabs(s) + nog);
    }

    /** De standaard-bankiers. */
    public static final List<String> STANDAARD = List.of(
            "bankier",
            "kok",
            "havenmeester",
            "z2_veilingmeester",
            "z3_juwelier");
    /** Alle NPC's die als bankier zijn aangemeld. */
    private static final Set<String> BANKIERS = ConcurrentHashMap.newKeySet();

    private Bank() {}

    /** Zet een NPC als bankier aan. Idempotent. */
    public static void bankier(String npcId) {
        // Set.add returns false for a known NPC, so the menu option is added only once.
        if (!BANKIERS.add(npcId)) return;
        QuestMotor.EXTRA.computeIfAbsent(npcId, k -> new CopyOnWriteArrayList<>())
                .add(new QuestMotor.ExtraOptie("vadsrijk.opslag.optie.bank", sp -> true, Bank::open));
    }

    /** Is deze NPC bankier? */
    public static boolean isBankier(String npcId) { return BANKIERS.contains(npcId); }

    /** Meldt de standaard-bankiers en de bank-rol aan. */
    static void init() {
        STANDAARD.forEach(Bank::bankier);
        bankier("z5_gouddraad");
        NpcRollen.koppel("bank", Bank::open);
    }

    /** Aantal bank-tabs (1 + aangekocht, afgekapt op {@link #MAX_TABS}). */
    public static int tabs(ServerPlayer s) { return Math.min(MAX_TABS, 1 + Opslag.data(s).bankGekocht); }

    /** Open de bank op tab 1, op de plek van de speler. */
    public static boolean open(ServerPlayer s) { return open(s, 0, s.position()); }

    /** Open de bank op een gegeven tab (bijvoorbeeld na een aankoop). */
    static boolean open(ServerPlayer s, int pagina, Vec3 waar) {
        if (!Opslag.magOpenen(s)) {
            s.sendOverlayMessage(Component.translatable("vadsrijk.opslag.alleen_rijk").withStyle(ChatFormatting.GRAY));
            return false;
        }
        OpslagData d = Opslag.data(s);
        // The info is built once here, so prices shown in an open menu only change when the menu
        // is reopened.
        CompoundTag info = info(s);
        // The menu stays valid only within BEREIK blocks of the spot where it was opened. The
        // buffer writer must mirror the constructor arguments (1, VAKKEN / 9 = 6 rows, MAX_TABS,
        // info) so the client builds a matching menu.
        s.openMenu(new SimpleMenuProvider((id, inv, pl) -> new OpslagMenu(id, inv, 1, VAKKEN / 9, MAX_TABS,
                d::bankTab, () -> tabs(s),
                sp -> Opslag.magOpenen(sp) && sp.position().distanceTo(waar) <= BEREIK,
                info, () -> koop(s, waar), pagina), Component.translatable("vadsrijk.opslag.bank")),
                (RegistryFriendlyByteBuf buf) -> OpslagMenu.schrijf(buf, 1, VAKKEN / 9, MAX_TABS, info));
        s.level().playSound(null, s.blockPosition(), SoundEvents.CHEST_OPEN, SoundSource.PLAYERS, 0.5f, 1.2f);
        Tips.toon(s, "vadsrijk.opslag.tip.bank");
        return true;
    }

    /** Extra gegevens voor het menu: prijzen, het haalbare aantal tabs en de VIP-grap. */
    static CompoundTag info(ServerPlayer s) {
        CompoundTag t = new CompoundTag();
        int g = Opslag.data(s).bankGekocht;
        t.putLong("prijs", prijs(s));
        // The index is clamped to 0..maxKoopbaar-1, so a price can be shown even when nothing is
        // left to buy. Example: maxKoopbaar 4 with 4 bought gives bankPrijs(3).
        t.putLong("koop_prijs", OpslagBalans.bankPrijs(Math.max(0, Math.min(g, OpslagBalans.maxKoopbaar() - 1))));
        t.putInt("binnenkort", binnenkortVanaf(s));
        t.putBoolean("vip", Opslag.data(s).vipGrapGezien);
        if (VipGrap.pakMeteen(s)) t.putBoolean("vip_nu", true);
        return t;
    }

    /** Koop de volgende bank-tab en open het menu opnieuw op dezelfde tab. */
    static void koop(ServerPlayer s, Vec3 waar) {
        OpslagData d = Opslag.data(s);
        // The tab is read before anything changes, while the current menu is still open.
        int tab = s.containerMenu instanceof OpslagMenu m ? m.huidigeTab() : 0;  // dezelfde tab terug na heropenen
        if (!koopbaar(s)) return;
        long prijs = prijs(s);
        if (!Spelers.neemMunten(s, prijs)) {
            s.sendOverlayMessage(Component.translatable("vadsrijk.opslag.te_weinig", Spelers.munten(prijs)).withStyle(ChatFormatting.RED));
            return;
        }
        // The count only rises after the coins are taken; if paying fails, the count stays as it
        // was.
        d.bankGekocht++;
        s.level().playSound(null, s.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 0.6f, 1.4f);
        s.sendSystemMessage(Component.translatable("vadsrijk.opslag.bank.gekocht", tabs(s)).withStyle(ChatFormatting.LIGHT_PURPLE));
        // The reopen runs as a server task instead of inside this menu callback. It reuses the
        // original spot, so the reach check stays anchored there.
        s.level().getServer().execute(() -> open(s, tab, waar));
    }
}
