/*
 * Holds int constants in a final class with a private constructor. Eleven are initialized inline,
 * so they are compile-time constants that javac copies into any class that reads them. Four are
 * blank finals set in the static block, so readers fetch them from this class at run time, which
 * first triggers its initialization.
 */
package design.resources;

public final class DesignAnimationIds {
    public static final int design_appbar_state_list_animator = 2130837504;
    public static final int design_fab_hide_motion_spec;
    public static final int design_fab_show_motion_spec;
    public static final int mtrl_btn_state_list_anim = 2130837513;
    public static final int mtrl_btn_unelevated_state_list_anim = 2130837514;
    public static final int mtrl_card_state_list_anim = 2130837515;
    public static final int mtrl_chip_state_list_anim = 2130837516;
    public static final int mtrl_extended_fab_change_size_motion_spec = 2130837517;
    public static final int mtrl_extended_fab_hide_motion_spec = 2130837518;
    public static final int mtrl_extended_fab_show_motion_spec = 2130837519;
    public static final int mtrl_extended_fab_state_list_animator = 2130837520;
    public static final int mtrl_fab_hide_motion_spec = 2130837521;
    public static final int mtrl_fab_show_motion_spec = 2130837522;
    public static final int mtrl_fab_transformation_sheet_collapse_spec;
    public static final int mtrl_fab_transformation_sheet_expand_spec;

    static {
        design_fab_hide_motion_spec = 2130837505;
        design_fab_show_motion_spec = 2130837506;
        mtrl_fab_transformation_sheet_collapse_spec = 2130837523;
        mtrl_fab_transformation_sheet_expand_spec = 2130837524;
    }

    private DesignAnimationIds() {

    }

}
