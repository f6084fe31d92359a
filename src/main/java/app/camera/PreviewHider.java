/*
 * A Runnable that hides the given preview view by setting it to GONE, and leaves it alone when it
 * is already gone.
 */
package app.camera;

import android.view.View;

import androidx.camera.view.PreviewView;

public final class PreviewHider implements Runnable {
    public final PreviewView previewView;

    public PreviewHider(PreviewView previewView) {
        this.previewView = previewView;
    }

    @Override
    public void run() {
        // GONE, unlike INVISIBLE, also frees the view's layout space.
        if (previewView.getVisibility() != View.GONE)
            previewView.setVisibility(View.GONE);
    }
}
