package engine.ui.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lays a text out to a width with its font ("#r" breaks a line) and shows it a page at a time,
 * 25 px a line. setText is called every frame by most screens: it lays out only while the box is
 * ready (after construction or open), so the text and its page stay across frames.
 */
public class ChatBox
{
    /**
     * Every line, and every page and scroll step, is this many px tall: a page of height 100 holds
     * 4 lines.
     */
    private static final int LINE_HEIGHT = 25;
    private static int[] textColors;

    private Font font;
    private int offsetX;
    private int offsetY;
    private String[] lines = new String[0];
    private int width;
    private int pageLines = 1;
    private int page;
    private int color;
    private boolean ready = true;
    private boolean done;
    private int scroll;
    private int tick;

    /**
     * offsetX and offsetY move the text inside the box it is painted at.
     */
    public ChatBox( Font font, int offsetX, int offsetY )
    {
        this.font = font;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Keeps a copy of the game's text colour table.
     */
    public static void setTextColors( int[] table )
    {
        // The table is copied, so later writes to the caller's array do not reach it.
        textColors = new int[table.length];
        System.arraycopy( table, 0, textColors, 0, table.length );
    }

    /**
     * Lays text out to width px in pages of height px, when the box is ready; otherwise the text
     * already laid out stays. dialog and colorIndex are kept by the callers' convention only.
     */
    public void setText( String text, int width, int height, boolean dialog, int colorIndex, int color )
    {
        // Once text is laid out, later calls return here, which is what keeps the page and scroll
        // position across frames.
        if ( !ready )
        {
            return;
        }
        ready = false;
        this.width = width;
        this.color = color;
        // At least one line a page, so getPageCount never divides by zero: height 100 gives 4
        // lines, height 20 gives 1.
        pageLines = Math.max( 1, height / LINE_HEIGHT );
        page = 0;
        scroll = 0;
        tick = 0;
        lines = wrap( text, width );
        // Text that fits on one page counts as fully shown as soon as it is laid out.
        done = getPageCount() <= 1;
    }

    /**
     * Splits at each "#r" and then wherever the next character would pass width px. An empty
     * segment still yields an empty line, so "a#r#rb" gives three lines, the middle one blank.
     */
    private String[] wrap( String text, int width )
    {
        Vector out = new Vector();
        int from = 0;
        // The loop runs with from equal to the length, so a trailing "#r" adds an empty last line:
        // "ab#r" gives "ab" and "".
        while ( from <= text.length() )
        {
            int mark = text.indexOf( "#r", from );
            int end = mark < 0 ? text.length() : mark;
            String part = text.substring( from, end );
            int start = 0;
            int lineWidth = 0;
            for ( int i = 0; i < part.length(); i++ )
            {
                int w = font.charWidth( part.charAt( i ) );
                // i > start keeps at least one character on each line. A character wider than
                // width then gets a line of its own, instead of an empty line and a loop that
                // never advances.
                if ( lineWidth + w > width && i > start )
                {
                    out.addElement( part.substring( start, i ) );
                    start = i;
                    lineWidth = 0;
                }
                lineWidth += w;
            }
            out.addElement( part.substring( start ) );
            if ( mark < 0 )
            {
                break;
            }
            // Skips both characters of the marker.
            from = mark + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto( result );
        return result;
    }

    /**
     * Draws the current page with its top-left corner at x, y.
     */
    public void paint( Graphics g, int x, int y )
    {
        int first = page * pageLines;
        int last = Math.min( lines.length, first + pageLines );
        drawLines( g, x, y, first, last, 0, pageLines * LINE_HEIGHT );
    }

    /**
     * Draws the whole text in a box of one page that scrolls by itself: it waits delay frames,
     * then moves step px a frame (negative is up) until the last line shows; with loop it then
     * starts again from the top.
     */
    public void drawBox( Graphics g, int x, int y, int step, int delay, boolean loop )
    {
        int boxHeight = pageLines * LINE_HEIGHT;
        int textHeight = lines.length * LINE_HEIGHT;
        // Text that fits in one page never scrolls, and tick and scroll stay at 0.
        if ( textHeight > boxHeight )
        {
            if ( tick < delay )
            {
                tick++;
            }
            else if ( scroll + textHeight > boxHeight )
            {
                scroll += step;
            }
            else if ( loop )
            {
                tick = 0;
                scroll = 0;
            }
        }
        drawLines( g, x, y, 0, lines.length, scroll, boxHeight );
    }

    private void drawLines( Graphics g, int x, int y, int first, int last, int shift, int boxHeight )
    {
        // The caller's clip is saved, because clipRect only narrows it. It is restored below, so
        // later drawing is not cut to this box.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip includes the offsets, so the text stays inside the box width plus offsetX.
        g.clipRect( x, y, width + offsetX, boxHeight + offsetY );
        g.setFont( font );
        g.setColor( color );
        for ( int i = first; i < last; i++ )
        {
            g.drawString( lines[i], x + offsetX, y + offsetY + shift + ( i - first ) * LINE_HEIGHT, Graphics.TOP | Graphics.LEFT );
        }
        g.setClip( cx, cy, cw, ch );
    }

    /**
     * The current page, counted from 1.
     */
    public int getPage()
    {
        return page + 1;
    }

    public int getPageCount()
    {
        // Rounds up: 5 lines at 4 a page make 2 pages. No lines make 0 pages.
        return ( lines.length + pageLines - 1 ) / pageLines;
    }

    public void scrollDown()
    {
        if ( page < getPageCount() - 1 )
        {
            page++;
        }
        // Reaching the last page marks the text as shown, whether or not the page moved.
        if ( page >= getPageCount() - 1 )
        {
            done = true;
        }
    }

    public void scrollUp()
    {
        if ( page > 0 )
        {
            page--;
        }
    }

    /**
     * Shows the next page; answers true when the last page was already showing.
     */
    public boolean advance()
    {
        // Also true when there are no lines, since the page count is then 0.
        if ( page >= getPageCount() - 1 )
        {
            done = true;
            return true;
        }
        scrollDown();
        return false;
    }

    /**
     * True once the last page has been shown.
     */
    public boolean isDone()
    {
        return done;
    }

    /**
     * True while no text has been laid out since construction or the last open.
     */
    public boolean isReady()
    {
        return ready;
    }

    /**
     * Drops the text: the next setText lays out again from page 1.
     */
    public void open()
    {
        // done is cleared here as well, so isDone reads false until the new text's last page is
        // reached.
        ready = true;
        done = false;
        lines = new String[0];
        page = 0;
        scroll = 0;
        tick = 0;
    }

    /**
     * A triangle of size px pointing down, filled with color and outlined with edge.
     */
    public static void drawDownArrow( Graphics g, int x, int y, int color, int edge, int size )
    {
        g.setColor( color );
        g.fillTriangle( x, y, x + 2 * size, y, x + size, y + size );
        g.setColor( edge );
        g.drawLine( x, y, x + 2 * size, y );
        g.drawLine( x, y, x + size, y + size );
        g.drawLine( x + 2 * size, y, x + size, y + size );
    }

    /**
     * A triangle of size px pointing up, filled with color and outlined with edge.
     */
    public static void drawUpArrow( Graphics g, int x, int y, int color, int edge, int size )
    {
        g.setColor( color );
        g.fillTriangle( x, y + size, x + 2 * size, y + size, x + size, y );
        g.setColor( edge );
        g.drawLine( x, y + size, x + 2 * size, y + size );
        g.drawLine( x, y + size, x + size, y );
        g.drawLine( x + 2 * size, y + size, x + size, y );
    }
}
