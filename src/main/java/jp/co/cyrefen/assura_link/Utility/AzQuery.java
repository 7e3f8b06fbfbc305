/*
 * Adds extra chained operations to the AQuery wrapper, each acting on the currently selected view:
 * transparency, attaching it to a parent layout, pixel-based margins, a gray tint for image views,
 * touch-down tint feedback, text appending and rotation. Every added method returns this so calls
 * can be chained. All of them except alpha use the view without a null check, so a view must be
 * selected first, and some also need a specific view type.
 */
package jp.co.cyrefen.assura_link.Utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AbstractAQuery;

public class AzQuery extends AbstractAQuery<AzQuery>{
	public AzQuery(View root){
        super(root);
    }
    public AzQuery(Activity act){
        super(act);
    }
    public AzQuery(Context context){
        super(context);
    }

    public AzQuery alpha(float alpha) {
        if (this.view != null) {
            this.view.setAlpha(alpha);
        }
        return this;
    }
    
    /**
     * Adds the selected view as a child of layout, so the view must not already have a parent.
     */
    public AzQuery join(ViewGroup layout){
    	layout.addView(view);
    	return this;
    }
    
    public AzQuery joinById(int id){
    	// The view found by id must be a ViewGroup, or the cast throws.
    	ViewGroup layout = (ViewGroup) find(id).getView();
    	layout.addView(view);
    	return this;
    }
    public AzQuery setLayoutParams(ViewGroup.LayoutParams params){
    	view.setLayoutParams(params);
    	return this;
    }
    /**
     * AQuery's margin takes dip values, so each pixel value is divided by density first; with
     * density 2.0, 20 px becomes 10 dip, which lays out as 20 px.
     */
    public AzQuery marginPix(float left,float top,float right,float bottom){
    	float density = getContext().getResources().getDisplayMetrics().density;
    	super.margin(left/density,top/density,right/density,bottom/density);
    	return this;
    }
    /**
     * Multiplies each color channel by the gray level, which roughly halves the brightness; it
     * needs the selected view to be an ImageView.
     */
    public AzQuery darkColor(){
        ImageView v = (ImageView)view;
        LightingColorFilter cf = new LightingColorFilter(Color.GRAY, 0);
    	v.setColorFilter(cf);
    	return this;
    }
    /**
     * Multiplying by white leaves every channel unchanged, which undoes darkColor.
     */
    public AzQuery normalColor(){
        ImageView v = (ImageView)view;
        LightingColorFilter cf = new LightingColorFilter(Color.WHITE, 0);
    	v.setColorFilter(cf);
    	return this;
    }
    public AzQuery clearFocus(){
    	view.clearFocus();
    	return this;
    }
    /**
     * Darkens the view while a finger is down and restores it on release; returning false leaves
     * the event unconsumed, so click handling still runs.
     */
    public AzQuery darkTouched(){
    	view.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				AzQuery aq = new AzQuery(v);
				if(e.getAction() == MotionEvent.ACTION_DOWN)
					aq.darkColor();
				if(e.getAction() == MotionEvent.ACTION_UP)
					aq.normalColor();
				return false;
			}
    	});
    	return this;
    }
    /**
     * Replaces any touch listener, such as the one set by darkTouched, with one that neither
     * changes the view nor consumes events.
     */
    public AzQuery touchListenerRemove(){
    	view.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
    	});
    	return this;
    }
    /**
     * Reads the current text and sets it back with text appended, so the view must hold text.
     */
    public AzQuery addText(CharSequence text){
    	text(getText() + String.valueOf(text));
    	return this;
    }
    public AzQuery roll(float degree){
    	view.setRotation(degree);
    	return this;
    }
}
