package mc;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Renders bitmap fonts taken from a strip image. The top row of pixels marks glyph boundaries, and
 * the rows below it hold the glyphs.
 */
class M20Worker extends MidcBase {

    /**
     * Shared scratch buffer for one glyph. A glyph's width times its height must not go over 1024
     * pixels, for example 16 by 64.
     */
    private static int[] rowBuffer = new int[ 1024 ];
    
    private static final class CacheEntry {
        String imageName;
        String variant;
        // [0] -- Image for variant "0", else null,
        // [1] -- byte[][] or null for variant "0",
        // [2] -- int[256],
        // [3] -- int[256],
        // [4] -- Integer.
        Object[] data = new Object[ 5 ];
    }

    private static Vector fontCache = new Vector();
    
    final String openUrl( String url ) {
        try {
            boolean success =
                    Main.instance.platformRequest(
                            url );
            if ( success ) {
                Main0.exitApp();
            }
            return "";
        } catch ( Exception ex ) {
            return "Failed to call, reason "
                    + ex  + ", message " + ex.getMessage();
        }
    }

    final void setInputMode(  TextBox tb, String inputMode ) {
        tb.setInitialInputMode( inputMode );
    }
    
    final int measureWidth( Object[] p, String text ) {
        int width = 0;
        int[] widths = (int[]) p[ 2 ];
        int tl = text.length();
        for ( int i = 0;  i < tl;  ++i ) {
            char ch = text.charAt( i );
            // Characters above 255 use the metrics of glyph 255.
            if ( ch > 255 ) {
                ch = 255;
            }
            width += widths[ ch ];
        }
        return width;
    }
    
    final int getFontHeight( Object[] p ) {
        return ( (Integer) p[ 4 ]
                ).intValue();
    }

    final int charWidth( Object[] p, char ch ) {
        if ( ch > 255 ) {
            ch = 255;
        }
        return ( (int[]) p[ 2 ] )[ ch ];
    }

    final void drawString( Object[] p, int col, String text,
            int xStart, int yStart ) {
        Integer i = (Integer) p[ 4 ];
        renderText(
                Main0.graphics, (Image) p[ 0 ],
                (byte[][]) p[ 1 ],
                (int[]) p[ 2 ],
                (int[]) p[ 3 ],
                i.intValue(),
                text, xStart, yStart,
                col );
    }

    private static int renderText(
            Graphics g, Image img,
            byte[][] mask, int[] wide, int[] xorig,
            int hi,
            String text, int xs, int ys, int rgb ) {
        if ( img != null ) {
            int xcl = g.getClipX();
            int ycl = g.getClipY();
            int wcl = g.getClipWidth();
            int hcl = g.getClipHeight();
            int bound = text.length();
            for ( int i = 0;  i < bound;  ++i ) {
                char ch = text.charAt( i );
                if ( ch > 255 ) {
                    ch = 255;
                }
                int origin = xorig[ ch ];
                // Clips to a single glyph cell, then draws the whole strip shifted so that the
                // glyph lies under the clip. The y offset of -1 hides the reference row.
                g.clipRect( xs, ys, wide[ ch ], hi );
                g.drawImage( img,
                        xs - origin, ys - 1, Graphics.TOP | Graphics.LEFT );
                xs += wide[ ch ];
                g.setClip( xcl, ycl, wcl, hcl );
            }
            return hi;
        }
        // Forces full alpha so that ink pixels are opaque; paper pixels stay 0 and fully
        // transparent.
        rgb |= 0xFF000000;
        int len = text.length();
        for ( int i = 0;  i < len;  ++i ) {
            char ch = text.charAt( i );
            if ( ch > 255 ) {
                ch = 255;
            }
            byte[] m = mask[ ch ];
            int actSize = wide[ ch ] * hi;
            for ( int k = 0;  k < actSize;  ++k ) {
                rowBuffer[ k ] = m[ k ] != 0 ? rgb : 0;
            }
            g.drawRGB(
                    rowBuffer, 0, wide[ ch ],
                    xs, ys,
                    wide[ ch ], hi,
                    true );
            xs += wide[ ch ];
        }
        return hi;
    }

    private static void fetchRows(
            Image img, int[] dest, int destOffset, int destScan,
            int x, int y, int w, int h ) {
        for ( int yi = 0;  yi < h;  ++yi ) {
            img.getRGB( dest, destOffset, w,
                    x, y + yi, w, 1 );
            destOffset += destScan;
        }
    }

    private static void computeRunLengths(
            int[] rowData, int scanLength,
            int[] runWidth, int[] runOffset ) {
        // Reads the red channel. The first pixel of the reference row sets the background value.
        int backgroundColor = ( rowData[ 0 ] << 8 ) >> 24 & 0xFF;
        int currentCharCode = 0;
        runOffset[ currentCharCode ] = 0;
        int runStart = 0;
        int i = 0;
        for ( ;;  ++i ) {
            if ( i >= scanLength ) {
                break;
            }
            // Get the red component of the pixel.
            int u8bits = ( rowData[ i ]
                    << 8 ) >> 24 & 0xFF;
            if ( u8bits != backgroundColor ) {
                // Each pixel that differs from the background ends a run, and the marker pixel
                // counts as part of it. For example, markers at x=4 and x=9 give widths 5 and 5
                // with offsets 0 and 5.
                runWidth[ currentCharCode ++ ] = i - runStart + 1;
                runOffset[ currentCharCode - 1 ] = runStart;
                runStart = i + 1;
            }
        }

    }

    private static void buildGlyphMasks(
            int data[], int scanLength, int lineCount,
            byte[][] mask, int[] runWidth, int[] runOffset ) {
        int backgroundColor = ( data[ 0 ] << 8 ) >> 24 & 0xFF;
        int currentCharCode = 0;
        for ( ;;  ++currentCharCode ) {
            if ( currentCharCode > 255 ) {
                return;
            }
            int glyphOffset = runOffset[ currentCharCode ];
            // The runOffset entries left at zero after glyph 0 mark the end of the defined glyphs.
            if ( currentCharCode > 0 && glyphOffset == 0 ) {
                // End of definitions.
                return;
            }
            if ( glyphOffset >= scanLength ) {
                // Buffer overrun -- no more definitions.
                return;
            }
            // The mask skips the reference row, so it has width times (lineCount - 1) bytes,
            // row-major, with 1 for ink.
            mask[ currentCharCode ] = new byte[
                runWidth[ currentCharCode ] * ( lineCount - 1 ) ];
            for ( int row = 0;  row < lineCount - 1;  ++row ) {
                for ( int i = 0;  i < runWidth[ currentCharCode ];  ++i ) {
                    // Get the red component of the pixel.
                    int u8bits =
                        ( data[ i + glyphOffset + ( row + 1 ) * scanLength ]
                        << 8 ) >> 24 & 0xFF;
                    mask[ currentCharCode ][ i + row * runWidth[ currentCharCode ] ] =
                            (byte) ( u8bits != backgroundColor ? 1 : 0 );
                }
            }
        }
    }

    private static Object[] findCached( String imageName, String variant ) {
        Object[] aRet = null;
        for ( int iCache = 0;  iCache < fontCache.size();  ++iCache ) {
            CacheEntry entry = (CacheEntry) fontCache.elementAt( iCache );
            if ( entry.imageName.equals( imageName ) &&
                    ( entry.variant == null ? variant == null
                            : entry.variant.equals( variant ) ) ) {
                aRet = entry.data;
                break;
            }
        }
        return aRet;
    }

    /** Load image as an ordered set of glyph images and prepare internal
     * tables.
     * @param imageName Specifies image file name.
     * @param variant Specifies variant: "0" to use original unpoliced
     * image, null to use memory-effective representation of glyphs.
     * @return Array of Object: [0] = Image, filled with original image, or null
     * for memory-effective variant; [1] = byte[][] -- array of byte-per-pixel
     * masks (with 1 meaning an area of ink, and 0 meaning an area of paper),
     * or null for original unpoliced variant; [2] = int[256]
     * holding glyph widths, measured in pixels; [3] = int[256] holding glyph
     * value offsets, measured in pixels; [4] = Integer holding glyph height.
     */
    final Object[] loadFont( String imageName, String variant ) {
        
        Object[] cachedData;
        // The cache is keyed by name and variant; a null variant matches a null variant.
        if ( ( cachedData = findCached(
                imageName, variant ) ) != null ) {
            return cachedData;
        }

        CacheEntry entry = new CacheEntry();

        if ( imageName == null ) {
            // Nothing to load; ignore this request.
            return null;
        }

        Image image = Main0.createImage( imageName,
                Main0.imageData( imageName ) );

        int widths[] = new int[ 256 ];
        int offsets[] = new int[ 256 ];
        int lineCount = image.getHeight();

        // Fill pixels with image data.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[ width * height ];
        fetchRows( image, pixels, 0, width, 0, 0, width, height );
        
        // Compute widths and offsets of each glyph from the reference line.
        
        computeRunLengths( pixels, width, widths, offsets );

        // Form a table for quick look-up of pixels on the glyphs' bitmasks.
        byte[][] charMasks = null;
        if ( !"0".equals( variant ) ) {
            charMasks = new byte[256][];
            buildGlyphMasks(
                pixels, width, height, charMasks, widths, offsets );
        }
        // Frees the full pixel buffer before the entry is stored.
        System.gc();

        entry.data[ 0 ]
                = "0".equals( variant ) ? image : null;
        entry.data[ 1 ] = charMasks;
        entry.data[ 2 ] = widths;
        entry.data[ 3 ] = offsets;
        entry.data[ 4 ] = new Integer( lineCount - 1 /* minus reference line */ );

        entry.imageName = imageName;
        entry.variant = variant;
        fontCache.addElement( entry );

        return entry.data;
    }
    
}
