package stub.gl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Config;
import rs.lib.DeviceProfile;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointerEvent;
import rs.lib.display.Stage;
import rs.lib.pixi.PixiRendererImpl;
import rs.lib.ui.text.TextField;

/**
 * Stands in for the GL surface view that the app's stage is drawn on (a GLSurfaceView running
 * the GL renderer), which needs a GL context that the host here does not have. It holds the stage
 * and the stand-in renderer and draws nothing; the display tree, its layout, tasks and ticks run
 * on the main thread. It gives the stage the screen's scale and dpi, its own size, its touches
 * (as PointerEvents) and, while attached, a half-day beat. getVisibleTexts() lists the texts the
 * stage shows, for a host that reports what is on screen.
 */
public class StageSurfaceView extends View {
    private static final long HALF_DAY_MS = 12 * 60 * 60 * 1000L;

    private final PixiRendererImpl renderer = new PixiRendererImpl();
    private final Stage stage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable halfDay = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, HALF_DAY_MS);
            stage.getHalfDaySignal().dispatch(null);
        }
    };

    public StageSurfaceView(Context context) {
        super(context);
        Config.scale = context.getResources().getDisplayMetrics().density;
        DeviceProfile.dpi = context.getResources().getDisplayMetrics().densityDpi;
        stage = new Stage();
        stage.setRenderer(renderer);
    }

    public Stage getStage() {
        return stage;
    }

    public PixiRendererImpl getRenderer() {
        return renderer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stage.setSize(w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.postDelayed(halfDay, HALF_DAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(halfDay);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        stage.dispatchPointerEvent(new PointerEvent(event.getActionMasked(), event.getX(), event.getY()));
        return true;
    }

    /**
     * The non-empty texts of the visible text fields on the stage, top of the tree first.
     */
    public List<String> getVisibleTexts() {
        ArrayList<String> texts = new ArrayList<>();
        collectTexts(stage, texts);
        return texts;
    }

    private static void collectTexts(DisplayObject ob, List<String> texts) {
        if (!ob.isWorldVisible() || ob.getWorldAlpha() == 0) {
            return;
        }
        if (ob instanceof TextField && !((TextField) ob).getText().isEmpty()) {
            texts.add(((TextField) ob).getText());
        }
        if (ob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) ob).getChildren()) {
                collectTexts(child, texts);
            }
        }
    }
}
