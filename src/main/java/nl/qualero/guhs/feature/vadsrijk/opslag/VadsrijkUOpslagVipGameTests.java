package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.function.Function;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.storage.Nbt;

/**
 * Tests voor de verkoop van opslagvakken (alleen het eerste is koopbaar, de rest komt
 * "binnenkort") en voor de VIP-grap, die een keer per account getoond wordt.
 */
public class VadsrijkUOpslagVipGameTests {

  private static final String BATCH = "vadsrijk_u_opslagvip";

  @GuhTest(template = "empty", batch = BATCH)
  public static void alleenEersteKoopbaar(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    // Reset the balance values first so a value changed by an earlier test cannot change the
    // prices checked here. The finally block resets them again.
    OpslagBalans.standaardAlles();

    try {
      // Give enough coins that no purchase fails for lack of money. The start amount is read after
      // this, so the coin checks below only measure purchases.
      Spelers.geefMunten(p, 1_000_000L);
      long start = Spelers.data(p).munten;

      // Alleen het eerste knapzak-vak is te koop, voor 2500.
      helper.assertTrue(Knapzak.koopbaar(p) && Knapzak.prijs(p) == 2500L, "first knapzak tab for sale at 2500: " + Knapzak.prijs(p));
      // "Binnenkort" begint na het koopbare vak (open + 1 koop + 2 verhaal).
      helper.assertTrue(Knapzak.binnenkortVanaf(p) == Knapzak.tabs(p) + 1 + 2,
          "binnenkort after: open + 1 buy + 2 story tabs");

      Knapzak.koop(p); // het koopbare vak
      OpslagData.Zak z = Knapzak.zak(p);
      // Before the purchase there are 3 tabs, so "binnenkort" starts at 3 + 1 + 2 = 6. After
      // buying there are 4 tabs, and the coins drop by exactly 2500.
      helper.assertTrue(
          z.gekochtAantal() == 1 && Knapzak.tabs(p) == 4
              && Spelers.data(p).munten == start - 2500L,
          "bought 1 knapzak tab");
      // De rest is nog niet te koop.
      helper.assertTrue(!Knapzak.koopbaar(p) && Knapzak.prijs(p) == 0L, "the second knapzak tab is not for sale");
      // Once the one buyable tab is taken, buying again must change neither the count nor the
      // coins.
      Knapzak.koop(p);
      helper.assertTrue(
          z.gekochtAantal() == 1 && Spelers.data(p).munten == start - 2500L, "a second buy does nothing");

      // Het scherm krijgt een prijs van 0 en een "binnenkort".
      CompoundTag info = Knapzak.info(p, z);
      // The screen still reports "binnenkort" at 6, and a price of 0 because nothing is for sale.
      helper.assertTrue(
          info.getLongOr("prijs", -1L) == 0L
              && info.getIntOr("binnenkort", -1) == 6,
          "screen info: no price, the last tab binnenkort");

      // De bank hetzelfde: alleen het eerste vrije vak.
      helper.assertTrue(Bank.koopbaar(p) && Bank.prijs(p) == 1000L && Bank.binnenkortVanaf(p) == 2,
          "first bank tab for sale at 1000");
      Bank.koop(p, p.position());
      helper.assertTrue(
          Opslag.data(p).bankGekocht == 1 && Bank.tabs(p) == 2
              && !Bank.koopbaar(p) && Bank.binnenkortVanaf(p) == 2,
          "bank: 1 bought, the rest binnenkort");
      Bank.koop(p, p.position());
      // The coins must have dropped by both first prices together: 2500 + 1000 = 3500.
      helper.assertTrue(
          Opslag.data(p).bankGekocht == 1 && Spelers.data(p).munten == start - 2500L - 1000L,
          "a second bank buy does nothing");

      // Met een hoger maximum wordt ook het tweede vak koopbaar, voor beide opslagen.
      OpslagBalans.zet("max_koopbaar", 2.0);
      // With a maximum of 2, the second tab costs four times the first: 10,000 for the knapzak and
      // 4,000 for the bank.
      helper.assertTrue(Knapzak.koopbaar(p) && Knapzak.prijs(p) == 2500L * 4, "2nd knapzak tab = 2500 x 4: " + Knapzak.prijs(p));
      helper.assertTrue(Bank.koopbaar(p) && Bank.prijs(p) == 1000L * 4, "2nd bank tab = 1000 x 4: " + Bank.prijs(p));

      // With factor 10, tab 0 stays at 2,500 and tab 2 costs 2,500 × 10 × 10 = 250,000.
      OpslagBalans.zet("knapzak_factor", 10.0);
      helper.assertTrue(
          OpslagBalans.knapzakPrijs(0) == 2_500L && OpslagBalans.knapzakPrijs(2) == 250_000L,
          "curve with factor 10");

      // Een oud bestand met de oude boolean: het vak was al van jou.
      OpslagData.Zak oud = new OpslagData.Zak();
      // Older saves only stored a boolean. It must still count as one tab bought.
      oud.gekocht = true;
      helper.assertTrue(oud.gekochtAantal() == 1, "old boolean = 1 bought");
    } finally {
      // Standaardwaarden terugzetten voor de volgende test.
      OpslagBalans.standaardAlles();
    }
    helper.succeed();
  }

  @GuhTest(template = "empty", batch = BATCH)
  public static void vipVlagEenKeerPerAccount(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    // KARAKTER is a static that this test replaces, so keep the old one to put back in finally.
    Function<ServerPlayer, String> oud = Opslag.KARAKTER;

    try {
      // Vóór het openen is er nog niets gezien.
      OpslagData d = Opslag.data(p);
      helper.assertTrue(
          !d.vipGrapGezien
              && !Knapzak.info(p, Knapzak.zak(p)).getBooleanOr("vip", true),
          "a new account has not seen the joke");

      // De knop in het geopende scherm zet de vlag.
      OpslagData.Zak z = Knapzak.zak(p);
      // Open a real menu so the button click goes through the player's open container.
      p.openMenu(
          new SimpleMenuProvider(
              (id, inv, pl) -> new OpslagMenu(id, inv, 0, 6, 7, z::tab, () -> 1,
                  s -> true, new CompoundTag(), null, 0), Component.literal("test")));
      OpslagMenu m = (OpslagMenu) p.containerMenu;
      // Button id 43 is the one that must set the seen flag on the account data.
      helper.assertTrue(
          m.clickMenuButton(p, 43) && d.vipGrapGezien,
          "the client's button sets the flag");

      // Daarna weten knapzak en bank het allebei.
      helper.assertTrue(
          Knapzak.info(p, z).getBooleanOr("vip", false) && Bank.info(p).getBooleanOr("vip", false),
          "knapzak + bank both know");

      // Gezien per account: een tweede karakter telt niet opnieuw.
      Opslag.KARAKTER = sp -> "2";
      // The character key was just swapped. The flag must still be set because it is stored per
      // account, not per character.
      helper.assertTrue(
          Knapzak.info(p, Knapzak.zak(p)).getBooleanOr("vip", false), "another character: still seen (per account)");

      // De vlag overleeft opslaan en laden.
      OpslagData t = new OpslagData();
      // Round-trip through NBT to check that the flag is written and read back.
      t.deserialize(
          Nbt.input(p.registryAccess(), Nbt.write(p.registryAccess(), d::serialize)));
      helper.assertTrue(t.vipGrapGezien, "the flag survives save + load");

      // Na een reset en "meteen" komt de grap direct, maar alleen bij de eerstvolgende open.
      VipGrap.reset(p);
      VipGrap.meteen(p);
      CompoundTag info = Knapzak.info(p, Knapzak.zak(p));
      helper.assertTrue(
          !info.getBooleanOr("vip", true) && info.getBooleanOr("vip_nu", false), "reset + start at once");
      // pakMeteen consumed the mark on the previous open, so this open must no longer get
      // "vip_nu".
      helper.assertTrue(
          !Knapzak.info(p, Knapzak.zak(p)).getBooleanOr("vip_nu", false),
          "'at once' only for one open");
      // Close the menu before the finally block puts KARAKTER back.
      p.closeContainer();
    } finally {
      Opslag.KARAKTER = oud;
    }

    helper.succeed();
  }
}
