// Stand-in for the phone's Nokia UI API (not served by any registry): the phone's vibrator and
// lights. Nothing is switched; each call prints what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl: vibrate at " + frequency + " for " + duration + " ms");
    }

    public static void stopVibra() {
        System.out.println("DeviceControl: vibrator off");
    }

    public static void flashLights(long duration) {
        System.out.println("DeviceControl: flash lights for " + duration + " ms");
    }

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: lights " + num + " at level " + level);
    }
}
