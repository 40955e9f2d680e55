/*
 * Renders text into an in-memory image whose pixel layout follows a PNG colour type and bit depth,
 * then serialises it to PNG bytes and can write those bytes to a file. The constructor checks the
 * header-style parameters, builds a matching colour model and raster, and keeps the image in the
 * shared field bi. drawString paints onto that image using the margin and font fields, so those
 * setters must be called before it. encodePNG then encodes the same image with the stored bit
 * depth and interlace choice, and writePNG stores the result. A typical sequence is: construct,
 * optionally set font or margins, drawString, encodePNG, writePNG.
 */
package etri.fido.uaf.application;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;

import org.apache.xmlgraphics.image.codec.png.PNGEncodeParam;
import org.apache.xmlgraphics.image.codec.png.PNGImageEncoder;

/**
 * Each instance owns a single image; bitDepth and interlace are read again at encode time, so they
 * must stay consistent with how the image was built.
 */
public class TextPng {
	
	// Color Type
	public enum ColorType {
		Greyscale (0),
		Truecolour (2),
		Indexedcolour (3),
		GreysacleWithAlpha (4),
		TruecolourWithAlpha (6);
		
		/**
		 * Numeric code of the colour type, as used for the colorType argument of the constructor
		 * and compared against it there.
		 */
		public final byte val;
		
		/**
		 * Maps a numeric code back to its constant; 1 and 5, like any other value outside 0, 2, 3,
		 * 4 and 6, raise IllegalArgumentException.
		 */
		public static ColorType getInstance(int val) {
			if (val == 0) {
				return Greyscale;
			} else if (val == 2) {
				return Truecolour;
			} else if (val == 3) {
				return Indexedcolour;
			} else if (val == 4) {
				return GreysacleWithAlpha;
			} else if (val == 6) {
				return TruecolourWithAlpha;
			}
			throw new IllegalArgumentException("illegal colorType : " + val);
		}
		
		private ColorType(int val) {
			this.val = (byte) val;
		}		
		/**
		 * Checked case by case, the accepted pairs are: Greyscale takes 1, 2, 4, 8 and 16;
		 * Indexedcolour takes 1, 2, 4 and 8; Truecolour, GreysacleWithAlpha and
		 * TruecolourWithAlpha take only 8 and 16. Any other depth, such as 3 or 32, returns false
		 * for every type.
		 */
		public boolean isAllowedBitDepth(byte bitDepth) {
			if (bitDepth == 1 || bitDepth == 2 || bitDepth == 4) {
				if (val == Greyscale.val || val == Indexedcolour.val) {
					return true;
				}
			} else if (bitDepth == 8) {
				return true;
			} else if (bitDepth == 16) {
				if (val != Indexedcolour.val) {
					return true;
				}
			}
			return false;
		}
	};
	
	// Compression Method
	public enum CompressionMethod {
		Deflate (0);		
		public final byte val;
		
		private CompressionMethod(int val) {
			this.val = (byte) val;
		}	
	};
	
	// Filter Type
	public enum FilterType {
		None (0),
		//not yet supported
		Sub (1),
		Up (2),
		Average (3),
		PAETH (4);
		
		public final byte val;
		
		private FilterType(int val) {
			this.val = (byte) val;
		}	
	};
	
	// Interace Method
	public enum InteraceMethod {
		/**
		 * Null means no interlacing; Adam7 is the only value that makes encodePNG turn interlacing
		 * on.
		 */
		Null(0),
		Adam7 (1);
		
		public final byte val;
		
		private InteraceMethod(int val) {
			this.val = (byte) val;
		}	
	};
	
	public static String newline = System.getProperty("line.separator");
	
	/**
	 * Used only for images that do not have an indexed palette; palette images take their colours
	 * from the palette instead.
	 */
	public static Color defaultBackgroundColor = Color.WHITE;
	public static Color defaultFontColor = Color.BLACK;
	
	/**
	 * Holds lower-cased face names, so the lookup in setFontName ignores case.
	 */
	public static ArrayList<String> supportedFonts = new ArrayList<String>();
	
	static {
		// Filled once, when the class loads, from every font the local graphics environment
		// reports.
		GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Font[] fonts = e.getAllFonts();
		for (Font f: fonts) {
			supportedFonts.add(f.getFontName().toLowerCase());
		}
	}
	
	//default font instance settings
	// margin
	private int leftMargin = 10;
	/**
	 * The left and right margins together narrow both the clip and the width that lines are
	 * wrapped to; for example, at 200 pixels wide with the defaults, text gets 180 pixels.
	 */
	public void setLeftMargin(int margin) {
		leftMargin = margin;
	}	
	public int getLeftMargin() {
		return leftMargin;
	}
	private int rightMargin = 10;
	public void setRightMargin(int margin) {
		rightMargin = margin;
	}	
	public int getRightMargin() {
		return rightMargin;
	}
	
	//font name
	private String fontName = "Serif"; //"Serif", "Sans-Serif"
	/**
	 * The name is accepted only if it appears in supportedFonts, ignoring case; otherwise
	 * IllegalArgumentException is thrown and the previous name stays. The default Serif is never
	 * checked against that list.
	 */
	public void setFontName(String fontName) {
		
		if (supportedFonts.contains(fontName.toLowerCase())) {
			this.fontName = fontName;
		} else {
			throw new IllegalArgumentException("unsupported font : " + fontName);
		}
	}
	public String getFontName() {
		return fontName;
	}
	//font style
	private int fontStyle = Font.PLAIN; //Font.BOLD, Font.ITALIC, Font.PLAIN, Font.BOLD + Font.ITALIC,
	/**
	 * Passed straight to the Font constructor in drawString, so the combinations of Font style
	 * constants shown beside the field are the values it expects.
	 */
	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}
	public int getFontStyle() {
		return fontStyle;
	}
	
	//font size
	private int fontSize = 30;
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * The requested PNG depth; it can be lower than the per-sample storage of the image, because
	 * encodePNG passes it to the encoder separately.
	 */
	private byte bitDepth = 8;
	private byte compression = CompressionMethod.Deflate.val;
	private byte filter = FilterType.None.val;
	private byte interlace = InteraceMethod.Null.val;
	/**
	 * Created in the constructor and drawn on in place by each drawString call, so a second call
	 * paints over the first.
	 */
	BufferedImage bi = null;
	
	/**
	 * Validation runs in this order: compression must be Deflate, filter must be None (the other
	 * four filter codes get their own message), interlace must be Null or Adam7, then the colour
	 * type is checked, and finally its bit depth. Only after all of these pass is the image
	 * allocated.
	 */
	public TextPng(int width, int height, byte bitDepth, byte compression, byte filter, byte interlace, byte colorType, byte[] plte_red, byte[] plte_green, byte[] plte_blue) {
		this.bitDepth = bitDepth;
		if (compression != CompressionMethod.Deflate.val) {
			throw new IllegalArgumentException("illegal compression type : " + compression);
		}
		this.compression = CompressionMethod.Deflate.val;
		
		if (filter == FilterType.Sub.val || filter == FilterType.Up.val || filter == FilterType.Average.val || filter == FilterType.PAETH.val) {
			throw new IllegalArgumentException("unsupported filter type : " + filter);
		}
		if (filter != FilterType.None.val) {
			throw new IllegalArgumentException("illegal filter type : " + filter);
		}
		this.filter = FilterType.None.val;
		
		if (interlace == InteraceMethod.Null.val || interlace == InteraceMethod.Adam7.val) {
			this.interlace = interlace;
		} else {
			throw new IllegalArgumentException("illegal interlace value : " + interlace);
		}
		
		// Picks the colour space: grey for types 0 and 4 and sRGB for 2, 3 and 6; any other code
		// throws here before getInstance is reached.
		int csType = ColorSpace.CS_GRAY;
		if (colorType == ColorType.Greyscale.val) {
			csType = ColorSpace.CS_GRAY;
		} else if (colorType == ColorType.Truecolour.val) {
			csType = ColorSpace.CS_sRGB;
		} else if (colorType == ColorType.Indexedcolour.val) {
			csType = ColorSpace.CS_sRGB;
		} else if (colorType == ColorType.GreysacleWithAlpha.val) {
			csType = ColorSpace.CS_GRAY;
		} else if (colorType == ColorType.TruecolourWithAlpha.val) {
			csType = ColorSpace.CS_sRGB;
		} else {
			throw new IllegalArgumentException("illegal colorType : " + colorType);
		}
		
		ColorType clrType = ColorType.getInstance(colorType);
		if (!clrType.isAllowedBitDepth(bitDepth)) {
			throw new IllegalArgumentException("incompatible with : " + colorType);
		}
		
		// Samples are stored in bytes unless the depth is 16, in which case they are stored in
		// unsigned shorts. So a Greyscale image at depth 1, 2 or 4 is still kept as one 8-bit
		// sample per pixel, and the lower depth is applied only when encoding.
		int dbType = DataBuffer.TYPE_BYTE;
		int bits = 8;
		if (bitDepth == 16) {
			dbType = DataBuffer.TYPE_USHORT;
			bits = 16;
		}
		
		// Number of samples per pixel: 1 for grey, 2 for grey with alpha, 3 for truecolour and 4
		// for truecolour with alpha. For example, TruecolourWithAlpha at 16 bits gives the array
		// {16, 16, 16, 16}.
		int bitsArraySize = 1;
		if (colorType == ColorType.Truecolour.val) {
			bitsArraySize = 3;
		} else if (colorType == ColorType.Indexedcolour.val) {
			bitsArraySize = 3;
		} else if (colorType == ColorType.GreysacleWithAlpha.val) {
			bitsArraySize = 2;
		} else if (colorType == ColorType.TruecolourWithAlpha.val) {
			bitsArraySize = 4;
		}
		
		int [] bitsArray = new int[bitsArraySize]; 
		for (int i=0; i<bitsArray.length; i++) {
			bitsArray[i] = bits;
		}
		
		// An alpha channel also makes the model TRANSLUCENT instead of OPAQUE. Its samples are not
		// premultiplied, since the fourth argument below is false.
		boolean hasAlpha = false;
		if (colorType == ColorType.GreysacleWithAlpha.val || colorType == ColorType.TruecolourWithAlpha.val) {
			hasAlpha = true;
		}
		
		ColorSpace colorSpace = ColorSpace.getInstance(csType);
		ColorModel colorModel = null;
		if (colorType != ColorType.Indexedcolour.val) {
			colorModel = new ComponentColorModel(colorSpace, bitsArray, hasAlpha, false, 	hasAlpha ? java.awt.Transparency.TRANSLUCENT : java.awt.Transparency.OPAQUE, dbType);
		} else {
			// The three palette arrays must all be present and all the same length, because the
			// i-th entries together form palette colour i.
			if ((plte_red == null) || (plte_green == null) || (plte_blue == null) || (plte_red.length != plte_green.length) || (plte_green.length != plte_blue.length)) {
				throw new IllegalArgumentException("illegal indexed colour");
			}
			// Here the bit depth itself sets the bits per pixel of the palette index, and the
			// length of the red array sets the palette size.
			colorModel = new IndexColorModel(bitDepth, plte_red.length, plte_red, plte_green, plte_blue);
		}
		
		// Builds a second raster with the same layout as the first, copies the first into it, and
		// wraps the copy in the image. A fresh raster is zero-filled, so the image starts with
		// all-zero samples.
		WritableRaster raster = colorModel.createCompatibleWritableRaster(width, height);
		WritableRaster writableRaster = raster.createCompatibleWritableRaster();
		writableRaster.setDataElements(0,0, raster);
		bi = new BufferedImage(colorModel, writableRaster, colorModel.isAlphaPremultiplied(),	null);		
		
	}

	/**
	 * Draws the text in the current font, wraps each line to the width between the margins, and
	 * centres the lines that fit vertically, each line starting at the left margin. Lines are
	 * separated by CRLF, CR or LF. Lines that do not fit below the bottom edge are dropped, not
	 * scaled.
	 */
	public void drawString(String text) {
		
		Graphics2D ig2 = bi.createGraphics();
		Color textColor = null;
		Color bgColor = null;
		
		// indexed palettes: first entry is the text colour, last entry the background
		if (bi.getColorModel() instanceof IndexColorModel) {
			IndexColorModel icm = (IndexColorModel) bi.getColorModel();
			int mapSize = icm.getMapSize();
			byte reds[] = new byte[mapSize];
			byte greens[] = new byte[mapSize];
			byte blues[] = new byte[mapSize];
			icm.getReds(reds);
			icm.getGreens(greens);
			icm.getBlues(blues);
			
			textColor = new Color(reds[0]&0xff, greens[0]&0xff, blues[0]&0xff);
			bgColor = new Color(reds[mapSize-1]&0xff, greens[mapSize-1]&0xff, blues[mapSize-1]&0xff);
		} else {
			textColor = defaultFontColor;
			bgColor = defaultBackgroundColor;
		}	
		// The background is filled only when the model has no alpha. With alpha, the zeroed raster
		// leaves every pixel fully transparent and only the glyphs become visible.
		if (!bi.getColorModel().hasAlpha()) {
			ig2.setColor(bgColor);
			ig2.fillRect(0,0, bi.getWidth(), bi.getHeight());
		}		
		
		// The clip keeps glyphs out of the margins even when one word is wider than the wrapping
		// width.
		ig2.setClip(leftMargin, 0, bi.getWidth() - (leftMargin + rightMargin), bi.getHeight());
		
		// Anti-aliasing is turned on only for depths of 8 and 16; at 1, 2 and 4 the glyph edges
		// are drawn without blending.
		if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4) {
			ig2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		
		ig2.setColor(textColor);
		
		// The font is built from the fields at draw time, so font setters called after this method
		// do not change the image.
		Font font = new Font(fontName, fontStyle, fontSize);
		ig2.setFont(font);
		
		FontRenderContext frc = ig2.getFontRenderContext();
		
		ArrayList<TextLayout> tls = new ArrayList<TextLayout>();
		float y = 0f;
		float width = bi.getWidth() - (leftMargin + rightMargin);	// the clip's width
		String [] lines = text.split("\r\n|\r|\n");
		for (int l=0; l<lines.length; l++) {
            AttributedString as = new AttributedString(lines[l].isEmpty() ? " " : lines[l]);	// a blank line keeps its height
            as.addAttribute(TextAttribute.FONT, font);            
            AttributedCharacterIterator aci = as.getIterator();
            LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);        
            // One source line can produce several layouts, each no wider than the clip. Before
            // each layout is kept, the baseline is moved down by its ascent and checked against
            // the image height.
            while (lbm.getPosition() < aci.getEndIndex()) {            	
            	TextLayout tl = lbm.nextLayout(width);
            	y += tl.getAscent();
            	// Once one layout's baseline falls below the image, y stays past the height. Every
            	// later line then fails the same test, so all text after that point is dropped.
            	if (y > bi.getHeight()) {
            		break;
            	}
            	tls.add(tl);
            	y += tl.getDescent() + tl.getLeading(); 
            }
		}
		
        // Returning here leaves the background fill as the only change to the image.
        if (tls.isEmpty()) {
        	return;	// not even one line fits
        }
        // centre the collected lines vertically
        float fontHeight = tls.get(0).getAscent() + tls.get(0).getDescent() + tls.get(0).getLeading(); 
        y = (bi.getHeight() - (tls.size() * fontHeight))/2f;
        for (int i=0; i<tls.size(); i++) {
        	TextLayout tl = tls.get(i);
        	y += tl.getAscent();
        	tl.draw(ig2, leftMargin, y);
        	y += tl.getDescent() + tl.getLeading(); 
        }
	}
	
	/**
	 * Returns the PNG bytes of the current image. On an IOException the stack trace is printed and
	 * whatever bytes were already written are returned, which can be an empty array.
	 */
	public byte[] encodePNG() {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			// Starts from parameters derived from the image itself, then replaces only the bit
			// depth and, for Adam7, the interlacing flag.
			PNGEncodeParam param = PNGEncodeParam.getDefaultEncodeParam(bi);
			// This is what turns the 8-bit greyscale storage into a 1-, 2- or 4-bit PNG when those
			// depths were requested.
			param.setBitDepth(bitDepth);
			if (interlace == InteraceMethod.Adam7.val) {
				param.setInterlacing(true);
			}
			
			PNGImageEncoder pngImageEncoder = new PNGImageEncoder(baos, param);
			pngImageEncoder.encode(bi);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Closing a ByteArrayOutputStream has no effect, so its contents can still be read after
		// the finally block.
		return baos.toByteArray();
	}
	
	/**
	 * Writes the bytes to the named file and flushes them. It returns true only when both steps
	 * succeed and false on any IOException. The stream is closed in every case in which it was
	 * opened.
	 */
	public static boolean writePNG(byte [] png, String filename) {
		FileOutputStream pngFile = null;
		try {			  
			  pngFile = new FileOutputStream(filename);
			  pngFile.write(png);
			  pngFile.flush();
			  return true;
			 } catch (IOException e) {
			  e.printStackTrace();
			  return false;
			 } finally {
			  try{
			   if (pngFile != null) {
			    pngFile.close();
			   }
			  } catch(IOException e) {
			   e.printStackTrace();
			  }
			 }
	}
	
	/**
	 * Prints one line for each accepted pair from isAllowedBitDepth, 15 lines in all: five for
	 * Greyscale, four for Indexed_colour, and two each for Truecolour, GreysacleWithAlpha and
	 * TruecolourWithAlpha.
	 */
	public static void testColorType() {
		if (ColorType.Greyscale.isAllowedBitDepth((byte)1)) {
			System.out.println("Greyscale: 1 = OK");
		}
		if (ColorType.Greyscale.isAllowedBitDepth((byte)2)) {
			System.out.println("Greyscale: 2 = OK");
		}
		if (ColorType.Greyscale.isAllowedBitDepth((byte)4)) {
			System.out.println("Greyscale: 4 = OK");
		}
		if (ColorType.Greyscale.isAllowedBitDepth((byte)8)) {
			System.out.println("Greyscale: 8 = OK");
		}
		if (ColorType.Greyscale.isAllowedBitDepth((byte)16)) {
			System.out.println("Greyscale: 16 = OK");
		}
		
		if (ColorType.Truecolour.isAllowedBitDepth((byte)1)) {
			System.out.println("Truecolour: 1 = OK");
		}
		if (ColorType.Truecolour.isAllowedBitDepth((byte)2)) {
			System.out.println("Truecolour: 2 = OK");
		}
		if (ColorType.Truecolour.isAllowedBitDepth((byte)4)) {
			System.out.println("Truecolour: 4 = OK");
		}
		if (ColorType.Truecolour.isAllowedBitDepth((byte)8)) {
			System.out.println("Truecolour: 8 = OK");
		}
		if (ColorType.Truecolour.isAllowedBitDepth((byte)16)) {
			System.out.println("Truecolour: 16 = OK");
		}
		
		if (ColorType.Indexedcolour.isAllowedBitDepth((byte)1)) {
			System.out.println("Indexed_colour: 1 = OK");
		}
		if (ColorType.Indexedcolour.isAllowedBitDepth((byte)2)) {
			System.out.println("Indexed_colour: 2 = OK");
		}
		if (ColorType.Indexedcolour.isAllowedBitDepth((byte)4)) {
			System.out.println("Indexed_colour: 4 = OK");
		}
		if (ColorType.Indexedcolour.isAllowedBitDepth((byte)8)) {
			System.out.println("Indexed_colour: 8 = OK");
		}
		if (ColorType.Indexedcolour.isAllowedBitDepth((byte)16)) {
			System.out.println("Indexed_colour: 16 = OK");
		}
		
		if (ColorType.GreysacleWithAlpha.isAllowedBitDepth((byte)1)) {
			System.out.println("GreysacleWithAlpha: 1 = OK");
		}
		if (ColorType.GreysacleWithAlpha.isAllowedBitDepth((byte)2)) {
			System.out.println("GreysacleWithAlpha: 2 = OK");
		}
		if (ColorType.GreysacleWithAlpha.isAllowedBitDepth((byte)4)) {
			System.out.println("GreysacleWithAlpha: 4 = OK");
		}
		if (ColorType.GreysacleWithAlpha.isAllowedBitDepth((byte)8)) {
			System.out.println("GreysacleWithAlpha: 8 = OK");
		}
		if (ColorType.GreysacleWithAlpha.isAllowedBitDepth((byte)16)) {
			System.out.println("GreysacleWithAlpha: 16 = OK");
		}
		
		if (ColorType.TruecolourWithAlpha.isAllowedBitDepth((byte)1)) {
			System.out.println("TruecolourWithAlpha: 1 = OK");
		}
		if (ColorType.TruecolourWithAlpha.isAllowedBitDepth((byte)2)) {
			System.out.println("TruecolourWithAlpha: 2 = OK");
		}
		if (ColorType.TruecolourWithAlpha.isAllowedBitDepth((byte)4)) {
			System.out.println("TruecolourWithAlpha: 4 = OK");
		}
		if (ColorType.TruecolourWithAlpha.isAllowedBitDepth((byte)8)) {
			System.out.println("TruecolourWithAlpha: 8 = OK");
		}
		if (ColorType.TruecolourWithAlpha.isAllowedBitDepth((byte)16)) {
			System.out.println("TruecolourWithAlpha: 16 = OK");
		}
	}
	
	/**
	 * Builds one image for each colour type and depth pair that the checks accept, timing
	 * construction, drawing and encoding together. Each result goes to a file named PNG_<colour
	 * type>_<depth>.png in the working directory.
	 */
	public static void main(String[] args) throws Exception {
		
		int width = 200;
		int height = 200;
		
		byte interlace = InteraceMethod.Null.val;
		
		long start_time = System.currentTimeMillis();
		
		// A depth of 1 with Greyscale is stored as 8-bit samples and reduced only by encodePNG.
		TextPng tpng = new TextPng(width, height, (byte) 1, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Greyscale.val, null, null, null);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		byte [] png = tpng.encodePNG();
		
		long end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_0_1.png");
		
		width = 100;
		height = 100;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 2, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Greyscale.val, null, null, null);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_0_2.png");
		
		width = 400;
		height = 100;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 4, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Greyscale.val, null, null, null);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_0_4.png");
		
		width = 50;
		height = 50;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 8, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Greyscale.val, null, null, null);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_0_8.png");		
		
		width = 400;
		height = 300;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 16, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Greyscale.val, null, null, null);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_0_16.png");
		
		width = 200;
		height = 500;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 8, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Truecolour.val, null, null, null);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_2_8.png");		
		
		width = 80;
		height = 100;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 16, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Truecolour.val, null, null, null);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_2_16.png");
		
		// Two-entry palette: index 0 stays black and becomes the text colour, and index 1 is white
		// and becomes the background.
		byte r [] = new byte[2];
		byte g [] = new byte[2];
		byte b [] = new byte[2];
		r[1] = (byte)0xff;
		g[1] = (byte)0xff;
		b[1] = (byte)0xff;
		width = 90;
		height = 90;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 1, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Indexedcolour.val, r, g, b);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_3_1.png");
		
		// Four entries: indexes 0 to 2 stay black and index 3 is white, so drawString still draws
		// black text on white.
		r = new byte[4];
		g = new byte[4];
		b = new byte[4];
		r[3] = (byte)0xff;
		g[3] = (byte)0xff;
		b[3] = (byte)0xff;
		width = 190;
		height = 190;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 2, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Indexedcolour.val, r, g, b);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_3_2.png");
		
		r = new byte[16];
		g = new byte[16];
		b = new byte[16];
		r[15] = (byte)0xff;
		g[15] = (byte)0xff;
		b[15] = (byte)0xff;
		width = 250;
		height = 250;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 4, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Indexedcolour.val, r, g, b);
		// The name must be in supportedFonts on the machine running this. If it is not,
		// setFontName throws and main stops before the remaining images are made.
		tpng.setFontName("굴림");
		tpng.setFontStyle(Font.ITALIC);
		tpng.setFontSize(20);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_3_4.png");
		
		// Grey ramp of 256 entries where entry i has all three components equal to i. So the text
		// colour is entry 0 (black) and the background is entry 255 (white).
		r = new byte[256];
		g = new byte[256];
		b = new byte[256];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) i;
			g[i] = (byte) i;
			b[i] = (byte) i;
		}	
		width = 450;
		height = 450;
		
		start_time = System.currentTimeMillis();
		
		tpng = new TextPng(width, height, (byte) 8, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.Indexedcolour.val, r, g, b);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_3_8.png");
		
		width = 200;
		height = 250;
		
		start_time = System.currentTimeMillis();
		
		// With grey plus alpha there is no background fill, so only the bold 40-point glyphs are
		// opaque.
		tpng = new TextPng(width, height, (byte) 8, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.GreysacleWithAlpha.val, null, null, null);
		tpng.setFontName("굴림");
		tpng.setFontStyle(Font.BOLD);
		tpng.setFontSize(40);
		tpng.drawString("금액: 2000\r\n매장: ACME");
		
		png = tpng.encodePNG();
		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));
		
		writePNG(png, "PNG_4_8.png");
		
		width = 350;
		height = 250;		
		start_time = System.currentTimeMillis();		
		tpng = new TextPng(width, height, (byte) 16, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.GreysacleWithAlpha.val, null, null, null);	
		tpng.drawString("금액: 2000\r\n매장: ACME");		
		png = tpng.encodePNG();		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));		
		writePNG(png, "PNG_4_16.png");
		
		width = 150;
		height = 150;
		start_time = System.currentTimeMillis();		
		tpng = new TextPng(width, height, (byte) 8, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.TruecolourWithAlpha.val, null, null, null);	
		tpng.drawString("금액: 2000\r\n매장: ACME");		
		png = tpng.encodePNG();		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));		
		writePNG(png, "PNG_6_8.png");
		
		width = 300;
		height = 300;		
		start_time = System.currentTimeMillis();		
		tpng = new TextPng(width, height, (byte) 16, CompressionMethod.Deflate.val, FilterType.None.val, interlace, ColorType.TruecolourWithAlpha.val, null, null, null);
		tpng.setFontSize(35);
		// Three source lines at size 35; any line or wrapped piece whose baseline falls below the
		// 300-pixel height would be dropped.
		tpng.drawString("금액: 2000\r\n매장: ACME\r\n<거래 확인 승인>");		
		png = tpng.encodePNG();		
		end_time = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (end_time - start_time));		
		writePNG(png, "PNG_6_16.png");
		
		System.out.println("Done!!!");
	}
}
