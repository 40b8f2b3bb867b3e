// Stand-in for JEI's IRecipeSlotsView: the laid-out slots handed back when a recipe is drawn.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {}
