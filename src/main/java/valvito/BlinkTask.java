/*
 * Advances the canvas tick each run, wrapping at Integer.MAX_VALUE, sets font style 0 on every
 * third tick and 1 otherwise, then repaints.
 */
package valvito;

import java.util.TimerTask;

class BlinkTask extends TimerTask {
    private final MenuCanvas canvas;
    
    BlinkTask(MenuCanvas c){
        canvas = c;
    }
    @Override
    public void run() {
        if(canvas.tick == Integer.MAX_VALUE)
            canvas.tick = 0;
        else
            canvas.tick++;
        canvas.fontStyle = (canvas.tick % 3 == 0) ? 0 : 1;
        
        canvas.repaint(); // update the current screen
    }
}
