package com.lannolor.deathrace.stage;

import com.lannolor.agave.utils.Vector;
import com.lannolor.physics2d.Engine;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

/**
 * The aim of the Grid is to split the ground into smaller areas to avoid computing
 * for non significant objects during the update routine
 */
public class Grid {
    private Node[][] _nodes;
    private final Vector ruNodes = new Vector();
    private int _width, _height;
    private int _nodeSize;
    private int _ex, _ey;
    private final int[] _ruIndices;

    /**
     * Constructor
     * @param width the stage width to drive the grid
     * @param height the stage height to drive the grid
     * @param nodeSize
     */
    public Grid(int width, int height, int nodeSize) {
        
        _width = width;
        _height = height;
        _nodeSize = nodeSize;
        
        // One extra node per axis so coordinates equal to width or height still map to a node;
        // e.g. width 100, node size 32 gives 4 columns.
        _ex=width/nodeSize+1;
        _ey=height/nodeSize+1;
        _ruIndices = new int[2];
        _ruIndices[0]=0;
        _ruIndices[1]=0;
        
        init();
    }        

    private void init() {
        int[] dimensions = {_ex, _ey};
        _nodes = (Node[][])Array.newInstance(Node.class, dimensions);
        int ix, iy;

        for (iy = 0; iy < _ey; iy++) {
            for (ix = 0; ix < _ex; ix++) {
                _nodes[ix][iy] = new Node();
            }
        }        
    }

    /**
     * Releases all the nodes of the grid
     */
    public void deinit() {
        int ix, iy;

        ruNodes.removeAllElements();

        for (iy = 0; iy < _ey; iy++) {
            for (ix = 0; ix < _ex; ix++) {
                _nodes[ix][iy].deinit();
                _nodes[ix][iy] = null;
            }
        }
        
        _nodes = null;    
    }
    
    /**
     * Returns an iNode index from given dimensions
     * @param x
     * @param y
     * @return int array
     */
    private int[] getIndex(int x, int y) {
        int gx = x/_nodeSize;
        int gy = y/_nodeSize;
        // Indices are clamped, so out-of-range coordinates land in the border nodes instead of
        // throwing.
        gx = Math.max(0, Math.min(_ex-1,gx));
        gy = Math.max(0, Math.min(_ey-1,gy));
        
        // Returns a shared array overwritten by each call; callers must copy the values before
        // calling again, as getRectNodes does.
        _ruIndices[0] = gx;
        _ruIndices[1] = gy;
        
        return _ruIndices;        
    }

    /**
     * Returns a Node instance at given indices
     * @param ix
     * @param iy
     * @return Node 
     */
    public Node getINode(int ix, int iy) {
        return _nodes[ix][iy];
    }

    /**
     * Returns a Node instance at given array indices
     * @param index
     * @return Node 
     */
    public Node getINode(int[] index) {
        return getINode(index[0], index[1]);
    }

    /**
     * Returns a Node instance from given game coords
     * @param x
     * @param y
     * @return Node 
     */
    public Node getRNode(int x, int y) {
        int[] point = getIndex(x, y);
        return getINode(point);
    }

    /**
     * Returns a list of System nodes for the given vertices
     * @param x1 the vertex #1's abscissa
     * @param y1 the vertex #1's ordinate
     * @param x2 the vertex #2's abscissa
     * @param y2 the vertex #2's ordinate
     * @param rect if true, returns the nodes covering the rectangle spanned by the vertices
     *             if false, returns the nodes along the line between the vertices
     * @return Vector the nodes collection
     */
    public Vector getRNodes(int x1, int y1, int x2, int y2, boolean rect) {
        // The returned Vector is reused and cleared on every call, so callers must not keep it
        // across calls.
        ruNodes.removeAllElements();
        
        if (rect) {
            return getRectNodes(x1, y1, x2, y2);
        } 

        return getLineNodes(x1, y1, x2, y2);        
    }
    
    /**
     * Returns a list of System Nodes for given rectangle vertices 
     * @param x1 the vertex #1's abscissa
     * @param y1 the vertex #1's ordinate
     * @param x2 the vertex #2's abscissa
     * @param y2 the vertex #2's ordinate     
     * @return Vector the system nodes collection
     */
    private Vector getRectNodes(int x1, int y1, int x2, int y2) {
        Node node;
        int[] i1, i2;
        int i1x, i1y;
        int i2x, i2y;
        int ix, iy;

        i1 = getIndex(x1, y1);
        i1x = i1[0];
        i1y = i1[1];

        i2 = getIndex(x2, y2);
        i2x = i2[0];
        i2y = i2[1];

        // Only fills when vertex 1 is above and left of vertex 2; otherwise the loops run zero
        // times and the result is empty.
        for (iy = i1y; iy <= i2y; iy++) {
            for (ix = i1x; ix <= i2x; ix++) {
                node = getINode(ix, iy);
                ruNodes.addElement(node);
            }
        }
        
        return ruNodes;        
    }

    /**
     * Returns a list of System nodes for given line vertices 
     * This method makes use of the discretizeLine method from the Engine
     * @param x1 the vertex #1's abscissa
     * @param y1 the vertex #1's ordinate
     * @param x2 the vertex #2's abscissa
     * @param y2 the vertex #2's ordinate     
     * @return Vector the system nodes collection
     */
    private Vector getLineNodes(int x1, int y1, int x2, int y2) {
        Vector v;
        int ix, size;
        int[] point;
        Node node;

        // Only the second vertex is clamped to the stage; the first is passed through unchanged.
        x2 = Math.min(Math.max(x2, 0), _width);
        y2 = Math.min(Math.max(y2, 0), _height);

        v = Engine
                .discretizeLine(x1, y1, x2, y2, _nodeSize);
        size = v.size();
        
        for (ix = 0; ix < size; ix++) {
            point = (int[]) v.elementAt(ix);
            // Assumes the engine yields grid indices within the node array.
            node = getINode(point[0], point[1]);
            ruNodes.addElement(node);
        }

        return ruNodes;
    }
    
    /**
     * Draws the grid node
     * @param g the graph context
     */
    public void draw(Graphics g) {
        g.setColor(0xFF808080);
        for(int x = 0; x < _ex; x++) {
            g.drawLine(_nodeSize*x, 0, _nodeSize*x, _height);
        }
        for(int y = 0; y < _ey; y++) {
            g.drawLine(0, _nodeSize*y, _width, _nodeSize*y);
        }
    }
}
