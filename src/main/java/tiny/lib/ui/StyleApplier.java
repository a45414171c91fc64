/*
 * Gathers resource ids from the generated R class under fixed names, split into two nested holder
 * classes: theme attribute ids in Attrs and layout ids in Layouts. Each constant is assigned
 * straight from the matching R field, so it holds the same id. Neither the outer class nor its
 * holders can be instantiated.
 */
package tiny.lib.ui;

/**
 * Resources the library's widgets are styled with.
 */
public final class StyleApplier {

    /**
     * The private constructor leaves no way to create an instance, so the class serves only as a
     * namespace for the nested holders.
     */
    private StyleApplier() {
    }

    /**
     * Theme attributes used as default styles (defStyleAttr) of ExActionBar's parts.
     */
    public static final class Attrs {
        public static final int actionBarStyle = R.attr.actionBarStyle;
        public static final int actionBarContainerStyle = R.attr.actionBarContainerStyle;
        public static final int actionBarRulerStyle = R.attr.actionBarRulerStyle;
        public static final int actionBarTitleBarIconContainerStyle = R.attr.actionBarTitleBarIconContainerStyle;
        public static final int actionBarBackButtonStyle = R.attr.actionBarBackButtonStyle;
        public static final int actionBarTitleBarStyle = R.attr.actionBarTitleBarStyle;
        public static final int actionBarTitleBarIconStyle = R.attr.actionBarTitleBarIconStyle;
        public static final int actionBarIconTextStyle = R.attr.actionBarIconTextStyle;
        public static final int actionBarTitleBarTextStyle = R.attr.actionBarTitleBarTextStyle;
        public static final int actionBarTitleBarSubTextStyle = R.attr.actionBarTitleBarSubTextStyle;
        public static final int actionBarTitleBarSpinnerStyle = R.attr.actionBarTitleBarSpinnerStyle;
        public static final int actionBarTabBarStyle = R.attr.actionBarTabBarStyle;
        public static final int actionBarButtonBarStyle = R.attr.actionBarButtonBarStyle;
        public static final int actionBarSeparatorStyle = R.attr.actionBarSeparatorStyle;
        public static final int actionBarProgressBarStyle = R.attr.actionBarProgressBarStyle;
        public static final int actionBarProgressItemStyle = R.attr.actionBarProgressItemStyle;
        public static final int actionBarTabButtonStyle = R.attr.actionBarTabButtonStyle;
        public static final int actionBarButtonStyle = R.attr.actionBarButtonStyle;

        /**
         * Attrs is only a holder of constants, so it cannot be instantiated either.
         */
        private Attrs() {
        }
    }

    /**
     * Layout resource ids, assigned from R.layout under the same names.
     */
    public static final class Layouts {
        /**
         * Its root is a textswitch.Switch.
         */
        public static final int action_bar_switch = R.layout.action_bar_switch;

        /**
         * Like Attrs, this holder has no instances.
         */
        private Layouts() {
        }
    }
}
