package nl.qualero.guhs.feature.vadsrijk.economie.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.SterRegels;
import nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonus;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * De Smid — links je spullen en materialen, rechts het gekozen stuk met vier
 * tabjes (sterren, bonussen, doorgroei, overvads). Een handeling speelt eerst
 * een klop-animatie, daarna verschijnt de uitslag groot in beeld.
 */
public class SmidScherm extends EcoScherm {

	// de klop-animatie duurt ANIM tikken, daarna wordt de uitslag onthuld
	private static final int ANIM = 22;
	// zo lang blijft de uitslag na de klap in beeld (ticks)
	private static final int TOON = 50;

	private int kies = -1;   // item.slot van de opgelegde spullen
	private int houd = -1;   // welke bonus vast te zetten bij een herrol
	private int anim = -1;   // animatie-timer sinds de laatste handeling (-1 = stil)
	private int vorigeSterren = -1; // de sterren van vóór de handeling — getoond tijdens het kloppen
	private String uitkomst = ""; // de uitslag van de lopende animatie
	private final RandomSource rng = RandomSource.create();

	// de gekozen tab blijft bewaard tussen schermen (static)
	private static int tab = 0; // 0 sterren · 1 bonussen · 2 doorgroei · 3 overvads
	// brug naar de tabjes — de tab-inhoud zelf zit in
	// nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs
	private final SmidTabs.Brug brug = new SmidTabs.Brug() {
		@Override public Font font() { return font; }
		@Override public CompoundTag data() { return data; }
		@Override public ItemStack item(int slot) { return SmidScherm.this.item(slot); }
		@Override public int kies() { return kies; }
		@Override
		public void knop(GuiGraphicsExtractor g, int mx, int my,
				int x, int y, int bw, int bh, Component label, boolean actief, Runnable actie) {
			// onthoud de sterren van vóór de handeling, zodat de animatie de oude stand toont
			SmidScherm.this.knop(g, mx, my, x, y, bw, bh, label, actief, () -> {
				Uitrusting u = SmidScherm.this.stuk();
				vorigeSterren = u == null ? -1 : u.sterren();
				actie.run();
			});
		}
		@Override
		public void klikvlak(int x, int y, int bw, int bh, Runnable actie) {
			SmidScherm.this.klikvlak(x, y, bw, bh, actie);
		}
		@Override
		public void slot(GuiGraphicsExtractor g, int mx, int my, int x, int y,
				ItemStack item, boolean gekozen) {
			SmidScherm.this.slot(g, mx, my, x, y, item, gekozen);
		}
		@Override
		public int munten(GuiGraphicsExtractor g, int rechterX, int y, long brons) {
			return SmidScherm.this.munten(g, rechterX, y, brons, true, false);
		}
		@Override
		public void doe(String code, CompoundTag args) {
			SmidScherm.this.doe(code, args);
		}
	};

	private static final int LINKS = 144;
	private static final int KOLOM = 7;
	private int scroll;     // scroll-stand van het rechter-vak
	private int inhoudH;    // hoogte van de tab-inhoud bij de vorige tekenbeurt
	private int gearScroll; // scroll-stand (in rijen) van de spullen-lijst

	public SmidScherm(CompoundTag data, List<ItemStack> items) {
		super("smid", Component.translatable("vadsrijk.economie.smid.titel"), data, items, 330, 232);
		this.kies = data.getIntOr("kies", -1);
		ListTag gear = data.getListOrEmpty("gear");
		// heeft de speler nog niets gekozen en wel spullen, kies dan de eerste
		if (kies < 0 && !gear.isEmpty()) kies = gear.getCompoundOrEmpty(0).getIntOr("slot", -1);
	}

	@Override
	protected void opNieuweData() {
		// kies only follows the server when it sends a real slot (>= 0). Otherwise the local
		// choice stays.
		int k = data.getIntOr("kies", -1);
		if (k >= 0) kies = k;
		// een verse uitslag start een animatie
		String u = data.getStringOr("uitkomst", "");
		// An empty result means there is no new action, so a running animation is not restarted.
		if (!u.isEmpty()) {
			uitkomst = u;
			anim = 0;
			geluid(SoundEvents.ANVIL_PLACE, 1.6F);
		}
		// de geselecteerde bonus bestaat niet meer → af
		if (stuk() == null || stuk().bonussen().size() <= houd) houd = -1;
	}

	@Override
	public void tick() {
		super.tick();
		if (anim >= 0) {
			anim++;
			// The reveal fires exactly once, on the tick the counter reaches ANIM.
			if (anim == ANIM) onthul();   // de hamer valt — tijd voor de uitslag
			if (anim > ANIM + TOON) {
				anim = -1;
				vorigeSterren = -1; // klaar met tonen — de standaard terug
			}
		}
	}

	// het spul achter de gekozen slot
	private CompoundTag gekozen() {
		ListTag l = data.getListOrEmpty("gear");
		for (int i = 0; i < l.size(); i++)
			if (l.getCompoundOrEmpty(i).getIntOr("slot", -2) == kies) return l.getCompoundOrEmpty(i);
		return null;
	}

	private ItemStack stapel() {
		CompoundTag t = gekozen();
		// With nothing chosen this returns an empty stack, so stuk() has no piece to read.
		return t == null ? ItemStack.EMPTY : item(t.getIntOr("item", -1));
	}

	private Uitrusting stuk() {
		return Rollen.van(stapel());
	}

	/** Speelt het geluid bij de onthulde uitslag. */
	private void onthul() {
		switch (uitkomst) {
			case "GELUKT" -> {
				geluid(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.1F);
				geluid(SoundEvents.PLAYER_LEVELUP, 1.4F);
			}
			case "VERPLUISD" -> geluid(SoundEvents.WOOL_BREAK, 0.6F);
			case "STER_KWIJT" -> { geluid(SoundEvents.SLIME_SQUISH, 0.8F); geluid(SoundEvents.CHICKEN_EGG, 0.7F); }
			case "MISLUKT" -> geluid(SoundEvents.SLIME_SQUISH, 1.1F);
			case "HERROLD" -> geluid(SoundEvents.ENCHANTMENT_TABLE_USE, 1.3F);
			case "GEREPAREERD" -> geluid(SoundEvents.ANVIL_USE, 1.8F);
			case "GEPOLIJST", "OVERGEVADST", "LIEF" -> geluid(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4F);
			case "DOORGEGROEID" -> geluid(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.9F);
			default -> { }
		}
	}

	/** Stuurt de gekozen handeling naar de server, met het gekozen slot en de vastgehouden bonus. */
	private void actie(String naam) {
		Uitrusting u = stuk();
		vorigeSterren = u == null ? -1 : u.sterren(); // de sterren van vóór de handeling
		CompoundTag t = new CompoundTag();
		// The server gets the chosen slot and the held bonus index, where -1 means nothing is
		// held.
		t.putInt("slot", kies);
		t.putInt("houd", houd);
		doe(naam, t);
		geluid(SoundEvents.ANVIL_HIT, 1.2F);
	}

	// scrollvlakken als {x0, y0, x1, y1}: het rechter tab-vak en de spullen-lijst
	private int[] vak = new int[4];
	private int[] gearVak = new int[4];

	@Override
	protected int[] groeit() {
		return new int[]{460, 250, 540, 320};
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		int one = (int) mx;
		int ome = (int) my;
		if (binnen(one, ome, vak[0], vak[1], vak[2] - vak[0], vak[3] - vak[1])) {
			// Each wheel notch moves 14 px, whatever the wheel delta. The upper limit comes from
			// inhoudH of the previous frame.
			scroll = Mth.clamp(scroll - (int) Math.signum(sy) * 14, 0,
					Math.max(0, inhoudH - (vak[3] - vak[1])));
			return true;
		}
		if (binnen(one, ome, gearVak[0], gearVak[1], gearVak[2] - gearVak[0], gearVak[3] - gearVak[1])) {
			// This only floors at 0. The upper limit is applied in inhoud() on the next draw,
			// where gearScroll is clamped to totRijen - rijen.
			gearScroll = Math.max(0, gearScroll - (int) Math.signum(sy));
			return true;
		}
		return super.mouseScrolled(mx, my, sx, sy);
	}

	@Override
	protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
		int lx = left + 8;
		// links: je spullen
		kop(g, Component.translatable("vadsrijk.economie.smid.jouw_spullen"), lx, top + 25);
		ListTag l = data.getListOrEmpty("gear");
		// jouw-spullen-lijst: scrollbaar op 7 kolommen breed (net zo breed als de
		// materiaal-rijen eronder). De hoogte leunt op de materiaal-rij-plek — die
		// moet altijd in beeld blijven, ongeacht hoeveel spullen je hebt.
		int matY = top + h - 78;
		// Visible rows follow from the space above the material row: (h - 78 - 6 - 37) / 20 = (h -
		// 121) / 20, so h = 232 gives 5 rows. There is at least 1 row, even in a very low window.
		int rijen = Math.max(1, (matY - 6 - (top + 37)) / 20);
		// Ceiling division into rows of 7, so 15 items give 3 rows and 0 items give 0 rows.
		int totRijen = (l.size() + 7 - 1) / 7;
		gearScroll = Math.min(gearScroll, Math.max(0, totRijen - rijen));
		gearVak = new int[]{lx, top + 37, lx + 144, top + 37 + rijen * 20};
		for (int i = gearScroll * 7; i < l.size() && i < (gearScroll + rijen) * 7; i++) {
			CompoundTag t = l.getCompoundOrEmpty(i);
			int r = i / 7 - gearScroll;
			int x = lx + (i % 7) * 20;
			int y = top + 37 + r * 20;
			int slot = t.getIntOr("slot", -1);
			slot(g, mx, my, x, y, item(t.getIntOr("item", -1)), slot == kies);
			klikvlak(x, y, 18, 18, () -> {
				// The tab scroll only resets for a different piece. Choosing the same piece again
				// keeps the scroll position.
				if (kies != slot) scroll = 0; // nieuw spul → terug naar boven
				kies = slot;
				houd = -1;
				// Switching pieces also stops any running animation and banner.
				anim = -1;
			});
		}
		if (totRijen > rijen) {
			// scrollbalk van de jouw-spullen-lijst (rechterrand van het 7-brede grid)
			int bh = gearVak[3] - gearVak[1];
			// The thumb is proportional to the visible share, with a minimum of 8 px. For example
			// bh = 100, 5 of 10 rows visible gives a 50 px thumb.
			int dh = Math.max(8, bh * rijen / totRijen);
			int dy = (bh - dh) * gearScroll / Math.max(1, totRijen - rijen);
			g.fill(lx + 144 - 3, gearVak[1], lx + 144 - 1, gearVak[3], 0x40C0287C);
			g.fill(lx + 144 - 3, gearVak[1] + dy, lx + 144 - 1, gearVak[1] + dy + dh, 0xFFE0489A);
		}
		if (l.isEmpty()) SmidTabs.regels(font, g, Component.translatable("vadsrijk.economie.smid.geen_gear"),
				lx, top + 40, 144, 0xFF8A5A84);
		// de materiaal-voorraad onder je spullen
		materiaal(g, mx, my, lx, matY, new ItemStack(EcoSpul.VERBETERSTEENTJE.get()), data.getIntOr("steentjes", 0));
		materiaal(g, mx, my, lx + 48, matY, new ItemStack(EcoSpul.HERROLKNABBEL.get()), data.getIntOr("knabbels", 0));
		materiaal(g, mx, my, lx + 96, matY, new ItemStack(EcoSpul.PLUISDRAAD.get()), data.getIntOr("draad", 0));
		knop(g, mx, my, lx, top + h - 55, 144, 17, Component.translatable("vadsrijk.economie.smid.knop.winkel"), true,
				() -> doe("winkel", new CompoundTag()));
		knop(g, mx, my, lx, top + h - 35, 144, 17,
				Component.translatable("vadsrijk.economie.opruim.smid_knop", data.getIntOr("slechter", 0)), true,
				() -> doe("opruimen", new CompoundTag()));
		// rechts: de smeed
		int rx = left + 144 + 16;
		int rw = left + w - 8 - rx;
		g.fill(rx, top + 22, rx + rw, top + h - 16, 0xFFFFF6FB);
		Uitrusting u = stuk();
		ItemStack s = stapel();
		if (u == null) {
			SmidTabs.regels(font, g, Component.translatable("vadsrijk.economie.smid.kies"),
					rx + 12, top + 90, rw - 24, 0xFF8A5A84);
			return;
		}
		// Only the knocking phase counts as busy. Once the result shows, the buttons are usable
		// again.
		boolean bezig = anim >= 0 && anim < ANIM;
		// het aambeeld
		int ax = rx + 10;
		int ay = top + 30;
		g.pose().pushMatrix();
		g.pose().translate(ax, ay + 14);
		g.pose().scale(2.0F, 2.0F);
		g.item(new ItemStack(Items.ANVIL), 0, 0);
		g.pose().popMatrix();
		// het gekozen stuk erop — deint zachtjes zolang er niet geklopt wordt
		float bob = bezig ? 0 : Mth.sin(System.currentTimeMillis() % 2000 / 2000.0F * 6.2831855F) * 1.5F;
		g.pose().pushMatrix();
		g.pose().translate(ax + 4, ay - 2 + bob);
		g.pose().scale(1.5F, 1.5F);
		g.item(s, 0, 0);
		g.pose().popMatrix();
		// hamer: zwaait tijdens het kloppen, en er spatten vonken op de klap
		if (bezig) {
			// sin over 3π across the animation gives three half-swings of the hammer, up to ±0.9
			// rad around -0.6.
			float hoek = Mth.sin(anim / (float) ANIM * Mth.PI * 3.0F) * 0.9F;
			g.pose().pushMatrix();
			g.pose().translate(ax + 34, ay + 4);
			g.pose().rotate(hoek - 0.6F);
			g.pose().scale(1.6F, 1.6F);
			g.item(new ItemStack(Items.MACE), -8, -14);
			g.pose().popMatrix();
			// vonken op de klap
			if (anim % 6 < 2) {
				for (int i = 0; i < 6; i++) {
					int sx = ax + 16 + rng.nextInt(24) - 12;
					int sy = ay + 14 + rng.nextInt(12) - 6;
					g.fill(sx, sy, sx + 2, sy + 2, 0xFFFFE070);
				}
			}
		}
		int tx = ax + 50;
		g.text(font, SmidTabs.kort(font, s.getHoverName(), rx + rw - tx - 6), tx, top + 28, 0xFF4A1E46, false);
		g.text(font, Component.translatable("vadsrijk.economie.smid.level", u.level()), tx, top + 40, 0xFF8A5A84, false);
		// de sterren-rij; tijdens het kloppen nog de stand van vóór de handeling
		int toonSterren = bezig && vorigeSterren >= 0 ? vorigeSterren : u.sterren();
		StringBuilder rij = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			rij.append(i < toonSterren ? '★' : '☆');
		}
		g.pose().pushMatrix();
		g.pose().translate(tx, top + 52);
		g.pose().scale(1.3F, 1.3F);
		g.text(font, Component.literal(rij.toString()), 0, 0, u.verpluisd() ? 0xFFB0A0B0 : 0xFFF0A800, false);
		g.pose().popMatrix();
		// tabjes
		int y0 = SmidTabs.tabRij(brug, g, mx, my, rx + 6, top + 70, rw - 12, tab, nieuweTab -> {
			tab = nieuweTab;
			scroll = 0;
		});
		// de tab-inhoud scrolt BINNEN die hoogte: bij een doorgegroeid stuk of een
		// lange bonussen-lijst komt anders een knop ónder het venster te liggen
		vak = new int[]{rx + 2, y0 - 2, rx + rw - 2, top + h - 18};
		// This clamps the scroll again, because the content can get shorter (other tab, fewer
		// bonuses) while scroll stays the same.
		int maxScroll = Math.max(0, inhoudH - (vak[3] - vak[1]));
		scroll = Math.min(scroll, maxScroll);
		// knip de tab-inhoud af op het vak
		zetKlip(g, vak[0], vak[1], vak[2], vak[3]);
		int bx = rx + 8;
		// This leaves 6 px free for the scrollbar when one is needed.
		int bw = rw - 16 - (maxScroll > 0 ? 6 : 0);
		int y = y0 - scroll;
		if (tab == 2) {
			y = SmidTabs.doorgroei(brug, g, mx, my, bx, y, bw, u);
		} else if (tab == 3) {
			y = SmidTabs.overvads(brug, g, mx, my, bx, y, bw, u);
		} else if (tab == 0 && u.verpluisd() && !bezig) {
			// verpluisd: eerst repareren, met munten en pluisdraad
			y = SmidTabs.regels(font, g, Component.translatable("vadsrijk.economie.smid.is_verpluisd")
					.withStyle(ChatFormatting.BOLD), bx, y, bw, 0xFFD0306A) + 3;
			long prijs = SterRegels.reparatiePrijs(u.level(), u.sterren());
			int draad = SterRegels.reparatieDraad(u.sterren());
			int mb = munten(g, bx + bw, y, prijs, true, false);
			y = SmidTabs.regels(font, g, Component.translatable("vadsrijk.economie.smid.reparatie_kost", draad),
					bx, y, bw - mb - 8, 0xFF4A1E46) + 4;
			knop(g, mx, my, bx, y, bw, 20, Component.translatable("vadsrijk.economie.smid.knop.repareer"),
					data.getLongOr("munten", 0) >= prijs && data.getIntOr("draad", 0) >= draad, () -> actie("repareer"));
			y += 26;
		} else if (tab == 0 && u.sterren() < 10) {
			double[] risico = SterRegels.risico(u.sterren());
			y = SmidTabs.sterBoven(brug, g, mx, my, bx, y, bw, u);
			if (!(risico[0] > 0) && !(risico[1] > 0)) {
				y = SmidTabs.regels(font, g, Component.translatable("vadsrijk.economie.smid.veilig"),
						bx, y, bw, 0xFF8A5A84);
			} else {
				y = SmidTabs.regels(font, g, Component.translatable("vadsrijk.economie.smid.risico",
						pct(risico[0]), pct(risico[1])), bx, y, bw, 0xFFD0306A);
			}
			long prijs = SterRegels.prijs(u.level(), u.sterren());
			int steen = SterRegels.steentjes(u.sterren());
			// de prijs RECHTS, de kosten-regel ernaast in de resterende breedte
			int mb = munten(g, bx + bw, y + 3, prijs, true, false);
			y = SmidTabs.regels(font, g, Component.translatable("vadsrijk.economie.smid.ster_kost", steen),
					bx, y + 3, bw - mb - 8, 0xFF4A1E46) + 3;
			knop(g, mx, my, bx, y, bw, 20, Component.translatable("vadsrijk.economie.smid.knop.ster").withStyle(ChatFormatting.BOLD),
					!bezig && data.getLongOr("munten", 0) >= prijs && data.getIntOr("steentjes", 0) >= steen,
					() -> actie("ster"));
			y += 25;
			y = SmidTabs.sterVoorbeeld(brug, g, bx, y, bw, u);
		} else if (tab == 0) {
			y = SmidTabs.regels(font, g, Component.translatable("vadsrijk.economie.smid.max_uitleg"),
					bx, y, bw, 0xFFB07800) + 4;
		}
		if (tab == 1 && !u.bonussen().isEmpty() && !u.verpluisd()) {
			kop(g, Component.translatable("vadsrijk.economie.smid.bonussen"), bx, y);
			y += 13;
			for (int i = 0; i < u.bonussen().size(); i++) {
				Bonus b = u.bonussen().get(i);
				boolean vast = i == houd;
				int by = y + i * 13;
				// A row is only highlighted when the mouse is also inside the clipped area, so
				// rows scrolled out of view do not light up.
				if (binnen(mx, my, bx - 2, by - 2, bw + 4, 13) && binnen(mx, my, vak[0], vak[1], vak[2] - vak[0], vak[3] - vak[1]))
					g.fill(bx - 2, by - 2, bx + bw + 2, by + 11, 0xFFFFB8DC);
				double bwaarde = b.waarde() * Rollen.budget(u);
				String w = b.stat().procent ? String.format(Locale.ROOT, "+%.1f%%", bwaarde)
						: String.format(Locale.ROOT, "+%.0f", bwaarde);
				g.text(font, SmidTabs.kort(font, Component.literal(vast ? "♥ " : "• ")
						.append(Component.translatable(b.stat().key())).append(" " + w), bw - 4),
						bx + 2, by, vast ? 0xFFB07800 : 0xFF4A1E46, false);
				int idx = i;
				// Clicking the held bonus again releases it, and clicking another one moves the
				// hold there.
				klikvlak(bx - 2, by - 2, bw + 4, 13, () -> houd = (houd == idx ? -1 : idx));
			}
			y += u.bonussen().size() * 13 + 4;
			// A held bonus only counts as locked when there is more than one. With a single bonus
			// the unlocked price and cost apply.
			boolean slot = houd >= 0 && u.bonussen().size() > 1;
			long prijs = SterRegels.herrolPrijs(u.level(), slot);
			int kn = SterRegels.herrolKnabbels(slot);
			// de prijs RECHTS, de kosten-regel ernaast (zie het sterren-blok)
			int mb = munten(g, bx + bw, y, prijs, true, false);
			y = SmidTabs.regels(font, g, Component.translatable(slot ? "vadsrijk.economie.smid.herrol_kost_slot"
						: "vadsrijk.economie.smid.herrol_kost", kn), bx, y, bw - mb - 8, 0xFF8A5A84) + 3;
			knop(g, mx, my, bx, y, bw, 18, Component.translatable("vadsrijk.economie.smid.knop.herrol"),
					!bezig && data.getLongOr("munten", 0) >= prijs && data.getIntOr("knabbels", 0) >= kn,
					() -> actie("herrol"));
			y += 24;
			// het polijsten onder het herrollen
			y = SmidTabs.polijst(brug, g, mx, my, bx, y, bw, u, houd);
		} else if (tab == 1) {
			y = SmidTabs.regels(font, g, Component.translatable(u.verpluisd()
					? "vadsrijk.economie.smid.eerst_repareren" : "vadsrijk.economie.smid.geen_bonussen"),
					bx, y, bw, 0xFF8A5A84);
		}
		geenKlip(g);
		// de scrollbalk van het rechter-vak
		inhoudH = y + scroll - y0 + 4;
		if (maxScroll > 0) {
			int bh = vak[3] - vak[1];
			// The thumb height is bh² / inhoudH, with a minimum of 10 px. For example bh = 120 and
			// inhoudH = 240 gives 60 px.
			int dh = Math.max(10, bh * bh / Math.max(1, inhoudH));
			int dy = (bh - dh) * scroll / maxScroll;
			g.fill(vak[2] - 4, vak[1], vak[2] - 1, vak[3], 0x40C0287C);
			g.fill(vak[2] - 4, vak[1] + dy, vak[2] - 1, vak[1] + dy + dh, 0xFFE0489A);
		}
		// na de klap de uitslag groot over het scherm
		if (anim >= ANIM) uitslag(g);
	}

	/** De uitslag-banner na de klap, met een effect per uitslag. */
	private void uitslag(GuiGraphicsExtractor g) {
		// Timeline: anim 0 is a fresh result, the reveal happens at anim 22, and tick() resets to
		// -1 once anim passes 72. So t runs 0..50 here: it fades in over ticks 0..5, stays full to
		// 40, and fades out to 0 at t = 50.
		int t = anim - ANIM;                        // ticks sinds de klap
		float dekking = Math.min(1F, t / 5F);       // snel in
		if (t > 40) dekking *= (50 - t) / 10F;      // zacht uit
		if (dekking <= 0) return;
		// The alpha goes into the top byte of the ARGB colour. At full opacity that is 230 << 24,
		// which sets the sign bit of the int; that is expected for an ARGB colour.
		int alpha = (int) (230 * dekking) << 24;
		int cy = top + h / 2;
		int kleur;
		String key;
		switch (uitkomst) {
			case "GELUKT" -> { kleur = 0xFFD000; key = "vadsrijk.economie.smid.groot.gelukt"; }
			case "VERPLUISD" -> { kleur = 0xC060C0; key = "vadsrijk.economie.smid.groot.verpluisd"; }
			case "STER_KWIJT" -> { kleur = 0xFF7090; key = "vadsrijk.economie.smid.groot.ster_kwijt"; }
			case "HERROLD" -> { kleur = 0x9070FF; key = "vadsrijk.economie.smid.groot.herrold"; }
			case "GEREPAREERD" -> { kleur = 0x40C080; key = "vadsrijk.economie.smid.groot.gerepareerd"; }
			case "GEPOLIJST", "DOORGEGROEID", "OVERGEVADST", "LIEF" -> {
				// These four results take their text key from the items namespace, for example
				// "GEPOLIJST" becomes "vadsrijk.items.smid.groot.gepolijst".
				kleur = uitkomst.equals("LIEF") ? 0xFF90C0 : 0xD0A000;
				key = "vadsrijk.items.smid.groot." + uitkomst.toLowerCase(Locale.ROOT);
			}
			// Any unknown or other result shows the "mislukt" banner.
			default -> { kleur = 0xFF90C0; key = "vadsrijk.economie.smid.groot.mislukt"; }
		}
		// de uitslag-banner met gekleurde randen
		g.fill(left + 20, cy - 22, left + w - 20, cy + 22, alpha | 0xFFFFFF);
		g.fill(left + 20, cy - 22, left + w - 20, cy - 20, alpha | kleur);
		g.fill(left + 20, cy + 20, left + w - 20, cy + 22, alpha | kleur);
		// Only a success pulses, between 1.85 and 2.15 scale.
		float schaal = 2.0F + (uitkomst.equals("GELUKT") ? Mth.sin(t * 0.3F) * 0.15F : 0);
		net.minecraft.network.chat.MutableComponent ac = Component.translatable(key).withStyle(ChatFormatting.BOLD);
		g.pose().pushMatrix();
		g.pose().translate(left + w / 2.0F, cy - 8);
		g.pose().scale(schaal, schaal);
		g.centeredText(font, ac, 0, 0, alpha | kleur);
		g.pose().popMatrix();
		// bij succes een uitdijende ring van sterretjes
		if (uitkomst.equals("GELUKT")) {
			for (int i = 0; i < 14; i++) {
				double hoek = (i / 14.0) * Math.PI * 2 + t * 0.05;
				// The ring grows 2 px per tick from radius 20 and is stretched into an ellipse,
				// 1.6 wide and 0.6 high.
				int r = 20 + t * 2;
				int sx = (int) (left + w / 2 + Math.cos(hoek) * r * 1.6);
				int sy = (int) (cy + Math.sin(hoek) * r * 0.6);
				g.text(font, "★", sx, sy, alpha | 0xFFD000, false);
			}
		} else if (uitkomst.equals("MISLUKT") || uitkomst.equals("STER_KWIJT") || uitkomst.equals("VERPLUISD")) {
			for (int i = 0; i < 10; i++) {
				double hoek = (i / 10.0) * Math.PI * 2;
				int r = 10 + t;
				int sx = (int) (left + w / 2 + Math.cos(hoek) * r * 1.4);
				int sy = (int) (cy + 14 + Math.sin(hoek) * r * 0.4);
				g.fill(sx, sy, sx + 3, sy + 3, alpha | 0xFFC0E0);
			}
		}
	}

	private void materiaal(GuiGraphicsExtractor g, int mx, int my, int x, int y, ItemStack s, int n) {
		slot(g, mx, my, x, y, s, false);
		g.text(font, "x" + n, x + 20, y + 5, 0xFF4A1E46, false);
	}

	private static String pct(double d) {
		// This rounds to one decimal, for example 0.1234 gives round(123.4) = 123, then 12.3%.
		return (Math.round(d * 1000) / 10.0) + "%";
	}
}
