/*
 * Draws one frame from the sprite sets shared through IconContainer.iconSprites: the small set and
 * frame normally, the big pair while selected. Index 0 of _iconSets and _iconIds is the small
 * choice and index 1 the big. The container selects and clears labels through onAction and sizes
 * rows from getMaxWidth.
 */
package com.lannolor.deathrace.menu;

import com.lannolor.agave.menu.Cell;

import javax.microedition.lcdui.Graphics;

public class IconLabel extends Cell  {
	
	private String _text;	
	
	private boolean _isSelected = false;
	
	private int[] _iconSets;
	/**
	 * Frame numbers, paired with _iconSets by position.
	 */
	private int[] _iconIds;
	
	public IconLabel(int smallSet, int smallFrame, int bigSet, int bigFrame, int percentageWidth) {
		super( percentageWidth );
		_iconSets = new int[]{ smallSet, bigSet };
		_iconIds = new int[] { smallFrame, bigFrame };
	}
	
	public void setSelected( boolean isSelected ) {
		_isSelected = isSelected;
	}
	
	public void setText( String text ) {
		_text = text;
	}
	
	public boolean getSelected(  ) {
		return _isSelected ;
	}
	
	public void setIconIDs( int smallSet, int smallFrame, int bigSet, int bigFrame )  {
		_iconIds = new int[] {  smallFrame, bigFrame };
		_iconSets = new int[]{ smallSet, bigSet };
	}
	
	/**
	 * Replaces only the frame pair, which needs entries at 0 and 1; the sets stay unchanged.
	 */
	public void changeIcon( int[] icons ) {
		_iconIds = icons;
	}	

	public void draw( Graphics g ) {
		int clipX, clipY, clipW, clipH;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		// The clip is narrowed to the cell and restored at the end, so the sprite cannot paint
		// outside it.
		g.clipRect( getX(), getY(), getWidth(), getHeight() );
		int iconsSize = _iconSets[0];
		int setNr = 0;
		if ( _isSelected ) {
			iconsSize = _iconSets[ 1 ];
			setNr = 1;
		}
		IconContainer.iconSprites[ iconsSize ].setPosition( getX(), getY() );
		IconContainer.iconSprites[ iconsSize ].setFrame( _iconIds[ setNr ] );
		IconContainer.iconSprites[ iconsSize ].paint( g );
				
		g.setClip( clipX, clipY, 	clipW, clipH );
	}

	/**
	 * 1 marks the label selected; 2 and 3 both clear it.
	 */
	public void onAction( int actionType ) {
		switch ( actionType ) {
			case 1: {
				_isSelected = true;
				break;
			}
			case 2: {
				_isSelected = false;
				break;
			}
			case 3: {
				_isSelected = false;
				break;
			}
		}
	}

	public void replaceContent( Object content ) {
		
	}
	
	public void think() {

	}

	public int getWidth() {
		int i = _isSelected ? _iconSets[ 1 ] : _iconSets[ 0 ];
		return IconContainer.iconSprites[ i ].getWidth();
	}
	
	public int getHeight() {
		int i = _isSelected ? _iconSets[ 1 ] : _iconSets[ 0 ];
		return IconContainer.iconSprites[ i ].getWidth();
	}
	
	/**
	 * Width in the big set, whatever the current selection; IconContainer makes each row this size
	 * in both directions.
	 */
	public int getMaxWidth() {
		return IconContainer.iconSprites[  _iconSets[ 1 ] ].getWidth();	
	}
	
	public String toString() {
		return _text;
	}
		
}
