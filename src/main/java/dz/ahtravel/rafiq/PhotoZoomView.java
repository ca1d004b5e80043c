/*
 * Shows one bitmap fitted and centred in the view, with pinch zoom from 1x to 6x. A one-finger
 * drag pans only while zoomed in. The view keeps every touch so a parent cannot scroll away during
 * the gesture.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class PhotoZoomView extends View {
  private final Bitmap bitmap;
  private final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
  private final ScaleGestureDetector detector;
  private float zoom=1f, dx, dy, lastX, lastY;

  PhotoZoomView(Context c, Bitmap b) {
    super(c); bitmap=b;
    detector=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
      // Zoom stays within [1, 6]. Coming back to exactly 1 clears the pan so the image recentres.
      @Override public boolean onScale(ScaleGestureDetector d){zoom=Math.max(1f,Math.min(6f,zoom*d.getScaleFactor()));if(zoom==1f)dx=dy=0;invalidate();return true;}
    });
    setContentDescription("صورة مرفقة؛ كبّر بإصبعين واسحب للتصفح");
  }

  @Override protected void onDraw(Canvas canvas) {
    if(bitmap==null)return;
    // The fit scale keeps the whole bitmap visible, e.g. 1000×500 in a 500×500 view gives min(0.5,
    // 1.0) = 0.5.
    float base=Math.min(getWidth()/(float)bitmap.getWidth(),getHeight()/(float)bitmap.getHeight());
    canvas.save(); canvas.translate(getWidth()/2f+dx,getHeight()/2f+dy); canvas.scale(base*zoom,base*zoom);
    canvas.drawBitmap(bitmap,-bitmap.getWidth()/2f,-bitmap.getHeight()/2f,paint); canvas.restore();
  }

  @Override public boolean onTouchEvent(MotionEvent e){
    detector.onTouchEvent(e);
    // On touch-down the parent is stopped from taking the gesture.
    if(e.getActionMasked()==MotionEvent.ACTION_DOWN){lastX=e.getX();lastY=e.getY();getParent().requestDisallowInterceptTouchEvent(true);}
    else if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&!detector.isInProgress()&&zoom>1f){dx+=e.getX()-lastX;dy+=e.getY()-lastY;lastX=e.getX();lastY=e.getY();invalidate();}
    else if(e.getActionMasked()==MotionEvent.ACTION_POINTER_UP){int i=e.getActionIndex()==0?1:0;lastX=e.getX(i);lastY=e.getY(i);}
    else if(e.getActionMasked()==MotionEvent.ACTION_UP){getParent().requestDisallowInterceptTouchEvent(false);performClick();}
    return true;
  }
  @Override public boolean performClick(){super.performClick();return true;}
}
