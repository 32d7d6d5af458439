/*
 * Holds the integer ids and static tables that describe the game's images. Each int constant is an
 * index into both imgNames and imgData, so imgNames[TREE1] gives "g_tree1_86x133" and
 * imgData[TREE1] gives {86, 133} for the same image. imgStateLength splits the 183 entries into
 * consecutive runs that follow the name prefixes. The two MAX constants are the largest width and
 * the largest height in imgData. Every member is static, and the private constructor means callers
 * read these tables directly instead of creating an object.
 */
package com.lannolor.deathrace;

public class Resources {
	/**
	 * Each id is a position shared by imgNames and imgData, and the values run from 0 (SPLASH) to
	 * 182 (STRZ), one per entry in the 183-entry arrays. Here they are declared from the highest
	 * value down, so declaration order is not index order. Adding an image means adding a name and
	 * a size row at the same position and giving it an id that matches that position.
	 */
	public static final int STRZ = 182;
	public static final int TOKENSMALL = 181;
	public static final int PILE = 180;
	public static final int ARROWS = 179;
	public static final int SETTINGSBAR = 178;
	public static final int INFINITY = 177;
	public static final int TOKENBIG = 176;
	public static final int BUSH4 = 175;
	public static final int ZASPA4 = 174;
	public static final int STONE2 = 173;
	public static final int ACTIVE = 172;
	public static final int MAPICONS = 171;
	public static final int GUNHITSMALL = 170;
	public static final int SNOWMAN = 169;
	public static final int FONTDE = 168;
	public static final int FONTES = 167;
	public static final int FONTIT = 166;
	public static final int MPHLAP = 165;
	public static final int TURBO = 164;
	public static final int STONE3 = 163;
	public static final int BUSH2 = 162;
	public static final int STONE1 = 161;
	public static final int TIRES = 160;
	public static final int TITLEBAR = 159;
	public static final int BUSH3 = 158;
	public static final int FONTFR = 157;
	public static final int GUNHITMEDIUM = 156;
	public static final int BARREL = 155;
	public static final int ZASPA5 = 154;
	public static final int SHOPICONBAR = 153;
	public static final int WORKSHOPBG = 152;
	public static final int CHEST1 = 151;
	/**
	 * The values here are swapped against their declaration order: SANDSTONE5 is 149 and CACTUS3
	 * is 150. They still match the arrays, where "g_sandstone5_62x32" is at 149 and
	 * "g_cactus3_43x45" is at 150.
	 */
	public static final int SANDSTONE5 = 149;
	public static final int CACTUS3 = 150;
	public static final int MAPSCORE = 148;
	public static final int CACTUS2 = 147;
	public static final int ZASPA3 = 146;
	public static final int MISSEDSHOTANIM = 145;
	public static final int SHOPNR = 144;
	public static final int SOFTKEYSENS = 143;
	public static final int CHECKPOINTARROW = 142;
	public static final int LIGHTS = 141;
	public static final int GUNSHOOTLASER = 140;
	public static final int GUNSHOOT1 = 139;
	public static final int SHOPCARMARK = 138;
	public static final int CACTUS1 = 137;
	public static final int CHEST2 = 136;
	public static final int DIGITS = 135;
	public static final int SANDSTONE3 = 134;
	public static final int GRASSRANDOM1 = 133;
	public static final int ROCK3 = 132;
	public static final int ZASPA1 = 131;
	public static final int SUMICONS = 130;
	public static final int CHOINKA1 = 129;
	public static final int FONT = 128;
	public static final int GUNHITBIG = 127;
	public static final int SHADE = 126;
	public static final int BUSH1 = 125;
	public static final int GUNSHOOTBIG = 124;
	public static final int SANDSTONE1 = 123;
	public static final int FINISHLINE = 122;
	public static final int PLOTEK = 121;
	public static final int IKONYMINI = 120;
	public static final int TIREANIM = 119;
	public static final int IKONY = 118;
	public static final int ZASPA2 = 117;
	public static final int AFRAME = 116;
	public static final int SMOKE1 = 115;
	public static final int GUNLASERHIT = 114;
	public static final int CHOINKA2 = 113;
	public static final int DRYGROUND2 = 112;
	/**
	 * DIGITSBIG (109) is declared before TREE1 (110), TREE2 (111) and TREE3 (108), so the values
	 * are not in order by line. Each value still points at its own name, for example TREE3 at 108
	 * is "g_tree3_102x119" and DIGITSBIG at 109 is "g_digitsbig_24x37".
	 */
	public static final int DIGITSBIG = 109;
	public static final int TREE1 = 110;
	public static final int TREE2 = 111;
	public static final int TREE3 = 108;
	public static final int POWERUP = 107;
	public static final int ROCK1 = 106;
	public static final int POWERUP3TH = 105;
	public static final int DRYGROUND1 = 104;
	public static final int SHOPBANNER = 103;
	public static final int TOUCH = 102;
	public static final int GUNINCINATORHIT = 101;
	public static final int SHOPICONSOFF = 100;
	public static final int SHOPICONSON = 99;
	public static final int STARTBOX = 98;
	public static final int DRYGROUND3 = 97;
	public static final int PICFX = 96;
	public static final int SPARKS3 = 95;
	public static final int SKIN1 = 94;
	public static final int SKIN2 = 93;
	public static final int SKIN3 = 92;
	public static final int GUN1PROMO = 91;
	public static final int GUN2PROMO = 90;
	public static final int GUN3PROMO = 89;
	public static final int GUN4PROMO = 88;
	public static final int GUN5PROMO = 87;
	public static final int WSPOPUP = 86;
	public static final int PITSTOP = 85;
	public static final int ACHIEVEMENTS2 = 84;
	public static final int SHADEBIG = 83;
	public static final int ACHIEVEMENTS1 = 82;
	public static final int SLOW = 81;
	public static final int BARRELEXPLOANIM = 80;
	public static final int MACHINEGUN = 79;
	/**
	 * The CAR ids count upward while the digit in the name counts down: CAR4 is 75 and CAR1 is 78,
	 * matching "g_car4_54x54" at 75 and "g_car1_54x54" at 78. The BUGGY and TAXI blocks below
	 * follow the same reversed pattern, with BUGGY1 at 72 and TAXI1 at 68.
	 */
	public static final int CAR4 = 75;
	public static final int CAR3 = 76;
	public static final int CAR2 = 77;
	public static final int CAR1 = 78;
	public static final int NAVIS = 74;
	public static final int CHESTCRASHANIM = 73;
	public static final int BUGGY1 = 72;
	public static final int BUGGY2 = 71;
	public static final int BUGGY3 = 70;
	public static final int BUGGY4 = 69;
	public static final int TAXI1 = 68;
	public static final int TAXI2 = 67;
	public static final int TAXI3 = 66;
	public static final int TAXI4 = 65;
	public static final int WEAPONTURBO = 64;
	public static final int EXLPO = 63;
	public static final int SHIELD = 62;
	public static final int WEAPON = 61;
	public static final int BONUS = 60;
	public static final int MAP = 59;
	public static final int IKONYSREDNIE = 58;
	public static final int TRASS1 = 57;
	public static final int TRASS2 = 56;
	public static final int TRASS3 = 55;
	public static final int TIME = 54;
	public static final int REG1ROAD2 = 53;
	public static final int REG1ROAD3 = 52;
	public static final int REG1ROAD5 = 51;
	public static final int REG1ROAD7 = 50;
	public static final int REG2ROAD2 = 49;
	public static final int REG2ROAD3 = 48;
	public static final int REG2ROAD5 = 47;
	public static final int REG2ROAD7 = 46;
	public static final int REG3ROAD2 = 45;
	public static final int REG3ROAD3 = 44;
	public static final int REG3ROAD5 = 43;
	public static final int REG3ROAD7 = 42;
	public static final int OKNO = 41;
	public static final int REPAIR = 40;
	public static final int IKONYDUZE = 39;
	public static final int TLO = 38;
	public static final int REG1ROAD1 = 37;
	public static final int REG2ROAD1 = 36;
	public static final int REG3ROAD1 = 35;
	public static final int FACEBOOKICON = 34;
	public static final int ARROWLEFT = 33;
	public static final int ARROWRIGHT = 32;
	public static final int HOME = 31;
	public static final int GETMOBFREE = 30;
	public static final int ICTABARTISTSGREY = 29;
	public static final int ICTABARTISTSWHITE = 28;
	public static final int BILLINGICON = 27;
	public static final int FBICON = 26;
	public static final int HELPICON = 25;
	public static final int PROFILEICON = 24;
	public static final int RECOMMENDICON = 23;
	public static final int TWICON = 22;
	public static final int NAVICONLEFT = 21;
	public static final int NAVICONRIGHT = 20;
	public static final int NAVICONHOME = 19;
	public static final int BUTTONMOREGRAY = 18;
	public static final int BUTTONMORE = 17;
	public static final int CONTROL = 16;
	public static final int LEADERBOARD = 15;
	public static final int MOREGAMES = 14;
	public static final int NEWS = 13;
	public static final int SOCIAL = 12;
	public static final int FACEBOOKLOGO = 11;
	public static final int TPLOGO = 10;
	public static final int PLAYBUTTONPRESSED = 9;
	public static final int PLAYBUTTON = 8;
	public static final int GETMOBBANNER = 7;
	public static final int PLAYBACKGROUNDPRESSED = 6;
	public static final int PLAYBACKGROUND = 5;
	public static final int TOPBAR = 4;
	public static final int GETMOB = 3;
	public static final int TLOTQP = 2;
	public static final int LOGO = 1;
	public static final int SPLASH = 0;

	/**
	 * 540 is the widest entry in imgData (the three 540x540 REG*ROAD1 images). No other row,
	 * including the 320-wide entries early in the table, is wider.
	 */
	public static final int MAX_GAME_OBJECT_WIDTH = 540;
	/**
	 * 685 is the tallest entry in imgData, from TLO at 400x685. It is taller than the 540x540 road
	 * images and the 320x480 image at index 2.
	 */
	public static final int MAX_GAME_OBJECT_HEIGHT = 685;

	public static final String CONF_NAME = "NAZWA KONFIGURACJI";

    /**
     * Each slot counts a run of consecutive entries in imgNames: 2 names with the "s_" prefix
     * (indices 0 to 1), 33 with "m_" (2 to 34) and 148 with "g_" (35 to 182), with zero-length
     * runs at both ends. A run's first index is the sum of the counts before it, so the "g_" run
     * starts at 0 + 2 + 33 = 35. The counts add up to 183, the length of imgNames. Moving an image
     * between prefixes, or adding one, changes these counts.
     */
    public static int[] imgStateLength = new int[] {
        0,
        2,
        33,
        148,
        0,
    };

    /**
     * Entry i is the name for id i, so imgNames[SPLASH] is "s_splash_320x457". Each name ends with
     * the width-by-height size that imgData repeats as numbers at the same index. Reordering this
     * list without renumbering the ids above would make every id point at the wrong name.
     */
    public static String[] imgNames = new String[] {
        "s_splash_320x457",
        "s_logo_311x257",
        "m_tlotqp_320x480",
        "m_getmob_290x110",
        "m_topbar_320x57",
        "m_playbackground_320x57",
        "m_playbackgroundpressed_320x57",
        "m_getmobbanner_243x55",
        "m_playbutton_184x59",
        "m_playbuttonpressed_184x59",
        "m_tplogo_95x57",
        "m_facebooklogo_102x38",
        "m_social_64x47",
        "m_news_64x47",
        "m_moregames_64x47",
        "m_leaderboard_64x47",
        "m_control_64x47",
        "m_buttonmore_70x40",
        "m_buttonmoregray_70x40",
        "m_naviconhome_48x44",
        "m_naviconright_49x43",
        "m_naviconleft_49x43",
        "m_twicon_35x35",
        "m_recommendicon_35x35",
        "m_profileicon_35x35",
        "m_helpicon_35x35",
        "m_fbicon_35x35",
        "m_billingicon_35x35",
        "m_ictabartistswhite_32x32",
        "m_ictabartistsgrey_32x32",
        "m_getmobfree_36x16",
        "m_home_23x23",
        "m_arrowright_23x23",
        "m_arrowleft_23x23",
        "m_facebookicon_14x14",
        "g_reg3road1_540x540",
        "g_reg2road1_540x540",
        "g_reg1road1_540x540",
        "g_tlo_400x685",
        "g_ikonyduze_92x92",
        "g_repair_152x152",
        "g_okno_400x473",
        "g_reg3road7_405x405",
        "g_reg3road5_405x405",
        "g_reg3road3_405x405",
        "g_reg3road2_405x405",
        "g_reg2road7_405x405",
        "g_reg2road5_405x405",
        "g_reg2road3_405x405",
        "g_reg2road2_405x405",
        "g_reg1road7_405x405",
        "g_reg1road5_405x405",
        "g_reg1road3_405x405",
        "g_reg1road2_405x405",
        "g_time_116x116",
        "g_trass3_400x400",
        "g_trass2_400x400",
        "g_trass1_400x400",
        "g_ikonysrednie_68x68",
        "g_map_443x253",
        "g_bonus_116x116",
        "g_weapon_100x106",
        "g_shield_95x95",
        "g_exlpo_80x80",
        "g_weaponturbo_103x103",
        "g_taxi4_63x63",
        "g_taxi3_63x63",
        "g_taxi2_63x63",
        "g_taxi1_63x63",
        "g_buggy4_62x62",
        "g_buggy3_62x62",
        "g_buggy2_62x62",
        "g_buggy1_62x62",
        "g_chestcrashanim_113x74",
        "g_navis_400x147",
        "g_car4_54x54",
        "g_car3_54x54",
        "g_car2_54x54",
        "g_car1_54x54",
        "g_machinegun_54x54",
        "g_barrelexploanim_56x75",
        "g_slow_100x100",
        "g_achievements1_68x68",
        "g_shadebig_180x220",
        "g_achievements2_68x68",
        "g_pitstop_50x49",
        "g_wspopup_290x110",
        "g_gun5promo_290x110",
        "g_gun4promo_290x110",
        "g_gun3promo_290x110",
        "g_gun2promo_290x110",
        "g_gun1promo_290x110",
        "g_skin3_286x110",
        "g_skin2_286x110",
        "g_skin1_286x110",
        "g_sparks3_70x55",
        "g_picfx_55x55",
        "g_dryground3_202x114",
        "g_startbox_205x110",
        "g_shopiconson_41x41",
        "g_shopiconsoff_41x41",
        "g_gunincinatorhit_32x31",
        "g_touch_112x78",
        "g_shopbanner_237x65",
        "g_dryground1_128x118",
        "g_powerup3th_54x54",
        "g_rock1_130x100",
        "g_powerup_40x40",
        "g_tree3_102x119",
        "g_digitsbig_24x37",
        "g_tree1_86x133",
        "g_tree2_95x112",
        "g_dryground2_107x94",
        "g_choinka2_89x111",
        "g_gunlaserhit_35x35",
        "g_smoke1_40x38",
        "g_aframe_110x80",
        "g_zaspa2_127x67",
        "g_ikony_44x46",
        "g_tireanim_54x47",
        "g_ikonymini_43x43",
        "g_plotek_143x49",
        "g_finishline_133x48",
        "g_sandstone1_95x65",
        "g_gunshootbig_30x21",
        "g_bush1_94x59",
        "g_shade_36x50",
        "g_gunhitbig_26x29",
        "g_font_7x12",
        "g_choinka1_59x77",
        "g_sumicons_22x22",
        "g_zaspa1_95x44",
        "g_rock3_80x50",
        "g_grassrandom1_105x38",
        "g_sandstone3_75x52",
        "g_digits_13x20",
        "g_chest2_54x53",
        "g_cactus1_46x62",
        "g_shopcarmark_24x23",
        "g_gunshoot1_26x26",
        "g_gunshootlaser_23x19",
        "g_lights_37x34",
        "g_checkpointarrow_33x38",
        "g_softkeysens_50x49",
        "g_shopnr_17x16",
        "g_missedshotanim_20x17",
        "g_zaspa3_80x29",
        "g_cactus2_42x53",
        "g_mapscore_23x22",
        "g_sandstone5_62x32",
        "g_cactus3_43x45",
        "g_chest1_46x41",
        "g_workshopbg_36x50",
        "g_shopiconbar_41x41",
        "g_zaspa5_54x30",
        "g_barrel_33x49",
        "g_gunhitmedium_20x20",
        "g_fontfr_7x12",
        "g_bush3_42x37",
        "g_titlebar_39x39",
        "g_tires_37x40",
        "g_stone1_48x30",
        "g_bush2_53x27",
        "g_stone3_50x28",
        "g_turbo_18x18",
        "g_mphlap_36x17",
        "g_fontit_7x12",
        "g_fontes_7x12",
        "g_fontde_7x12",
        "g_snowman_27x37",
        "g_gunhitsmall_15x16",
        "g_mapicons_14x15",
        "g_active_24x31",
        "g_stone2_32x20",
        "g_zaspa4_29x20",
        "g_bush4_25x21",
        "g_tokenbig_19x26",
        "g_infinity_25x18",
        "g_settingsbar_24x9",
        "g_arrows_8x17",
        "g_pile_11x31",
        "g_tokensmall_14x20",
        "g_strz_11x1",
    };

    /**
     * Row i is {width, height} for the image named at imgNames[i], so row[0] is the width and
     * row[1] is the height. For example, imgData[LOGO] is {311, 257}, which matches
     * "s_logo_311x257". Several rows have the same size, such as the five 7x12 rows for FONT,
     * FONTFR, FONTIT, FONTES and FONTDE, so a size alone does not identify an image. This table
     * must stay the same length and in the same order as imgNames.
     */
    public static int[][] imgData = new int[][] {
		{ 320, 457, },
		{ 311, 257, },
		{ 320, 480, },
		{ 290, 110, },
		{ 320, 57, },
		{ 320, 57, },
		{ 320, 57, },
		{ 243, 55, },
		{ 184, 59, },
		{ 184, 59, },
		{ 95, 57, },
		{ 102, 38, },
		{ 64, 47, },
		{ 64, 47, },
		{ 64, 47, },
		{ 64, 47, },
		{ 64, 47, },
		{ 70, 40, },
		{ 70, 40, },
		{ 48, 44, },
		{ 49, 43, },
		{ 49, 43, },
		{ 35, 35, },
		{ 35, 35, },
		{ 35, 35, },
		{ 35, 35, },
		{ 35, 35, },
		{ 35, 35, },
		{ 32, 32, },
		{ 32, 32, },
		{ 36, 16, },
		{ 23, 23, },
		{ 23, 23, },
		{ 23, 23, },
		{ 14, 14, },
		{ 540, 540, },
		{ 540, 540, },
		{ 540, 540, },
		{ 400, 685, },
		{ 92, 92, },
		{ 152, 152, },
		{ 400, 473, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 405, 405, },
		{ 116, 116, },
		{ 400, 400, },
		{ 400, 400, },
		{ 400, 400, },
		{ 68, 68, },
		{ 443, 253, },
		{ 116, 116, },
		{ 100, 106, },
		{ 95, 95, },
		{ 80, 80, },
		{ 103, 103, },
		{ 63, 63, },
		{ 63, 63, },
		{ 63, 63, },
		{ 63, 63, },
		{ 62, 62, },
		{ 62, 62, },
		{ 62, 62, },
		{ 62, 62, },
		{ 113, 74, },
		{ 400, 147, },
		{ 54, 54, },
		{ 54, 54, },
		{ 54, 54, },
		{ 54, 54, },
		{ 54, 54, },
		{ 56, 75, },
		{ 100, 100, },
		{ 68, 68, },
		{ 180, 220, },
		{ 68, 68, },
		{ 50, 49, },
		{ 290, 110, },
		{ 290, 110, },
		{ 290, 110, },
		{ 290, 110, },
		{ 290, 110, },
		{ 290, 110, },
		{ 286, 110, },
		{ 286, 110, },
		{ 286, 110, },
		{ 70, 55, },
		{ 55, 55, },
		{ 202, 114, },
		{ 205, 110, },
		{ 41, 41, },
		{ 41, 41, },
		{ 32, 31, },
		{ 112, 78, },
		{ 237, 65, },
		{ 128, 118, },
		{ 54, 54, },
		{ 130, 100, },
		{ 40, 40, },
		{ 102, 119, },
		{ 24, 37, },
		{ 86, 133, },
		{ 95, 112, },
		{ 107, 94, },
		{ 89, 111, },
		{ 35, 35, },
		{ 40, 38, },
		{ 110, 80, },
		{ 127, 67, },
		{ 44, 46, },
		{ 54, 47, },
		{ 43, 43, },
		{ 143, 49, },
		{ 133, 48, },
		{ 95, 65, },
		{ 30, 21, },
		{ 94, 59, },
		{ 36, 50, },
		{ 26, 29, },
		{ 7, 12, },
		{ 59, 77, },
		{ 22, 22, },
		{ 95, 44, },
		{ 80, 50, },
		{ 105, 38, },
		{ 75, 52, },
		{ 13, 20, },
		{ 54, 53, },
		{ 46, 62, },
		{ 24, 23, },
		{ 26, 26, },
		{ 23, 19, },
		{ 37, 34, },
		{ 33, 38, },
		{ 50, 49, },
		{ 17, 16, },
		{ 20, 17, },
		{ 80, 29, },
		{ 42, 53, },
		{ 23, 22, },
		{ 62, 32, },
		{ 43, 45, },
		{ 46, 41, },
		{ 36, 50, },
		{ 41, 41, },
		{ 54, 30, },
		{ 33, 49, },
		{ 20, 20, },
		{ 7, 12, },
		{ 42, 37, },
		{ 39, 39, },
		{ 37, 40, },
		{ 48, 30, },
		{ 53, 27, },
		{ 50, 28, },
		{ 18, 18, },
		{ 36, 17, },
		{ 7, 12, },
		{ 7, 12, },
		{ 7, 12, },
		{ 27, 37, },
		{ 15, 16, },
		{ 14, 15, },
		{ 24, 31, },
		{ 32, 20, },
		{ 29, 20, },
		{ 25, 21, },
		{ 19, 26, },
		{ 25, 18, },
		{ 24, 9, },
		{ 8, 17, },
		{ 11, 31, },
		{ 14, 20, },
		{ 11, 1, },
	};

    /**
     * Starts as an empty array, so indexing it throws ArrayIndexOutOfBoundsException until another
     * array is assigned. Unlike the constants, this field is not final, so it can be reassigned.
     */
    public static int[] objectIdMap = new int[0];

	/**
	 * Private and empty, so no instance can be created. All data is reached through the static
	 * fields.
	 */
	private Resources() {
	}
}
