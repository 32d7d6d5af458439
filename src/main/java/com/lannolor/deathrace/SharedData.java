/*
 * Static lookup tables that describe each stage object id: its collision class, collision offsets
 * and sizes, a second offset, and which image file and frame draw it in a given region. Ids and
 * type codes are byte constants. Each lookup method switches on an id, writes its answer into one
 * of a few static arrays and returns that array, so the next call to the same method overwrites
 * the result. getPrimaryImage tries the requested region's table first and then a table shared by
 * all regions, and throws StageFormatException when neither has a file id. getType throws the same
 * exception for ids it has no class for, while the offset and dimension tables give zeros for such
 * ids.
 */
package com.lannolor.deathrace;

import com.lannolor.deathrace.exception.StageFormatException;

/**
 * Declared abstract and holds only static members, so every lookup is called through the class
 * name.
 */
public abstract class SharedData {
	//------- Constants --------
	
	public static final byte ROT_0		= 0;
	public static final byte ROT_90		= 5;
	public static final byte ROT_180 	= 3;
	public static final byte ROT_270 	= 6;

	/**
	 * Class codes that getType returns, widened to int, for each object id.
	 */
	public static final byte TYPE_POWERUP 		= 1;
	public static final byte TYPE_WALL 			= 2;
	public static final byte TYPE_SOLIDBOX 		= 3;
	public static final byte TYPE_SOLIDSPHERE 	= 4;
	public static final byte TYPE_ROUGHBOX 		= 5;
	public static final byte TYPE_FX 			= 6;
	
	/**
	 * Object ids are bytes, so every value must stay within -128..127, and it must differ from
	 * every other id that shares a switch below, because duplicate case labels do not compile.
	 */
	public static final byte ID_FG_R1T1	= 1;
	public static final byte ID_FG_R1T2	= 2;
	public static final byte ID_FG_R1T3	= 3;
	
	public static final byte ID_FG_R1T5	= 5;
	public static final byte ID_FG_R1T6	= 6;
	public static final byte ID_FG_R1T7	= 7;
	public static final byte ID_FG_R1T8	= 8;
	
	/**
	 * Power-up ids form one contiguous block, 9..28, which getCollisionDimension tests by range,
	 * so a new power-up placed outside this block or outside 103..105 gets no default size there.
	 */
	public static final byte ID_PU_BONUS_S 		= 9;
	public static final byte ID_PU_BONUS_M 		= 10;
	public static final byte ID_PU_BONUS_L 		= 11;
	public static final byte ID_PU_NUKE 		= 12;
	public static final byte ID_PU_REPAIR_S 	= 13;
	public static final byte ID_PU_REPAIR_M 	= 14;
	public static final byte ID_PU_REPAIR_L 	= 15;
	public static final byte ID_PU_REPAIR_XL 	= 16;
	public static final byte ID_PU_SHIELD_S 	= 17;
	public static final byte ID_PU_SHIELD_M 	= 18;
	public static final byte ID_PU_SHIELD_L 	= 19;
	public static final byte ID_PU_SLOW_S 		= 20;
	public static final byte ID_PU_SLOW_M 		= 21;
	public static final byte ID_PU_SLOW_L 		= 22;
	public static final byte ID_PU_TIME_S 		= 23;
	public static final byte ID_PU_TIME_M 		= 24;
	public static final byte ID_PU_TIME_L 		= 25;
	public static final byte ID_PU_TURBO_S 		= 26;
	public static final byte ID_PU_TURBO_M 		= 27;
	public static final byte ID_PU_TURBO_L 		= 28;
	
	public static final byte ID_OBJ_GRASS1 		= 29;
	public static final byte ID_OBJ_HOUSE1 		= 30;
	
	public static final byte ID_OBJ_STONE1 		= 31;
	public static final byte ID_OBJ_STONE2 		= 32;
	public static final byte ID_OBJ_STONE3 		= 33;
	public static final byte ID_OBJ_TIRES1		= 34;
	
	public static final byte ID_BG_TILE1 		= 35;
	
	public static final byte ID_OBJ_TREE1 		= 36;
	public static final byte ID_OBJ_TREE2 		= 37;
	
	public static final byte ID_CAR_BOLID1		= 38;
	public static final byte ID_CAR_BOLID2		= 39;
	public static final byte ID_CAR_BOLID3		= 40;
	public static final byte ID_CAR_BOLID4		= 41;
	
	public static final byte ID_CAR_BUGGY1		= 42;
	public static final byte ID_CAR_BUGGY2		= 43;
	public static final byte ID_CAR_BUGGY3		= 44;
	public static final byte ID_CAR_BUGGY4		= 45;
	
	public static final byte ID_CAR_TAXI1		= 46;
	public static final byte ID_CAR_TAXI2		= 47;
	public static final byte ID_CAR_TAXI3		= 48;
	public static final byte ID_CAR_TAXI4		= 49;
	
	public static final byte ID_FG_R2T1 		= 51;
	public static final byte ID_FG_R2T2 		= 52;
	public static final byte ID_FG_R2T3 		= 53;
	
	public static final byte ID_FG_R2T5 		= 55;
	public static final byte ID_FG_R2T6 		= 56;
	public static final byte ID_FG_R2T7 		= 57;
	public static final byte ID_FG_R2T8 		= 58;
	
	
	public static final byte ID_OBJ_BUSH1			= 59;
	public static final byte ID_OBJ_BUSH2			= 60;
	public static final byte ID_OBJ_BUSH3			= 61;
	public static final byte ID_OBJ_BUSH4			= 62;
	public static final byte ID_OBJ_CACTUS1 		= 63;
	public static final byte ID_OBJ_CACTUS2 		= 64;
	public static final byte ID_OBJ_CACTUS3 		= 65;
	public static final byte ID_OBJ_DRYGROUND1 		= 66;
	public static final byte ID_OBJ_DRYGROUND2 		= 67;
	public static final byte ID_OBJ_DRYGROUND3 		= 68;
	public static final byte ID_OBJ_ROCK1	 		= 69;
	public static final byte ID_OBJ_ROCK3	 		= 71;
	public static final byte ID_OBJ_SANDSTONE1	 	= 72;
	public static final byte ID_OBJ_SANDSTONE3	 	= 74;
	public static final byte ID_OBJ_SANDSTONE5	 	= 76;
	
	public static final byte ID_FG_R3T1	= 79;
	public static final byte ID_FG_R3T2	= 80;
	public static final byte ID_FG_R3T3	= 81;
	
	public static final byte ID_FG_R3T5	= 83;
	public static final byte ID_FG_R3T6	= 84;
	public static final byte ID_FG_R3T7	= 85;
	public static final byte ID_FG_R3T8	= 86;
	
	public static final byte ID_OBJ_CHRISTREE1 		= 87;
	public static final byte ID_OBJ_CHRISTREE2 		= 88;
	public static final byte ID_OBJ_FENCE			= 89;
	public static final byte ID_OBJ_WINTERTREE 		= 90;
	public static final byte ID_OBJ_SNOWDRIFT1 		= 91;
	public static final byte ID_OBJ_SNOWDRIFT2 		= 92;
	public static final byte ID_OBJ_SNOWDRIFT3		= 93;
	public static final byte ID_OBJ_SNOWDRIFT4		= 94;
	public static final byte ID_OBJ_SNOWDRIFT5		= 95;
	
	/**
	 * ID_BG_TILE2 is 78, below ID_FG_R3T1, so this block is not in ascending order; check all the
	 * constants, not just the neighbours, before picking a new value.
	 */
	public static final byte ID_BG_TILE2			= 78;
	public static final byte ID_BG_TILE3			= 96;
	
	public static final byte ID_OBJ_SNOWMAN 		= 97;
	public static final byte ID_OBJ_BARREL 			= 98;
	public static final byte ID_OBJ_CRATE1 			= 99;
	public static final byte ID_OBJ_CRATE2 			= 100;
	public static final byte ID_OBJ_PILE 			= 101;
	
	/**
	 * This second power-up block, 103..105, is the other range that getCollisionDimension's
	 * default branch tests.
	 */
	public static final byte ID_PU_WEAPON_S 	= 103;
	public static final byte ID_PU_WEAPON_M 	= 104;
	public static final byte ID_PU_WEAPON_L 	= 105;
	
	//------- Cached method return values -------
	
	private static final int[] retOffset1 = new int[2];
	/**
	 * These arrays are returned by reference and rewritten by the next call to the same method, so
	 * a caller that keeps two results from one method sees both equal to the latest; copy the
	 * entries first if both are needed.
	 */
	private static final int[] retOffset2 = new int[2];
	
	/**
	 * Filled by getCollisionDimension; the third entry is nonzero for only three ids.
	 */
	private static final int[] retDim = new int[3];
	
	//contains (fileId, imgId, mirror)
	private static final int[] retImg1 = new int[3];
	/**
	 * retImg1 above is shared by getPrimaryImage and all four of its table helpers, which fill it
	 * in place; retImg2 belongs to getSecondaryImage alone.
	 */
	private static final int[] retImg2 = new int[2];

	//------- Public methods -------
	
	public static int getType(byte id) throws StageFormatException{
		int result;
		
		switch (id) {
		//----- Level 1 -----
		case ID_OBJ_GRASS1:
			result = TYPE_FX;
			break;
			
		case ID_OBJ_HOUSE1:
		case ID_OBJ_STONE1:
		case ID_OBJ_STONE2:
		case ID_OBJ_STONE3:
			result = TYPE_SOLIDBOX;
			break;
			
		case ID_OBJ_TIRES1:
		case ID_OBJ_TREE1:
		case ID_OBJ_TREE2:
			result = TYPE_SOLIDSPHERE;
			break;
			
		//----- Level 2 -----
		case ID_OBJ_BUSH2:
		case ID_OBJ_BUSH3:
		case ID_OBJ_BUSH4:
		case ID_OBJ_SNOWDRIFT1:
		case ID_OBJ_SNOWDRIFT2:
			result = TYPE_ROUGHBOX;
			break;
			
		case ID_OBJ_BUSH1:
			result = TYPE_SOLIDBOX;
			break;
			
		case ID_OBJ_SNOWDRIFT3:
			result = TYPE_SOLIDBOX;
			break;
			
		case ID_OBJ_CHRISTREE1:
		case ID_OBJ_CHRISTREE2:
			result = TYPE_SOLIDSPHERE;			
			break;
		
		//----- Level 3 -----
		case ID_OBJ_BARREL:
			result = TYPE_SOLIDSPHERE;
			break;
		case ID_OBJ_CRATE1:
			result = TYPE_SOLIDBOX;
			break;
		case ID_OBJ_PILE:
			result = TYPE_SOLIDSPHERE;	
			break;
			
		case ID_OBJ_DRYGROUND1:
		case ID_OBJ_DRYGROUND2:
		case ID_OBJ_DRYGROUND3:
			result = TYPE_FX;
			break;
			
		case ID_OBJ_ROCK1:
		case ID_OBJ_ROCK3:
			result = TYPE_SOLIDBOX;
			break;
			
		case ID_OBJ_CACTUS1:
		case ID_OBJ_CACTUS2:
		case ID_OBJ_CACTUS3:
			result = TYPE_SOLIDSPHERE;
			break;
			
		case ID_OBJ_WINTERTREE:
			result = TYPE_SOLIDSPHERE;
			break;
		
		case ID_OBJ_SANDSTONE1: 
		case ID_OBJ_SANDSTONE3: 
		case ID_OBJ_SANDSTONE5: 
			result = TYPE_SOLIDBOX;
			break;
			
		case ID_OBJ_FENCE:
		case ID_OBJ_SNOWDRIFT4:
		case ID_OBJ_SNOWDRIFT5:
		case ID_OBJ_CRATE2: 
			result = TYPE_SOLIDBOX;
			break;
			
		case ID_OBJ_SNOWMAN: 
			result = TYPE_SOLIDSPHERE;
			break;
			
		// Every power-up id declared above maps here, including the weapon ids 103..105 that lie
		// outside the 9..28 block.
		case ID_PU_BONUS_S:
		case ID_PU_BONUS_M:
		case ID_PU_BONUS_L:
		case ID_PU_NUKE:
		case ID_PU_REPAIR_S:
		case ID_PU_REPAIR_M:
		case ID_PU_REPAIR_L:
		case ID_PU_REPAIR_XL:
		case ID_PU_SHIELD_S:
		case ID_PU_SHIELD_M:
		case ID_PU_SHIELD_L:
		case ID_PU_SLOW_S:
		case ID_PU_SLOW_M:
		case ID_PU_SLOW_L:
		case ID_PU_TIME_S:
		case ID_PU_TIME_M:
		case ID_PU_TIME_L:
		case ID_PU_TURBO_S:
		case ID_PU_TURBO_M:
		case ID_PU_TURBO_L:
		case ID_PU_WEAPON_S:
		case ID_PU_WEAPON_M:
		case ID_PU_WEAPON_L:
			result = TYPE_POWERUP;
			break;
			
		default:
			throw new StageFormatException("No object type for id=" + id);
		
		}
		
		return result;
	}
	
	/**
	 * Gives the (x, y) offset of an id's collision shape in retOffset1. Ids without a case, such
	 * as the house, cars, power-ups, grass and tiles, yield (0, 0) instead of an error.
	 */
	public static int[] getCollisionOffset(byte id){
		// Without this reset, a case that writes only y, or an id with no case, would return the
		// values left by the previous call.
		retOffset1[0] = 0;
		retOffset1[1] = 0;
		
		switch (id) {
		//----- Level 1 -----
		case ID_OBJ_STONE1: 
			retOffset1[0] = 0;
			retOffset1[1] = 5;
			break;
		case ID_OBJ_STONE2: 
			retOffset1[0] = 0;
			retOffset1[1] = 3;
			break;
		case ID_OBJ_STONE3: 
			retOffset1[0] = 0;
			retOffset1[1] = 3;
			break;	
		case ID_OBJ_TIRES1: 
			retOffset1[0] = -5;
			retOffset1[1] = 6;
			break;
		case ID_OBJ_TREE1: 
			retOffset1[0] = -2;
			retOffset1[1] = 56;
			break;
		case ID_OBJ_TREE2: 
			retOffset1[0] = 1;
			retOffset1[1] = 46;
			break;

		//----- Level 2 -----
			
		case ID_OBJ_BUSH1: 
			retOffset1[0] = 5;
			retOffset1[1] = 13;
			break;	

		case ID_OBJ_BUSH2: 
			retOffset1[0] = 0;
			retOffset1[1] = 2;
			break;	
			
		case ID_OBJ_BUSH3: 
			retOffset1[0] = 0;
			retOffset1[1] = 0;
			break;
			
		case ID_OBJ_BUSH4: 
			retOffset1[0] = 0;
			retOffset1[1] = 0;
			break;	
			
		case ID_OBJ_CACTUS1: 
			retOffset1[0] = -2;
			retOffset1[1] = 18;
			break;	
			
		case ID_OBJ_CACTUS2: 
			retOffset1[0] = -4;
			retOffset1[1] = 15;
			break;	
			
		case ID_OBJ_CACTUS3: 
			retOffset1[0] = 0;
			retOffset1[1] = 11;
			break;	
			
		case ID_OBJ_SNOWDRIFT1: 
			retOffset1[0] = 0;
			retOffset1[1] = 0;
			break;	
			
		case ID_OBJ_SNOWDRIFT2: 
			retOffset1[0] = -10;
			retOffset1[1] = 0;
			break;	
			
		case ID_OBJ_SNOWDRIFT3: 
			retOffset1[0] = 0;
			retOffset1[1] = 5;
			break;	
			
		//----- Level 3 -----
			
		case ID_OBJ_DRYGROUND1: 
			// These empty cases keep the (0, 0) from the reset, the same result as having no case
			// at all.
			break;
		case ID_OBJ_DRYGROUND2: 
			break;
		case ID_OBJ_DRYGROUND3: 
			break;
			
		case ID_OBJ_ROCK1: 
			// Only y is written; x keeps the 0 from the reset, giving (0, 10).
			retOffset1[1] = 10;
			break;
			
		case ID_OBJ_ROCK3: 
			retOffset1[0] = 0;
			retOffset1[1] = 0;
			break;
			
		case ID_OBJ_WINTERTREE: 
			retOffset1[0] = 0;
			retOffset1[1] = 48;
			break;
		case ID_OBJ_SANDSTONE1: 
			retOffset1[1] = 10;
			break;
		case ID_OBJ_SANDSTONE3: 
			break;
		case ID_OBJ_SANDSTONE5: 
			break;
			
		case ID_OBJ_FENCE:
			retOffset1[0] = -2;
			retOffset1[1] = 7;
			break;
			
		case ID_OBJ_SNOWDRIFT4: 
			retOffset1[0] = 2;
			retOffset1[1] = 1;
			break;
		case ID_OBJ_SNOWDRIFT5: 
			retOffset1[0] = 1;
			retOffset1[1] = 1;
			break;
			
		case ID_OBJ_CHRISTREE1: 
			retOffset1[1] = 12;
			break;
			
		case ID_OBJ_CHRISTREE2: 
			retOffset1[1] = 19;
			break;

		case ID_OBJ_BARREL: 
			retOffset1[1] = 9;
			break;
			
		case ID_OBJ_CRATE1: 
			retOffset1[1] = 6;
			break;
			
		case ID_OBJ_CRATE2: 
			retOffset1[0] = 2;
			retOffset1[1] = 6;
			break;
		case ID_OBJ_PILE: 
			retOffset1[1] = 12;
			break;
			
		case ID_OBJ_SNOWMAN: 
			retOffset1[0] = 2;
			retOffset1[1] = 4;
			break;
		}
		
		return retOffset1;
	}
	
	/**
	 * Fills retDim with up to three collision sizes for an id, after clearing all three to 0.
	 * Box-shaped objects set two entries. The objects that getType classes as solid spheres set
	 * only the first. Only snowdrift 3, snowdrift 4 and crate 2 set the third entry.
	 */
	public static int[] getCollisionDimension(byte id){
		retDim[0] = 0;
		retDim[1] = 0;
		retDim[2] = 0;
		
		switch (id) {
		//----- Level 1 -----
		case ID_OBJ_HOUSE1: break;
		
		// The house above has an empty case, so it returns (0, 0, 0) even though getType classes
		// it as a solid box.
		case ID_OBJ_STONE1: 
			retDim[0] = 41;
			retDim[1] = 11;
			break;
		case ID_OBJ_STONE2: 
			retDim[0] = 26;
			retDim[1] = 8;
			break;
		case ID_OBJ_STONE3: 
			retDim[0] = 44;
			retDim[1] = 12;
			break;
			
		case ID_OBJ_TIRES1: 
			retDim[0] = 9;
			break;
		case ID_OBJ_TREE1: 
			retDim[0] = 10;
			break;
		case ID_OBJ_TREE2: 
			retDim[0] = 9;
			break;
		
		// The four variants of each car share one size. Cars have no getType entry, so this table
		// and the image tables are their only lookups here.
		case ID_CAR_BOLID1: 
		case ID_CAR_BOLID2: 
		case ID_CAR_BOLID3: 
		case ID_CAR_BOLID4: 
			retDim[0] = 24;
			retDim[1] = 46;
			break;
		case ID_CAR_BUGGY1: 
		case ID_CAR_BUGGY2: 
		case ID_CAR_BUGGY3: 
		case ID_CAR_BUGGY4: 
			retDim[0] = 24;
			retDim[1] = 40;
			break;
		case ID_CAR_TAXI1: 
		case ID_CAR_TAXI2: 
		case ID_CAR_TAXI3: 
		case ID_CAR_TAXI4: 
			retDim[0] = 26;
			retDim[1] = 54;
			break;
		//----- Level 2 -----
			
		case ID_OBJ_BUSH1: 
			retDim[0] = 80;
			retDim[1] = 25;
			break;	

		case ID_OBJ_BUSH2: 
			retDim[0] = 46;
			retDim[1] = 20;
			break;	
			
		case ID_OBJ_BUSH3: 
			retDim[0] = 34;
			retDim[1] = 32;
			break;
			
		case ID_OBJ_BUSH4: 
			retDim[0] = 20;
			retDim[1] = 20;
			break;	
			
		case ID_OBJ_CACTUS1: 
			retDim[0] = 5;
			break;	
			
		case ID_OBJ_CACTUS2: 
			retDim[0] = 5;
			break;	
			
		case ID_OBJ_CACTUS3: 
			retDim[0] = 8;
			break;	
			
		case ID_OBJ_SNOWDRIFT1: 
			retDim[0] = 80;
			retDim[1] = 30;
			break;	
			
		case ID_OBJ_SNOWDRIFT2: 
			retDim[0] = 70;
			retDim[1] = 54;
			break;	
			
		case ID_OBJ_SNOWDRIFT3: 
			retDim[0] = 58;
			retDim[1] = 14;
			retDim[2] = 20;
			break;	
			
		//----- Level 3 -----
			
		case ID_OBJ_DRYGROUND1: 
			break;
		case ID_OBJ_DRYGROUND2: 
			break;
		case ID_OBJ_DRYGROUND3: 
			break;
			
		case ID_OBJ_ROCK1: 
			retDim[0] = 94;
			retDim[1] = 46;
			break;
			
		case ID_OBJ_ROCK3: 
			retDim[0] = 66;
			retDim[1] = 15;
			break;
			
		case ID_OBJ_WINTERTREE: 
			retDim[0] = 10;
			break;
		case ID_OBJ_SANDSTONE1:
			retDim[0] = 86;
			retDim[1] = 32;
			break;
		case ID_OBJ_SANDSTONE3:
			retDim[0] = 54;
			retDim[1] = 37;
			break;
		case ID_OBJ_SANDSTONE5:
			retDim[0] = 50;
			retDim[1] = 25;
			break;
			
		case ID_OBJ_FENCE: 
			retDim[0] = 130;
			retDim[1] = 20;
			break;
			
		case ID_OBJ_SNOWDRIFT4: 
			retDim[0] = 20;
			retDim[1] = 14;
			retDim[2] = 40;
			break;
		case ID_OBJ_SNOWDRIFT5: 
			retDim[0] = 48;
			retDim[1] = 23;
			break;
			
		case ID_OBJ_CHRISTREE1: 
			retDim[0] = 16;
			break;
			
		case ID_OBJ_CHRISTREE2: 
			retDim[0] = 24;
			break;

		case ID_OBJ_BARREL: 
			retDim[0] = 13;
			break;
		case ID_OBJ_CRATE1: 
			retDim[0] = 45;
			retDim[1] = 30;
			break;
		case ID_OBJ_CRATE2: 
			retDim[0] = 48;
			retDim[1] = 26;
			retDim[2] = 30;
			break;
		case ID_OBJ_PILE: 
			retDim[0] = 4;
			break;	
		case ID_OBJ_SNOWMAN: 
			retDim[0] = 9;
			break;	
			
		// Power-ups in 9..28 or 103..105 fall through to here and get a first entry of 20, with
		// the rest left at 0; for example, ID_PU_NUKE (12) returns (20, 0, 0). Any other id
		// without a case, such as a tile or ID_OBJ_GRASS1, returns all zeros.
		default:
			//powerups
			if(((id >= ID_PU_BONUS_S) && (id <= ID_PU_TURBO_L)) 
					|| ((id >= ID_PU_WEAPON_S) && (id <= ID_PU_WEAPON_L))){
				retDim[0] = 20;
				retDim[1] = 0;
			}
			break;
		}
		
		return retDim;
	}
	
	/**
	 * Gives a second (x, y) pair in retOffset2 for the two trees, bush 1, the cacti and the winter
	 * tree. Every branch writes both entries, so, unlike retOffset1, this array needs no reset.
	 * ID_OBJ_TREE1 gives (9, 78), and ids without a case get (0, 1).
	 */
	public static int[] getSecondaryOffset(byte id){
		
		switch (id) {
		//----- Level 1 -----
		case ID_OBJ_TREE1: 
			retOffset2[0] = 9;
			retOffset2[1] = 78;
			break;
		case ID_OBJ_TREE2: 
			retOffset2[0] = 13;
			retOffset2[1] = 64;
			break;		
			
		//----- Level 2 -----	
		case ID_OBJ_BUSH1: 
			retOffset2[0] = 31;
			retOffset2[1] = 49;
			break;			
			
		case ID_OBJ_CACTUS1: 
			retOffset2[0] = 9;
			retOffset2[1] = 33;
			break;	
			
		case ID_OBJ_CACTUS2: 
			retOffset2[0] = 8;
			retOffset2[1] = 28;
			break;	
			
		case ID_OBJ_CACTUS3: 
			retOffset2[0] = 16;
			retOffset2[1] = 24;
			break;			
		//----- Level 3 -----	
			
		case ID_OBJ_WINTERTREE: 
			retOffset2[0] = 25;
			retOffset2[1] = 67;
			break;		
			
		default:	
			retOffset2[0] = 0;
			retOffset2[1] = 1;
			break;
		}
		
		return retOffset2;
	}
	
	
	// (fileId, imgId, mirror)
	public static int[] getPrimaryImage(int region, byte id)
	throws StageFormatException{
		// The result is retImg1 itself, holding (fileId, imgId, mirror) as written in place by
		// whichever table ran last.
		int[] img;
		
		// Each region helper resets retImg1 to (-1, 0, 0) and fills it on a match, so a first
		// entry of -1 after this switch means the region has no image for the id.
		switch (region) {
		case 1: img = getR1PrimaryImage(id); break;
		case 2: img = getR2PrimaryImage(id); break;
		case 3: img = getR3PrimaryImage(id); break;
		// For a region outside 1..3, the -1 written here sends every id straight to the shared
		// table.
		default: retImg1[0] = -1; retImg1[1] = 0; img = retImg1; break;
		}
		
		// The shared table writes entries only on a match and has no reset, so on a miss the -1 is
		// still there. For example, with region 2 and ID_PU_NUKE the region 2 table misses, the
		// shared table writes (107, 7), and the mirror entry keeps the 0 from the reset.
		if(img[0] == -1){
			img = getCommonPrimaryImage(id);
		}
		// Reached with -1 only when neither table knows the id. For example, region 1 with
		// ID_OBJ_BUSH1 (59), which only the region 2 table lists, throws "No image for id=59 ,
		// region=1".
		if(img[0] == -1){
			throw new StageFormatException("No image for id=" + id + " , region=" + region);
		}

		
		return img;
	}
	
	/**
	 * Sets both entries of retImg2 to -1 and returns the array, whatever the id.
	 */
	public static int[] getSecondaryImage(byte id)
	throws StageFormatException{
		
		retImg2[0] = -1;
		retImg2[1] = -1;
		
		return retImg2;
	}
	
	
	//------- Private methods -------
	
	
	private static int[] getCommonPrimaryImage(byte id){
		
		// This switch has no reset and no default. It writes only the first two entries on a match
		// and leaves retImg1 untouched on a miss, so it depends on the caller having already put
		// -1 in the first entry to signal failure.
		switch (id) {
		//----- Images common for all levels -----
		case ID_PU_BONUS_S:
		case ID_PU_BONUS_M:
		case ID_PU_BONUS_L:
			// All power-ups share file 107 and differ in the second entry, and the size variants
			// of one kind share one frame.
			retImg1[0] = 107;
			retImg1[1] = 2;
			break;
		case ID_PU_NUKE:
			retImg1[0] = 107;
			retImg1[1] = 7;
			break;
		case ID_PU_REPAIR_S:
		case ID_PU_REPAIR_M:
		case ID_PU_REPAIR_L:
		case ID_PU_REPAIR_XL:
			retImg1[0] = 107;
			retImg1[1] = 6;
			break;
		case ID_PU_SHIELD_S:
		case ID_PU_SHIELD_M:
		case ID_PU_SHIELD_L:
			retImg1[0] = 107;
			retImg1[1] = 1;
			break;
		case ID_PU_SLOW_S:
		case ID_PU_SLOW_M:
		case ID_PU_SLOW_L:
			retImg1[0] = 107;
			retImg1[1] = 4;
			break;
		case ID_PU_TIME_S:
		case ID_PU_TIME_M:
		case ID_PU_TIME_L:
			retImg1[0] = 107;
			retImg1[1] = 3;
			break;
		case ID_PU_TURBO_S:
		case ID_PU_TURBO_M:
		case ID_PU_TURBO_L:
			retImg1[0] = 107;
			retImg1[1] = 0;
			break;
		case ID_PU_WEAPON_S:
		case ID_PU_WEAPON_M:
		case ID_PU_WEAPON_L:
			retImg1[0] = 107;
			retImg1[1] = 5;
			break;
			
		case ID_OBJ_TIRES1:
			retImg1[0] = 160;
			retImg1[1] = 0;
			break;
			
		// Each car variant has its own file and uses frame 0.
		case ID_CAR_BOLID1: 
			retImg1[0] = 76;
			retImg1[1] = 0;
			break;
		case ID_CAR_BOLID2: 
			retImg1[0] = 77;
			retImg1[1] = 0;
			break;
		case ID_CAR_BOLID3: 
			retImg1[0] = 78;
			retImg1[1] = 0;
			break;
		case ID_CAR_BOLID4: 
			retImg1[0] = 75;
			retImg1[1] = 0;
			break;
		case ID_CAR_BUGGY1: 
			retImg1[0] = 70;
			retImg1[1] = 0;
			break;
		case ID_CAR_BUGGY2: 
			retImg1[0] = 71;
			retImg1[1] = 0;
			break;
		case ID_CAR_BUGGY3: 
			retImg1[0] = 72;
			retImg1[1] = 0;
			break;
		case ID_CAR_BUGGY4: 
			retImg1[0] = 69;
			retImg1[1] = 0;
			break;
		case ID_CAR_TAXI1: 
			retImg1[0] = 66;
			retImg1[1] = 0;
			break;
		case ID_CAR_TAXI2: 
			retImg1[0] = 67;
			retImg1[1] = 0;
			break;
		case ID_CAR_TAXI3: 
			retImg1[0] = 68;
			retImg1[1] = 0;
			break;
		case ID_CAR_TAXI4: 
			retImg1[0] = 65;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_BARREL:
			retImg1[0] = 155;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_CRATE1:
			retImg1[0] = 151;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_CRATE2:
			retImg1[0] = 136;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_PILE:
			retImg1[0] = 180;
			retImg1[1] = 0;
			break;
			
		}		
		
		return retImg1;
	}
	
	/**
	 * Region 1 table: the reset to (-1, 0, 0) makes a miss visible to getPrimaryImage, and each
	 * case sets the file id and, for two tiles, the mirror entry.
	 */
	private static int[] getR1PrimaryImage(byte id){
		retImg1[0] = -1;
		retImg1[1] = 0;
		retImg1[2] = 0;
		
		switch (id) {
		//----- Level 1 -----
		
		case ID_BG_TILE1: 
			retImg1[0] = 57;
			break;
			
		case ID_FG_R1T1: 
			retImg1[0] = 37;
			break;
		case ID_FG_R1T2: 
			retImg1[0] = 53;
			break;
		case ID_FG_R1T3: 
			retImg1[0] = 52;
			break;
			
		case ID_FG_R1T5: 
			retImg1[0] = 51;
			break;
		// Tile 6 reuses tile 3's file 52 and tile 8 reuses tile 7's file 50, each with the third
		// entry set to 2; the other cases keep it at 0.
		case ID_FG_R1T6: 
			retImg1[0] = 52;
			retImg1[2] = 2;
			break;
		case ID_FG_R1T7: 
			retImg1[0] = 50;
			break;
		case ID_FG_R1T8: 
			retImg1[0] = 50;
			retImg1[2] = 2;
			break;
			
		case ID_OBJ_GRASS1: 
			retImg1[0] = 133;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_STONE1: 
			retImg1[0] = 161;
			break;
		case ID_OBJ_STONE2: 
			retImg1[0] = 173;
			break;
		case ID_OBJ_STONE3: 
			retImg1[0] = 163;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_TREE1:
			retImg1[0] = 110;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_TREE2: 
			retImg1[0] = 111;
			break;	
		}
		
		return retImg1;
	}
	
	
	/**
	 * Region 2 table, with the same reset-then-fill layout as region 1. It also lists the
	 * dry-ground, rock and sandstone objects, which no other table has, so their images are found
	 * only for region 2.
	 */
	private static int[] getR2PrimaryImage(byte id)
	throws StageFormatException{
		retImg1[0] = -1;
		retImg1[1] = 0;
		retImg1[2] = 0;
		
		switch (id) {
		
		//----- Level 2 -----
		
		case ID_FG_R2T1: 
			retImg1[0] = 36;
			break;
		case ID_FG_R2T2: 
			retImg1[0] = 49;
			break;
		case ID_FG_R2T3: 
			retImg1[0] = 48;
			break;
			
		case ID_FG_R2T5: 
			retImg1[0] = 47;
			break;
		// Same reuse as in region 1: tile 6 takes tile 3's file 48 and tile 8 takes tile 7's file
		// 46, each with mirror entry 2.
		case ID_FG_R2T6: 
			retImg1[0] = 48;
			retImg1[2] = 2;
			break;
		case ID_FG_R2T7: 
			retImg1[0] = 46;
			break;
		case ID_FG_R2T8: 
			retImg1[0] = 46;
			retImg1[2] = 2;
			break;
			
		case ID_OBJ_BUSH1:
			retImg1[0] = 125;
			break;
		case ID_OBJ_BUSH2: 
			retImg1[0] = 162;
			retImg1[1] = 0;
			break;
		case ID_OBJ_BUSH3: 
			retImg1[0] = 158;
			retImg1[1] = 0;
			break;
		case ID_OBJ_BUSH4: 
			retImg1[0] = 175;
			break;
		case ID_OBJ_CACTUS1: 
			retImg1[0] = 137;
			break;
		case ID_OBJ_CACTUS2: 
			retImg1[0] = 147;
			break;
		case ID_OBJ_CACTUS3: 
			retImg1[0] = 150;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_DRYGROUND1: 
			retImg1[0] = 104;
			break;
		case ID_OBJ_DRYGROUND2: 
			retImg1[0] = 112;
			break;
		case ID_OBJ_DRYGROUND3: 
			retImg1[0] = 97;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_ROCK1: 
			retImg1[0] = 106;
			break;
		case ID_OBJ_ROCK3: 
			retImg1[0] = 132;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_SANDSTONE1: 
			retImg1[0] = 123;
			retImg1[1] = 0;
			break;
		case ID_OBJ_SANDSTONE3: 
			retImg1[0] = 134;
			retImg1[1] = 0;
			break;
		case ID_OBJ_SANDSTONE5: 
			retImg1[0] = 149;
			break;
			
		// ID_BG_TILE2 (78) is the region 2 background and draws from file 56.
		case ID_BG_TILE2: 
			retImg1[0] = 56;
			break;	
		}
		
		return retImg1;
	}
	
	
	/**
	 * Region 3 table, with the same reset-then-fill layout. Only this table lists the snowdrifts,
	 * snowman, fence, Christmas trees and winter tree, so those ids resolve only for region 3.
	 */
	private static int[] getR3PrimaryImage(byte id)
	throws StageFormatException{
		retImg1[0] = -1;
		retImg1[1] = 0;
		retImg1[2] = 0;
		
		switch (id) {
			
		case ID_FG_R3T1: 
			retImg1[0] = 35;
			break;
		case ID_FG_R3T2: 
			retImg1[0] = 45;
			break;
		case ID_FG_R3T3: 
			retImg1[0] = 44;
			break;
			
		case ID_FG_R3T5: 
			retImg1[0] = 43;
			break;
		// Tile 6 reuses tile 3's file 44 and tile 8 reuses tile 7's file 42, again with mirror
		// entry 2.
		case ID_FG_R3T6: 
			retImg1[0] = 44;
			retImg1[2] = 2;
			break;
		case ID_FG_R3T7: 
			retImg1[0] = 42;
			break;
		case ID_FG_R3T8: 
			retImg1[0] = 42;
			retImg1[2] = 2;
			break;
			
		case ID_OBJ_CHRISTREE1: 
			retImg1[0] = 129;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_CHRISTREE2: 
			retImg1[0] = 113;
			break;
			
		case ID_OBJ_FENCE: 
			retImg1[0] = 121;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_WINTERTREE: 
			retImg1[0] = 108;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_SNOWDRIFT1: 
			retImg1[0] = 131;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_SNOWDRIFT2: 
			retImg1[0] = 117;
			break;
			
		case ID_OBJ_SNOWDRIFT3: 
			retImg1[0] = 146;
			break;
			
		case ID_OBJ_SNOWDRIFT4: 
			retImg1[0] = 174;
			break;
			
		case ID_OBJ_SNOWDRIFT5: 
			retImg1[0] = 154;
			retImg1[1] = 0;
			break;
			
		case ID_OBJ_SNOWMAN: 
			retImg1[0] = 169;
			retImg1[1] = 0;
			break;
			
		case ID_BG_TILE3: 
			retImg1[0] = 55;
			retImg1[1] = 0;
			break;	
		}
		
		return retImg1;
	}
}
