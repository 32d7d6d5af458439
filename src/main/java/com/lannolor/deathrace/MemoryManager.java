package com.lannolor.deathrace;

/** Responsible for loading and unloading images.
  */
public class MemoryManager {

    /** Images which are common for the entire game. */
    private final static short GRAPHICS_COMMON[] = {
            38, 41, 126, 83, 159, 176, 181, 179, 153, 58, 39
    };

    /** the images which belong to the main menu. */
    private final static short GRAPHICS_MENU[] = {
            120, 178, 100, 99, 144, 138, 172, 103, 91, 90, 89, 88, 87, 94, 93, 92,
            171, 148, 59, 86
    };

    /** Images which belong to the gamefield. */
    private final static short GRAPHICS_GAME[] = {
            78, 77, 75, 72, 71, 69, 68, 67, 65, 79, 160, 155, 151, 136, 180, 107,
            105, 96, 116, 82, 84, 119, 115, 95, 139, 124, 140, 127, 156, 170, 101, 114, 80, 145, 73, 63, 142, 122, 141,
            98, 152, 109, 135, 165, 177, 85, 130, 74
    };

    /** Images which belong to the deathmatch game mode. */
    private final static short GRAPHICS_MODE_DEATHMATCH[] = {
            60, 40, 62, 164, 64, 61
    };

    /**
     * Images needed only by mode 5.
     */
    private final static short GRAPHICS_MODE_TIMEATTACK[] = {
            60, 54, 164, 64
    };

    /**
     * Images needed only by mode 6.
     */
    private final static short GRAPHICS_MODE_RACE[] = {
            60, 40, 81, 164, 64, 81
    };

    /** Images of the first region. */
    private final static short GRAPHICS_GAME_REGION1[] = {
            37, 53, 52, 51, 50, 57, 161, 173, 163, 110, 111, 133
    };

    /** Images of the second region. */
    private final static short GRAPHICS_GAME_REGION2[] = {
            36, 49, 48, 47, 46, 56, 125, 162, 158, 175, 137, 147, 150,
            104, 112, 97, 106, 132, 123, 134, 149
    };

    /** Images of the third region. */
    private final static short GRAPHICS_GAME_REGION3[] = {
            35, 45, 44, 43, 42, 55, 129, 113, 121, 108, 131, 117, 146,
            174, 154, 169
    };

    /**
     * With 10, a list of 50 images advances the progress five times, at indices 0, 10, 20, 30 and
     * 40.
     */
    private final int LOAD_STEP = 10; // progress advances once per this many images

    private int _lastState   = -1;
    private int _lastRegion  = -1;

    /** Resets the list of images to be loaded. */
    public void clear() {
        GameLogic.initImagesToLoad();
    }

    /** Tries to load and prepare the images for performing the transition to the specified state.
     * Nothing is done if neither the state nor the region has changed since the last call.
     * @param state new state (<i>to</i>)
     * @param region number of the region (1, 2 or 3).
     * This parameter is ignored if the <i>new state</i> is not a game state.
     * @param mode game mode. This parameter is used only when entering the game state. */
    public void load(int state, int region, int mode){
        // A repeated call for the same state and region returns early, even when mode differs.
        if (state == _lastState && region == _lastRegion) {
            return;
        }

        _lastState  = state;
        _lastRegion = region;

        switch (state){
        case GameLogic.STATE_LOADING:
            loadGraphics(GRAPHICS_COMMON);
            break;
        case GameLogic.STATE_SHOP:
            loadGraphics(GRAPHICS_MENU);
            break;
        // Region and mode images are queued before the shared game set; an unknown region or mode
        // adds nothing for that part.
        case GameLogic.STATE_RACE:
            switch ( region ) {
            case 1:   loadGraphics(GRAPHICS_GAME_REGION1); break;
            case 2:   loadGraphics(GRAPHICS_GAME_REGION2); break;
            case 3:   loadGraphics(GRAPHICS_GAME_REGION3); break;
            }
            switch ( mode ) {
            case GameTemplate.MODE_TIMEATTACK:   loadGraphics(GRAPHICS_MODE_TIMEATTACK); break;
            case GameTemplate.MODE_DEATHMATCH:   loadGraphics(GRAPHICS_MODE_DEATHMATCH); break;
            case GameTemplate.MODE_RACE:
                loadGraphics(GRAPHICS_MODE_RACE);
                 break;
            }

            loadGraphics(GRAPHICS_GAME);
            break;
        }

        // Loading actually happens here, after all image ids for the state have been queued.
        GameLogic.preloadImages(-1);
    }

    /** Tries to remove the images which presence are no longer required.
     * @param state state whose images are removed
     * @param region region number (1, 2 or 3)
     * @param mode game mode */
    public void unload(int state, int region, int mode) {
        // State 15 has no case, so the common images are never released here.
        switch (state){
        case GameLogic.STATE_SHOP:
            unloadGraphics(GRAPHICS_MENU);
            break;
        case GameLogic.STATE_RACE:
            switch ( region ) {
            case 1:
                unloadGraphics(GRAPHICS_GAME_REGION1); break;
            case 2:   unloadGraphics(GRAPHICS_GAME_REGION2);
            break;
            case 3:   unloadGraphics(GRAPHICS_GAME_REGION3);
            break;
            }
            switch ( mode ) {
            case GameTemplate.MODE_TIMEATTACK:
                unloadGraphics(GRAPHICS_MODE_TIMEATTACK);
                break;
            case GameTemplate.MODE_DEATHMATCH:
                unloadGraphics(GRAPHICS_MODE_DEATHMATCH);
                break;
            case GameTemplate.MODE_RACE:
                unloadGraphics(GRAPHICS_MODE_RACE);
                break;
            }

            unloadGraphics(GRAPHICS_GAME); break;
        }
    }

    /** Certainly loads images listed in the given array into the memory.
     * @param data array of constants which describe theses images */
    private void loadGraphics(short [] data) {
        for (short i = 0; i < data.length; i++) {
            GameLogic.addImageToLoad(data[i]);
            // Index 0 always counts, so even a one-image list advances the progress once.
            if (i % LOAD_STEP == 0) GameLogic.incProgress(1);
        }
    }

    /** Removes the images listed in the given array from the memory also certainly.<br>
     * @param data array of constants which describe theses images */
    private void unloadGraphics(short[] data) {

        for (short id = 0; id < data.length; id++) {
            GameLogic.disposeImage(data[id]);
            // Progress is advanced during unloading with the same step as loading.
            if (id % LOAD_STEP == 0) GameLogic.incProgress(1);
        }

    }

    /** Adds a single image to the images to be loaded.
     * @param id of the image */
    public void loadGraphic(int id){
        GameLogic.addImageToLoad(id);
    }

    public void unloadGraphic(int id) {
        GameLogic.disposeImage(id);
    }
}
