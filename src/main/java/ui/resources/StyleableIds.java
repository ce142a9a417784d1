/*
 * Holds public static arrays of attribute resource ids, grouped by widget kind, and an int
 * pendingId that starts at zero. All fields are non-final, so any code can replace them.
 */
package ui.resources;

public abstract class StyleableIds {
    public static int pendingId;
    public static int[] commonAttrs = {16843173, 16843551, 16844359, 2130903084, 2130903210};
    public static int[] buttonAttrs = {2130903183, 2130903184, 2130903185, 2130903186, 2130903187, 2130903188, 2130903189};
    public static int[] textAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903181, 2130903190, 2130903191, 2130903192, 2130903355};
    public static int[] viewAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    /**
     * Its first id also appears in commonAttrs.
     */
    public static int[] labelAttrs = {16843173, 16844052};
    public static int[] iconAttrs = {2130903310};
}
