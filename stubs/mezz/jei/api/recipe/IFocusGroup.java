// Stand-in for JEI's IFocusGroup: the foci a recipe is being looked up by.
package mezz.jei.api.recipe;

public interface IFocusGroup {}
