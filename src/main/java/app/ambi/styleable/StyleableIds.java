/*
 * Holds fixed int arrays, one public static final field per named group, with no methods or setup
 * to call; other code reads the fields directly. Several values appear in more than one array, and
 * every array lists its values in ascending order.
 */
package app.ambi.styleable;

/**
 * Abstract, so it cannot be instantiated; only its static fields are used.
 */
public abstract class StyleableIds {
    /**
     * Because every array is ascending, inserting a value shifts the position of each later value
     * by one, so indexes taken from an array change with it.
     */
    public static final int[] attrsMain = new int[]{2130903100, 2130903101, 2130903102, 2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903163, 2130903166, 2130903191, 2130903192, 2130903216, 2130903305, 2130903306, 2130903308, 2130903309, 2130903311, 2130903323, 2130903331, 2130903365, 2130903377, 2130903433, 2130903448, 2130903449, 2130903519, 2130903522, 2130903561, 2130903570};
    /**
     * Single-value array; attrsSwitch also starts with this same value.
     */
    public static final int[] attrsAlpha = new int[]{16842931};
    public static final int[] attrsBlur = new int[]{16843071};
    /**
     * Every value except 2130903140 also appears in attrsMain.
     */
    public static final int[] attrsColor = new int[]{2130903100, 2130903101, 2130903140, 2130903305, 2130903522, 2130903570};
    public static final int[] attrsDevice = new int[]{16843033, 2130903513, 2130903559, 2130903560};
    public static final int[] attrsLayout = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Ends with the same four values as attrsRecycler: 2130903238, 2130903247, 2130903535 and
     * 2130903546.
     */
    public static final int[] attrsPreference = new int[]{16842804, 2130903095, 2130903096, 2130903097, 2130903098, 2130903099, 2130903199, 2130903200, 2130903201, 2130903202, 2130903204, 2130903205, 2130903206, 2130903207, 2130903232, 2130903238, 2130903247, 2130903336, 2130903349, 2130903535, 2130903546};
    public static final int[] attrsPadding = new int[]{2130903085};
    /**
     * The value 2130903192 is shared with attrsMain.
     */
    public static final int[] attrsSeekBar = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130903192, 2130903194, 2130903371, 2130903495};
    public static final int[] attrsSwitch = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] attrsText = new int[]{16843436, 16843437};
    public static final int[] attrsTheme = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Contains five of the six values of attrsTheme; 16843232 is the one it lacks.
     */
    public static final int[] attrsView = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903072, 2130903087, 2130903157, 2130903313, 2130903314, 2130903382, 2130903494, 2130903575};
    public static final int[] attrsWindow = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903446, 2130903517};
    public static final int[] attrsSpinner = new int[]{16843126, 16843465, 2130903394};
    public static final int[] attrsSlider = new int[]{2130903398, 2130903401};
    public static final int[] attrsToolbar = new int[]{16842970, 16843039, 16843296, 16843364, 2130903139, 2130903156, 2130903170, 2130903251, 2130903315, 2130903337, 2130903450, 2130903451, 2130903473, 2130903474, 2130903518, 2130903523, 2130903585};
    public static final int[] attrsCardView = new int[]{16843044, 16843045, 16843074, 2130903497, 2130903512, 2130903527, 2130903528, 2130903532, 2130903549, 2130903550, 2130903551, 2130903576, 2130903577, 2130903578};
    public static final int[] attrsRecycler = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903238, 2130903247, 2130903535, 2130903546};
    /**
     * Holds ten values that also appear in attrsMain: 2130903158 to 2130903163, 2130903365,
     * 2130903433, 2130903519 and 2130903561.
     */
    public static final int[] attrsTabs = new int[]{16842927, 16843072, 2130903125, 2130903142, 2130903143, 2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903163, 2130903365, 2130903366, 2130903368, 2130903372, 2130903375, 2130903376, 2130903433, 2130903519, 2130903520, 2130903521, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569};
    public static final int[] attrsImage = new int[]{16842964, 2130903103, 2130903104};
    /**
     * The value 16842960 here also appears in attrsTheme and attrsView.
     */
    public static final int[] attrsScroll = new int[]{16842960, 16842994, 16842995};
}
