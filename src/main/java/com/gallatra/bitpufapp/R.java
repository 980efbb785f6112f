package com.gallatra.bitpufapp;

public final class R {
  public static final class anim {
    /**
     * 
            Slide in from bottom
         
     */
    public static final int image_pop_in=0x7f040000;
  }
  public static final class attr {
  }
  public static final class drawable {
    /**
     * 
            Gray background grid image
         
     */
    public static final int grid_background=0x7f020000;
    /**
     * 
            "Remove picture" icon on dark backgrounds
         
     */
    public static final int ic_action_discard_dark=0x7f020001;
    /**
     * 
            "Remove picture" icon on light backgrounds
         
     */
    public static final int ic_action_discard_light=0x7f020002;
    /**
     * 
            "Done" icon on dark backgrounds
         
     */
    public static final int ic_action_done_dark=0x7f020003;
    /**
     * 
            "Done" icon on light backgrounds
         
     */
    public static final int ic_action_done_light=0x7f020004;
    /**
     * 
            Simple "next" icon
         
     */
    public static final int ic_action_next_item=0x7f020005;
    /**
     * 
            Simple "back" icon
         
     */
    public static final int ic_action_previous_item=0x7f020006;
    /**
     * 
            Simple "remove" icon
         
     */
    public static final int ic_action_remove=0x7f020007;
    /**
     * 
            Launcher icon
         
     */
    public static final int ic_launcher=0x7f020008;
    /**
     * 
            Default image in grid
         
     */
    public static final int icon=0x7f020009;
    /**
     * 
            Picture frame image
         
     */
    public static final int image_bg=0x7f02000a;
    /**
     * 
            Loading indicator
         
     */
    public static final int loading_icon=0x7f02000b;
    /**
     * 
            Screen background image
         
     */
    public static final int screen=0x7f02000c;
  }
  public static final class id {
    /**
     * 
            Item that allows the user to discard/delete the selected item
         
     */
    public static final int actionbar_discard=0x7f080000;
    /**
     * 
                    Item's text label displayed under the discard icon
                
     */
    public static final int actionbar_discard_textview=0x7f080001;
    /**
     * 
            Item that allows the user to choose to return the selected item, or all the
            selected items if there are more than one.
         
     */
    public static final int actionbar_done=0x7f080002;
    /**
     * 
                Item's text label displayed under the done icon
             
     */
    public static final int actionbar_done_textview=0x7f080003;
    /**
     * 
                GridView holds grid items
            
     */
    public static final int gridview=0x7f080004;
  }
  public static final class layout {
    /**
     * 
            ActionBar view for multiselector action bar showing "Discard" and "Done" icons
         
     */
    public static final int actionbar_custom_view_done_discard=0x7f030000;
    /**
     * 
            ActionBar item showing "Discard" icon
         
     */
    public static final int actionbar_discard_button=0x7f030001;
    /**
     * 
            ActionBar item showing "Done" icon
         
     */
    public static final int actionbar_done_button=0x7f030002;
    /**
     * 
                Grid layout for grid items
            
     */
    public static final int multiselectorgrid=0x7f030003;
  }
  public static final class string {
    /**
     * Database error code when could not initialize
     */
    public static final int error_database=0x7f060000;
    /**
     * Title for free version of the app
     */
    public static final int free_version_label=0x7f060001;
    /**
     * Activity title when displaying the multi-selection app
     */
    public static final int multi_app_name=0x7f060002;
    /**
     * Progress dialog initial text when requesting thumbnails
     */
    public static final int requesting_thumbnails=0x7f060003;
    public static final int activity_name=0x7f060004;
    public static final int app_name=0x7f060005;
    /**
     * Label for removing/discarding photo from grid
     */
    public static final int discard=0x7f060006;
    /**
     * Label for allowing user to return selected photo(s)
     */
    public static final int done=0x7f060007;
    /**
     * Activity title when displaying the launcher app
     */
    public static final int launcher_name=0x7f060008;
  }
  public static final class style {
    /**
     * 
                Custom theme to override .holo theme in certain platforms (e.g. Ice Cream Sandwich)
                that permit overriding the theme
             
     */
    public static final int MyTheme=0x7f070000;
  }
  public static final class xml {
    public static final int config=0x7f050000;
  }
}
