package com.jalritro.androidrss;

public final class R {
    public static final class anim {
        public static final int slide_in_right=0x7f040000;
        public static final int slide_out_left=0x7f040001;
    }
    public static final class array {
        public static final int itemsPerPageList=0x7f060001;
        public static final int maxNewsItemList=0x7f060002;
        public static final int threadCountList=0x7f060000;
    }
    public static final class attr {
        public static final int collapsible=0x7f010000;
        public static final int handle_trackball_press=0x7f010004;
        public static final int indent_width=0x7f010003;
        public static final int indicator_background=0x7f010006;
        public static final int indicator_gravity=0x7f010005;
        public static final int row_background=0x7f010007;
        public static final int src_collapsed=0x7f010002;
        public static final int src_expanded=0x7f010001;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int checkbox=0x7f020001;
        public static final int checkbox_background=0x7f020002;
        public static final int checkbox_label_background=0x7f020003;
        public static final int checkbox_off_background_focus_yellow=0x7f020004;
        public static final int checkbox_on_background_focus_yellow=0x7f020005;
        public static final int collapsed=0x7f020006;
        public static final int divider=0x7f020007;
        public static final int error=0x7f020008;
        public static final int expanded=0x7f020009;
        public static final int expander_group=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int launcher=0x7f02000c;
        public static final int list_selector_background=0x7f02000d;
        public static final int list_selector_background_transition=0x7f02000e;
        public static final int newicon=0x7f02000f;
        public static final int pictures=0x7f020010;
        public static final int refresh=0x7f020011;
        public static final int rss=0x7f020012;
        public static final int stop=0x7f020013;
        public static final int updating=0x7f020014;
    }
    public static final class id {
        public static final int addBaiduSearch=0x7f070010;
        public static final int bottom=0x7f070001;
        public static final int btAdd=0x7f07002c;
        public static final int btAddOK=0x7f07000f;
        public static final int btDownload=0x7f070029;
        public static final int btEditExit=0x7f070020;
        public static final int btEditOK=0x7f07001f;
        public static final int btNext=0x7f07003a;
        public static final int btOK=0x7f070015;
        public static final int btPause=0x7f07003b;
        public static final int btPictures=0x7f070032;
        public static final int btRefresh=0x7f07002b;
        public static final int btSearch=0x7f070016;
        public static final int btShare=0x7f070033;
        public static final int btSpeak=0x7f07002a;
        public static final int btStop=0x7f07003c;
        public static final int center=0x7f070008;
        public static final int center_horizontal=0x7f070006;
        public static final int center_vertical=0x7f070004;
        public static final int channelExpandableListView=0x7f070013;
        public static final int channelNameLabel=0x7f07001a;
        public static final int channel_add_dialog=0x7f07000c;
        public static final int channel_edit_dialog=0x7f070019;
        public static final int channel_list_checkbox=0x7f070012;
        public static final int channel_list_item_description=0x7f070011;
        public static final int clip_horizontal=0x7f07000b;
        public static final int clip_vertical=0x7f07000a;
        public static final int collapse_all_menu_item=0x7f070041;
        public static final int collapsible_menu_item=0x7f070042;
        public static final int descTitle=0x7f070031;
        public static final int down_tv=0x7f070024;
        public static final int downloadContent=0x7f07001e;
        public static final int editChannelName=0x7f07001b;
        public static final int editMaxNum=0x7f07001d;
        public static final int expand_all_menu_item=0x7f070040;
        public static final int fancy_menu_item=0x7f07003f;
        public static final int feedpubdate=0x7f070022;
        public static final int feedtitle=0x7f070021;
        public static final int fill=0x7f070009;
        public static final int fill_horizontal=0x7f070007;
        public static final int fill_vertical=0x7f070005;
        public static final int gallery=0x7f070027;
        public static final int imageUpdating=0x7f070018;
        public static final int itemlist=0x7f070023;
        public static final int left=0x7f070002;
        public static final int maxNumLabel=0x7f07001c;
        public static final int newsListTitle=0x7f07002e;
        public static final int newslistview=0x7f07002f;
        public static final int pb=0x7f070025;
        public static final int relativeLayout1=0x7f07000d;
        public static final int relativeLayout2=0x7f070014;
        public static final int right=0x7f070003;
        public static final int rssfeedsview=0x7f07002d;
        public static final int searchResultList=0x7f070017;
        public static final int searchText=0x7f07000e;
        public static final int simple_menu_item=0x7f07003e;
        public static final int switcher=0x7f070026;
        public static final int textView1=0x7f070028;
        public static final int titlebar=0x7f070030;
        public static final int top=0x7f070000;
        public static final int treeview_list_item_frame=0x7f070038;
        public static final int treeview_list_item_image=0x7f070037;
        public static final int treeview_list_item_image_layout=0x7f070036;
        public static final int tvShakeDesciption=0x7f07003d;
        public static final int utterance_control_dialog=0x7f070039;
        public static final int web_view_progress_bar=0x7f070034;
        public static final int webview=0x7f070035;
    }
    public static final class layout {
        public static final int add_baidu_search=0x7f030000;
        public static final int channel_list_item=0x7f030001;
        public static final int channel_tree_view=0x7f030002;
        public static final int channeladd=0x7f030003;
        public static final int channeledit=0x7f030004;
        public static final int main=0x7f030005;
        public static final int notification=0x7f030006;
        public static final int rss_image_switcher=0x7f030007;
        public static final int rssfeedsui=0x7f030008;
        public static final int rssnewslist=0x7f030009;
        public static final int showdescription=0x7f03000a;
        public static final int tree_list_item_wrapper=0x7f03000b;
        public static final int utterancecontrol=0x7f03000c;
    }
    public static final class menu {
        public static final int channeltreeviewmenu=0x7f0a0000;
    }
    public static final class string {
        public static final int about=0x7f080071;
        public static final int add=0x7f08005e;
        public static final int add_channel_succ=0x7f08005d;
        public static final int app_name=0x7f080001;
        public static final int app_version=0x7f080073;
        public static final int baidu_search=0x7f080060;
        public static final int bookmark_channel_title=0x7f08001e;
        public static final int bookmark_this_page=0x7f08003e;
        public static final int by_category=0x7f08005f;
        public static final int channel=0x7f080010;
        public static final int channel_download_item_content=0x7f080018;
        public static final int channel_edit=0x7f080015;
        public static final int channel_maxnum_label=0x7f080017;
        public static final int channel_name_label=0x7f080016;
        public static final int channel_not_download_item_content=0x7f080019;
        public static final int click_open_abstract=0x7f08002d;
        public static final int click_open_mobilepage=0x7f08002c;
        public static final int click_to_open_content=0x7f080064;
        public static final int collapse_all_condesed=0x7f080053;
        public static final int collapse_all_menu=0x7f080052;
        public static final int collapsible_condensed_disable=0x7f080051;
        public static final int collapsible_condensed_enable=0x7f08004f;
        public static final int collapsible_menu_disable=0x7f080050;
        public static final int collapsible_menu_enable=0x7f08004e;
        public static final int delete=0x7f080012;
        public static final int delete_menu=0x7f080056;
        public static final int delete_menu_condensed=0x7f080057;
        public static final int dialog_items_per_page=0x7f08006d;
        public static final int dialog_max_news_item=0x7f080070;
        public static final int dialog_title_thread_count=0x7f08006a;
        public static final int disable_shake=0x7f080031;
        public static final int disable_tts=0x7f080008;
        public static final int download=0x7f080011;
        public static final int download_all_channels=0x7f080005;
        public static final int download_thread_count=0x7f080068;
        public static final int downloaded_label=0x7f080004;
        public static final int downloading_item_label=0x7f080003;
        public static final int downloading_label=0x7f080002;
        public static final int downloading_warning=0x7f080009;
        public static final int edit=0x7f080013;
        public static final int enable_shake=0x7f080032;
        public static final int enable_tts=0x7f080007;
        public static final int exit=0x7f08002a;
        public static final int expand_all_condensed=0x7f08004d;
        public static final int expand_all_menu=0x7f08004c;
        public static final int expand_menu=0x7f080054;
        public static final int expand_menu_condensed=0x7f080055;
        public static final int fancy_menu_condensed=0x7f08004b;
        public static final int fancy_menu_name=0x7f08004a;
        public static final int first_channel_warning=0x7f080034;
        public static final int first_item_warning=0x7f08003c;
        public static final int get_rss_service=0x7f080021;
        public static final int hello=0x7f080000;
        public static final int help_add_baidu_search=0x7f080062;
        public static final int init_tts_succ=0x7f080045;
        public static final int initial_page=0x7f080036;
        public static final int item_utt_complete=0x7f080026;
        public static final int items_per_page=0x7f08006b;
        public static final int last_channel_warning=0x7f080035;
        public static final int last_item_warning=0x7f08003d;
        public static final int loading=0x7f08001b;
        public static final int mark_all_read=0x7f08002e;
        public static final int max_news_item=0x7f08006e;
        public static final int missing_lang_data=0x7f080044;
        public static final int missing_voice_data=0x7f080042;
        public static final int mobile_page=0x7f080037;
        public static final int more_info=0x7f080039;
        public static final int msg_process_recommend_add=0x7f080058;
        public static final int msg_process_recommend_no=0x7f08005a;
        public static final int msg_process_recommend_remove=0x7f080059;
        public static final int news_bookmarked=0x7f08003f;
        public static final int next_item=0x7f080020;
        public static final int no_item_to_read=0x7f080025;
        public static final int no_unread_channel=0x7f08000f;
        public static final int ok=0x7f080014;
        public static final int pause=0x7f080028;
        public static final int read_all_items=0x7f080023;
        public static final int read_news_service=0x7f080027;
        public static final int refresh=0x7f080022;
        public static final int refresh_channel_on_open=0x7f080066;
        public static final int restore_opml=0x7f08000b;
        public static final int restore_succ_info=0x7f08000e;
        public static final int search=0x7f08005b;
        public static final int search_channel_service=0x7f08001a;
        public static final int select_channel=0x7f08000a;
        public static final int sending_mail=0x7f080077;
        public static final int set_preferences=0x7f080063;
        public static final int settings=0x7f08001c;
        public static final int shake_description=0x7f080033;
        public static final int share=0x7f080075;
        public static final int shareFrom=0x7f08003a;
        public static final int show_all=0x7f080030;
        public static final int show_all_channel=0x7f08000d;
        public static final int show_bookmarks=0x7f08001f;
        public static final int show_pagedown=0x7f08003b;
        public static final int show_unread_channel=0x7f08000c;
        public static final int show_unread_only=0x7f08002f;
        public static final int simple_menu_condensed=0x7f080049;
        public static final int simple_menu_name=0x7f080048;
        public static final int softwareDesc=0x7f080072;
        public static final int stop=0x7f080029;
        public static final int stop_download=0x7f080006;
        public static final int suggestion=0x7f080074;
        public static final int suggestion_mail_subject=0x7f080076;
        public static final int summary_click_to_open_content=0x7f080065;
        public static final int summary_download_thread_count=0x7f080069;
        public static final int summary_items_per_page=0x7f08006c;
        public static final int summary_max_news_item=0x7f08006f;
        public static final int summary_refresh_channel_on_open=0x7f080067;
        public static final int switched_to_begin=0x7f080040;
        public static final int switched_to_end=0x7f080041;
        public static final int tts_not_enable_warning=0x7f080024;
        public static final int tts_only_chinese=0x7f080047;
        public static final int tts_only_english=0x7f080046;
        public static final int utcontrol=0x7f08002b;
        public static final int view_image=0x7f080038;
        public static final int voice_data_fail=0x7f080043;
        public static final int warning_channel_exist=0x7f08005c;
        public static final int warning_no_network=0x7f08001d;
        public static final int warning_no_value=0x7f080061;
    }
    public static final class style {
        public static final int treeViewListStyle=0x7f090000;
    }
    public static final class styleable {
        public static final int[] TreeViewList=new int[]{
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int TreeViewList_collapsible=0;
        public static final int TreeViewList_handle_trackball_press=4;
        public static final int TreeViewList_indent_width=3;
        public static final int TreeViewList_indicator_background=6;
        public static final int TreeViewList_indicator_gravity=5;
        public static final int TreeViewList_row_background=7;
        public static final int TreeViewList_src_collapsed=2;
        public static final int TreeViewList_src_expanded=1;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}
