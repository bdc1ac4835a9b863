/*
 * Lets the user pan and pinch-zoom an ImageView by editing a Matrix that is applied to the view
 * after every touch event. ACTION_DOWN snapshots the matrix and start point and enters DRAG. A
 * second finger set more than 5 pixels from the first snapshots again, records the midpoint and
 * enters ZOOM. Each move rebuilds the matrix from the snapshot, so changes do not pile up from
 * event to event. Lifting any finger returns to NONE.
 */
package com.soltador.tksa11;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.soltador.utilities.Log;

public class ZoomListener implements View.OnTouchListener{
	
	private static String TAG = ZoomListener.class.getSimpleName();

	private ImageView view;
   
	/**
	 * matrix is the transform shown on the view. savedMatrix is the snapshot from the start of the
	 * gesture that every move starts again from.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	
	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	float matrixValues[] = new float[12];
	float startScale;
	
	/**
	 * Set to NONE after any finger lifts, so the remaining finger moves nothing until a fresh
	 * ACTION_DOWN.
	 */
	int mode = NONE;
	
	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
		
	/**
	 * The initial uniform scale reaches the view only when the first touch event calls
	 * setImageMatrix.
	 */
	public ZoomListener(float scale) {
		matrix.setScale(scale, scale);
		startScale = scale;
		Log.d(TAG,"Matrix "+matrix.toString());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	      ImageView view = (ImageView) v;
	      
	      // MATRIX scale type is required for setImageMatrix to take effect, and it is set on
	      // every event.
	      view.setScaleType(ImageView.ScaleType.MATRIX);

	      dumpEvent(event);


	      switch (event.getAction() & MotionEvent.ACTION_MASK) {              
	      case MotionEvent.ACTION_DOWN:
	    	  savedMatrix.set(matrix);
	    	  start.set(event.getX(), event.getY());
	    	  Log.d(TAG, "mode=DRAG" ); 
	    	  mode = DRAG;
	          break;
	      case MotionEvent.ACTION_POINTER_DOWN:
	    	  oldDist = spacing(event);
	    	  Log.d(TAG, "oldDist=" + oldDist);
	    	  // Fingers 5 pixels apart or closer leave the mode unchanged, so zoom never starts
	    	  // from a near-zero distance.
	    	  if (oldDist > 5f) {
	    		  savedMatrix.set(matrix);
	    		  midPoint(mid, event);
	    		  mode = ZOOM;
	    		  Log.d(TAG, "mode=ZOOM" );
	    	  }
	    	  break;
	      case MotionEvent.ACTION_UP:
	      case MotionEvent.ACTION_POINTER_UP:
	    	  mode = NONE;
	    	  Log.d(TAG, "mode=NONE" );
	    	  break;
	      case MotionEvent.ACTION_MOVE:
	    	   matrix.getValues(matrixValues);
	           if (mode == DRAG) {
	        	   matrix.set(savedMatrix);
	        	   // The offset is measured from the touch-down point, not from the previous move.
	        	   // A touch down at (100,100) followed by a move to (130,90) gives dx 30 and dy
	        	   // -10 applied to savedMatrix.
	        	   float dx = event.getX() - start.x; // create the transformation in the matrix of points
					float dy = event.getY() - start.y; // create the transformation in the matrix of points
					matrix.postTranslate(dx, dy); // apply the transformation to the matrix
	        	} else if (mode == ZOOM) { // pinch zooming
	        		float newDist = spacing(event);
	        		Log.d(TAG, "newDist=" + newDist);
	        		if (newDist > 5f) {
	        			matrix.set(savedMatrix);
	        			// The ratio is taken against the spacing when the second finger went down.
	        			// A spacing of 100 growing to 150 gives scale 1.5 about the midpoint.
	        			float scale = (newDist / oldDist); // setting the scaling of the
	        			// matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
	        			matrix.postScale(scale, scale, mid.x, mid.y);
	        		}
	        	}
	           break;
	      }
	      
	      view.setImageMatrix(matrix);
	      
	      // Returning true consumes every event, including the ones that change nothing.
	      return true;

	}
   
   /** Determine the space between the first two fingers */
   private float spacing(MotionEvent event) {
      // Uses pointer indices 0 and 1, so it needs at least two pointers. Points at (0,0) and
      // (60,80) give 100.
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return (float)Math.sqrt(x * x + y * y);
   }

   /** Calculate the mid point of the first two fingers */
   private void midPoint(PointF point, MotionEvent event) {
      float x = event.getX(0) + event.getX(1);
      float y = event.getY(0) + event.getY(1);
      // Points at (0,0) and (60,80) give a midpoint of (30,40).
      point.set(x / 2, y / 2);
   }
   
   private void dumpEvent(MotionEvent event) {
	   String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
	      "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	   StringBuilder sb = new StringBuilder();
	   int action = event.getAction();
	   int actionCode = action & MotionEvent.ACTION_MASK;
	   sb.append("event ACTION_" ).append(names[actionCode]);
	   if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	         || actionCode == MotionEvent.ACTION_POINTER_UP) {
	      // For pointer down and up events, shifting the action right by ACTION_POINTER_ID_SHIFT
	      // gives the pointer field shown after "pid".
	      sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	      sb.append(")" );
	   }
	   sb.append("[" );
	   for (int i = 0; i < event.getPointerCount(); i++) {
	      sb.append("#" ).append(i);
	      sb.append("(pid " ).append(event.getPointerId(i));
	      sb.append(")=" ).append((int) event.getX(i));
	      sb.append("," ).append((int) event.getY(i));
	      if (i + 1 < event.getPointerCount())
	         sb.append(";" );
	   }
	   sb.append("]" );
	   Log.d("Touch Events ---------" , sb.toString());
	}
   
}
