/*
 * Draws text from one bitmap strip in which each printable character is a 7x7 cell and each colour
 * variant is a further 7-pixel row below. Text is laid out at 6 pixels per character inside an
 * assumed 128-pixel-wide screen. If the image fails to load, drawChar and drawText return without
 * drawing.
 */
package valvito;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameFont {
    //********************************************
    //           FIELDS
    //********************************************
    private final int screenWidth;
    private Image fontImage;
    
    public final short cellWidth;
    public final short cellHeight;
    
    //********************************************
    //           METHODS
    //********************************************
    public GameFont() {
    	fontImage = null;
        cellWidth = 7;
        cellHeight = 7;
        screenWidth = 128;
        
        // A load failure is only logged, leaving fontImage null for the draw methods to test.
        try {
        	loadFont();
        }
        catch(Exception ex) {
            System.out.println("Error>>> Couldn't load Game Font");
        }
    }
    
    public void drawChar(Graphics g, int colorIndex, int x, int y, char ch){
        // gy is used as a cell column, not a y coordinate: the arrow glyphs sit in columns 46 and
        // 47, so gx becomes 322 or 329 pixels.
        int gx = 0, gy = 46;
        
        if(fontImage == null)
            return;

        
        switch(ch){
            // U and D show the upper or lower 4-row half of column 47, at y or y+3; L shows the
            // first 5 pixels of column 46, and R starts 3 pixels further into it.
            case 'U': gx=(gy+1)*cellWidth;  g.setClip(x, y, cellWidth+1, (cellHeight/2)+1);   break;
            case 'D': gx=(gy+1)*cellWidth;  g.setClip(x, y + 3, cellWidth+1, (cellHeight/2)+1);   break;
            case 'L': gx=gy*cellWidth;  g.setClip(x, y,(cellWidth/2)+2,cellHeight);break;
            case 'R': gx=gy*cellWidth+3;  g.setClip(x, y,(cellWidth/2)+2,cellHeight);break;
        }

            g.drawImage(fontImage, x-gx,y,0);
            // The 999x999 clip reopens the whole screen for later drawing.
            g.setClip(0,0,999,999);
    }
    
    public void drawText(Graphics g, int colorIndex, int x, int y, String str){
        int gx=0;
        
        if(fontImage == null || str == null)
            return;
        String text = str.trim();
        text = text.toUpperCase();

        for(int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            gx = x + i * cellWidth;
            // Cells step 7 pixels but the clip starts i pixels back, so characters advance 6
            // pixels: the third character of text at x 10 sits at 10+14-2 = 22.
            g.setClip(gx - i, y, cellWidth, cellHeight);
            // The glyph for code c lies 7*(c-33) pixels into the strip and colorIndex selects one
            // of five 7-pixel rows; for example 'A' (65) shifts the image 224 pixels left.
            // Characters starting at or past x 128 are skipped.
            if(gx-i < screenWidth && colorIndex < 5)
                g.drawImage(fontImage, -i+gx - (cellWidth*(ch-33)), y - (cellHeight*colorIndex), 0);
        }
        
        g.setClip(0,0,999,999);
    }
    
    
    public void drawCenteredText(Graphics g, int color, int y, String text) {
        // Centres using the same 6-pixel advance; "EXIT" starts at (128-24)/2 = 52.
        drawText(g, color,  (screenWidth - text.trim().length()*6) / 2, y, text.trim());
    }
    
    protected void paint(Graphics g){
    	
    }
    
    
    //####################################
    private void loadFont() throws IOException  {                                                                   
           System.gc();
           fontImage = Image.createImage("/gameFont.png");
           System.gc();
    }
}
