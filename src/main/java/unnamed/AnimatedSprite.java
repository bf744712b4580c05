package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite whose frames are regions of one image. frameBytes lists frame-table indices in play
 * order, and setFrame copies the chosen entry into width, height, offset and anchor.
 */
class AnimatedSprite
{
  protected boolean visible = true;//currently visible?
  protected int posX;//X position
  protected int posY;//Y position
  protected int width;//width of current bounding box
  protected int height;//height of current bounding box
  private Image image;//render image: contains all frames
  private byte[] frameBytes;//current frame bytes
  private byte[][] frameSets;//holds both sets of frames: normal/flipped
  private int[][] frameTable;//format of frame table entries:
  										//0: <ax:i16><ay:i16>	offset of the frame within the image
  										//1: <w:u8><h:u8><ox:i8><oy:i8>
  										//					width, height, x,y offset to draw from position
  protected byte frameIndex;
  private int layer;
  private int offsetX;//draw offset
  private int offsetY;
  private int anchorX;
  private int anchorY;
  private boolean flipped = false;
  
  protected void move(int dx, int dy) {
  	posX += dx;//move
  	posY += dy;
  } //move
  
  protected void setPosition(int x, int y) {
  	posX = x;
  	posY = y;
  } //setPosition
  
  //frames: normal and flipped frame sets
  protected AnimatedSprite(int layer, Image img, byte[][] frames, int[][] frameData, int x, int y) {
  	// frames[0] is applied before frameSets is assigned, so its first entry must not be negative.
  	this(layer, img, frames[0], frameData, x, y);
  	frameSets = frames;
  } //AnimatedSprite
  
  //img: image data
  //frames: indices into frameData; negative values refer to the flipped frame set
  //frameData: packed frame table entries (see packFrameData)
  protected AnimatedSprite(int l, Image img, byte[] frames, int[][] frameData, int x, int y) {
  	layer = l;
  	image = img;
  	frameTable = frameData;
  	posX = x;
  	posY = y;
  	frameIndex = 0;
  	setFrameBytes(frames);
  } //AnimatedSprite
  
  /**
   * Packs one frame-table entry: i and p as 16-bit fields, and w, h, ox, oy as 8-bit fields, laid
   * out as in the frameTable comment.
   */
  protected static int[] packFrameData(int i, int p, int w, int h, int ox, int oy) {
  	//allocate 2 ints
  	int[] packed = new int[2];
  	//pack first pair
  	packed[0] = packBits(0,  0, 16, i);
  	packed[0] = packBits(packed[0],  16, 16, p);
  	//pack second pair
  	packed[1] = packBits(0,  0, 8, w);
  	packed[1] = packBits(packed[1],  8, 8, h);
  	packed[1] = packBits(packed[1],  16, 8, ox);
  	packed[1] = packBits(packed[1],  24, 8, oy);
  	return packed;
  }
  
  //return signed or unsigned bits at given bit position
  protected static int unpackBits(int value, int pos0, int bits, boolean signed) {
    // pos0 counts from the most significant bit, so the field is shifted down to the low bits and
    // masked. Example: unpackBits(0x00008300, 16, 8, true) reads 0x83, whose top bit is set, and
    // gives -3.
    int unpackedSigned = (value >> 32-pos0-bits) & (0xFFFFFFFF >>> (32-bits));
  	if (signed && ((value & (1 << (32 - pos0 - 1))) != 0)) //negative
      unpackedSigned = (unpackedSigned & ~(0x1 << (bits - 1))) * -1;
  	return unpackedSigned;
  } //unpackBits
  
  //encode width bits from value at given pos0 and add to pack
  protected static int packBits(int pack, int pos0, int bits, int value) {
  	// Negatives are stored as sign and magnitude: the magnitude goes in the field and the field's
  	// top bit is set, so the magnitude has to fit in bits-1 bits. Example: packBits(0, 16, 8, -3)
  	// returns 0x00008300.
  	int sign = 0;//sign bit to set
  	if (value < 0) {
  		//prepare to add set bit for negative
  		sign = (0x1 << (32 - pos0 - 1));
  		value *= -1;//unsign
  	}
  	return sign | (pack & (0xFFFFFFFF << (32 - pos0))) | ((value & (0xFFFFFFFF >>> (32 - bits))) << (32-pos0-bits)) | (pack & (0xFFFFFFFF >>> (pos0 + bits)));
  }
    
  protected void setFrameSets(byte[][] frames) {
  	frameSets = frames;
  	// Keeps the current orientation and restarts at frame 0.
  	setFrameBytes(frameSets[(flipped ? 1 : 0)]);
  }
  
  protected void setFrameBytes(byte[] frames) {
  	//initial frame
  	frameBytes = new byte[frames.length];
  	System.arraycopy(frames, 0, frameBytes, 0, frames.length);
  	setFrame((byte)0);//set to first frame
  } //setFrameBytes
  
  protected void nextFrame() {
    setFrame((byte)(frameIndex + 1));
  } //nextFrame
  
  //unflip and advance to the next frame
  protected void reset() {
  	setFlipped(false);
    nextFrame();
  } //reset
  
  //wraps out-of-range frame indices
  protected synchronized void setFrame(byte i) {
    // The compound += keeps i a byte, so with 4 frames -1 becomes 3. nextFrame past 127 casts to
    // -128, and this loop brings that back into range. frameBytes must not be empty.
    while (i < 0)
      i += frameBytes.length;
    if (i >= frameBytes.length)
      i = (byte)(i % frameBytes.length);
    frameIndex = i;
    byte p = frameBytes[i];//frame table index
    // A negative entry -n is looked up as frameSets[1][n], so it needs frameSets. Index 0 of the
    // flipped set can't be reached this way. Only flipped is set here; frameBytes stays the
    // current set.
    if (p < 0) {
      flipped = true;
      p = frameSets[1][-p];
    }//flipped
    width = unpackBits(frameTable[p][1], 0, 8, false);
    height = unpackBits(frameTable[p][1], 8, 8, false);
    offsetX = unpackBits(frameTable[p][1], 16, 8, true);
    offsetY = unpackBits(frameTable[p][1], 24, 8, true);
    anchorX = unpackBits(frameTable[p][0], 0, 16, true);
    anchorY = unpackBits(frameTable[p][0], 16, 16, true);
  } //setFrame
  
  //selects the frame set for the given orientation
  protected void setFlipped(boolean f) {
    flipped = f;
    // frameBytes then shares the array held in frameSets. width, height and the offsets keep the
    // old frame until the next setFrame.
    if (flipped)
      frameBytes = frameSets[1];
    else
      frameBytes = frameSets[0];
  } //SetFlipped
  
  protected boolean isFlipped() {
    return flipped;
  } //isFlipped
  
  protected void draw(Graphics g, int ox, int oy) {
  	if (!visible) return;
    // The clip is the frame box at position plus draw offset. The whole image is shifted by the
    // anchor so the frame's region lands in that box. Example: posX 10, offsetX -2 and anchorX 32
    // clip from x 8 and draw the image at -24.
    g.setClip(posX + offsetX + ox, posY + offsetY + oy, width, height);
   	g.drawImage(image, posX + offsetX - anchorX + ox, posY + offsetY - anchorY + oy, Graphics.TOP | Graphics.LEFT);
  } //draw
  
  //draws a region of the image
  //i, p: source X, Y in the image
  //w, h: region width, height
  //dwidth, dheight: destination X, Y on the canvas
  protected static void drawClipped(Graphics g, Image image, boolean flipped, int i, int p, int w, int h, int dwidth, int dheight) {
    // Shifting the image by (-i, -p) puts the region's corner at the destination. Example: region
    // (11, 7) sent to (89, 194) draws the image at (78, 187).
    g.setClip(dwidth, dheight, w, h);
    g.drawImage(image, (-i) + dwidth, (-p) + dheight, Graphics. LEFT | Graphics.TOP);
  } //drawClipped
  
  protected final boolean collidesWith(AnimatedSprite s2) {
    // s2's position and size are used without its draw offset.
    return overlaps(s2.posX, s2.posY, s2.width, s2.height);
  } //collidesWith
  
  //position: top left
  protected final boolean overlaps(int x2, int y2, int w2, int h2) {
	// The other box loses 5 px at the top and 5 at the bottom. Edges that only touch don't count
	// as overlap.
	h2 -= 10;
	y2 += 5;
    
	return (posX+offsetX+width <= x2 || posX+offsetX >= x2+w2 || posY+offsetY+height <= y2 || posY+offsetY >= y2+h2) ? false : true;
  } //overlaps
  
  
  /**
   * state[0] and state[1] are scroll offsets, never above 0, and x, y are deltas added to them.
   * The lowest offset puts the map's far edge at the view's far edge: 20 tiles of 16 px in a 176
   * px view give -144. state[8], when present, adds that much room below the map.
   */
  protected static void clampToBounds(int x, int y, byte[][] map, int[] state) {
	int w = map[0].length, h = map.length;
	
	int menuH = state.length > 8 ? state[8] : 0;
	x = state[0] + x;
	y = state[1] + y;
	if (x > 0)
	  state[0] = 0;
	else
	  if ((w * state[2]) + x - state[6] < 0) {
        state[0] = state[6] - w*state[2];
	  } else {
		state[0] = x;
	  }
    if (y > 0)
	  state[1] = 0;
	else
	  if ((h * state[3]) + menuH + y - state[7] < 0) {
        state[1] = state[7] - (h*state[3]) - menuH;
	  } else {
		state[1] = y;
	  }
  }
  
  /**
  index: state[]
  0=x scroll offset
  1=y scroll offset
  2=tile width
  3=tile height
  4=view left
  5=view top
  6=view width
  7=view height
  */
  protected static void drawTileMap(Graphics g, Image img, byte[][] map, int[] state) {
  	int w = map[0].length, h = map.length;
    //view-relative tile
    int left_vi = -state[0]/state[2];
    int top_vi = -state[1]/state[3];
    int right_vi = 2 + left_vi + state[6]/state[2];
	int bottom_vi = 2 + top_vi + state[7]/state[3];
    //absolute
	int right_i = (right_vi > w ? w : right_vi);
	int bottom_i = (bottom_vi > h ? h : bottom_vi);
	
	//number of cells defined in tile source image
    int cellCount = img.getWidth() / state[2] * img.getHeight() / state[3];
	byte p;//frame value
	for (int y=top_vi; y<bottom_i; y++)
	  for (int x=left_vi; x<right_i; x++) {
	  	p = map[y][x];
	  	//skip empty tiles and cells outside the tile image
	  	if (p == 0 || p > cellCount)
	      continue;
	  	int dx = state[4] + state[0]+(x*state[2]);
        int dy = state[5] + state[1]+(y*state[3]);
        // Tiles crossing the left or top view edge start their clip at that edge. width2 and
        // height2 end the clip at the tile's own edge, or at the view's right and bottom edges.
        int dx2 = (dx < state[4] ? state[4] : dx);
        int dy2 = (dy < state[5] ? state[5] : dy);
        int width2 = (dx + (state[2]) > state[4]+state[6] ? state[4]+state[6] : dx + state[2]) - dx2;
	    int height2 = (dy + (state[3]) > state[5]+state[7] ? state[5]+state[7] : dy + state[3]) - dy2;
        int row_width = img.getWidth()  / state[2];
	    int cell;
	    g.clipRect(dx2, dy2, width2, height2);
	    g.setClip(dx2, dy2, width2, height2);
		// A value p > 0 takes cell p-1 and p < 0 takes cell -p; cells run row by row. With 4 cells
		// per row, p = 6 is cell 5 at column 1, row 1, so 16 px tiles draw the image 16 px left of
		// and 16 px above the tile.
		if (p < 0)
          cell = (byte)(p * -1);
        else
          cell = (byte)(p - 1);
        g.drawImage(img, (dx - ((cell % row_width) * state[2])), (dy - ((cell/row_width) * state[3])), Graphics.TOP | Graphics.LEFT);
	  } //tile
  } //drawTileMap
} //class AnimatedSprite
