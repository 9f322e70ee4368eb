/*
 * A full-width popup loading overlay placed below the status bar, with an image that rotates while
 * shown. The layout, image id and animation are looked up by name through CabR. show posts its
 * work to the activity's content view instead of showing at once, and hide cancels any such
 * pending post before dismissing, so a quick show then hide leaves nothing on screen.
 */
package com.garrara.rainbowbr.components.basic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.garrara.convenience.CabR;

public class CabLoadingDialog extends PopupWindow {
    static final String DEFAULT_LAYOUT = "dialog_loading";
    
    private ImageView mImgLoading;
    
    private Activity mActivity;

    /**
     * The last runnable posted by show; hide removes it from the content view's queue.
     */
    private Runnable mShowRunnable;

    public CabLoadingDialog(Activity context) {
        super(context);
        
        mActivity = context;

        initializeView();
    }
    
    private void initializeView() {
    	LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(getLayoutId(), null);
        
        setContentView(layout);

		// fill the screen below the status bar
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		Rect rectangle = new Rect();
		Window window = mActivity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		Point size = new Point();
		display.getSize(size);
		setWidth(size.x);
		// For example, a 1920-pixel display with the visible frame starting at 72 gives a height
		// of 1848.
		setHeight(size.y - rectangle.top);
		
        mImgLoading = (ImageView)layout.findViewById(CabR.getId(mActivity, "loading_img"));

        setBackgroundDrawable(null);
    }
    
    public void show() {
    	// The frame is measured when show is called, and its top becomes the popup's y offset.
    	final Rect rectangle = new Rect();
    	Window window = mActivity.getWindow();
    	window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
    	
    	final ViewGroup viewGroup =	(ViewGroup) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
    	viewGroup.post(mShowRunnable = new Runnable() {
			
			@Override
			public void run() {
				// The y offset rectangle.top puts the overlay just under the status bar.
				showAtLocation(viewGroup, Gravity.NO_GRAVITY, 0, rectangle.top);
				
		        Animation animation = AnimationUtils.loadAnimation(mActivity, CabR.getAnimId(mActivity, "rotate_center"));

		        // The animation starts only when both the image and the animation resource were
		        // found.
		        if(mImgLoading != null && animation != null) {
		        	mImgLoading.startAnimation(animation);
		        }
			}
		});
    }
    
    public void hide() {
    	// a show that is still waiting to run must not show the popup after this hide
    	mActivity.getWindow().getDecorView().findViewById(android.R.id.content).removeCallbacks(mShowRunnable);
    	if(mImgLoading != null) mImgLoading.clearAnimation();
        dismiss();
    }
    
    private int getLayoutId() {
		return CabR.getLayoutId(mActivity, DEFAULT_LAYOUT);
	}
}
