/*
 * Drives show and hide animations for one view: fade in and out, a slide-down entrance, a height
 * collapse, and a looping background pulse. Fades and the slide use the view animation framework,
 * with listeners that switch visibility and dispatch the started and finished events. Collapse and
 * the pulse use ValueAnimator updates instead. The pulse alternates between showReveal and
 * hideReveal for as long as the running flag stays true.
 */
package yo.lib.skyeraser.ui.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

import yo.lib.R;

public class AnimatedPanel {
	/**
	 * Held weakly so this helper does not keep the view alive; setOverlayColor checks for a
	 * cleared reference.
	 */
	private WeakReference<View> viewRef;
	public EventDispatcher finished = new EventDispatcher();
	public EventDispatcher started = new EventDispatcher();
	/**
	 * Chooses which pulse phase start() runs first: true begins fading the overlay alpha down from
	 * 112, false begins fading it up from 0.
	 */
	private boolean hideFirst;
	/**
	 * The pulse phase currently running, kept so stop() can cancel it; each phase replaces it when
	 * it starts.
	 */
	private ValueAnimator animator;
	/**
	 * Set by start() and cleared by stop(); a finished pulse phase starts the other phase only
	 * while this is true.
	 */
	private boolean running;
	
	public AnimatedPanel(View view) {
		viewRef = new WeakReference<View>(view);
	}
	
	public AnimatedPanel(View panel, boolean hideFirst) {
		viewRef = new WeakReference<View>(panel);
		this.hideFirst = hideFirst;
	}
	
	/**
	 * Fades this panel's view in through a separate AnimatedPanel on the same view, forwarding
	 * only its started event, while sliding layoutsPanel in. This panel's finished fires when the
	 * 250 ms slide ends, not when the 200 ms fade ends.
	 */
	public void animateIn(View layoutsPanel) {
		AnimatedPanel shadePanel = new AnimatedPanel(viewRef.get());
		shadePanel.started.add(new EventListener() {
			
			@Override
			public void onEvent(Event e) {
				started.dispatch(null);
			}
		});
		shadePanel.fadeIn();
		
		slideIn(layoutsPanel);
		
	}

	private void slideIn(View layoutsPanel) {
		// The slide starts one full panel height above its resting place, so a 300 px panel moves
		// from y -300 to 0; a panel not yet laid out has height 0 and does not move.
		int dy = layoutsPanel.getHeight();
		TranslateAnimation a = new TranslateAnimation(0, 0, -dy, 0);
		a.setDuration(250);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				finished.dispatch(null);
			}
		});
		layoutsPanel.startAnimation(a);
	}
	
	public void collapse () {
		final View v = viewRef.get();
		final int initialHeight = v.getHeight();

	    // Animates the layout height rather than a transform, so siblings reflow as the view
	    // shrinks, for example from 240 to 0 over 200 ms.
	    ValueAnimator valueAnimator = ValueAnimator.ofInt(initialHeight, 0);
	    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            Integer value = (Integer) animation.getAnimatedValue();
	            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
	            layoutParams.height = value.intValue();
	            v.setLayoutParams(layoutParams);
	        }
	    });
	    valueAnimator.addListener(new Animator.AnimatorListener() {
	        
	        @Override
	        public void onAnimationStart(Animator animation) { }
	        
	        @Override
	        public void onAnimationRepeat(Animator animation) { }
	        
	        @Override
	        public void onAnimationEnd(Animator animation) {
	            // Once the height reaches 0 the view is removed from layout and its original
	            // height is restored, so showing it again later gives it full size instead of 0.
	            v.setVisibility(View.GONE);
	            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
	            layoutParams.height = initialHeight;
	            v.setLayoutParams(layoutParams);
	            finished.dispatch(null);
	        }
	        
	        @Override
	        public void onAnimationCancel(Animator animation) { }
	    });
	    valueAnimator.setDuration(200);
	    valueAnimator.start();    		
	}

	public void fadeIn() {
		final View v = viewRef.get();
		
		Animation a = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in);
		// The fixed 200 ms duration and linear interpolator override whatever the loaded resource
		// defines.
		a.setDuration(200);
		a.setInterpolator(new LinearInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
				started.dispatch(null);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				finished.dispatch(null);
			}
		});
		// Hidden before the animation runs so the view does not show at full opacity in the frame
		// before the fade begins; onAnimationStart makes it visible again.
		v.setVisibility(View.INVISIBLE);
		v.startAnimation(a);
	}
	
	public void fadeOut() {
		final View v = viewRef.get();
		
		Animation a = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_out);
		a.setDuration(200);
		a.setInterpolator(new LinearInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE keeps the view's layout space, unlike fadeOutAndHide, which uses GONE.
				v.setVisibility(View.INVISIBLE);
				finished.dispatch(null);
			}
		});
		v.startAnimation(a);
	}

	
	/**
	 * Static one-shot variant: a 500 ms fade after which the view is GONE; it dispatches no
	 * events.
	 */
	public static void fadeOutAndHide(final View view) {
		
		Animation a = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
		a.setDuration(500);
		a.setInterpolator(new LinearInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(a);
	}
	
	private void log (String s, Object...v) {
	}

	private void showReveal() {
		log("showRevealAnimation");
		// Each update puts the animated value, 0 to 112, in the top byte of the color and ORs in
		// the fixed low 24 bits, so only alpha changes; 112 << 24 gives 0x70000000 before the OR.
		ValueAnimator a = ValueAnimator.ofInt(0, 112);
		a.setDuration(750);
		a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				int color = (Integer) animator.getAnimatedValue();
				color <<= 24;
				color |= 0x0087ff15;
				setOverlayColor(color);
			}
		});
		a.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// When this phase ends the opposite phase starts, which makes the pulse endless.
				if (running) hideReveal();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled phase sets the overlay color to 0, which is fully transparent.
				setOverlayColor(0);
			}
		});
		// Stored so stop() can cancel whichever phase is current.
		animator = a;
		a.start();
	}
	
	private void hideReveal() {
		log("showHideAnimation");
		ValueAnimator a = ValueAnimator.ofInt(112, 0);
		a.setDuration(750);
		a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				int color = (Integer) animator.getAnimatedValue();
				color <<= 24;
				color |= 0x0087ff15;
				setOverlayColor(color);
			}
		});
		a.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if (running) showReveal();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				setOverlayColor(0);
			}
		});
		animator = a;
		a.start();
	}

	private void setOverlayColor(int color) {
		View v = viewRef.get();
		// The view may already have been collected, in which case the color update is skipped.
		if (v != null) v.setBackgroundColor(color);
	}

	public void start() {
		log("start");
		running = true;
		
		if (hideFirst) hideReveal();
		else showReveal();
	}
	
	public void stop() {
		log("stop");
		// Cleared before cancelling because ValueAnimator also calls onAnimationEnd after a
		// cancel, and that end callback must not chain into the next phase.
		running = false;
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

}
