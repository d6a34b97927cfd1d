/*
 * Animates a view turning about the Y axis, or the X axis after setAxis, by interpolating an angle
 * from fromDegrees to toDegrees and applying it as a 3D camera rotation each frame. initialize
 * must run first because it creates the Camera that applyTransformation reuses.
 */
package app.model;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation
{
    public final int AXIS_X = 0;
    public final int AXIS_Y = 1;
    
    private float fromDegrees;
    private float toDegrees;
    private float depthStart;
    private float depthEnd;
    private float pivotX;
    private float pivotY;
    private Camera camera;
    private int axis = AXIS_Y;
    
    public FlipAnimation(float fromDegrees, float toDegrees,
            float depthStart, float depthEnd, float pivotX, float pivotY) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.depthStart = depthStart;
        this.depthEnd = depthEnd;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }
    
    /**
     * Any value other than AXIS_Y (1) makes rotateCamera turn about X.
     */
    public void setAxis(int axis){
        this.axis = axis;
    }

    
    @Override
    public void initialize(int width, int height,
            int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        
        // For example, 0 to 180 at time 0.5 gives 90, which takes the +90 snap branch.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        
        float centerX = pivotX;
        float centerY = pivotY;
        Camera camera = this.camera;
        Matrix matrix = t.getMatrix();
        
        // Near the edge-on position the rotation snaps to a full quarter turn
        if (degrees <= -76.0f) {
            camera.save();
            rotateCamera(-90);
            camera.getMatrix(matrix);
            camera.restore();

        } else if (degrees >= 76.0f) {
            camera.save();
            rotateCamera(+90);
            camera.getMatrix(matrix);
            camera.restore();

        } else {
            // Translating by the pivot in depth, rotating, then translating back rotates about an
            // axis set back along z; at 0 degrees the two moves cancel and the view is unchanged.
            camera.save();
            
            if (axis == AXIS_Y) {
                camera.translate(0.0f, 0.0f, centerX);
            }else {
                camera.translate(0.0f, 0.0f, centerY);
            }
            
            rotateCamera(degrees);

            if (axis == AXIS_Y) {
                camera.translate(0.0f, 0.0f, -centerX);
            } else {
                camera.translate(0.0f, 0.0f, -centerY);
            }

            
            camera.getMatrix(matrix);
            camera.restore();
        }
        
        // Shifts the pivot to the origin before the camera transform and back after it, so the
        // turn is centered on (pivotX, pivotY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

    }
    
    private void rotateCamera(float degrees) {
        if (axis == AXIS_Y) {
            camera.rotateY(degrees);
        } else {
            camera.rotateX(degrees);
        }
    }
}
