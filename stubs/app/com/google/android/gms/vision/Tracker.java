// Stand-in for play-services-vision's com.google.android.gms.vision.Tracker (the vision library
// is not served). As in the library, each event does nothing unless the app overrides it.
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
