/*
 * Arranges a menu's rows as icons spaced evenly on a circle around (_centerX, _centerY). The
 * selected icon is drawn last and with its big frame. When icon mode is off, each override falls
 * through to Container's plain list behaviour. Choosing an entry by key, pointer or next/prev
 * computes a destination angle in setSelected, and think then steps _rotationAngle toward it every
 * frame, placing the icons through placeIconsOnCircle and setPointsOnCircle. Calling setIconMenu
 * while icons are already shown keeps the old rows and shrinks them into the center before the new
 * rows grow out to the new radius.
 */
package com.lannolor.deathrace.menu;

import com.lannolor.agave.menu.Cell;
import com.lannolor.agave.menu.Container;
import com.lannolor.agave.menu.Row;
import com.lannolor.agave.ui.GraphicFont;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.GameLogic;
import com.lannolor.deathrace.Resources;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class IconContainer extends Container {
	
	public static final int SMALL_ICONS = 0;
	public static final int MEDIUM_ICONS = 1;
	public static final int BIG_ICONS = 2;
	
	/**
	 * Number of think frames that one step between neighbouring icons takes; see _rotationSpeed.
	 */
	private final int ROTATION_FRAMES_COUNT = 6;
	
	private static final int NUMBER_OF_SETS = 3;
	
	private boolean _isRotating = false;
	private boolean _isMenuChanging = false;
	private boolean _hasIcons;
	
	/**
	 * 1 is the direction prev uses, -1 the one next uses, and 0 means no animation, which makes
	 * setSelected jump straight to the destination angle.
	 */
	private int _rotDirection = 1;
	
	private int _menuRadius = 80;
	private int _rotationAngle = 0;
	/**
	 * Angle that brings the selected icon into place; for index 0 it is 360 rather than 0.
	 */
	private int _destRotation = 0;
	private int _rotationSpeed;
	/**
	 * Negative while the old menu shrinks and positive once the new one grows; its sign alone
	 * decides which rows draw paints.
	 */
	private int _radiusChangeSpeed;
	
	private int _centerX = GameLogic.halfWidth;
	private int _centerY = 182;
	
	private Point2D _tmpPoint = new Point2D();
	private Point2D _tmpPointCenter = new Point2D();
	private Vector _tmpPoints = new Vector();
	
	private Vector2D _tmpVector = new Vector2D();
	
	private boolean _isScrollNeeded;
	
	/**
	 * Radius used while menus swap, falling from the old _menuRadius to zero and then rising to
	 * the new one.
	 */
	private int _tmpRadius;
	private Row[] _currRows;
	private Row[] _prevRows;
	private int _prevSelectedIndex;
	private String[] _iconStrings;
	private int	_prevRotationAngle;
	public IconContainer( int width, int height, int imgArrowId ) {
		super( width, height, imgArrowId );
		 _tmpVector.base();
	}
	
	public static Sprite[] iconSprites =  new Sprite[ NUMBER_OF_SETS ];
	
	public void draw( Graphics g ) {
		if ( _hasIcons ) {
			if ( _isMenuChanging && !canDrawNextMenu() && _prevRows != null )  {
				for ( int i = 0; i < _prevRows.length; i++ ) {
					// Starts one past the selected index and wraps, so the selected row is drawn
					// last and lies on top of its neighbours.
					_prevRows[ ( _prevSelectedIndex + 1 + i ) % _prevRows.length ].draw( g );
				}
			}
			if ( !_isMenuChanging || ( _isMenuChanging && canDrawNextMenu() ) ) {
				Row[] _rows = getRows();
				for ( int i = 0; i < _rows.length; i++ ) {
					_rows[ ( getSelectedIndex() + 1 + i ) % _rows.length  ].draw( g );
				}	
			}
		} else {
			if ( _isScrollNeeded ) {
				// Background for the scroll strip to the right of the list, painted only when
				// setRows found the rows taller than the menu.
				g.setColor( 0xff1f282c );
				g.fillRect( getX() + getWidth() + 2, getMenuY(), 7, getMenuHeight() );
			}
			super.draw( g );
		}
	}
	
	public void deinitialize() {
		super.deinitialize();
		_currRows = null;
	}
	
	public void loadGraphics( int state ) {
		// The medium and big sets load once and stay loaded; the small set is loaded only for the
		// shop and map states and dropped again by disposeGraphics.
		if ( iconSprites[ MEDIUM_ICONS ] == null ) {
			iconSprites[ MEDIUM_ICONS ] = GameLogic.loadSprite( Resources.IKONYSREDNIE );
			iconSprites[ BIG_ICONS ] = GameLogic.loadSprite( Resources.IKONYDUZE );
		}
		switch ( state ) {
			case GameLogic.STATE_SHOP:
			case GameLogic.STATE_MAP: {
				iconSprites[ SMALL_ICONS ] = GameLogic.loadSprite( Resources.IKONYMINI );
				break;
			}
		}
	}
	
	public void disposeGraphics( int state ) {
		switch ( state ) {
			case GameLogic.STATE_SHOP:
			case GameLogic.STATE_MAP: {
				iconSprites[ SMALL_ICONS ] = null;
				break;
			}
		}
	}
	
	/**
	 * Rounds a positive quotient to the nearest integer: 720/7 gives 102 remainder 6, and 6 > 3
	 * makes it 103; an exact half rounds down, so 2/4 stays 0.
	 */
	private int getNearestIntToFraction( int numerator, int denominator ) {
		int result = numerator / denominator;
		if ( numerator % denominator > denominator / 2 ) {
			result++;
		}
		return result;
	}
	
	/**
	 * Fills outVector with numPoints positions, point i at round(i*360/numPoints) + rotAngle + 90
	 * degrees from a vector radius pixels long along +y.
	 */
	private void setPointsOnCircle( int x, int y, int radius, int numPoints, int rotAngle, Vector outVector ) {
		_tmpPointCenter.setPoint( x, y );
		_tmpPoint.setPoint( x, y + radius );
		_tmpVector.setVector( _tmpPointCenter, _tmpPoint );
		if (  numPoints != outVector.size() ) {
			updateTempPointsVector( numPoints );
		}
		for ( int i = 0; i < numPoints; i++ ) {
			int angle= getNearestIntToFraction( i * 360, numPoints );
			_tmpVector.rotate_T( angle + rotAngle + 90 );
			
			Point2D tmpPoint = (Point2D)outVector.elementAt( i ); 
			tmpPoint.setPoint( 
						_tmpVector.getX() + x, 
				 		_tmpVector.getY() + y );
			// snap an icon lying on the vertical axis above the center onto the circle's top
			if ( !_isRotating && !_isMenuChanging && tmpPoint.getX() == _centerX && tmpPoint.getY() < _centerY && tmpPoint.getY() != _centerY - _menuRadius ) {
					tmpPoint.setPoint( _centerX, _centerY - _menuRadius );
			}
		}
		// When idle at full radius, a point lying one or two pixels below another is lifted to
		// that point's y, so rounding does not leave mirrored icons on different lines.
		if ( !_isMenuChanging && !_isRotating && radius == _menuRadius ) {
			for ( int pt = 0; pt < numPoints; pt++ ) {
				_tmpPoint = (Point2D)outVector.elementAt( pt );
				for ( int pt2 = 0; pt2 < numPoints; pt2++ ) {
					Point2D tmpPoint2 = (Point2D)outVector.elementAt( ( pt + pt2 ) %  numPoints );
					int diff = ( _tmpPoint.getY() - tmpPoint2.getY() );
					if ( diff <= 2 && diff > 0 ) {
						_tmpPoint.setPoint( _tmpPoint.getX() ,  tmpPoint2.getY() );
					}
				}
			}
		}
	}
	
	/**
	 * Grows the reused point list with new Point2D objects or cuts it back, so it holds exactly
	 * size points.
	 */
	private void updateTempPointsVector( int size ) {
		if ( size > _tmpPoints.size() ) {
			while ( _tmpPoints.size() != size ) {
				
				_tmpPoints.addElement( new Point2D() );
			}
		} else if ( _tmpPoints.size() > size ) {
			_tmpPoints.setSize( size );
		}
	}
	
	/**
	 * True from the frame _radiusChangeSpeed turns positive, that is once the old circle has
	 * shrunk to radius 0.
	 */
	private boolean canDrawNextMenu()  {
		return _radiusChangeSpeed > 0;
	}
	
	public void changeIcon( int[] icons, int index ) {
		( (IconLabel)( getRows()[ index ].getCellAt( 0 ) ) ).changeIcon( icons );
	}

	public void clearPrevMenu()  {
		_isMenuChanging = false;
		_prevRows = null;
		setCenterPosition( _centerX, _centerY );
	}
	
	public void removeIcons( boolean showPrev )  {
		_prevRows = null;
	}
	
	public boolean canChangeMenu() {
		return !_isMenuChanging && !_isRotating;
	}
	
	private boolean isNewMenuOnPlace() {
		return _tmpRadius >= _menuRadius;
	}
	
	public boolean isMenuChanging()  {
		return _isMenuChanging;
	}
	
	public boolean hasIcons() {
		return _hasIcons;
	}
	
	/**
	 * The first group of key codes selects the previous icon and the second the next; both are
	 * ignored while a rotation or a menu swap runs.
	 */
	public void keyPressed( int key ) {
		switch ( key ) {
			case 9:
			case 11:
			case 85:
			case 88: {
				if ( !_isRotating && !_isMenuChanging ) {
					prev();
				}				
				break;
			}
			case 13:
			case 15:
			case 86:
			case 87: {
				if ( !_isRotating && !_isMenuChanging ) {
					next();
				}
				break;
			}
		}
	}
	
	public void next() {
		if ( !_hasIcons ) {
			super.next();
		} else {
			_rotDirection = -1;
			setSelected( ( getSelectedIndex() + 1 ) %  getRows().length);
		}
	}
	
	public void prev() {
		if ( !_hasIcons ) {
			super.prev();
		} else {
			_rotDirection = 1;
			setSelected( ( getSelectedIndex() + getRows().length - 1 ) %  getRows().length);
		}
	}
	
	private boolean isIconUnderPointer( IconLabel icon, int x, int y ) {
		return _hasIcons && ( x >= icon.getX() && x <= icon.getX() + icon.getWidth() && y >= icon.getY() && y <= icon.getY() + icon.getHeight() );
	}
	
	/**
	 * Returns -1 when no icon contains the point; if icons overlap, the highest matching index
	 * wins.
	 */
	private int getIconUnderPointer( int x, int y ) {
		int result = -1;
		for( int i = 0; i < getRows().length; i++ ) {
			if ( isIconUnderPointer( ( (IconLabel)getRows()[ i ].getCellAt( 0 ) ), x, y ) ) {
				result = i;
			}
		}
		return result;
	}
	public boolean isSelIconUnderPointer( int x, int y ) {
		return ( _hasIcons && isIconUnderPointer( ( (IconLabel)getRows()[ getSelectedIndex() ].getCellAt( 0 ) ), x, y ) )
				|| ( !_hasIcons && getRowIndex( y ) == getSelectedIndex() );
	}
	
	public void pointerPressed( int x, int y ) {
		if ( !_hasIcons  ) {
			super.pointerPressed( x, y );
		} else {
			int iconIndex = getIconUnderPointer( x, y );
			if ( iconIndex != -1 && iconIndex != getSelectedIndex() ) {
				int selIndex = getSelectedIndex();
				// diff1 counts steps forward from the selection and diff2 steps back, the negative
				// one made positive by adding the row count; with 6 icons, selection 1 and icon 5,
				// diff1 = 4 and diff2 = 2, so the shorter way is taken with direction 1, as in
				// prev.
				int diff1 = iconIndex - selIndex;
				int diff2 = selIndex - iconIndex;
				if ( selIndex < iconIndex ) {
					diff2 += getRows().length;
				} else {
					diff1 += getRows().length;
				}
				if ( diff1 > diff2 ) {
					_rotDirection = 1;
				} else {
					_rotDirection = -1;
				}
				setSelected( iconIndex );
			}
		}
	}
	
	public void pointerReleased( int x, int y ) {
		if ( !_hasIcons )  {
			super.pointerReleased( x, y );
		}
	}
	
	public void pointerDragged( int x, int y ) {
		if ( !_hasIcons )  {
			super.pointerDragged( x, y );
		}
	}
	
	public void setMenu( String[] items, String title, int fontType, Font font, GraphicFont gFont, int anchor  ) {
		_hasIcons = false;
		super.setMenu( items, title, fontType, font, gFont, anchor );
	}
	
	/**
	 * Builds one square row per icon, each as wide and high as the icon's big frame. If icons were
	 * already shown, the current rows become _prevRows and the swap animation starts from the
	 * current radius. icons needs at least items.length entries.
	 */
	public void setIconMenu( IconLabel[] icons, int radius, String[] items, String title, int fontType, Font font, GraphicFont gFont, int anchor ) {
		int tempCenterX = _centerX;
		int tempCenterY = _centerY;
		if ( title != null ) {
			setTitle( title, fontType, font, gFont, 65 );
		}
		Row[] rows = new Row[ items.length ];
		
		_iconStrings = items;
		
		int i;
		
		for( i = 0; i < rows.length; i++ ) {
			icons[ i ].setText( items[ i ] );
			rows[ i ] = new Row(  icons[ i ].getMaxWidth(), new Cell[] { icons[ i ] } );
			rows[ i ].setSize( icons[ i ].getMaxWidth(), icons[ i ].getMaxWidth() );
		}
		
		if ( _hasIcons ) {
			_prevRows = getRows();
			if ( _prevRows != null ) {
				_isMenuChanging = true;
				_tmpRadius = _menuRadius;
				// The old circle shrinks by a fifth of its radius per frame: from 80 it goes 64,
				// 48, 32, 16, 0, and then the speed turns to +16.
				_radiusChangeSpeed = - _menuRadius / 5;
				_prevRotationAngle = _rotationAngle;
			}
			_prevSelectedIndex = getSelectedIndex();			
		}
		_menuRadius = radius;
		
		_currRows = rows;
		// getRows still returns the old rows here, or null on first use.
		if ( getRows() != null ) {
			setSelected( 0 );
		}
		setRows( rows, 2 );
		
		if ( _hasIcons && _prevRows != null ) {
		// Clears row 0 and marks the old selection again, so during the shrink the old menu's
		// selected entry keeps its big frame.
		_prevRows[0].onAction( 2 );
		_prevRows[_prevSelectedIndex].onAction( 1 );
		}
		
		setSelected( 0 );
		
		// Restores the center saved on entry, whatever setTitle or setRows changed.
		setCenterPosition( tempCenterX, tempCenterY );
		
		// The new rows start stacked on the center; while a swap runs, setCenterPosition leaves
		// them there and think moves them outward.
		for( i = 0; i < rows.length; i++ ) {
			rows[ i ].setPosition( _centerX - rows[ i ].getCellAt( 0 ).getWidth() / 2, _centerY - rows[ i ].getCellAt( 0 ).getHeight() / 2 );
		}
		
		_rotDirection = 0;
		_rotationAngle = 0;
		_destRotation = 0;
		_isRotating = false;
		// Whole degrees per frame, so one slice takes ROTATION_FRAMES_COUNT frames: 5 icons give
		// 360/5/6 = 12.
		_rotationSpeed = 360 / rows.length / ROTATION_FRAMES_COUNT;
		_hasIcons = true;
	}
	
	public int getCenterX() {
		return _centerX;
	}
	
	public int getCenterY() {
		return _centerY;
	}
	
	public int getHeight() {
		// Circle diameter plus half the first icon's height; getWidth applies the same rule to
		// widths.
		return ( _hasIcons ? _menuRadius * 2 + getRows()[ 0 ].getCellAt( 0 ).getHeight() / 2 : super.getHeight() ); 
	}
	
	public int getWidth() {
		return ( _hasIcons ? _menuRadius * 2 + getRows()[ 0 ].getCellAt( 0 ).getWidth() / 2 : super.getWidth() ); 
	}
	
	public int getRadius()  {
		return _menuRadius;
	}
	
	public String getSelectedIconText() {
		return _iconStrings[ getSelectedIndex() ];
	}
	
	public void replaceContentAt( int rowIndex, int cellIndex, Object newContent ) {
		if ( _hasIcons ) {
			_iconStrings[ rowIndex ] = (String) newContent;
			( (IconLabel)getRows()[ rowIndex ].getCellAt( cellIndex ) ).setText( (String) newContent );
		} else {
			super.replaceContentAt( rowIndex, cellIndex, newContent );
		}
	}
	
	/**
	 * Centers each row on its circle point; the selected row sits 2 pixels lower.
	 */
	private void placeIconsOnCircle( Row[] icons, int x, int y, int radius, int rotAngle ) {
		setPointsOnCircle( x, y, radius, icons.length, rotAngle,  _tmpPoints );
		for ( int i = 0; i < icons.length; i++ ) {
			Point2D tmpPoint = (Point2D)_tmpPoints.elementAt( i );
			if ( i == getSelectedIndex() ) {
				icons[ i ].setPosition( tmpPoint.getX() - icons[ i ].getCellAt( 0 ).getWidth() / 2, tmpPoint.getY() - icons[ i ].getCellAt( 0 ).getHeight() / 2 + 2 );
			} else {
				icons[ i ].setPosition( tmpPoint.getX() - icons[ i ].getCellAt( 0 ).getWidth() / 2, tmpPoint.getY() - icons[ i ].getCellAt( 0 ).getHeight() / 2 );
			}
		}
	}
	
	public void setCenterPosition( int x, int y ) {
		Row[] _rows = getRows();
		_centerX = x;
		_centerY = y;
		// During a swap think owns the positions, so only the center is stored.
		if ( _rows != null && !_isMenuChanging ) {
			placeIconsOnCircle( _rows, x, y, _menuRadius, _rotationAngle  );
		}
	}
	
	public void setPosition( int x, int y ) {
		super.setPosition( x, y );
		if ( _hasIcons ) {
			setCenterPosition( (int)( x + x * ( Engine.sqrt( 2L ) >> 6 ) ), (int)( y + y * ( Engine.sqrt( 2L ) >> 6 ) ) );
		}
	}
	
	public void setIconMode( boolean hasIcons ) {
		_hasIcons = hasIcons;
	}
	
	public void setRows( Row[] rows, int mode ) {
		super.setRows( rows, mode );
		int menuHeight = getHeight();
		int totalHeight = 0;
		if ( rows != null ) {
			for ( int i = 0; i < rows.length; i++ ) {
				// Adds each row's height plus a 5-pixel gap and takes the last gap off afterwards:
				// three rows of 20 total 70.
				totalHeight += ( rows[ i ].getHeight() + 5 );
			}
		}
		totalHeight -= 5;
		_isScrollNeeded = totalHeight > menuHeight; 
	}
	
	/**
	 * With rotate false the selection jumps to its angle instead of animating.
	 */
	public void setSelected( int index, boolean rotate ) {
		if ( !rotate  ) {
			_isRotating = false;
			_rotDirection = 0;
		}
		setSelected( index );
	}
	
	public void setSelected( int index ) {
		super.setSelected( index );
		if ( _hasIcons ) {
			// The destination is (n - index) slices of 360/n, with the remainder 360 % n shared
			// out and rounded. With 7 icons and index 2 this gives 5*51 + round(15/7) = 257, which
			// equals round(5*360/7), the offset of point 5 in setPointsOnCircle. The selected
			// icon's angle therefore totals 103 + 257 + 90 = 360 + 90.
			int pieAngle = 360 / getRows().length;
			int indexLength = getRows().length - getSelectedIndex(); 
			_destRotation = pieAngle * indexLength;
			int rest = indexLength * ( 360 % getRows().length );
			_destRotation += getNearestIntToFraction( rest, getRows().length );
			if ( _rotDirection == 0  ) {
				_rotationAngle = _destRotation;
			} else {
				_isRotating = true;
			}
			setCenterPosition( _centerX, _centerY  );
		}
	}
	
	/**
	 * In icon mode the size follows from the radius, so a requested size is ignored.
	 */
	public void setSize( int newWidth, int newHeight ) {
		if ( !_hasIcons ) {
			super.setSize( newWidth, newHeight );
		}
	}
	
	public void setText( String text, String title, int fontType, Font font, GraphicFont gFont, int anchor ) {
		_hasIcons = false;
		super.setText( text, title, fontType, font, gFont, anchor );
	}
	
	public void think() {
		if ( _hasIcons ) {
			if ( _isRotating ) {
				if ( _rotDirection > 0 ) {
					_rotationAngle = ( _rotationAngle +_rotationSpeed ) % 360;
				} 
				if ( _rotDirection < 0 ) {
					// Adding 360 before the modulo keeps the angle non-negative when turning
					// backward.
					_rotationAngle = ( _rotationAngle + 360 + _rotDirection * _rotationSpeed ) % 360;
				}
			
				// _destRotation is taken modulo 360 because for index 0 it is 360, while the
				// running angle wraps to 0. Within one step of the target, the angle snaps exactly
				// onto it and the rotation ends.
				if ( Engine.abs( ( _rotationAngle - _destRotation % 360 )  ) < _rotationSpeed ) {
					_rotationAngle = _destRotation;
					_isRotating = false;
					_rotDirection = 0;
				}
				placeIconsOnCircle( getRows(), _centerX, _centerY, _menuRadius, _rotationAngle );
			}
			if ( _isMenuChanging ) {
				if ( canDrawNextMenu() ) {
					_tmpRadius += _radiusChangeSpeed;
					placeIconsOnCircle( getRows(), _centerX, _centerY, _tmpRadius, _rotationAngle );
				} else {
					_tmpRadius += _radiusChangeSpeed;
					placeIconsOnCircle( _prevRows, _centerX, _centerY, _tmpRadius, _prevRotationAngle );
					// Once the old circle reaches the center, the sign flips; from then on
					// canDrawNextMenu is true and drawing switches to the new rows.
					if ( _tmpRadius <= 0 ) {
						_radiusChangeSpeed *= -1;
					}
				}
				// At the new radius the swap ends, the rows snap to exactly _menuRadius and the
				// old rows are released.
				if ( canDrawNextMenu() && isNewMenuOnPlace() ) { 
					_isMenuChanging = false;
					placeIconsOnCircle( getRows(), _centerX, _centerY, _menuRadius, _rotationAngle );
					_prevRows = null;
				}
			}
		} else {
			super.think();
		}
	}
	
}
