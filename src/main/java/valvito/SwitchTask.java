/*
 * Fires once after the title delay and opens the main menu if the canvas holds a switch timer.
 */
package valvito;

import java.util.TimerTask;

class SwitchTask extends TimerTask {
    private final MenuCanvas canvas;
    
    SwitchTask(MenuCanvas c){
        canvas = c;
    }
    @Override
    public void run() {
        if(canvas.switchTimer != null){
            canvas.showMainMenu();
        }
    }
}
