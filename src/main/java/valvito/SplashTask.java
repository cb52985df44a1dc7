/*
 * Fires once after the splash delay and shows the title if the canvas holds a splash timer.
 */
package valvito;

import java.util.TimerTask;

class SplashTask extends TimerTask {
    private final MenuCanvas canvas;
    
    SplashTask(MenuCanvas c){
        canvas = c;
    }
    @Override
    public void run() {
        if(canvas.splashTimer != null){
            canvas.showTitle();
        }
    }
}
