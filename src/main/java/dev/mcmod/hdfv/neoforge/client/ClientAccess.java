package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.neoforge.design.Blueprints;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * Client-only actions: opening screens and relaying results from the server.
 */
public final class ClientAccess {

	private ClientAccess() {}

	/** Open the editor on whatever the player carries, or an empty one. Main hand wins. */
	public static void openDesignScreen(Player player) {
		// values() lists the main hand first, so it wins. A hand without a blueprint is skipped.
		for (var hand : InteractionHand.values()) {
			var json = Blueprints.json(player.getItemInHand(hand));
			if (json == null) {
				continue;
			}
			var target = hand == InteractionHand.MAIN_HAND ? Blueprints.Target.MAIN_HAND : Blueprints.Target.OFF_HAND;
			PartDesign design;
			try {
				// An unreadable main-hand blueprint ends the search. The off hand is not tried.
				design = Designs.read(json);
			} catch (RuntimeException e) {
				// An unreadable blueprint opens an empty editor with a note saying so.
				Minecraft.getInstance().setScreen(new DesignScreen(null, Blueprints.Target.NEW,
						Component.translatable("hdfv.blueprint.unreadable")));
				return;
			}
			Minecraft.getInstance().setScreen(new DesignScreen(design, target, null));
			return;
		}
		Minecraft.getInstance().setScreen(new DesignScreen(null, Blueprints.Target.NEW, null));
	}

	public static void openHandbook(String entryOrEmpty) {
		Minecraft.getInstance().setScreen(new HandbookScreen(entryOrEmpty));
	}

	/** Replace the handbook entries marked done. */
	public static void handbookProgress(List<String> done) {
		// The whole set is replaced, so an entry missing from the list is no longer done.
		HandbookScreen.DONE.clear();
		HandbookScreen.DONE.addAll(done);
	}

	/** Hand a save result to the open editor, or show it above the hotbar otherwise. */
	public static void saved(Blueprints.Result result) {
		Minecraft mc = Minecraft.getInstance();
		// Without an open editor the result goes to the action bar. With no player it is dropped.
		if (mc.screen instanceof DesignScreen screen) {
			screen.saved(result);
		} else if (mc.player != null) {
			mc.player.displayClientMessage(Blueprints.message(result), true);
		}
	}
}
