// Stand-in for JEI's IDrawable: something JEI draws (here, only held).
package mezz.jei.api.gui.drawable;

public interface IDrawable {}
