/*
 * Sends a fixed table of single char values, each with text tokens, to a SmileyListener. register
 * is the only entry point. It wraps the listener in a short-lived registrar and declares each
 * character as a local char constant. It then passes them through two private helpers: addName for
 * the colon-wrapped token and addAlias for every other spelling. Both helpers just forward to the
 * listener, so all storage, lookup and matching of these strings happens on the listener's side.
 * The only state is the listener reference, held for the length of one register call.
 */
package com.ralnerex.android.xms.smiley;

/**
 * Main Registry
 * Contains and initializes all character mappings
 */
public final class EmoticonRegistrar {
	/**
	 * Set once by the constructor and read by both helpers; nothing in this class reassigns it. A
	 * null listener is accepted here and fails only with a NullPointerException on the first
	 * addName call, after which no further entries are sent.
	 */
	private SmileyListener target;

	/**
	 * Private, so register is the only way to get an instance. Each register call builds its own,
	 * so two calls with different listeners never share a target.
	 */
	private EmoticonRegistrar(SmileyListener target) {
		this.target = target;
	}

	/**
	 * Sends the whole fixed table to the given listener in one synchronous pass. First each
	 * character gets one visible name through onSmileyAdded, then every alias goes through
	 * onHiddenSmiley. Nothing is kept here, so each call sends the full table again to whatever
	 * listener is passed. An exception thrown by the listener leaves the remaining entries unsent.
	 */
	public static void register(SmileyListener target) {
		// The registrar lives only for this call and is dropped when register returns; the
		// listener keeps whatever it was sent.
		EmoticonRegistrar registrar = new EmoticonRegistrar(target);

		// PEOPLE (FACES)

		final char LAUGH_CHAR = 0xE415;
		// These declarations, starting with the one above, narrow an int hex literal to char
		// without a cast. Java allows this because each value is a compile-time constant that fits
		// in 16 bits. A literal above 0xFFFF here would be a compile error rather than a silent
		// truncation.
		final char GRINNING_FACE_CHAR = 0xE056;
		final char HAPPY_FACE_CHAR = 0xE057;
		final char HAPPY_FACE2_CHAR = 0xE414;
		final char WINK_FACE_CHAR = 0xE405;
		final char HEART_EYES_FACE_CHAR = 0xE106;
		final char XO2_CHAR = 0xE418;
		final char XO_CHAR = 0xE417;
		final char FLUSHED_FACE_CHAR = 0xE40D;
		final char RELIEVED_FACE_CHAR = 0xE40A;
		final char COOL_FACE_CHAR = 0xE404;
		final char LUAH_CHAR = 0xE105;
		final char TONGUE_FACE_CHAR = 0xE409;
		final char UNAMUSED_FACE_CHAR = 0xE40E;
		final char SMIRK_FACE_CHAR = 0xE402;
		final char TORMENT_FACE_CHAR = 0xE403;
		final char NOT_HAPPY_FACE_CHAR = 0xE058;
		final char CRY_FACE_CHAR = 0xE401;
		final char FEAR_FACE_CHAR = 0xE40B;
		final char TIRED_FACE_CHAR = 0xE406;
		final char SAD_FACE_CHAR = 0xE413;
		final char HEAVY_FROWN_FACE_CHAR = 0xE411;
		final char SUPRISE_FACE_CHAR = 0xE410;
		final char GRRR_FACE_CHAR = 0xE107;
		final char SPEAK_TO_THE_HAND_CHAR = 0xE416;
		final char SICK_FACE_CHAR = 0xE40C;
		final char IMP_CHAR = 0xE11A;
		final char ALIEN_CHAR = 0xE10C;

		// SYMBOLS (HEARTS)

		final char HEART2_CHAR = 0xE022;
		// The constants are locals of register, so they exist only during the call and cannot be
		// referenced from any other class.
		final char BROKEN_HEART2_CHAR = 0xE023;
		final char CUPID_CHAR = 0xE329;
		final char SHINE_CHAR = 0xE335;
		final char SLEEPING_CHAR = 0xE13C;
		final char FLAME_CHAR = 0xE11D;
		final char POO_CHAR = 0xE05A;

		// GESTURES

		final char THUMB_UP_CHAR = 0xE00E;
		// The grouping comments only order the declarations; no code reads the categories, and the
		// calls below follow their own order.
		final char THUMB_DOWN_CHAR = 0xE421;
		final char OK_CHAR = 0xE420;
		final char FIST_CHAR = 0xE00D;
		final char PEACE_SIGN_CHAR = 0xE011;
		final char HI_CHAR = 0xE012;
		final char PRAY_CHAR = 0xE41D;
		final char FINGERS_CHAR = 0xE00F;
		final char CLAP_CHAR = 0xE41F;
		final char FLEX_CHAR = 0xE14C;
		final char COUPLE_CHAR = 0xE428;
		final char KISS_CHAR = 0xE111;

		// ANIMALS

		final char CAT_FACE_CHAR = 0xE04F;
		// A constant feeds both its addName call and its alias calls, so changing the hex value
		// here moves the name and all of its aliases together.
		final char DOG_FACE_CHAR = 0xE052;
		final char MOUSE_FACE_CHAR = 0xE053;
		final char BUNNY_CHAR = 0xE52C;
		final char FROG_CHAR = 0xE531;
		final char TIGER_CHAR = 0xE050;
		final char KOALA_CHAR = 0xE527;
		final char BEAR_CHAR = 0xE051;
		final char PIG_CHAR = 0xE10B;
		final char COW_CHAR = 0xE52B;
		final char MUNKEY_CHAR = 0xE109;
		final char HORSE_CHAR = 0xE01A;
		final char ELEPHANT_CHAR = 0xE526;
		final char SNAKE_CHAR = 0xE52D;
		final char CHICK_CHAR = 0xE523;
		final char CHICKEN_CHAR = 0xE52E;
		final char CENTIPEDE_CHAR = 0xE525;
		final char OCTOPUS_CHAR = 0xE10A;
		final char FISH_CHAR = 0xE522;
		final char WHALE_CHAR = 0xE054;
		final char DOLPHON_CHAR = 0xE520;

		// NATURE

		final char SUN_CHAR = 0xE04A;
		// Declaration order does not have to match call order, because the calls refer to the
		// constants by name.
		final char UMBRELLA_CHAR = 0xE04B;
		final char WIND_CHAR = 0xE330;
		final char MOON_CHAR = 0xE04C;
		final char THUNDER_CHAR = 0xE13D;
		final char BOUQUET_CHAR = 0xE306;
		final char CLOVER_CHAR = 0xE110;
		final char ROSE_CHAR = 0xE032;
		final char SUNFLOWER_CHAR = 0xE305;
		final char LEAF_CHAR = 0xE118;
		final char TROPICAL_CHAR = 0xE307;

		// OBJECTS

		final char HEART_FLOWER_CHAR = 0xE437;
		final char PUMPKIN_CHAR = 0xE445;
		final char GHOST_CHAR = 0xE11B;
		final char SANTA_CHAR = 0xE448;
		final char TREE_CHAR = 0xE033;
		final char PRESENT_CHAR = 0xE112;
		final char BELL_CHAR = 0xE325;
		final char PARTY_CHAR = 0xE312;
		final char NOTE_CHAR = 0xE326;
		final char BALLOON_CHAR = 0xE310;
		final char CD_CHAR = 0xE126;
		final char CAMERA_CHAR = 0xE008;
		final char MOVIES_CHAR = 0xE03D;
		final char COMPUTER_CHAR = 0xE00C;
		final char TV_CHAR = 0xE12A;
		final char PHONE_CHAR = 0xE00A;
		final char MOBILE_PHONE_CHAR = 0xE009;
		final char LOUDSPEAKER_CHAR = 0xE142;
		final char RADIO_CHAR = 0xE128;
		final char SCISSOR_CHAR = 0xE313;
		final char BULB_CHAR = 0xE10F;
		final char MAIL_BOX_CHAR = 0xE101;
		final char BATHUB_CHAR = 0xE13F;
		final char TOILET_CHAR = 0xE140;
		final char MONEY_BAG_CHAR = 0xE12F;
		final char CIGRETTE_CHAR = 0xE30E;
		final char BOMB_CHAR = 0xE311;
		final char GUN_CHAR = 0xE113;
		final char PILL_CHAR = 0xE30F;
		final char NEEDLE_CHAR = 0xE13B;
		final char LIPSTICK_CHAR = 0xE31C;
		final char RING_CHAR = 0xE034;
		final char DIAMOND_CHAR = 0xE035;

		// SPORTS AND ENTERTAINMENT

		final char RUGBY_BALL_CHAR = 0xE42B;
		// A declared constant has an effect only if some addName or addAlias call below passes it.
		final char BASKETBALL_CHAR = 0xE42A;
		final char SOCCER_CHAR = 0xE018;
		final char BASEBALL_CHAR = 0xE016;
		final char TENNIS_CHAR = 0xE015;
		final char GOLF_CHAR = 0xE014;
		final char SNOOKER_CHAR = 0xE42C;
		final char SWIMMING_CHAR = 0xE42D;
		final char SURF_CHAR = 0xE017;
		final char SKI_CHAR = 0xE013;
		final char TROPHY_CHAR = 0xE131;
		final char ALIEN_SPACE_CHAR = 0xE12B;
		final char DART_CHAR = 0xE130;
		final char DRAGON_CHAR = 0xE12D;
		final char FILM_CHAR = 0xE324;
		final char MEMO_CHAR = 0xE301;
		final char BOOK_CHAR = 0xE148;
		final char ART_CHAR = 0xE502;
		final char MICROPHONE_CHAR = 0xE03C;
		final char HEADPHONE_CHAR = 0xE30A;
		final char TRUMPET_CHAR = 0xE042;
		final char SAXOPHONE_CHAR = 0xE040;
		final char GUITAR_CHAR = 0xE041;

		// FOOD AND TRAVEL

		final char COFFEE_CHAR = 0xE045;
		final char BEER_CHAR = 0xE047;
		final char COCKTAIL_CHAR = 0xE044;
		final char FORK_CHAR = 0xE043;
		final char BREAD_CHAR = 0xE339;
		final char CAR_CHAR = 0xE01B;
		final char SAILBOAT_CHAR = 0xE01C;
		final char AIRPLANE_CHAR = 0xE01D;
		final char TRAIN_CHAR = 0xE01E;
		final char ROCKET_CHAR = 0xE10D;
		final char TAXI_CHAR = 0xE15A;
		final char FRIES_CHAR = 0xE33B;
		final char CURRY_CHAR = 0xE33E;
		final char SPAGHETTI_CHAR = 0xE33F;
		final char CARKE_CHAR = 0xE34B;
		final char TRAIN2_CHAR = 0xE039;
		final char CAR2_CHAR = 0xE42F;
		final char BURGER_CHAR = 0xE120;
		final char TICKET_CHAR = 0xE125;
		final char SPEEDBOAT_CHAR = 0xE135;
		final char BICYCLE_CHAR = 0xE136;
		final char EGG_CHAR = 0xE147;
		final char BUS_CHAR = 0xE159;
		final char WARNING_CHAR = 0xE252;
		final char RICE_CHAR = 0xE340;
		final char SUSHI_CHAR = 0xE344;
		final char APPLE_CHAR = 0xE345;
		final char ORANGE_CHAR = 0xE346;
		final char STRAWBERRY_CHAR = 0xE347;
		final char WATERMELON_CHAR = 0xE348;
		final char FIRE_ENGIN_CHAR = 0xE430;
		final char AMBULANCE_CHAR = 0xE431;
		final char PLOCE_CAR_CHAR = 0xE432;

		// The listener receives names in the order of these calls. Each value crosses addName's
		// int parameter and comes back through a char cast. For example, LAUGH_CHAR 0xE415 widens
		// to int 58389 and casts back to char 0xE415, unchanged.
		registrar.addName(LAUGH_CHAR, ":laugh:");
		registrar.addName(GRINNING_FACE_CHAR, ":grinning:");
		registrar.addName(HAPPY_FACE_CHAR, ":happy:");
		// HAPPY_FACE2_CHAR's visible token is :nom:, and its aliases below are (nom) and [nom].
		registrar.addName(HAPPY_FACE2_CHAR, ":nom:");
		registrar.addName(WINK_FACE_CHAR, ":wink:");
		registrar.addName(HEART_EYES_FACE_CHAR, ":hearts:");

		// XO2_CHAR takes :xo: and XO_CHAR takes :x:, so the two names differ by one letter.
		registrar.addName(XO2_CHAR, ":xo:");
		registrar.addName(XO_CHAR, ":x:");
		registrar.addName(FLUSHED_FACE_CHAR, ":flushed:");
		registrar.addName(RELIEVED_FACE_CHAR, ":relieved:");
		// Tokens do not always follow the constant names. COOL_FACE_CHAR gets :winning:, and
		// further down HEAVY_FROWN_FACE_CHAR gets :cry: while CRY_FACE_CHAR gets :tragic:. When
		// tracing a token, go by the string passed here.
		registrar.addName(COOL_FACE_CHAR, ":winning:");
		registrar.addName(LUAH_CHAR, ":lol:");
		registrar.addName(TONGUE_FACE_CHAR, ":tongue:");
		registrar.addName(UNAMUSED_FACE_CHAR, ":unamused:");
		registrar.addName(SMIRK_FACE_CHAR, ":smirk:");

		registrar.addName(TORMENT_FACE_CHAR, ":anguish:");
		registrar.addName(NOT_HAPPY_FACE_CHAR, ":disappointed:");
		registrar.addName(CRY_FACE_CHAR, ":tragic:");
		registrar.addName(FEAR_FACE_CHAR, ":scared:");

		registrar.addName(TIRED_FACE_CHAR, ":dizzy:");
		registrar.addName(SAD_FACE_CHAR, ":sad:");
		registrar.addName(HEAVY_FROWN_FACE_CHAR, ":cry:");
		registrar.addName(SUPRISE_FACE_CHAR, ":astonished:");
		// GRRR_FACE_CHAR is named :fear: while FEAR_FACE_CHAR above is named :scared:. The alias
		// block keeps the same pairing with (fear) and (scared).
		registrar.addName(GRRR_FACE_CHAR, ":fear:");
		registrar.addName(SPEAK_TO_THE_HAND_CHAR, ":angry:");
		registrar.addName(SICK_FACE_CHAR, ":mask:");
		registrar.addName(IMP_CHAR, ":imp:");
		registrar.addName(ALIEN_CHAR, ":alien:");
		registrar.addName(HEART2_CHAR, ":heart:");
		registrar.addName(BROKEN_HEART2_CHAR, ":heartbreak:");
		registrar.addName(CUPID_CHAR, ":cupid:");
		registrar.addName(SHINE_CHAR, ":star:");
		registrar.addName(SLEEPING_CHAR, ":zzz:");
		registrar.addName(FLAME_CHAR, ":fire:");
		registrar.addName(POO_CHAR, ":poo:");
		// These two names carry + and - inside the colons. They are still plain strings, handed to
		// the listener unchanged.
		registrar.addName(THUMB_UP_CHAR, ":+1:");
		registrar.addName(THUMB_DOWN_CHAR, ":-1:");
		registrar.addName(OK_CHAR, ":ok:");
		registrar.addName(FIST_CHAR, ":punch:");
		registrar.addName(PEACE_SIGN_CHAR, ":v:");
		registrar.addName(HI_CHAR, ":five:");
		registrar.addName(PRAY_CHAR, ":pray:");
		registrar.addName(FINGERS_CHAR, ":index:");
		registrar.addName(CLAP_CHAR, ":clap:");
		registrar.addName(FLEX_CHAR, ":biceps:");
		registrar.addName(COUPLE_CHAR, ":couple:");
		registrar.addName(KISS_CHAR, ":kiss:");
		registrar.addName(CAT_FACE_CHAR, ":cat:");
		registrar.addName(DOG_FACE_CHAR, ":dog:");
		registrar.addName(MOUSE_FACE_CHAR, ":mouse:");
		registrar.addName(BUNNY_CHAR, ":bunny:");
		registrar.addName(FROG_CHAR, ":frog:");
		registrar.addName(TIGER_CHAR, ":tiger:");
		registrar.addName(KOALA_CHAR, ":koala:");
		registrar.addName(BEAR_CHAR, ":bear:");
		registrar.addName(PIG_CHAR, ":pig:");
		registrar.addName(COW_CHAR, ":cow:");
		registrar.addName(MUNKEY_CHAR, ":monkey:");
		registrar.addName(HORSE_CHAR, ":horse:");
		registrar.addName(ELEPHANT_CHAR, ":elephant:");
		registrar.addName(SNAKE_CHAR, ":snake:");
		registrar.addName(CHICK_CHAR, ":chick:");
		registrar.addName(CHICKEN_CHAR, ":chicken:");
		registrar.addName(CENTIPEDE_CHAR, ":centipede:");
		registrar.addName(OCTOPUS_CHAR, ":octopus:");
		registrar.addName(FISH_CHAR, ":tropicalfish:");
		registrar.addName(WHALE_CHAR, ":whale:");
		registrar.addName(DOLPHON_CHAR, ":dolphin:");
		registrar.addName(SUN_CHAR, ":sun:");
		registrar.addName(UMBRELLA_CHAR, ":umbrella:");
		registrar.addName(WIND_CHAR, ":wind:");
		registrar.addName(MOON_CHAR, ":moon:");
		registrar.addName(THUNDER_CHAR, ":zap:");
		registrar.addName(BOUQUET_CHAR, ":bouquet:");
		registrar.addName(CLOVER_CHAR, ":clover:");
		registrar.addName(ROSE_CHAR, ":rose:");
		registrar.addName(SUNFLOWER_CHAR, ":sunflower:");
		registrar.addName(LEAF_CHAR, ":maple:");
		registrar.addName(TROPICAL_CHAR, ":palm:");
		registrar.addName(HEART_FLOWER_CHAR, ":heartgift:");
		registrar.addName(PUMPKIN_CHAR, ":pumpkin:");
		registrar.addName(GHOST_CHAR, ":ghost:");
		registrar.addName(SANTA_CHAR, ":santa:");
		registrar.addName(TREE_CHAR, ":christmastree:");
		registrar.addName(PRESENT_CHAR, ":present:");
		registrar.addName(BELL_CHAR, ":ping:");
		registrar.addName(PARTY_CHAR, ":party:");
		registrar.addName(NOTE_CHAR, ":notes:");
		registrar.addName(BALLOON_CHAR, ":balloon:");
		registrar.addName(CD_CHAR, ":cd:");
		registrar.addName(CAMERA_CHAR, ":camera:");
		registrar.addName(MOVIES_CHAR, ":movies:");
		registrar.addName(COMPUTER_CHAR, ":computer:");
		registrar.addName(TV_CHAR, ":tv:");
		registrar.addName(PHONE_CHAR, ":iphone:");
		registrar.addName(MOBILE_PHONE_CHAR, ":phone:");
		registrar.addName(LOUDSPEAKER_CHAR, ":mega:");
		registrar.addName(RADIO_CHAR, ":radio:");
		registrar.addName(SCISSOR_CHAR, ":scissors:");
		registrar.addName(BULB_CHAR, ":bulb:");
		registrar.addName(MAIL_BOX_CHAR, ":mailbox:");
		registrar.addName(BATHUB_CHAR, ":bath:");
		registrar.addName(TOILET_CHAR, ":toilet:");
		registrar.addName(MONEY_BAG_CHAR, ":moneybag:");
		registrar.addName(CIGRETTE_CHAR, ":cigarette:");
		registrar.addName(BOMB_CHAR, ":bomb:");
		registrar.addName(GUN_CHAR, ":revolver:");
		registrar.addName(PILL_CHAR, ":pill:");
		registrar.addName(NEEDLE_CHAR, ":syringe:");
		registrar.addName(LIPSTICK_CHAR, ":lipstick:");
		registrar.addName(RING_CHAR, ":ring:");
		registrar.addName(DIAMOND_CHAR, ":diamond:");
		registrar.addName(RUGBY_BALL_CHAR, ":rugbyball:");
		registrar.addName(BASKETBALL_CHAR, ":basketball:");
		registrar.addName(SOCCER_CHAR, ":football:");
		registrar.addName(BASEBALL_CHAR, ":baseball:");
		registrar.addName(TENNIS_CHAR, ":tennis:");
		registrar.addName(GOLF_CHAR, ":golf:");
		registrar.addName(SNOOKER_CHAR, ":eightball:");
		registrar.addName(SWIMMING_CHAR, ":swimming:");
		registrar.addName(SURF_CHAR, ":surf:");
		registrar.addName(SKI_CHAR, ":ski:");
		registrar.addName(TROPHY_CHAR, ":prize:");
		registrar.addName(ALIEN_SPACE_CHAR, ":invader:");
		registrar.addName(DART_CHAR, ":darts:");
		registrar.addName(DRAGON_CHAR, ":reddragon:");
		registrar.addName(FILM_CHAR, ":clapboard:");
		registrar.addName(MEMO_CHAR, ":memo:");
		registrar.addName(BOOK_CHAR, ":book:");
		registrar.addName(ART_CHAR, ":art:");
		registrar.addName(MICROPHONE_CHAR, ":mic:");
		registrar.addName(HEADPHONE_CHAR, ":headphone:");
		registrar.addName(TRUMPET_CHAR, ":trumpet:");
		registrar.addName(SAXOPHONE_CHAR, ":sax:");
		registrar.addName(GUITAR_CHAR, ":guitar:");
		registrar.addName(COFFEE_CHAR, ":cup:");
		registrar.addName(BEER_CHAR, ":beer:");
		registrar.addName(COCKTAIL_CHAR, ":cocktail:");
		registrar.addName(FORK_CHAR, ":cutlery:");
		registrar.addName(BREAD_CHAR, ":bread:");
		registrar.addName(CAR_CHAR, ":car:");
		registrar.addName(SAILBOAT_CHAR, ":sailboat:");
		registrar.addName(AIRPLANE_CHAR, ":plane:");
		// TRAIN_CHAR is named :tram: and TRAIN2_CHAR below is named :train:. Likewise CURRY_CHAR
		// gets :rice: and RICE_CHAR gets :bowl:.
		registrar.addName(TRAIN_CHAR, ":tram:");
		registrar.addName(ROCKET_CHAR, ":rocket:");
		registrar.addName(TAXI_CHAR, ":cab:");
		registrar.addName(FRIES_CHAR, ":fries:");
		registrar.addName(CURRY_CHAR, ":rice:");
		registrar.addName(SPAGHETTI_CHAR, ":pasta:");
		registrar.addName(CARKE_CHAR, ":cake:");
		registrar.addName(TRAIN2_CHAR, ":train:");
		registrar.addName(CAR2_CHAR, ":truck:");
		registrar.addName(BURGER_CHAR, ":burger:");
		registrar.addName(TICKET_CHAR, ":ticket:");
		registrar.addName(SPEEDBOAT_CHAR, ":speedboat:");
		registrar.addName(BICYCLE_CHAR, ":bike:");
		registrar.addName(EGG_CHAR, ":egg:");
		registrar.addName(BUS_CHAR, ":bus:");
		registrar.addName(WARNING_CHAR, ":warning:");
		registrar.addName(RICE_CHAR, ":bowl:");
		registrar.addName(SUSHI_CHAR, ":sushi:");
		registrar.addName(APPLE_CHAR, ":apple:");
		registrar.addName(ORANGE_CHAR, ":orange:");
		registrar.addName(STRAWBERRY_CHAR, ":strawberry:");
		registrar.addName(WATERMELON_CHAR, ":melon:");
		registrar.addName(FIRE_ENGIN_CHAR, ":firetruck:");
		registrar.addName(AMBULANCE_CHAR, ":ambulance:");
		// The switch from addName to addAlias happens here and only here. An addName inserted
		// after this point would interleave the two kinds of callback.
		registrar.addName(PLOCE_CAR_CHAR, ":police:");

		// Additional text forms that map to the same characters
		registrar.addAlias(LAUGH_CHAR, "(laugh)");
		// Many characters get a parenthesised and a bracketed copy of their name, as here, plus
		// extra spellings. Each call is separate, so one character gets several onHiddenSmiley
		// callbacks: five for LAUGH_CHAR.
		registrar.addAlias(LAUGH_CHAR, "[laugh]");
		registrar.addAlias(LAUGH_CHAR, "=)");
		// The string :) is also the start of :)>- for PEACE_SIGN_CHAR and :)] for
		// MOBILE_PHONE_CHAR. Which one applies in overlapping text is decided by the listener, not
		// here.
		registrar.addAlias(LAUGH_CHAR, ":)");
		registrar.addAlias(LAUGH_CHAR, ":-)");

		registrar.addAlias(GRINNING_FACE_CHAR, "(grinning)");
		registrar.addAlias(GRINNING_FACE_CHAR, "[grinning]");
		registrar.addAlias(GRINNING_FACE_CHAR, "^_^");

		registrar.addAlias(HAPPY_FACE_CHAR, "(happy)");
		registrar.addAlias(HAPPY_FACE_CHAR, "[happy]");
		// :D and :-D are separate entries. The optional nose is covered by listing both spellings,
		// not by any pattern.
		registrar.addAlias(HAPPY_FACE_CHAR, ":D");
		registrar.addAlias(HAPPY_FACE_CHAR, ":-D");
		
		registrar.addAlias(HAPPY_FACE2_CHAR, "(nom)");
		registrar.addAlias(HAPPY_FACE2_CHAR, "[nom]");

		registrar.addAlias(WINK_FACE_CHAR, "(wink)");
		registrar.addAlias(WINK_FACE_CHAR, "[wink]");
		registrar.addAlias(WINK_FACE_CHAR, ";)");
		registrar.addAlias(WINK_FACE_CHAR, ";-)");

		registrar.addAlias(HEART_EYES_FACE_CHAR, "(hearts)");
		registrar.addAlias(HEART_EYES_FACE_CHAR, "[hearts]");

		registrar.addAlias(XO2_CHAR, "(xo)");
		registrar.addAlias(XO2_CHAR, "[xo]");

		registrar.addAlias(XO_CHAR, "(x)");
		registrar.addAlias(XO_CHAR, "[x]");
		registrar.addAlias(XO_CHAR, ":-x");
		// XO_CHAR gets two unrelated spellings here. The uppercase XO further down goes to a
		// different character, SUPRISE_FACE_CHAR.
		registrar.addAlias(XO_CHAR, ":*");

		registrar.addAlias(FLUSHED_FACE_CHAR, "(flushed)");
		registrar.addAlias(FLUSHED_FACE_CHAR, "[flushed]");
		// FLUSHED_FACE_CHAR lists each case variant of the wide-eyed form separately: 8|, o_O,
		// O_O, 0_0, O_o and o_o. In 0_0 the middle form uses the digit zero, unlike O_O.
		registrar.addAlias(FLUSHED_FACE_CHAR, "8|");
		registrar.addAlias(FLUSHED_FACE_CHAR, "o_O");
		registrar.addAlias(FLUSHED_FACE_CHAR, "O_O");
		registrar.addAlias(FLUSHED_FACE_CHAR, "0_0");
		registrar.addAlias(FLUSHED_FACE_CHAR, "O_o");
		registrar.addAlias(FLUSHED_FACE_CHAR, "o_o");

		registrar.addAlias(RELIEVED_FACE_CHAR, "(relieved)");
		registrar.addAlias(RELIEVED_FACE_CHAR, "[relieved]");

		registrar.addAlias(COOL_FACE_CHAR, "(winning)");
		registrar.addAlias(COOL_FACE_CHAR, "[winning]");

		registrar.addAlias(LUAH_CHAR, "(lol)");
		registrar.addAlias(LUAH_CHAR, "[lol]");

		registrar.addAlias(TONGUE_FACE_CHAR, "(tongue)");
		registrar.addAlias(TONGUE_FACE_CHAR, "[tongue]");
		// :P and :-P are sent in uppercase only; no lowercase form goes to the listener.
		registrar.addAlias(TONGUE_FACE_CHAR, ":P");
		registrar.addAlias(TONGUE_FACE_CHAR, ":-P");

		registrar.addAlias(UNAMUSED_FACE_CHAR, "(unamused)");
		registrar.addAlias(UNAMUSED_FACE_CHAR, "[unamused]");

		registrar.addAlias(SMIRK_FACE_CHAR, "(smirk)");
		registrar.addAlias(SMIRK_FACE_CHAR, "[smirk]");
		
		registrar.addAlias(TORMENT_FACE_CHAR, "(anguish)");
		registrar.addAlias(TORMENT_FACE_CHAR, "[anguish]");

		registrar.addAlias(NOT_HAPPY_FACE_CHAR, "(disappointed)");
		registrar.addAlias(NOT_HAPPY_FACE_CHAR, "[disappointed]");
		// :| and :-| repeat the with-nose and without-nose pairing used for :D and :P.
		registrar.addAlias(NOT_HAPPY_FACE_CHAR, ":|");
		registrar.addAlias(NOT_HAPPY_FACE_CHAR, ":-|");

		registrar.addAlias(CRY_FACE_CHAR, "(tragic)");
		registrar.addAlias(CRY_FACE_CHAR, "[tragic]");
		registrar.addAlias(CRY_FACE_CHAR, ":$");
		registrar.addAlias(CRY_FACE_CHAR, ":-$");

		registrar.addAlias(FEAR_FACE_CHAR, "(scared)");
		registrar.addAlias(FEAR_FACE_CHAR, "[scared]");

		registrar.addAlias(TIRED_FACE_CHAR, "(dizzy)");
		registrar.addAlias(TIRED_FACE_CHAR, "[dizzy]");
		
		registrar.addAlias(SAD_FACE_CHAR, "(sad)");
		registrar.addAlias(SAD_FACE_CHAR, "[sad]");
		// SAD_FACE_CHAR takes :( and :-(, plus =(, which mirrors the =) alias of LAUGH_CHAR.
		registrar.addAlias(SAD_FACE_CHAR, ":(");
		registrar.addAlias(SAD_FACE_CHAR, ":-(");
		registrar.addAlias(SAD_FACE_CHAR, "=(");

		registrar.addAlias(HEAVY_FROWN_FACE_CHAR, "(cry)");
		registrar.addAlias(HEAVY_FROWN_FACE_CHAR, "[cry]");
		// The apostrophe sits inside a double-quoted string, so it needs no escape.
		registrar.addAlias(HEAVY_FROWN_FACE_CHAR, ":'O");
		registrar.addAlias(HEAVY_FROWN_FACE_CHAR, ":'-O");

		registrar.addAlias(SUPRISE_FACE_CHAR, "(astonished)");
		registrar.addAlias(SUPRISE_FACE_CHAR, "[astonished]");
		// This uppercase XO is a separate string from the lowercase (xo) and [xo] aliases of
		// XO2_CHAR. Whether the listener treats them as different depends on how it matches.
		registrar.addAlias(SUPRISE_FACE_CHAR, "XO");
		registrar.addAlias(SUPRISE_FACE_CHAR, ":-O");

		registrar.addAlias(GRRR_FACE_CHAR, "(fear)");
		registrar.addAlias(GRRR_FACE_CHAR, "[fear]");

		registrar.addAlias(SPEAK_TO_THE_HAND_CHAR, "(angry)");
		registrar.addAlias(SPEAK_TO_THE_HAND_CHAR, "[angry]");
		// :@ and :-@ follow the same nose pairing with the at sign.
		registrar.addAlias(SPEAK_TO_THE_HAND_CHAR, ":@");
		registrar.addAlias(SPEAK_TO_THE_HAND_CHAR, ":-@");

		registrar.addAlias(SICK_FACE_CHAR, "sick?");
		registrar.addAlias(SICK_FACE_CHAR, "[mask]");
		registrar.addAlias(SICK_FACE_CHAR, "(masksick?)");
		registrar.addAlias(SICK_FACE_CHAR, "+o(");
		registrar.addAlias(SICK_FACE_CHAR, ":#");
		
		registrar.addAlias(IMP_CHAR, "(imp)");
		registrar.addAlias(IMP_CHAR, "[imp]");
		// Both }:) and >:) end in :), the LAUGH_CHAR alias, so any text containing them also
		// contains that shorter alias.
		registrar.addAlias(IMP_CHAR, "}:)");
		registrar.addAlias(IMP_CHAR, ">:)");
		// (6) is a digit in parentheses, like (1) for THUMB_UP_CHAR further down.
		registrar.addAlias(IMP_CHAR, "(6)");


		registrar.addAlias(ALIEN_CHAR, "(alien)");
		registrar.addAlias(ALIEN_CHAR, "[alien]");
		registrar.addAlias(ALIEN_CHAR, ">-)");

		registrar.addAlias(HEART2_CHAR, "(heart)");
		registrar.addAlias(HEART2_CHAR, "[heart]");
		// <3 and the pair (L)/(l) all go to HEART2_CHAR. Upper and lower case are sent as two
		// aliases, not as one case-insensitive entry.
		registrar.addAlias(HEART2_CHAR, "<3");
		registrar.addAlias(HEART2_CHAR, "(L)");
		registrar.addAlias(HEART2_CHAR, "(l)");

		registrar.addAlias(BROKEN_HEART2_CHAR, "(heartbreak)");
		registrar.addAlias(BROKEN_HEART2_CHAR, "[heartbreak]");
		// </3 is <3 with a slash inserted, so the two heart aliases differ by one character.
		registrar.addAlias(BROKEN_HEART2_CHAR, "</3");
		registrar.addAlias(BROKEN_HEART2_CHAR, "(U)");
		registrar.addAlias(BROKEN_HEART2_CHAR, "(u)");

		registrar.addAlias(CUPID_CHAR, "(cupid)");
		registrar.addAlias(CUPID_CHAR, "[cupid]");
		
		registrar.addAlias(SHINE_CHAR, "(star)");
		registrar.addAlias(SHINE_CHAR, "[star]");
		// The asterisk has no special meaning in a Java string, so the alias is the three
		// characters (*).
		registrar.addAlias(SHINE_CHAR, "(*)");
		
		registrar.addAlias(SLEEPING_CHAR, "(zzz)");
		registrar.addAlias(SLEEPING_CHAR, "[zzz]");

		registrar.addAlias(FLAME_CHAR, "(fire)");
		registrar.addAlias(FLAME_CHAR, "[fire]");

		registrar.addAlias(POO_CHAR, "(poo)");
		registrar.addAlias(POO_CHAR, "[poo]");

		// THUMB_UP_CHAR's parenthesised alias is (1), while its bracketed one keeps the sign as
		// [+1]. THUMB_DOWN_CHAR below uses (-1).
		registrar.addAlias(THUMB_UP_CHAR, "(1)");
		registrar.addAlias(THUMB_UP_CHAR, "[+1]");
		registrar.addAlias(THUMB_UP_CHAR, "(Y)");
		registrar.addAlias(THUMB_UP_CHAR, "(y)");

		registrar.addAlias(THUMB_DOWN_CHAR, "(-1)");
		registrar.addAlias(THUMB_DOWN_CHAR, "[-1]");
		registrar.addAlias(THUMB_DOWN_CHAR, "(N)");
		registrar.addAlias(THUMB_DOWN_CHAR, "(n)");

		registrar.addAlias(OK_CHAR, "(ok)");
		registrar.addAlias(OK_CHAR, "[ok]");

		registrar.addAlias(FIST_CHAR, "(punch)");
		registrar.addAlias(FIST_CHAR, "[punch]");
		registrar.addAlias(FIST_CHAR, "(punch)");

		registrar.addAlias(PEACE_SIGN_CHAR, "(v)");
		registrar.addAlias(PEACE_SIGN_CHAR, "[v]");
		registrar.addAlias(PEACE_SIGN_CHAR, ":)>-");

		registrar.addAlias(HI_CHAR, "(five)");
		registrar.addAlias(HI_CHAR, "[five]");
		registrar.addAlias(HI_CHAR, "=;");

		registrar.addAlias(PRAY_CHAR, "(pray)");
		registrar.addAlias(PRAY_CHAR, "[pray]");

		registrar.addAlias(FINGERS_CHAR, "(index)");
		registrar.addAlias(FINGERS_CHAR, "[index]");
		
		registrar.addAlias(CLAP_CHAR, "(clap)");
		registrar.addAlias(CLAP_CHAR, "[clap]");
		registrar.addAlias(CLAP_CHAR, "=D>");
		
		registrar.addAlias(FLEX_CHAR, "(biceps)");
		registrar.addAlias(FLEX_CHAR, "[biceps]");
		// (muscle) is an extra word alias with no matching visible token; the name sent earlier
		// stays :biceps:.
		registrar.addAlias(FLEX_CHAR, "(muscle)");
		
		registrar.addAlias(COUPLE_CHAR, "(couple)");
		registrar.addAlias(COUPLE_CHAR, "[couple]");
		// (XZ) and (xz) follow the same two-case pattern as (L)/(l).
		registrar.addAlias(COUPLE_CHAR, "(XZ)");
		registrar.addAlias(COUPLE_CHAR, "(xz)");
		
		registrar.addAlias(KISS_CHAR, "(kiss)");
		registrar.addAlias(KISS_CHAR, "[kiss]");
		
		registrar.addAlias(CAT_FACE_CHAR, "(cat)");
		registrar.addAlias(CAT_FACE_CHAR, "[cat]");
		// (@) here and (&) for DOG_FACE_CHAR below are single symbols in parentheses.
		registrar.addAlias(CAT_FACE_CHAR, "(@)");
		
		registrar.addAlias(DOG_FACE_CHAR, "(dog)");
		registrar.addAlias(DOG_FACE_CHAR, "[dog]");
		registrar.addAlias(DOG_FACE_CHAR, "(&)");
		
		registrar.addAlias(MOUSE_FACE_CHAR, "(mouse)");
		registrar.addAlias(MOUSE_FACE_CHAR, "[mouse]");
		
		registrar.addAlias(BUNNY_CHAR, "(bunny)");
		registrar.addAlias(BUNNY_CHAR, "[bunny]");
		
		registrar.addAlias(FROG_CHAR, "(frog)");
		registrar.addAlias(FROG_CHAR, "[frog]");
		
		registrar.addAlias(TIGER_CHAR, "(tiger)");
		registrar.addAlias(TIGER_CHAR, "[tiger]");
		
		registrar.addAlias(KOALA_CHAR, "(koala)");
		registrar.addAlias(KOALA_CHAR, "[koala]");
		
		registrar.addAlias(BEAR_CHAR, "(bear)");
		registrar.addAlias(BEAR_CHAR, "[bear]");
		
		registrar.addAlias(PIG_CHAR, "(pig)");
		registrar.addAlias(PIG_CHAR, "[pig]");
		// :(:) starts with :(, which is a SAD_FACE_CHAR alias. MUNKEY_CHAR's :(|) below does too,
		// so these strings overlap with it.
		registrar.addAlias(PIG_CHAR, ":(:)");
		
		registrar.addAlias(COW_CHAR, "(cow)");
		registrar.addAlias(COW_CHAR, "[cow]");
		registrar.addAlias(COW_CHAR, "3:-O");
		
		registrar.addAlias(MUNKEY_CHAR, "(monkey)");
		registrar.addAlias(MUNKEY_CHAR, "[monkey]");
		registrar.addAlias(MUNKEY_CHAR, ":(|)");
		
		registrar.addAlias(HORSE_CHAR, "(horse)");
		registrar.addAlias(HORSE_CHAR, "[horse]");
		
		registrar.addAlias(ELEPHANT_CHAR, "(elephant)");
		registrar.addAlias(ELEPHANT_CHAR, "[elephant]");
		
		registrar.addAlias(SNAKE_CHAR, "(snake)");
		registrar.addAlias(SNAKE_CHAR, "[snake]");
		
		registrar.addAlias(CHICK_CHAR, "(chick)");
		registrar.addAlias(CHICK_CHAR, "[chick]");
		
		registrar.addAlias(CHICKEN_CHAR, "(chicken)");
		registrar.addAlias(CHICKEN_CHAR, "[chicken]");
		registrar.addAlias(CHICKEN_CHAR, "~:>");
		
		registrar.addAlias(CENTIPEDE_CHAR, "(centipede)");
		registrar.addAlias(CENTIPEDE_CHAR, "[centipede]");
		
		registrar.addAlias(OCTOPUS_CHAR, "(octopus)");
		registrar.addAlias(OCTOPUS_CHAR, "[octopus]");
		
		registrar.addAlias(FISH_CHAR, "(tropicalfish)");
		registrar.addAlias(FISH_CHAR, "[tropicalfish]");
		
		registrar.addAlias(WHALE_CHAR, "(whale)");
		registrar.addAlias(WHALE_CHAR, "[whale]");
		
		registrar.addAlias(DOLPHON_CHAR, "(dolphin)");
		registrar.addAlias(DOLPHON_CHAR, "[dolphin]");
		
		registrar.addAlias(SUN_CHAR, "(sun)");
		registrar.addAlias(SUN_CHAR, "[sun]");
		
		registrar.addAlias(UMBRELLA_CHAR, "(umbrella)");
		registrar.addAlias(UMBRELLA_CHAR, "[umbrella]");
		registrar.addAlias(UMBRELLA_CHAR, "(um)");
		
		registrar.addAlias(WIND_CHAR, "(wind)");
		registrar.addAlias(WIND_CHAR, "[wind]");
		registrar.addAlias(WIND_CHAR, "|<");
		
		registrar.addAlias(MOON_CHAR, "(moon)");
		registrar.addAlias(MOON_CHAR, "[moon]");
		registrar.addAlias(MOON_CHAR, "(S)");
		
		registrar.addAlias(THUNDER_CHAR, "(zap)");
		registrar.addAlias(THUNDER_CHAR, "[zap]");
		registrar.addAlias(THUNDER_CHAR, "(li)");
		
		registrar.addAlias(BOUQUET_CHAR, "(bouquet)");
		registrar.addAlias(BOUQUET_CHAR, "[bouquet]");
		
		registrar.addAlias(CLOVER_CHAR, "(clover)");
		registrar.addAlias(CLOVER_CHAR, "[clover]");
		// The percent sign has no meaning in a Java string literal, and no formatting call is made
		// here, so the listener receives both percent signs and the dash.
		registrar.addAlias(CLOVER_CHAR, "%%-");
		
		registrar.addAlias(ROSE_CHAR, "(rose)");
		registrar.addAlias(ROSE_CHAR, "[rose]");
		registrar.addAlias(ROSE_CHAR, "(F)");
		// ROSE_CHAR mixes the case pair (F)/(f) with @};-, whose braces and semicolon are plain
		// characters here.
		registrar.addAlias(ROSE_CHAR, "@};-");
		registrar.addAlias(ROSE_CHAR, "(f)");

		registrar.addAlias(SUNFLOWER_CHAR, "(sunflower)");
		registrar.addAlias(SUNFLOWER_CHAR, "[sunflower]");
		
		registrar.addAlias(LEAF_CHAR, "(maple)");
		registrar.addAlias(LEAF_CHAR, "[maple]");
		// :leaf: uses the colon form but goes through addAlias, so it is a hidden spelling and
		// :maple: stays the visible name. The same holds for :bell:, :shout:, :light: and
		// :hamburger: below.
		registrar.addAlias(LEAF_CHAR, ":leaf:");
		
		registrar.addAlias(TROPICAL_CHAR, "(palm)");
		registrar.addAlias(TROPICAL_CHAR, "[palm]");
		registrar.addAlias(TROPICAL_CHAR, "(ip)");
		
		registrar.addAlias(HEART_FLOWER_CHAR, "(heartgift)");
		registrar.addAlias(HEART_FLOWER_CHAR, "[heartgift]");
		
		registrar.addAlias(PUMPKIN_CHAR, "(pumpkin)");
		registrar.addAlias(PUMPKIN_CHAR, "[pumpkin]");
		registrar.addAlias(PUMPKIN_CHAR, "(~~)");
		
		registrar.addAlias(GHOST_CHAR, "(ghost)");
		registrar.addAlias(GHOST_CHAR, "[ghost]");
		
		registrar.addAlias(SANTA_CHAR, "(santa)");
		registrar.addAlias(SANTA_CHAR, "[santa]");
		registrar.addAlias(SANTA_CHAR, "(ho)");
		
		registrar.addAlias(TREE_CHAR, "(christmastree)");
		registrar.addAlias(TREE_CHAR, "[christmastree]");
		
		registrar.addAlias(PRESENT_CHAR, "(present)");
		registrar.addAlias(PRESENT_CHAR, "[present]");
		
		registrar.addAlias(BELL_CHAR, "(ping)");
		registrar.addAlias(BELL_CHAR, "[ping]");
		registrar.addAlias(BELL_CHAR, ":bell:");
		// In Java source, \' is an apostrophe and \\ is one backslash, so the alias the listener
		// gets is the three characters /'\.
		registrar.addAlias(BELL_CHAR, "/\'\\");
		
		registrar.addAlias(PARTY_CHAR, "(party)");
		registrar.addAlias(PARTY_CHAR, "[party]");
		registrar.addAlias(PARTY_CHAR, "<:o)");
		
		registrar.addAlias(NOTE_CHAR, "(notes)");
		registrar.addAlias(NOTE_CHAR, "[notes]");
		
		registrar.addAlias(BALLOON_CHAR, "(balloon)");
		registrar.addAlias(BALLOON_CHAR, "[balloon]");
		
		registrar.addAlias(CD_CHAR, "(cd)");
		registrar.addAlias(CD_CHAR, "[cd]");
		
		registrar.addAlias(CAMERA_CHAR, "(camera)");
		registrar.addAlias(CAMERA_CHAR, "[camera]");
		// (P)/(p) here, and (B)/(b) and (D)/(d) further down, follow the same two-case pattern.
		registrar.addAlias(CAMERA_CHAR, "(P)");
		registrar.addAlias(CAMERA_CHAR, "(p)");
		
		registrar.addAlias(MOVIES_CHAR, "(movies)");
		registrar.addAlias(MOVIES_CHAR, "[movies]");
		
		registrar.addAlias(COMPUTER_CHAR, "(computer)");
		registrar.addAlias(COMPUTER_CHAR, "[computer]");
		registrar.addAlias(COMPUTER_CHAR, "(co)");
		
		registrar.addAlias(TV_CHAR, "(tv)");
		registrar.addAlias(TV_CHAR, "[tv]");
		
		registrar.addAlias(PHONE_CHAR, "(iphone)");
		registrar.addAlias(PHONE_CHAR, "[iphone]");
		registrar.addAlias(PHONE_CHAR, "(mp)");
		
		registrar.addAlias(MOBILE_PHONE_CHAR, "(phone)");
		registrar.addAlias(MOBILE_PHONE_CHAR, "[phone]");
		registrar.addAlias(MOBILE_PHONE_CHAR, ":)]");
		
		registrar.addAlias(LOUDSPEAKER_CHAR, "(mega)");
		registrar.addAlias(LOUDSPEAKER_CHAR, "[mega]");
		registrar.addAlias(LOUDSPEAKER_CHAR, ":shout:");
		
		registrar.addAlias(RADIO_CHAR, "(radio)");
		registrar.addAlias(RADIO_CHAR, "[radio]");
		
		registrar.addAlias(SCISSOR_CHAR, "(scissors)");
		registrar.addAlias(SCISSOR_CHAR, "[scissors]");
		
		registrar.addAlias(BULB_CHAR, "(bulb)");
		registrar.addAlias(BULB_CHAR, "[bulb]");
		registrar.addAlias(BULB_CHAR, ":light:");
		// BULB_CHAR gets six aliases: the two word forms, :light:, *-:) and the case pair (I)/(i).
		registrar.addAlias(BULB_CHAR, "*-:)");
		registrar.addAlias(BULB_CHAR, "(I)");
		registrar.addAlias(BULB_CHAR, "(i)");
		
		registrar.addAlias(MAIL_BOX_CHAR, "(mailbox)");
		registrar.addAlias(MAIL_BOX_CHAR, "[mailbox]");
		
		registrar.addAlias(BATHUB_CHAR, "(bath)");
		registrar.addAlias(BATHUB_CHAR, "[bath]");
		
		registrar.addAlias(TOILET_CHAR, "(toilet)");
		registrar.addAlias(TOILET_CHAR, "[toilet]");
		
		registrar.addAlias(MONEY_BAG_CHAR, "(moneybag)");
		registrar.addAlias(MONEY_BAG_CHAR, "[moneybag]");
		// ($) puts a dollar sign in parentheses; it reaches the listener as a literal character
		// because the string is passed straight through.
		registrar.addAlias(MONEY_BAG_CHAR, "($)");
		registrar.addAlias(MONEY_BAG_CHAR, "(mo)");
		
		registrar.addAlias(CIGRETTE_CHAR, "(cigarette)");
		registrar.addAlias(CIGRETTE_CHAR, "[cigarette]");
		
		registrar.addAlias(BOMB_CHAR, "(bomb)");
		registrar.addAlias(BOMB_CHAR, "[bomb]");
		
		registrar.addAlias(GUN_CHAR, "(revolver)");
		registrar.addAlias(GUN_CHAR, "[revolver]");
		
		registrar.addAlias(PILL_CHAR, "(pill)");
		registrar.addAlias(PILL_CHAR, "[pill]");
		
		registrar.addAlias(NEEDLE_CHAR, "(syringe)");
		registrar.addAlias(NEEDLE_CHAR, "[syringe]");
		
		registrar.addAlias(LIPSTICK_CHAR, "(lipstick)");
		registrar.addAlias(LIPSTICK_CHAR, "[lipstick]");
		
		registrar.addAlias(RING_CHAR, "(ring)");
		registrar.addAlias(RING_CHAR, "[ring]");
		
		registrar.addAlias(DIAMOND_CHAR, "(diamond)");
		registrar.addAlias(DIAMOND_CHAR, "[diamond]");
		
		registrar.addAlias(RUGBY_BALL_CHAR, "(rugbyball)");
		registrar.addAlias(RUGBY_BALL_CHAR, "[rugbyball]");
		
		registrar.addAlias(BASKETBALL_CHAR, "(basketball)");
		registrar.addAlias(BASKETBALL_CHAR, "[basketball]");
		
		registrar.addAlias(SOCCER_CHAR, "(football)");
		registrar.addAlias(SOCCER_CHAR, "[football]");
		registrar.addAlias(SOCCER_CHAR, "(so)");
		
		registrar.addAlias(BASEBALL_CHAR, "(baseball)");
		registrar.addAlias(BASEBALL_CHAR, "[baseball]");
		
		registrar.addAlias(TENNIS_CHAR, "(tennis)");
		registrar.addAlias(TENNIS_CHAR, "[tennis]");
		
		registrar.addAlias(GOLF_CHAR, "(golf)");
		registrar.addAlias(GOLF_CHAR, "[golf]");
		
		registrar.addAlias(SNOOKER_CHAR, "(eightball)");
		registrar.addAlias(SNOOKER_CHAR, "[eightball]");
		
		registrar.addAlias(SWIMMING_CHAR, "(swimming)");
		registrar.addAlias(SWIMMING_CHAR, "[swimming]");
		
		registrar.addAlias(SURF_CHAR, "(surf)");
		registrar.addAlias(SURF_CHAR, "[surf]");
		
		registrar.addAlias(SKI_CHAR, "(ski)");
		registrar.addAlias(SKI_CHAR, "[ski]");
		
		registrar.addAlias(TROPHY_CHAR, "(prize)");
		registrar.addAlias(TROPHY_CHAR, "[prize]");
		
		registrar.addAlias(ALIEN_SPACE_CHAR, "(invader)");
		registrar.addAlias(ALIEN_SPACE_CHAR, "[invader]");
		
		registrar.addAlias(DART_CHAR, "(darts)");
		registrar.addAlias(DART_CHAR, "[darts]");
		
		registrar.addAlias(DRAGON_CHAR, "(reddragon)");
		registrar.addAlias(DRAGON_CHAR, "[reddragon]");
		
		registrar.addAlias(FILM_CHAR, "(clapboard)");
		registrar.addAlias(FILM_CHAR, "[clapboard]");
		
		registrar.addAlias(MEMO_CHAR, "(memo)");
		registrar.addAlias(MEMO_CHAR, "[memo]");
		
		registrar.addAlias(BOOK_CHAR, "(book)");
		registrar.addAlias(BOOK_CHAR, "[book]");
		
		registrar.addAlias(ART_CHAR, "(art)");
		registrar.addAlias(ART_CHAR, "[art]");
		
		registrar.addAlias(MICROPHONE_CHAR, "(mic)");
		registrar.addAlias(MICROPHONE_CHAR, "[mic]");
		
		registrar.addAlias(HEADPHONE_CHAR, "(headphone)");
		registrar.addAlias(HEADPHONE_CHAR, "[headphone]");
		
		registrar.addAlias(TRUMPET_CHAR, "(trumpet)");
		registrar.addAlias(TRUMPET_CHAR, "[trumpet]");
		
		registrar.addAlias(SAXOPHONE_CHAR, "(sax)");
		registrar.addAlias(SAXOPHONE_CHAR, "[sax]");
		
		registrar.addAlias(GUITAR_CHAR, "(guitar)");
		registrar.addAlias(GUITAR_CHAR, "[guitar]");
		
		registrar.addAlias(COFFEE_CHAR, "(cup)");
		registrar.addAlias(COFFEE_CHAR, "[cup]");
		// COFFEE_CHAR gets the lowercase (c) only; no (C) is sent.
		registrar.addAlias(COFFEE_CHAR, "~O)");
		registrar.addAlias(COFFEE_CHAR, "(c)");
		
		registrar.addAlias(BEER_CHAR, "(beer)");
		registrar.addAlias(BEER_CHAR, "[beer]");
		registrar.addAlias(BEER_CHAR, "(B)");
		registrar.addAlias(BEER_CHAR, "(b)");
		
		registrar.addAlias(COCKTAIL_CHAR, "(cocktail)");
		registrar.addAlias(COCKTAIL_CHAR, "[cocktail]");
		// (D)/(d) go to COCKTAIL_CHAR, which has nothing to do with :D, an alias of
		// HAPPY_FACE_CHAR.
		registrar.addAlias(COCKTAIL_CHAR, "(D)");
		registrar.addAlias(COCKTAIL_CHAR, "(d)");
		
		registrar.addAlias(FORK_CHAR, "(cutlery)");
		registrar.addAlias(FORK_CHAR, "[cutlery]");
		
		registrar.addAlias(BREAD_CHAR, "(bread)");
		registrar.addAlias(BREAD_CHAR, "[bread]");
		
		registrar.addAlias(CAR_CHAR, "(car)");
		registrar.addAlias(CAR_CHAR, "[car]");
		registrar.addAlias(CAR_CHAR, "(au)");
		
		registrar.addAlias(SAILBOAT_CHAR, "(sailboat)");
		registrar.addAlias(SAILBOAT_CHAR, "[sailboat]");
		
		registrar.addAlias(AIRPLANE_CHAR, "(plane)");
		registrar.addAlias(AIRPLANE_CHAR, "[plane]");
		registrar.addAlias(AIRPLANE_CHAR, "(ap)");
		
		registrar.addAlias(TRAIN_CHAR, "(tram)");
		registrar.addAlias(TRAIN_CHAR, "[tram]");
		
		registrar.addAlias(ROCKET_CHAR, "(rocket)");
		registrar.addAlias(ROCKET_CHAR, "[rocket]");
		
		registrar.addAlias(TAXI_CHAR, "(cab)");
		registrar.addAlias(TAXI_CHAR, "[cab]");
		
		registrar.addAlias(FRIES_CHAR, "(fries)");
		registrar.addAlias(FRIES_CHAR, "[fries]");
		
		registrar.addAlias(CURRY_CHAR, "(rice)");
		registrar.addAlias(CURRY_CHAR, "[rice]");
		
		registrar.addAlias(SPAGHETTI_CHAR, "(pasta)");
		registrar.addAlias(SPAGHETTI_CHAR, "[pasta]");
		
		registrar.addAlias(CARKE_CHAR, "(cake)");
		registrar.addAlias(CARKE_CHAR, "[cake]");
		// (^) is a caret in parentheses; ^_^ for GRINNING_FACE_CHAR is a separate string.
		registrar.addAlias(CARKE_CHAR, "(^)");
		
		registrar.addAlias(TRAIN2_CHAR, "(train)");
		registrar.addAlias(TRAIN2_CHAR, "[train]");
		
		registrar.addAlias(CAR2_CHAR, "(truck)");
		registrar.addAlias(CAR2_CHAR, "[truck]");
		
		// Here the colon-form alias is sent before (burger) and [burger]. Order within a block
		// changes only the order of callbacks.
		registrar.addAlias(BURGER_CHAR, ":hamburger:");
		registrar.addAlias(BURGER_CHAR, "(burger)");
		registrar.addAlias(BURGER_CHAR, "[burger]");
		
		registrar.addAlias(TICKET_CHAR, "(ticket)");
		registrar.addAlias(TICKET_CHAR, "[ticket]");
		
		registrar.addAlias(SPEEDBOAT_CHAR, "(speedboat)");
		registrar.addAlias(SPEEDBOAT_CHAR, "[speedboat]");
		
		registrar.addAlias(BICYCLE_CHAR, "(bike)");
		registrar.addAlias(BICYCLE_CHAR, "[bike]");
		
		registrar.addAlias(EGG_CHAR, "(egg)");
		registrar.addAlias(EGG_CHAR, "[egg]");
		
		registrar.addAlias(BUS_CHAR, "(bus)");
		registrar.addAlias(BUS_CHAR, "[bus]");
		
		registrar.addAlias(WARNING_CHAR, "(warning)");
		registrar.addAlias(WARNING_CHAR, "[warning]");
		// The Java literal \\ is one backslash, so this alias is the three characters /!\.
		registrar.addAlias(WARNING_CHAR, "/!\\");
		
		registrar.addAlias(RICE_CHAR, "(bowl)");
		registrar.addAlias(RICE_CHAR, "[bowl]");
		
		registrar.addAlias(SUSHI_CHAR, "(sushi)");
		registrar.addAlias(SUSHI_CHAR, "[sushi]");
		
		registrar.addAlias(APPLE_CHAR, "(apple)");
		registrar.addAlias(APPLE_CHAR, "[apple]");
		
		registrar.addAlias(ORANGE_CHAR, "(orange)");
		registrar.addAlias(ORANGE_CHAR, "[orange]");
		
		registrar.addAlias(STRAWBERRY_CHAR, "(strawberry)");
		registrar.addAlias(STRAWBERRY_CHAR, "[strawberry]");
		
		registrar.addAlias(WATERMELON_CHAR, "(melon)");
		registrar.addAlias(WATERMELON_CHAR, "[melon]");
		
		registrar.addAlias(FIRE_ENGIN_CHAR, "(firetruck)");
		registrar.addAlias(FIRE_ENGIN_CHAR, "[firetruck]");
		
		registrar.addAlias(AMBULANCE_CHAR, "(ambulance)");
		registrar.addAlias(AMBULANCE_CHAR, "[ambulance]");
		
		registrar.addAlias(PLOCE_CAR_CHAR, "(police)");
		// Last callback of the pass. register returns right after it with no result, so the caller
		// learns about entries only through the listener.
		registrar.addAlias(PLOCE_CAR_CHAR, "[police]");
	}

	/**
	 * Both helpers take an int, so the char constants widen on the way in and the (char) cast
	 * keeps the low 16 bits. Every value passed here comes from a char, so the cast returns it
	 * unchanged: 0xE40D in, 0xE40D out. An int above 0xFFFF would be cut to its low 16 bits
	 * without any error.
	 */
	private void addName(int code, String name) {
		// The call is synchronous, so whatever the listener does finishes before the next addName
		// in register runs.
		target.onSmileyAdded((char)code, name);
	}

	/**
	 * Same conversion as addName, but sent to onHiddenSmiley; that target is the only difference
	 * between the two helpers.
	 */
	private void addAlias(int code, String name) {
		// A listener exception here stops register partway through the alias pass, after every
		// name has already been sent.
		target.onHiddenSmiley((char)code, name);
	}

}
