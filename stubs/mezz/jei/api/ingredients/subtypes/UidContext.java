// Stand-in for JEI's UidContext: where a subtype is asked for.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {}
