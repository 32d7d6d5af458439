package com.lannolor.agave.menu;

import com.lannolor.agave.MainLogic;
import com.lannolor.agave.ui.Sprite;

import javax.microedition.lcdui.Graphics;

/***************************************************************************************************
 * 
 * 
 * Una label que consiste en una imagen
 **************************************************************************************************/
public class ImageLabel extends Cell {

	//============================================================================================//
	// ATRIBUTOS
	//============================================================================================//

	// Frame
	private int _frameNumber = 0;
	
	// Imagen
	private int _imageX = 0;
	/**
	 * Offsets of the image inside the cell, added to the margins when drawing.
	 */
	private int _imageY = 0;
	private Sprite _img;

	// Margenes de la imagen
	private int _hMargin;
	private int _vMargin;
	
	//============================================================================================//
	// METODOS
	//============================================================================================//

	/**
	 * Constructor
	 * 
	 * @param imageID
	 *            Identificador de la imagen
	 */
	public ImageLabel(int imageID,int percentageWidth) {

		super(percentageWidth);
		
		// Conseguimos la imagen
		_img = MainLogic.loadTqmSprite(imageID);

		// Calculamos tamaño
		setSize(_img.getWidth() + 2, _img.getHeight() + 2);
	}
	
	
	/**
	 * Constructor. Soporta un Sprite como imagen
	 * 
	 * @param image
	 *            Imagen
	 */
	public ImageLabel(Sprite image, int percentageWidth) {

		super(percentageWidth);
		
		// Conseguimos la imagen
		_img = image;

		// Calculamos tamaño
		setSize(_img.getWidth() + 2, _img.getHeight() + 2);
	}

	/**
	 * Dibuja la celda.
	 * 
	 * @param g
	 *            Graphic context
	 */
	public void draw(Graphics g) {

		// Recortamos
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect intersects with the current clip, so the sprite never paints outside this cell.
		// The previous clip is saved above and restored below.
		g.clipRect(getX(), getY(), getWidth(), getHeight());
		
		// Dibujamos la imagen
		_img.setFrame(_frameNumber);
		// The frame and position are set on every draw, so a Sprite shared with other cells still
		// shows this cell's frame and place.
		_img.setPosition(getX() + _imageX + _hMargin, getY() + _imageY + _vMargin);
		_img.paint(g);

		// Recuperamos recorte
		g.setClip(clipX, clipY, clipW, clipH);
		
	}

	
	
	/**
	 * Devuelve el frame actual de la imagen cuando trabajamos con un sprite
	 * 
	 * @return Frame del sprite
	 */
	public int getFrameNumber() {
		return _frameNumber;
	}

	
	/**
	 * Devuelve la imagen
	 * 
	 * @return Imagen
	 */
	public Sprite getImage() {
		return _img;
	}


	/**
	 * Establece la alineación de esta celda y recalcula los márgenes de la imagen.
	 * 
	 * @param newAnchor
	 * 		Anclaje
	 */
	public void setAnchor(int newAnchor) {

		// Cogemos el anclaje
		super.setAnchor(newAnchor);
		
		// Calculamos los márgenes
		_vMargin = 1;
		// The default margin of 1 on each side matches the 2 pixels added to the image size.
		// Anchor bits then replace it. Example: width 20 with a 16-pixel image gives a centred
		// margin of (20-16)>>1 = 2, or a right margin of 20-1-16 = 3.
		_hMargin = 1;
		
		// Hay alineación horizontal (1: centrada, 8: derecha)
		if ((getAnchorType() & Graphics.HCENTER) != 0)
			_hMargin = (getWidth() - _img.getWidth()) >> 1;
		else if ((getAnchorType() & Graphics.RIGHT) != 0)
			_hMargin = getWidth() - 1 - _img.getWidth();
		
		// Hay alineación vertical (2: centrada, 0x20: abajo)
		if ((getAnchorType() & Graphics.VCENTER) != 0)
			_vMargin = (getHeight() - _img.getHeight()) >> 1;
		else if ((getAnchorType() & Graphics.BOTTOM) != 0)
			_vMargin = getHeight() - 1 - _img.getHeight();

	}

	
	/**
	 * Establece un nuevo tamaño
	 * 
	 * @param newWidth
	 *            Nuevo ancho
	 * @param newHeight
	 *            Nueva altura
	 */
	public void setSize(int newWidth, int newHeight) {

		// Llamamos al padre
		super.setSize(newWidth, newHeight);

		// Recolocamos
		setAnchor(getAnchorType());
	}

	
	/**
	 * Establece el frame de la imagen si es un sprite
	 * 
	 * @param frame
	 *            Frame
	 */
	public void setFrame(int frame) {
		// Takes effect only on the next draw. The value is not checked against the sprite's frame
		// count.
		_frameNumber = frame;
	}

	
	/**
	 * Lógica dela celda
	 */
	public void think() {}

	
	/**
	 * Accion sobre la celda
	 * 
	 * @param actionType
	 *            Constante que define la acción a realizar
	 */ 
	public void onAction(int actionType) {}


	/**
	 * Reemplaza el contenido de la celda
	 * 
	 * @param content Nuevo contenido genérico
	 */
	public void replaceContent(Object content) {
		_img = (Sprite) content;
		// _img must be assigned before setSize, because setSize calls setAnchor, which reads the
		// image size to recompute the margins.
		setSize(_img.getWidth() + 2, _img.getHeight() + 2);
		// Notified after the resize so listeners see the new size.
		onContentChange();
	}
	
	
	/**
	 * Imprime este label en formato texto, para realizar trazas
	 * 
	 * @return Texto de la imagen
	 */
	public String toString() {
		return _img.toString();
	}

}
