/*
 * Holds, for one grid cell, the stage objects found there, in separate lists: background and
 * foreground tiles, obstacles, rough areas, collectables, effects and borders. Grid creates one
 * Node per cell and returns them through getRNode and getRNodes. The add methods fill the lists,
 * the remove methods take obstacles and collectables out, and the getters read them back. After
 * deinit every list is null, so the node must not be used again.
 */
package com.lannolor.deathrace.stage;

import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.Collectable;
import com.lannolor.deathrace.Elementary;
import com.lannolor.deathrace.Obstructive;

public class Node {
    private Vector _bgTiles, _fgTiles, _obstacles, _roughness, _PU, _sfxs, _borders;

    public Node() {
        
        _bgTiles     = new Vector(5);
        _fgTiles     = new Vector(5);
        _obstacles   = new Vector(10);
        _roughness   = new Vector(5);
        _PU          = new Vector(5);
        _sfxs        = new Vector(5);
        _borders       = new Vector(5);        
    }
    
    /**
     * Each list is emptied and then dropped, so any later add, remove or get call throws a
     * NullPointerException. Grid.deinit calls this on each node before releasing it.
     */
    public void deinit() {
        _bgTiles.removeAllElements();
        _fgTiles.removeAllElements();
        _obstacles.removeAllElements();
        _roughness.removeAllElements();
        _PU.removeAllElements();
        _sfxs.removeAllElements();
        _borders.removeAllElements();
        
        _bgTiles = null;
        _fgTiles = null;
        _obstacles = null;
        _roughness = null;
        _PU = null;
        _sfxs = null;
        _borders = null;        
    }
    
    public void addBgTile(Tile tile) {
        // The contains check stops the same element from being stored twice in one list when it is
        // registered again.
        if(!_bgTiles.contains(tile)) {
            _bgTiles.addElement(tile);
        } 
    }
    public void addFgTile(Tile tile) {
        if(!_fgTiles.contains(tile)) {
            _fgTiles.addElement(tile);
        }
    }
    public void addObstacle(Obstructive shape) {
        if(!_obstacles.contains(shape)) {
            _obstacles.addElement(shape);
        }
    }
    public void addBorder(Border border) {
        if(!_borders.contains(border)) {
            _borders.addElement(border);
        }
    }
    public void addRough(Elementary rough) {
        if(!_roughness.contains(rough)) {
            _roughness.addElement(rough);
        }
    }
    public void addCollectable(Collectable pu) {
        if(!_PU.contains(pu)) {
            _PU.addElement(pu);
        }
    }
    public void addSFX(FX fx) {
        if(!_sfxs.contains(fx)) {
            _sfxs.addElement(fx);
        }
    }
    
    public void removeObstacle(Obstructive ob) {
        // Removing an element that is not in the list changes nothing.
        if(_obstacles.contains(ob)) {
            _obstacles.removeElement(ob);
        }
    }
    
    public void removeCollectable(Collectable pu) {
        if(_PU.contains(pu)) {
            _PU.removeElement(pu);
        }
    }    
    
    /**
     * The getters return the node's own list, not a copy, so a caller that changes it also changes
     * this node's contents.
     */
    public Vector getBgTiles() {
        return _bgTiles;
    }   
    public Vector getFgTiles() {
        return _fgTiles;
    }
    public Vector getObstacles() {
        return _obstacles;
    }
    public Vector getRoughness() {
        return _roughness;
    }
    public Vector getCollectables() {
        return _PU;
    }
    public Vector getSFXS() {
        return _sfxs;
    }
    public Vector getBorders() {
        return _borders;
    }
}
