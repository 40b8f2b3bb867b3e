// Stand-in for Minecraft's ClickType: the kinds of click a player makes in a menu.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP, QUICK_MOVE, THROW }
