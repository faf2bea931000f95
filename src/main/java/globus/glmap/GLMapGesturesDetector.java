/*
 * Turns Android touch events into map gestures and applies them to a GLMapViewRenderer: taps and
 * multi-taps, long press, pan with fling, pinch zoom, two-finger rotation, two-finger vertical
 * pitch, and double-tap-then-drag one-finger zoom. onTouch stores each pointer by pointer id,
 * recomputes the centroid of the active touches on every move, and switches on a gesture flag once
 * the movement passes a gate value. Taps and long presses are delivered later through Runnables
 * posted on the supplied Handler. The public on* callbacks and get*Gate methods can be overridden
 * to change the reactions and thresholds. All times are System.nanoTime nanoseconds.
 */
package globus.glmap;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

@SuppressWarnings({"JniMissingFunction", "MagicConstant", "unused"})
public class GLMapGesturesDetector implements View.OnTouchListener {
	// Per-pointer record holding the current position and the position at pointer down, which
	// pitch detection measures from. A lifted pointer keeps its entry with isActive false until
	// the next ACTION_DOWN or cancel.
	private static class TouchInfo {
		float x;
		float y;
		float startX;
		float startY;
		boolean isActive;
	}
	
	private final GLMapViewRenderer renderer;
	private final Handler handler;
	// Keyed by MotionEvent pointer id; lifted pointers stay in the map, so its size can exceed the
	// number of fingers down.
	private final SparseArray<TouchInfo> touches = new SparseArray<>();
	// Time of the latest ACTION_DOWN; the next down is compared against it with
	// getMultiTapTimeGate.
	private long firstTouchTime;
	// Time of the previous move or down; gives dt for speed and the fling recency check on
	// ACTION_UP.
	private long lastMoveTime;
	// Reference centroid for the tap-distance gate; NaN means unset and is filled on the next
	// move.
	private float moveStartX, moveStartY;
	// Output of the updateCenter* methods, read by the runnables and passed to the gesture
	// callbacks.
	private float cx, cy;
	// Centroid velocity in pixels per second from the last move, taken as old minus new, so it
	// points opposite to finger travel.
	private float speedX, speedY;
	// Reusable output buffers for the renderer's conversions, so each conversion overwrites what
	// the previous one stored.
	private final MapPoint tmp = new MapPoint();
	private final MapPoint tmp2 = new MapPoint();
	// Count of downs in the current multi-tap sequence: 1 for a first tap, 2 for a double tap.
	private int numberOfTaps;
	// With true, moving the finger down the screen during one-finger zoom gives a factor above 1;
	// false flips the direction.
	public boolean oneFingerZoomInverse = true;

	// flags for detecting gestures
	private boolean isTapping;
	private boolean isPanning;
	private boolean isZooming;
	private boolean isRotating;
	private boolean isPitching;
	private boolean isTapZooming;

	// While set, onTouch ignores events until an UP or CANCEL ends the current touch sequence.
	private boolean blocked;

	// primary pair
	private int primaryId1 = -1, primaryId2 = -1;

	// Rotation summed before the rotation gate is passed; the pinch value is the sum of log
	// distance ratios, so per-frame ratios add up.
	private float rotAccum = 0f;
	private float pinchLogAccum = 0f;

	// Per-step state for rotation/zoom
	private float lastAngle = Float.NaN;
	private float lastPinchDist = Float.NaN;

	public GLMapViewRenderer getRenderer() {
		return renderer;
	}
	
	public void stopDetectingTaps() {
		isTapping = false;
	}
	
	public void stopDetectingPan() {
		isPanning = false;
	}

	// index is a position in the SparseArray, not a pointer id, in 0..getNumberOfTouches()-1, and
	// includes lifted touches.
	public float getTouchX(int index) {
		return touches.valueAt(index).x;
	}

	public float getTouchY(int index) {
		return touches.valueAt(index).y;
	}

	public int getNumberOfTouches() {
		return touches.size();
	}

	// basic functions for gesture processing, can be reimplemented
	public void onTap(int numberOfTouches, int numberOfTaps, float cx, float cy) {
		// Two-finger single tap zooms out one rounded level, e.g. zoom 12.6 gives round(11.6) =
		// 12; a one-finger double tap gives round(13.6) = 14.
		if (numberOfTouches == 2 && numberOfTaps == 1) {
			renderer.cancelMapAnimations();
			renderer.animate(animation -> {
				animation.setFocusPoint(renderer.convertDisplayToInternal(cx, cy, tmp));
				renderer.setMapZoom(Math.round(renderer.getMapZoom() - 1.0));
			});
		} else if (numberOfTouches == 1 && numberOfTaps == 2) {
			renderer.cancelMapAnimations();
			renderer.animate(animation -> {
				animation.setFocusPoint(renderer.convertDisplayToInternal(cx, cy, tmp));
				renderer.setMapZoom(Math.round(renderer.getMapZoom() + 1.0));
			});
		}
	}

	public void onLongPress(int numberOfTouches, float cx, float cy) {
		// nothing to do by default
	}

	public void onMove(float dx, float dy) {
		renderer.cancelMapAnimations();
		// dx and dy arrive as old minus new centroid; they are converted to an internal delta and
		// added to the current center.
		renderer.setMapCenter(renderer.getCurrentMapCenter(tmp2).add(renderer.convertDisplayDeltaToInternal(dx, dy, tmp)));
	}

	public void onZoom(float k, float cx, float cy) {
		// k multiplies the current scale about the focus point under cx, cy, with a transition of
		// 0.
		renderer.animate(animation -> {
			animation.setTransition(0);
			animation.setFocusPoint(renderer.convertDisplayToInternal(cx, cy, tmp));
			renderer.setMapScale(renderer.getMapScale() * k);
		});
	}

	public void onFling(float speedX, float speedY) {
		renderer.animate(animation -> animation.decelerate(renderer.convertDisplayDeltaToInternal(speedX, speedY, tmp)));
	}

	public void onRotate(float delta, float cx, float cy) {
		renderer.animate(animation -> {
			animation.setTransition(0);
			animation.setFocusPoint(renderer.convertDisplayToInternal(cx, cy, tmp));
			renderer.setMapAngle(renderer.getMapAngle() + delta);
		});
	}
	
	public void onPitch(float distance) {
		// Pitch changes by 0.3 of the vertical delta, e.g. dy 10 px adds 3.
		renderer.setMapPitch(renderer.getMapPitch() + distance * 0.3f);
	}

	public void onBegin() {
	}

	public void onEnd() {
		float mapAngle = renderer.getMapAngle();
		// Snaps the angle to 0 when it is within the reset gate of 0 or 360: with gate 20, 350 and
		// 15 reset, 30 does not.
		if (mapAngle > 360.0f - getRotationResetGate() || mapAngle < getRotationResetGate()) {
			renderer.animate(animation -> renderer.setMapAngle(0.0f));
			onRotationReset();
		}
	}

	public void onRotationReset() {
	}

	// customizable gates for gesture processing
	public float getTapDistanceGate() {
		// Pixel gates are multiplied by renderer.screenScale where they are used.
		return 10.0f;
	}
	
	public float getPitchDistanceGate() {
		return 30.0f;
	}

	public float getPitchYDeltaGate() {
		return 100.0f;
	}

	public float getTapZoomGate() {
		// Used as a pinch ratio gate: log(1.01) ≈ 0.00995, so the primary distance must change by
		// about 1% before zooming starts.
		return 1.01f;
	}

	public float getRotationGate() {
		return 10.0f;
	}

	public float getRotationResetGate() {
		return 20.0f;
	}

	public long getFlingTimeGate() {
		// 100 ms: the last move must be this recent at ACTION_UP for a fling.
		return 100_000_000L;
	}

	public long getFlingSpeedGate() {
		// Pixels per second, compared with the length of the speed vector.
		return 400;
	}

	public long getLongPressDuration() {
		// Nanoseconds; divided by 1_000_000 to milliseconds for postDelayed.
		return 500_000_000L;
	}

	public long getMultiTapTimeGate() {
		return 350_000_000L;
	}

	public long getMaxTapsToDetect(int numberOfTouches) {
		// One finger waits for up to two taps before reporting; any other finger count reports on
		// the first tap.
		return numberOfTouches == 1 ? 2 : 1;
	}

	// Averages every stored touch, lifted ones included, so a tap made with two fingers reports 2
	// touches after both lift.
	private final Runnable delayedTapRunnable = new Runnable() {
		@Override public void run() {
			onTap(updateCenterWithAllTouches(), numberOfTaps, cx, cy);
		}
	};

	// Runs only if nothing removed it before the long-press delay; clearing isTapping keeps the
	// later ACTION_UP from reporting a tap.
	private final Runnable delayedLongPressRunnable = new Runnable() {
		@Override public void run() {
			isTapping = false;
			onLongPress(updateCenterWithAllTouches(), cx, cy);
		}
	};

	// Averages all stored touches and returns their count; with none, cx and cy stay 0.
	private int updateCenterWithAllTouches() {
		cx = 0;
		cy = 0;
		for (int i = 0; i < touches.size(); i++) {
			final TouchInfo touch = touches.valueAt(i);
			cx += touch.x;
			cy += touch.y;
		}
		if (touches.size() > 0) {
			cx /= touches.size();
			cy /= touches.size();
		}
		return touches.size();
	}

	// Same as above but only over touches still down; returns how many were counted.
	private int updateCenterWithActiveTouches() {
		cx = 0;
		cy = 0;
		int count = 0;
		for (int i = 0; i < touches.size(); i++) {
			final TouchInfo touch = touches.valueAt(i);
			if (touch.isActive) {
				cx += touch.x;
				cy += touch.y;
				++count;
			}
		}
		if (count > 0) {
			cx /= count;
			cy /= count;
		}
		return count;
	}
	
	// helper functions for math
	private static float hypot(float x, float y) {
		return (float)Math.hypot(x, y);
	}
	
	// Wraps a - b into [-180, 180). Example: a=-170, b=170 gives -160 % 360 = -160, plus 360 =
	// 200, minus 180 = 20.
	private static float shortestAngleDiff(float a, float b) {
		float d = (a - b + 180.0f) % 360.0f;
		if (d < 0) d += 360.0f;
		return d - 180.0f;
	}

	private int countActiveTouches() {
		int c = 0;
		for (int i = 0; i < touches.size(); ++i) if (touches.valueAt(i).isActive) ++c;
		return c;
	}

	// Takes the first two active touches in SparseArray key order, which is ascending pointer id;
	// leaves -1 where fewer than two are active.
	private void selectPrimaryPair() {
		primaryId1 = primaryId2 = -1;
		for (int i = 0; i < touches.size(); ++i) {
			TouchInfo t = touches.valueAt(i);
			if (!t.isActive) continue;
			int id = touches.keyAt(i);
			if (primaryId1 == -1) primaryId1 = id;
			else { primaryId2 = id; break; }
		}
	}

	private float angleBetweenPrimary() {
		if (primaryId1 == -1 || primaryId2 == -1) return Float.NaN;
		TouchInfo t1 = touches.get(primaryId1);
		TouchInfo t2 = touches.get(primaryId2);
		if (t1 == null || t2 == null || !t1.isActive || !t2.isActive) return Float.NaN;
		// Degrees of the vector from the first to the second primary touch; NaN when the pair is
		// incomplete or lifted.
		return (float) Math.toDegrees(Math.atan2(t2.y - t1.y, t2.x - t1.x));
	}
	
	private float distanceBetweenPrimary() {
		if (primaryId1 == -1 || primaryId2 == -1) return Float.NaN;
		TouchInfo t1 = touches.get(primaryId1);
		TouchInfo t2 = touches.get(primaryId2);
		if (t1 == null || t2 == null || !t1.isActive || !t2.isActive) return Float.NaN;
		return hypot(t2.x - t1.x, t2.y - t1.y);
	}

	private boolean isPrimaryActive() {
		if (primaryId1 == -1 || primaryId2 == -1) return false;
		TouchInfo t1 = touches.get(primaryId1);
		TouchInfo t2 = touches.get(primaryId2);
		return t1 != null && t2 != null && t1.isActive && t2.isActive;
	}

	private TouchInfo createTouch(MotionEvent motionEvent, int pointerIndex) {
		TouchInfo touch = new TouchInfo();
		touch.x = motionEvent.getX(pointerIndex);
		touch.y = motionEvent.getY(pointerIndex);
		// Start position is kept for the pitch displacement test.
		touch.startX = touch.x;
		touch.startY = touch.y;
		touch.isActive = true;
		return touch;
	}

	// Leaves isTapping and numberOfTaps alone, since they carry across downs for multi-tap
	// counting.
	private void resetGestureFlags() {
		isTapZooming = isPitching = isRotating = isZooming = isPanning = false;
		rotAccum = pinchLogAccum = 0;
		lastAngle = lastPinchDist = Float.NaN;
		moveStartX = moveStartY = Float.NaN;
	}
	
	// creating gesture detector
	public GLMapGesturesDetector(@NonNull GLMapViewRenderer renderer, @NonNull Handler handler) {
		this.renderer = renderer;
		this.handler = handler;
		firstTouchTime = System.nanoTime();
	}

	// Cancels pending tap and long-press reports and blocks input until the current sequence ends.
	public void stopDetectingTouches() {
		blocked = true;
		handler.removeCallbacks(delayedTapRunnable);
		handler.removeCallbacks(delayedLongPressRunnable);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		// Any event cancels a pending tap report, so a second down inside the multi-tap gate adds
		// to numberOfTaps instead of letting the first tap fire.
		handler.removeCallbacks(delayedTapRunnable);
		if (blocked) {
			int am = motionEvent.getActionMasked();
			if (am == MotionEvent.ACTION_UP || am == MotionEvent.ACTION_CANCEL) {
				blocked = false;
				touches.clear();
				resetGestureFlags();
				isTapping = false;
			}
			return false; // останавливаем дальнейшую обработку
		}
		final long curTime = System.nanoTime();
		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onBegin();
				// The gate is measured down to down: downs 300 ms apart with the 350 ms gate make
				// numberOfTaps 2.
				if (!isTapping || (curTime - firstTouchTime) > getMultiTapTimeGate())
					numberOfTaps = 0;
				handler.postDelayed(delayedLongPressRunnable, getLongPressDuration() / 1_000_000);
				++numberOfTaps;
				firstTouchTime = curTime;

				// Drops lifted touches left over from the previous sequence.
				touches.clear();
				resetGestureFlags();
				isTapping = true;
				lastMoveTime = curTime;

				int pointerID = motionEvent.getPointerId(0);
				touches.put(pointerID, createTouch(motionEvent, 0));
				updateCenterWithActiveTouches();
				break;

			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(delayedLongPressRunnable);
				pointerID = motionEvent.getPointerId(0);
				TouchInfo info0 = touches.get(pointerID);
				if (info0 != null) info0.isActive = false;
				if (isTapping) {
					// performClick only for a single-finger first tap.
					if (numberOfTaps == 1 && touches.size() == 1) {
						v.performClick();
					}
					// Example: the first one-finger up has 1 < 2 taps and is posted after the
					// multi-tap delay; the second up reaches 2 and reports at once.
					if (numberOfTaps >= getMaxTapsToDetect(updateCenterWithAllTouches())) {
						delayedTapRunnable.run();
					} else {
						handler.postDelayed(delayedTapRunnable, getMultiTapTimeGate() / 1_000_000);
					}
				} else if (isPanning && !isZooming) {
					final long delta = curTime - lastMoveTime;
					final double speed = Math.hypot(speedX, speedY);
					if (delta < getFlingTimeGate() && speed > getFlingSpeedGate()) {
						onFling(speedX, speedY);
					}
				}
				onEnd();
				resetGestureFlags();
				break;

			case MotionEvent.ACTION_POINTER_UP:{
				pointerID = motionEvent.getPointerId(motionEvent.getActionIndex());
				TouchInfo info = touches.get(pointerID);
				// The lifted pointer keeps its entry with isActive false, so primary selection and
				// the active centroid skip it.
				if (info != null) info.isActive = false;
				break;}

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger cancels the long press.
				handler.removeCallbacks(delayedLongPressRunnable);
				int ptr = motionEvent.getActionIndex();
				pointerID = motionEvent.getPointerId(ptr);
				touches.put(pointerID, createTouch(motionEvent, ptr));
				onBegin();

				// New primary pair: angle and distance baselines and the pan reference restart
				// from the current positions.
				selectPrimaryPair();
				lastAngle = angleBetweenPrimary();
				lastPinchDist = distanceBetweenPrimary();
				rotAccum = 0f;
				pinchLogAccum = 0f;
				updateCenterWithActiveTouches();
				moveStartX = cx;
				moveStartY = cy;
				break;

			case MotionEvent.ACTION_MOVE:
				// Centroid taken before positions are updated, giving the old centroid.
				updateCenterWithActiveTouches();
				final float oldCX = cx;
				final float oldCY = cy;
				// Only pointers already stored are updated; unknown ids are ignored.
				for (int i = 0; i < motionEvent.getPointerCount(); i++) {
					int pid = motionEvent.getPointerId(i);
					TouchInfo t = touches.get(pid);
					if (t != null) {
						t.x = motionEvent.getX(i);
						t.y = motionEvent.getY(i);
					}
				}
				// Resets baselines when a primary touch lifted, so no angle or distance jump is
				// applied.
				if (!isPrimaryActive()) {
					// old primaries vanished; pick a fresh pair and reset refs
					selectPrimaryPair();
					lastAngle = angleBetweenPrimary();
					lastPinchDist = distanceBetweenPrimary();
				}
				int actTouches = updateCenterWithActiveTouches();
				final float dx = oldCX - cx;
				final float dy = oldCY - cy;
				// Example: 20 px in 0.016 s gives 1250 px/s, above the 400 fling gate.
				final float dt = (curTime - lastMoveTime) / 1e9f;
				// avoid divide-by-zero
				final float dtSafe = (dt > 0f) ? dt : 1e-6f;
				speedX = dx / dtSafe;
				speedY = dy / dtSafe;
				lastMoveTime = curTime;

				if (actTouches == 1) {
					if (Float.isNaN(moveStartX)) { moveStartX = cx; moveStartY = cy; }
					final float moved = hypot(cx - moveStartX, cy - moveStartY);
					
					// Double tap then drag: the second down followed by movement past the tap
					// gate enters one-finger zoom, and panning and long press are cancelled.
					if (!isTapZooming && numberOfTaps == 2 && moved > getTapDistanceGate() * renderer.screenScale) {
						isTapZooming = true;
						isPanning = false;
						isTapping = false;
						handler.removeCallbacks(delayedLongPressRunnable);
					}
					
					if (isTapZooming) {
						final float dir = oneFingerZoomInverse ? -1.0f : 1.0f;
						// Per-frame factor, e.g. screenScale 1 and dy -10 with inverse on: 1 +
						// (-1)(-10)/100 = 1.1; clamped to [0.5, 2] and applied about the surface
						// center, and break skips panning.
						float k = 1.0f + dir * dy / (100.0f * renderer.screenScale);
						if (k < 0.5f) k = 0.5f;
						if (k > 2.0f) k = 2.0f;
						onZoom(k, renderer.surfaceWidth / 2.0f, renderer.surfaceHeight / 2.0f);
						break;
					}

					// One-finger panning starts only in a first-tap sequence once the centroid
					// leaves the tap distance.
					if (!isPanning && moved > getTapDistanceGate() * renderer.screenScale && numberOfTaps == 1) {
						isPanning = true;
						isTapping = false;
						handler.removeCallbacks(delayedLongPressRunnable);
					}
					if (isPanning) {
						onMove(dx, dy);
					}
				} else if (actTouches >= 2){
					handler.removeCallbacks(delayedLongPressRunnable);

					// Enter pitch only once: two primaries, same vertical direction, similar Y,
					// and vertical movement dominates their vertical travel
					if (!isPitching && actTouches == 2) {
						TouchInfo t1 = touches.get(primaryId1), t2 = touches.get(primaryId2);
						if (t1 != null && t2 != null) {
							// Example, screenScale 1: both fingers rise 40 px, drift 5 px sideways
							// and are 20 px apart vertically, so maxD 40 > 30 and every test
							// holds.
							float dx1 = t1.startX - t1.x, dy1 = t1.startY - t1.y;
							float dx2 = t2.startX - t2.x, dy2 = t2.startY - t2.y;
							float maxD = Math.max(Math.max(Math.abs(dx1), Math.abs(dy1)),
									Math.max(Math.abs(dx2), Math.abs(dy2)));
							boolean sameVertical = (dy1 * dy2) > 0f;
							boolean vDom1 = Math.abs(dy1) > Math.abs(dx1);
							boolean vDom2 = Math.abs(dy2) > Math.abs(dx2);
							boolean closeY = Math.abs(t1.y - t2.y) <= getPitchYDeltaGate() * renderer.screenScale;
							if (maxD > getPitchDistanceGate() * renderer.screenScale && sameVertical && vDom1 && vDom2 && closeY) {
								isPitching = true;
								isTapping = false;
								isPanning = false;	
								isZooming = false;
							}
						}
					}
		
					if (isPitching) {
						// dy is old minus new centroid, so moving up gives a positive delta.
						onPitch(dy);
						break; // while pitching, ignore rotate/pinch
					}

					final float newAngle = angleBetweenPrimary();
					if (!Float.isNaN(lastAngle) && !Float.isNaN(newAngle)) {
						// Until the gate is passed, turns only accumulate; the first applied turn
						// is the overshoot, e.g. gate 10 and sum 12 apply 2.
						float diff = -shortestAngleDiff(newAngle, lastAngle);
						if (!isRotating) {
							rotAccum += diff;
							if (Math.abs(rotAccum) > getRotationGate()) {
								isRotating = true;
								isTapping = false;
								diff = rotAccum - Math.signum(rotAccum) * getRotationGate();
							}
						}
						if (isRotating && Float.isFinite(diff)) {
							onRotate(diff, cx, cy);
						}
					}
					// Baselines update every frame, even before a gate opens.
					lastAngle = newAngle;
		
					final float newDist = distanceBetweenPrimary();
					if (!Float.isNaN(lastPinchDist) && !Float.isNaN(newDist) && lastPinchDist > 0f && newDist > 0f) {
						// Example: frame ratios 1.005 then 1.006 sum to about log(1.011), which
						// passes log(1.01), and the first applied factor is about 1.001.
						float kFrame = newDist / lastPinchDist;
						if (!isZooming && Float.isFinite(kFrame)) {
							pinchLogAccum += (float)Math.log(kFrame);
							// The max keeps the log gate positive even if the gate returns 1 or
							// less.
							final float logGate = (float)Math.log(Math.max(1.0000001f, getTapZoomGate()));
							if (Math.abs(pinchLogAccum) > logGate) {
								isZooming = true;
								isTapping = false;
								kFrame = (float)Math.exp(pinchLogAccum - Math.signum(pinchLogAccum) * logGate);
							}
						}
						if (isZooming && Float.isFinite(kFrame)) onZoom(kFrame, cx, cy);
					}
					lastPinchDist = newDist;

					// Two-finger panning also needs a first-tap sequence; it runs alongside rotate
					// and zoom.
					if (!isPanning && numberOfTaps == 1) {
						if (Float.isNaN(moveStartX)) { moveStartX = cx; moveStartY = cy; }
						final float moved = hypot(cx - moveStartX, cy - moveStartY);
						if (moved > getTapDistanceGate() * renderer.screenScale) {
							isPanning = true;
							isTapping = false;
						}
					}
					if (isPanning) {
						onMove(dx, dy);
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(delayedLongPressRunnable);
				handler.removeCallbacks(delayedTapRunnable);
				// Clears everything including isTapping, so the next down starts a fresh tap
				// count.
				touches.clear();
				onEnd();
				resetGestureFlags();
				isTapping = false;
				break;
		}
		// Events are consumed unless the detector is blocked.
		return true;
	}
}
