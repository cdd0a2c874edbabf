/*
 * Registers the "patch" subcommand under the vadsrijk command root and routes each call to a
 * patch, a group, a stamp or a restore. Without an argument it lists the known patch names; each
 * patch and group name gets its own literal branch with an optional --echt child that turns a dry
 * run into real placement. Names that WereldStempel recognises as stamps go to a phased job that
 * reports through a callback, while ordinary patches are applied in one call and reported per box.
 * Each handler returns 0 on failure and at least 1 on success, and groep relies on that to count
 * failures.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/**
 * /guhs vadsrijk patch: je geeft een naam, de patch met die naam wordt geladen.
 * Zonder --echt is het een proefrun; met --echt wordt er geplaatst en kan het
 * met herstel weer teruggezet worden.
 */
final class PatchCommando {

	private PatchCommando() {
	}

	static void register(RegisterCommandsEvent event) {
		// The permission check sits on the "patch" literal itself, so every branch below it needs
		// gamemaster level.
		LiteralArgumentBuilder<CommandSourceStack> t = Commands.literal("patch").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
		t.executes(c -> {
			c.getSource().sendSuccess(() -> Component.literal("Patches: " + String.join(", ", WereldPatch.NAMEN) + ". /guhs vadsrijk patch <naam> = proefrun, --echt = plaatsen, herstel <bestand> = terugzetten."), false);
			// Listing the names succeeds with the number of known patches as its result.
			return WereldPatch.NAMEN.size();
		});
		t.then(Commands.literal("herstel")
				.then(Commands.argument("bestand", StringArgumentType.string())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(WereldPatch.backups(c.getSource().getServer()), b))
						.executes(c -> herstel(c, StringArgumentType.getString(c, "bestand")))));
		// een literal-tak per naam: tab vult ze aan en alleen bekende namen lopen door
		for (String naam : WereldPatch.NAMEN) {
			// The lambda captures the loop variable naam, so each literal branch applies its own
			// patch and not the last one in the list.
			t.then(Commands.literal(naam)
					.executes(c -> patch(c, naam, false))
					.then(Commands.literal("--echt").executes(c -> patch(c, naam, true))));
		}
		// groepen: meerdere patches achter elkaar onder een naam
		for (java.util.Map.Entry<String, java.util.List<String>> g : WereldPatch.GROEPEN.entrySet()) {
			t.then(Commands.literal(g.getKey())
					.executes(c -> groep(c, g.getKey(), g.getValue(), false))
					.then(Commands.literal("--echt").executes(c -> groep(c, g.getKey(), g.getValue(), true))));
		}
		event.getDispatcher().register(VadsrijkCommando.wortel(t));
	}

	private static int patch(CommandContext<CommandSourceStack> c, String naam, boolean echt) {
		CommandSourceStack src = c.getSource();
		// Stamp names are checked before WereldPatch.laad, so a name that is both a stamp and a
		// patch is always treated as a stamp.
		if (WereldStempel.isStempel(naam)) return stempel(src, naam, echt);
		java.util.Optional<WereldPatch.Patch> op = WereldPatch.laad(naam);
		if (op.isEmpty()) {
			// de precieze reden staat in de log
			src.sendFailure(Component.literal("Patch " + naam + " is niet te laden (zie de log)."));
			return 0;
		}
		WereldPatch.Patch p = op.get();
		// getLevel returns null when the patch's dimension is not present on this server, which is
		// caught below before anything is touched.
		ServerLevel level = src.getServer().getLevel(p.dim());
		if (level == null) {
			src.sendFailure(Component.literal("Dimensie " + p.dim().identifier() + " bestaat niet."));
			return 0;
		}
		// With echt false, toepassen only counts, and the same counts are printed below with "zou
		// plaatsen" instead of "geplaatst".
		WereldPatch.Uitslag u = WereldPatch.toepassen(level, p, echt);
		if (u.fout() != null) {
			src.sendFailure(Component.literal("Patch " + naam + " niet uitgevoerd: " + u.fout()));
			return 0;
		}
		src.sendSuccess(() -> Component.literal((echt ? "Patch " : "Proefrun patch ") + naam + " (" + p.beschrijving() + "), " + p.dim().identifier() + ": " + p.dozen().size() + " dozen, " + p.cellen() + " cellen"), false);
		for (WereldPatch.Telling tl : u.tellingen()) {
			WereldPatch.Doos d = tl.doos();
			String blok = BuiltInRegistries.BLOCK.getKey(d.blok().getBlock()).toString();
			src.sendSuccess(() -> Component.literal("  " + d.naam() + " " + d.min().toShortString() + " .. " + d.max().toShortString() + " " + blok + ": " + (echt ? "geplaatst " : "zou plaatsen ") + tl.plaatsen() + ", al goed " + tl.alGoed() + ", bezet (blijft) " + tl.bezet()), false);
		}
		// In a real run a null backup means nothing was placed, so no restore hint is given.
		String slot = echt
				? (u.backup() == null
						? "Niets veranderd (alles stond al goed of was bezet)."
						: u.plaatsen() + " blokken geplaatst. Ongedaan maken: /guhs vadsrijk patch herstel " + u.backup())
				: "Totaal: zou " + u.plaatsen() + " blokken plaatsen (al goed " + u.alGoed() + ", bezet " + u.bezet() + "). Echt doen: /guhs vadsrijk patch " + naam + " --echt";
		// Only the closing line of a real run is broadcast to other operators (second argument
		// true); dry runs stay private.
		src.sendSuccess(() -> Component.literal(slot), echt);
		// A successful run that placed nothing still returns 1, so groep does not count it as
		// failed; for example, all blocks already correct gives u.plaatsen() 0 and a result of 1.
		return Math.max(1, u.plaatsen());
	}

	/** Een groep: elke patch achter elkaar, aan het eind samengevat. */
	private static int groep(CommandContext<CommandSourceStack> c, String groep, java.util.List<String> namen, boolean echt) {
		int totaal = 0;
		int fout = 0;
		for (String naam : namen) {
			// Each member prints its own lines; a result of 0 counts as a failure, anything else
			// adds to the total, so results 5, 0 and 1 give totaal 6 and fout 1.
			int n = patch(c, naam, echt);
			if (n == 0) fout++;
			else totaal += n;
		}
		// Copied into effectively final locals so the message lambda below can capture them.
		int t = totaal;
		int f = fout;
		c.getSource().sendSuccess(() -> Component.literal("Groep " + groep + ": " + namen.size() + " patches, " + (namen.size() - f) + " uitgevoerd, " + f + " niet (zie hierboven)." + (echt ? "" : " Echt doen: /guhs vadsrijk patch " + groep + " --echt")), echt);
		return Math.max(1, t);
	}

	private static int stempel(CommandSourceStack src, String naam, boolean echt) {
		java.util.Optional<WereldStempel.Stempel> op = WereldStempel.laad(naam);
		if (op.isEmpty()) {
			src.sendFailure(Component.literal("Stempel " + naam + " is niet te laden (zie de log)."));
			return 0;
		}
		// A stamp with this name that is still running is refused, so two jobs never run under the
		// same name at once.
		if (WereldStempel.bezig(naam)) {
			src.sendFailure(Component.literal("Stempel " + naam + " loopt al."));
			return 0;
		}
		WereldStempel.Stempel s = op.get();
		ServerLevel level = src.getServer().getLevel(s.dim());
		if (level == null) {
			src.sendFailure(Component.literal("Dimensie " + s.dim().identifier() + " bestaat niet."));
			return 0;
		}
		// gefaseerd: 4000 cellen per ronde
		src.sendSuccess(() -> Component.literal((echt ? "Stempel " : "Proefrun stempel ") + naam + " (" + s.beschrijving() + "), " + s.dim().identifier() + ": " + s.cellen() + " cellen, beleid " + s.beleid().name().toLowerCase(java.util.Locale.ROOT) + ". Bezig..."), false);
		// start only schedules the job, so the "Bezig..." line comes first and the callback
		// reports the outcome once the job has finished all its rounds.
		WereldStempel.start(new WereldStempel.Klus(level, s, echt, src, 4000), u -> {
			if (u.fout() != null) {
				src.sendFailure(Component.literal("Stempel " + naam + " niet (helemaal) uitgevoerd: " + u.fout()));
				return;
			}
			// The part about chunks that are not yet generated is only added when that count is
			// above zero.
			String niet = u.nietGegenereerd() == 0 ? "" : ", nog niet gegenereerd " + u.nietGegenereerd() + " (" + u.chunksNietGegenereerd() + " chunks: die krijgen het vanzelf uit de nieuwe tegels)";
			String tel = (echt ? "geplaatst " : "zou plaatsen ") + u.plaatsen() + ", al goed " + u.alGoed() + ", bezet (blijft) " + u.bezet() + niet;
			String slot = echt
					? (u.backup() == null
							? "Niets veranderd (" + tel + ")."
							: "Stempel " + naam + " klaar: " + tel + ". Ongedaan maken: /guhs vadsrijk patch herstel " + u.backup())
					: "Proefrun stempel " + naam + ": " + tel + ". Echt doen: /guhs vadsrijk patch " + naam + " --echt";
			src.sendSuccess(() -> Component.literal(slot), echt);
		});
		// The result is the stamp's cell count, because the placed count is only known later, in
		// the callback.
		return Math.max(1, s.cellen());
	}

	private static int herstel(CommandContext<CommandSourceStack> c, String bestand) {
		// kleine backup: in een keer; grote: in stappen (dezelfde klus-mechaniek als het stempelen)
		if (WereldStempel.backupGrootte(c.getSource().getServer(), bestand) > 4000) {
			String fout = WereldStempel.herstelInStappen(c.getSource().getServer(), bestand, c.getSource());
			if (fout != null) {
				c.getSource().sendFailure(Component.literal("Herstel niet gelukt: " + fout));
				return 0;
			}
			c.getSource().sendSuccess(() -> Component.literal("Herstel uit " + bestand + " loopt (in stappen)..."), false);
			return 1;
		}
		WereldPatch.Herstel h = WereldPatch.herstel(c.getSource().getServer(), bestand);
		if (h.fout() != null) {
			c.getSource().sendFailure(Component.literal("Herstel niet gelukt: " + h.fout()));
			return 0;
		}
		// Skipped blocks are those that no longer match what the patch placed, so they are left
		// alone rather than overwritten.
		c.getSource().sendSuccess(() -> Component.literal("Hersteld uit " + bestand + ": " + h.teruggezet() + " blokken teruggezet, " + h.overgeslagen() + " overgeslagen (stonden niet meer zoals de patch ze zette)."), true);
		return Math.max(1, h.teruggezet());
	}
}
