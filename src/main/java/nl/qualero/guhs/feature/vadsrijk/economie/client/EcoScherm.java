package nl.qualero.guhs.feature.vadsrijk.economie.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoPayloads;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;
import nl.qualero.guhs.feature.vadsrijk.menu.client.Geschaald;
import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuClient;
import nl.qualero.guhs.feature.vadsrijk.menu.client.VadsrijkMenu;
import nl.qualero.guhs.taal.Tekst;

/**
 * Basis voor de economie-schermen: kader, knoppen, munten, een
 * bevestigingsvraag en een zoekveld. Acties gaan als Doe-pakket naar
 * de server.
 */
public abstract class EcoScherm extends Screen implements Geschaald {

	// palet
	public static final int RAND = 0xFFFF5FAF;
	public static final int KOP = 0xFFFF7FC0;
	public static final int PANEEL = 0xFFFFE6F3;
	public static final int RIJ_A = 0xFFFFD6EB;
	public static final int RIJ_B = 0xFFFFEEF7;
	public static final int HOVER = 0xFFFFB8DC;
	public static final int TEKST = 0xFF4A1E46;
	public static final int ZACHT = 0xFF8A5A84;
	public static final int GOUD = 0xFFB07800;
	public static final int ROOD = 0xFFD0306A;
	public static final int GROEN = 0xFF2E9E5A;
	public static final int WIT = 0xFFFFFFFF;

	protected final String scherm;
	protected CompoundTag data;
	protected List<ItemStack> items;

	/**
	 * A button keeps the clip that was active when it was made, so a click outside that clip
	 * misses it even inside the button rectangle.
	 */
	private record Knop(int x, int y, int w, int h, Runnable actie, int[] klip) {

		boolean raak(int mx, int my) {
			return mx >= x && mx < x + w && my >= y && my < y + h
					&& (klip == null || (mx >= klip[0] && mx < klip[2] && my >= klip[1] && my < klip[3]));
		}
	}

	protected int left;
	protected int top;
	protected int w;
	protected int h;
	/** Schaal van het kader, gezet in init; 1 zolang er niets is gezet. */
	protected float menuSchaal = 1f;

	/** Actieve klip {x0, y0, x1, y1}; knoppen, slots en tips buiten de
	 * klip reageren niet op de muis. */
	@Nullable
	private int[] klip;

	protected void zetKlip(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		klip = new int[] { x0, y0, x1, y1 };
		g.enableScissor(x0, y0, x1, y1);
	}

	protected void geenKlip(GuiGraphicsExtractor g) {
		// The scissor is only disabled if zetKlip enabled it, which keeps enable and disable
		// paired.
		if (klip != null) g.disableScissor();
		klip = null;
	}

	private final List<Knop> knoppen = new ArrayList<>();

	/** Breedte van het titelblok, zoals `VadsrijkMenu.tekenKader` die
	 * teruggeeft; gebruikt bij het klikken op de menu-tabs. */
	protected int titelBreed;

	/** Wat de muis in dit frame erboven had — item of tekst. */
	@Nullable
	private ItemStack hoverItem;
	@Nullable
	private List<Component> hoverTekst;

	/** Oorspronkelijke grootte, bewaard bij de eerste init. */
	private int basisW;
	private int basisH;

	protected EcoScherm(String scherm, Component titel, CompoundTag data, List<ItemStack> items, int w, int h) {
		super(titel);
		this.scherm = scherm;
		this.data = data;
		this.items = items;
		this.w = w;
		this.h = h;
	}

	/** Nieuwe data van de server. */
	public void update(CompoundTag data, List<ItemStack> items) {
		this.data = data;
		this.items = items;
		opNieuweData();
	}

	/** Wordt aangeroepen na elke update. */
	protected void opNieuweData() {
	}

	@Override
	protected void init() {
		// In het menu bepaalt MenuClient het kader.
		if (heeftTabs()) {
			MenuIndeling.Kader k = MenuClient.kader();
			menuSchaal = k.schaal();
			width = k.lw();
			height = k.lh();
			left = k.left();
			top = k.top();
			w = k.w();
			h = k.h();
			return;
		}
		// init runs again on every resize and overwrites w and h with the frame size, so the
		// original size is only stored the first time.
		if (basisW == 0) {
			basisW = w;
			basisH = h;
		}
		// Los scherm: de maten uit groeit(), anders de basisgrootte.
		int[] max = groeit();
		// Without groeit() the base size is used as both the smallest and the largest size.
		MenuIndeling.Kader k = MenuIndeling.los(width, height,
				max == null ? basisW : max[0], max == null ? basisH : max[1],
				max == null ? basisW : max[2], max == null ? basisH : max[3],
				VadsrijkMenu.guiSchaal());
		menuSchaal = k.schaal();
		// width and height become the logical size under menuSchaal, not the window size.
		width = k.lw();
		height = k.lh();
		left = k.left();
		top = k.top();
		w = k.w();
		h = k.h();
	}

	/** Vier maten voor `MenuIndeling.los`; null gebruikt de basisgrootte. */
	@Nullable
	protected int[] groeit() {
		return null;
	}

	@Override
	public float menuSchaal() {
		return menuSchaal;
	}

	/** De menu-tab waar dit scherm bij hoort; null voor een los scherm. */
	@Nullable
	protected String collectieTab() {
		return null;
	}

	protected boolean heeftTabs() {
		return collectieTab() != null;
	}

	protected ItemStack item(int i) {
		// An index out of range gives an empty stack instead of an exception.
		return i >= 0 && i < items.size() ? items.get(i) : ItemStack.EMPTY;
	}

	protected void doe(String actie, CompoundTag args) {
		ClientPacketDistributor.sendToServer(new EcoPayloads.Doe(scherm, actie, args));
	}

	protected void doe(String actie) {
		doe(actie, new CompoundTag());
	}

	@Override
	public void onClose() {
		// The server hears about the close before the screen goes away.
		doe("dicht");
		super.onClose();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	protected static void geluid(SoundEvent s, float pitch) {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, pitch));
	}

	protected static void geluid(Holder<SoundEvent> s, float pitch) {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, pitch));
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(g, mouseX, mouseY, partialTick);
		// In het menu tekent VadsrijkMenu het kader; alleen de munten
		// komen er nog bij.
		if (heeftTabs()) {
			titelBreed = VadsrijkMenu.tekenKader(g, font, left, top, w, h, title, collectieTab(), mouseX, mouseY);
			if (data.contains("munten")) {
				munten(g, left + w - 8, top + 5, data.getLongOr("munten", 0), true, true);
			}
			return;
		}

		// los scherm: eigen kader met titelbalk.
		g.fill(left - 3, top - 3, left + w + 3, top + h + 3, RAND);
		g.fill(left - 1, top - 1, left + w + 1, top + h + 1, 0xFFFFB0D8);
		g.fill(left, top, left + w, top + h, PANEEL);
		g.fill(left, top, left + w, top + 18, KOP);
		g.fill(left + 6, top - 7, left + 14, top, KOP);
		g.fill(left + w - 14, top - 7, left + w - 6, top, KOP);
		g.fill(left + 8, top - 5, left + 12, top, 0xFFFFC8E4);
		g.fill(left + w - 12, top - 5, left + w - 8, top, 0xFFFFC8E4);
		g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 5, WIT, true);
		if (data.contains("munten")) {
			munten(g, left + w - 8, top + 5, data.getLongOr("munten", 0), true, true);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// Buttons, hover and clip are rebuilt on every frame while drawing, so only what was drawn
		// this frame can be clicked or show a tip.
		knoppen.clear();
		hoverItem = null;
		hoverTekst = null;
		klip = null; // knoppen en tips kijken bij het tekenen mee
		super.extractRenderState(g, mouseX, mouseY, partialTick); // widgets: zoekveld
		inhoud(g, mouseX, mouseY, partialTick);
		if (vraag != null) {
			// vraag klemt zich bóven de inhoud: knoppen en hover van
			// daaronder horen er niet meer.
			knoppen.clear();
			hoverItem = null;
			hoverTekst = null;
			tekenVraag(g, mouseX, mouseY);
		}
		String m = data.getStringOr("melding", "");
		if (!m.isEmpty()) {
			// de melding is een vertaalsleutel met één argument.
			Component c = Component.translatable(m,
					Tekst.uitString(data.getStringOr("meldingArg", "")));
			// The white strip is 10 pixels wider than the message and centred on the frame.
			int mw = font.width(c) + 10;
			g.fill(left + (w - mw) / 2, top + h - 13,
					left + (w + mw) / 2, top + h - 2, 0xF0FFFFFF);
			g.centeredText(font, c, left + w / 2, top + h - 11, TEKST);
		}
		// An item tooltip wins over a text tip when both were set in the same frame.
		if (hoverItem != null && !hoverItem.isEmpty()) {
			g.setTooltipForNextFrame(font, hoverItem, mouseX, mouseY);
		} else if (hoverTekst != null) {
			g.setComponentTooltipForNextFrame(font, hoverTekst, mouseX, mouseY);
		}
	}

	// De vraag-laag: een bevestigingsvraag over de inhoud heen.
	@Nullable
	private List<Component> vraag;
	@Nullable
	private Runnable vraagJa;

	protected void vraag(List<Component> regels, Runnable ja) {
		vraag = regels;
		vraagJa = ja;
	}

	private void tekenVraag(GuiGraphicsExtractor g, int mx, int my) {
		// At most 260 wide, and 20 narrower than the frame on small screens.
		int bw = Math.min(w - 20, 260);
		// Height grows by 11 per line; three lines give 30 + 33 + 22 = 85 pixels.
		int bh = 30 + vraag.size() * 11 + 22;
		int x = left + (w - bw) / 2;
		int y = top + (h - bh) / 2;
		g.fill(left, top, left + w, top + h, 0x90401838);
		g.fill(x - 2, y - 2, x + bw + 2, y + bh + 2, RAND);
		g.fill(x, y, x + bw, y + bh, PANEEL);
		int ty = y + 8;
		for (Component c : vraag) {
			g.centeredText(font, c, x + bw / 2, ty, TEKST);
			ty += 11;
		}
		int ky = y + bh - 24;
		// The callback is copied before the yes action clears the fields, so it still runs after
		// vraag and vraagJa are set to null.
		Runnable ja = vraagJa;
		knop(g, mx, my, x + bw / 2 - 64, ky, 60, 16,
				Component.translatable("vadsrijk.economie.opruim.knop.ja"), true, () -> {
					vraag = null;
					vraagJa = null;
					if (ja != null) ja.run();
				});
		knop(g, mx, my, x + bw / 2 + 4, ky, 60, 16,
				Component.translatable("vadsrijk.economie.opruim.knop.nee"), true, () -> {
					vraag = null;
					vraagJa = null;
				});
	}

	/** De regels van de bevestigingsvraag voor verkopen of ontmantelen,
	 * opgebouwd uit een samenvatting van de server. */
	protected List<Component> vraagSlechter(CompoundTag sam, boolean verkopen) {
		// A missing array counts as six zeros; every entry from index 2 on is added into the third
		// count.
		int[] per = sam.getIntArray("per").orElse(new int[6]);
		int blauw = 0;
		for (int i = 2; i < per.length; i++) blauw += per[i];
		String k = "vadsrijk.economie.opruim.";
		List<Component> l = new ArrayList<>();
		l.add(Component.translatable(k + (verkopen ? "vraag.verkoop" : "vraag.ontmantel"), sam.getIntOr("aantal", 0))
				.withStyle(ChatFormatting.BOLD));
		// The first two entries are guarded, so a shorter array from the server still gives zeros.
		l.add(Component.translatable(k + "vraag.per", per.length > 0 ? per[0] : 0, per.length > 1 ? per[1] : 0, blauw));
		l.add(verkopen
				? Component.translatable(k + "vraag.krijg_munten", Spelers.munten(sam.getLongOr("waarde", 0)))
				: Component.translatable(k + "vraag.krijg", sam.getIntOr("stofjes", 0), sam.getIntOr("splinters", 0), sam.getIntOr("kristallen", 0)));
		return l;
	}

	/** Het concrete scherm tekent zijn inhoud. */
	protected abstract void inhoud(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

	protected boolean binnen(int mx, int my, int x, int y, int bw, int bh) {
		return mx >= x && mx < x + bw && my >= y && my < y + bh;
	}

	protected void knop(GuiGraphicsExtractor g, int mx, int my, int x, int y, int bw, int bh,
			Component label, boolean actief, Runnable actie) {
		boolean hover = binnen(mx, my, x, y, bw, bh);
		g.fill(x, y, x + bw, y + bh, actief ? (hover ? 0xFFC0287C : 0xFFE0489A) : 0xFFC8A8BC);
		g.fill(x + 1, y + 1, x + bw - 1, y + bh - 1, actief ? (hover ? 0xFFFF8CC8 : 0xFFFF6FB5) : 0xFFE4D0DC);
		g.fill(x + 1, y + 1, x + bw - 1, y + 2, actief ? 0x60FFFFFF : 0x30FFFFFF);
		int kleur = actief ? WIT : 0xFF9A8094;
		if (font.width(label) <= bw - 6) {
			g.centeredText(font, label, x + bw / 2, y + (bh - 8) / 2, kleur);
		} else {
			// te lang: afkappen, laat het label niet over de buren lopen. De
			// volledige naam hangt als tip klaar. De ellips krijgt haar
			// eigen visuele orde mee; anders springt zij aan het eind
			// terug naar links door de omkering van de afgesneden tekst.
			var kort = font.substrByWidth(label, Math.max(4, bw - 6 - font.width("…")));
			var regel = FormattedCharSequence.composite(
					Language.getInstance().getVisualOrder(kort),
					Component.literal("…").getVisualOrderText());
			g.text(font, regel, x + (bw - font.width(regel)) / 2, y + (bh - 8) / 2, kleur, false);
			// The full label only becomes a tip when the mouse is also inside the active clip.
			if (hover && (klip == null || (mx >= klip[0] && mx < klip[2] && my >= klip[1] && my < klip[3]))) {
				hoverTekst = List.of(label);
			}
		}
		// Inactive buttons are drawn but are never added as click targets.
		if (actief) knoppen.add(new Knop(x, y, bw, bh, actie, klip));
	}

	/** Onzichtbaar klikvlak met een actie, binnen de huidige klip. */
	protected void klikvlak(int x, int y, int bw, int bh, Runnable actie) {
		knoppen.add(new Knop(x, y, bw, bh, actie, klip));
	}

	/** Een item-slot met item, decoraties en hover-tooltip. */
	protected void slot(GuiGraphicsExtractor g, int mx, int my, int x, int y, ItemStack s, boolean gekozen) {
		g.fill(x, y, x + 18, y + 18, gekozen ? 0xFFFF4FA8 : 0xFFE8A8CC);
		g.fill(x + 1, y + 1, x + 17, y + 17, gekozen ? 0xFFFFD0EA : 0xFFFFF4FA);
		if (!s.isEmpty()) {
			g.item(s, x + 1, y + 1);
			g.itemDecorations(font, s, x + 1, y + 1);
			if (binnen(mx, my, x, y, 18, 18) && (klip == null || (mx >= klip[0] && mx < klip[2] && my >= klip[1] && my < klip[3]))) {
				hoverItem = s;
			}
		}
	}

	/** Hover-tekst voor een vlak. */
	protected void tip(int mx, int my, int x, int y, int bw, int bh, List<Component> tekst) {
		if (binnen(mx, my, x, y, bw, bh) && (klip == null || (mx >= klip[0] && mx < klip[2] && my >= klip[1] && my < klip[3]))) {
			hoverTekst = tekst;
		}
	}

	/** Munten als munt-items (goud/zilver/brons), rechts- of links
	 * uitgelijnd; geeft de getekende breedte terug. */
	protected int munten(GuiGraphicsExtractor g, int x, int y, long brons, boolean rechts, boolean schaduw) {
		// Splits a bronze total into gold (10000 bronze each), silver (100 each) and bronze, so
		// 123456 becomes 12 gold, 34 silver and 56 bronze.
		long goud = brons / 10000;
		long zilver = (brons / 100) % 100;
		long b = brons % 100;
		// [item, cijfer, kleur] — alleen de munten die er zijn.
		List<Object[]> delen = new ArrayList<>();
		if (goud > 0) delen.add(new Object[] { new ItemStack(EcoSpul.MUNT_GOUD.get()), String.valueOf(goud), 0xFFFFD84A });
		// Silver is also shown when it is zero but gold is not, so 10005 reads as 1 gold, 0
		// silver, 5 bronze; bronze is always shown, so zero still draws one coin.
		if (goud > 0 || zilver > 0) delen.add(new Object[] { new ItemStack(EcoSpul.MUNT_ZILVER.get()), String.valueOf(zilver), 0xFFE8E8F4 });
		delen.add(new Object[] { new ItemStack(EcoSpul.MUNT_BRONS.get()), String.valueOf(b), 0xFFF0A868 });
		int breed = 0;
		// Each part takes 11 pixels for the coin, then the digits, then a gap of 4; summing first
		// lets right alignment start at x minus the whole width.
		for (Object[] d : delen) breed += 11 + font.width((String) d[1]) + 4;
		int cx = rechts ? x - breed : x;
		for (Object[] d : delen) {
			// munt-item op 10/16 van de normale grootte
			g.pose().pushMatrix();
			g.pose().translate(cx, y - 1);
			// A 16-pixel item scaled by 0.625 is 10 pixels wide, which fits the 11-pixel step
			// below.
			g.pose().scale(0.625f, 0.625f);
			g.item((ItemStack) d[0], 0, 0);
			g.pose().popMatrix();
			cx += 11;
			g.text(font, (String) d[1], cx, y, schaduw ? (int) d[2] : TEKST, schaduw);
			cx += font.width((String) d[1]) + 4;
		}
		return breed;
	}

	// --- zoekveld ---

	/** Huidige zoektekst in kleine letters; rijen filteren met {@link #past}. */
	protected String zoekTekst = "";

	/** Het zoekveld, zodra het gemaakt is. */
	@Nullable
	protected EditBox zoekVeld;

	/** Maakt het zoekveld; `klaar` draait bij elke wijziging. */
	protected EditBox zoekveld(int x, int y, int bw, Runnable klaar) {
		EditBox e = new EditBox(font, x, y, bw, 12, Component.translatable("vadsrijk.menu.zoek"));
		e.setHint(Component.translatable("vadsrijk.menu.zoek").withStyle(ChatFormatting.GRAY));
		e.setMaxLength(40);
		// The value is set before the responder is attached, so restoring the old text after a
		// re-init does not run klaar.
		e.setValue(zoekTekst);
		e.setResponder(t -> {
			// Stored in lower case with the root locale and trimmed; past() lowers the row text
			// the same way, so the search ignores case.
			zoekTekst = t.toLowerCase(java.util.Locale.ROOT).trim();
			klaar.run();
		});
		return zoekVeld = addRenderableWidget(e);
	}

	/** Houdt een rij als er niets gezocht wordt, of als de zoektekst erin voorkomt. */
	protected boolean past(String tekst) {
		return zoekTekst.isEmpty() || tekst.toLowerCase(java.util.Locale.ROOT).contains(zoekTekst);
	}

	/** De vetgedrukte kop boven een kolom of paneel. */
	protected void kop(GuiGraphicsExtractor g, Component c, int x, int y) {
		g.text(font, c.copy().withStyle(ChatFormatting.BOLD), x, y, TEKST, false);
	}

	// --- invoer: het zoekveld wint van de sneltoetsen en de klik ---

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Menu shortcuts are skipped while typing in the search field, so letters go into the
		// field.
		if (heeftTabs() && !VadsrijkMenu.typt(this)
				&& VadsrijkMenu.toetsInMenu(this, event, collectieTab())) return true;
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
		// Eerst de widgets (zoekveld), dan de menu-tabs, dan de eigen knoppen.
		if (super.mouseClicked(event, doubleClick)) return true;
		// Tab clicks need titelBreed, which is only set while the menu frame is drawn.
		if (event.button() == 0 && heeftTabs()
				&& VadsrijkMenu.klik(font, event.x(), event.y(), left, top, w, titelBreed, collectieTab())) return true;
		// Een klik buiten de klip van een knop raakt die knop niet.
		if (event.button() == 0) {
			// Buttons are tested in drawing order, and only the first hit runs.
			for (Knop k : List.copyOf(knoppen)) {
				if (k.raak((int) event.x(), (int) event.y())) {
					geluid(SoundEvents.UI_BUTTON_CLICK, 1.2F);
					k.actie.run();
					return true;
				}
			}
		}
		return false;
	}
}
