/*
 * Shows one point as a page whose header can be dragged vertically between two heights, and snaps
 * to the nearer one on release with a short scale animation. The point is loaded by id from
 * PointModel into the name, type, state, time and optional photo views. Edit mode swaps the name
 * TextView for an EditText; leaving edit mode saves a changed name through PointModel.store.
 * opened records whether the header is at the taller height. openControls and closeControls
 * animate only when that changes, and onShow collapses the header before the page is shown.
 */
package com.evvalor.compass;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvalor.tools.ImageLoader;
import com.evvalor.tools.Utils;
import com.evvalor.views.RoundImageView;

public class PageFragment extends Fragment {

	private static final int ANIM_TIME = 100;
	/**
	 * Static and overwritten in every onCreateView with the pixel sizes of 70dp and 160dp, so all
	 * instances share the collapsed and expanded heights; the initial values serve only until the
	 * first view is created.
	 */
	private static final int STABLE_POINTS[] = new int[]{60, 800};
	private View back;
	private View dummy;
	private FrameLayout base;
	private float currentHeight;
	private View page;

	private EditText nameEdit;
	private TextView nameText;
	private PointModel point;
	private TextView pointType;
	private boolean edit_enabled = true;
	private TextView stateLabel;
	public int type;
	public long id;
	private RoundImageView photo;
	private int picBrdSz;
	private TextView timeLabel;
	public boolean state;
	private boolean opened = false;

	static PageFragment newInstance(Integer type, long id) {
		PageFragment f = new PageFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putLong("id", id);
		f.setArguments(args);
		// id is also set directly so the adapter can compare ids before onCreateView reads them
		// back from the arguments.
		f.id = id;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		STABLE_POINTS[0] = Utils.dp2px(70f, getActivity());
		STABLE_POINTS[1] = Utils.dp2px(160f, getActivity());
		picBrdSz = Utils.dp2px(20f, getActivity());

		type = getArguments().getInt("type");
		id = getArguments().getLong("id");

		page = inflater.inflate(R.layout.item_point, container, false);

		currentHeight = STABLE_POINTS[0];
		base = (FrameLayout) page.findViewById(R.id.base);

		back = page.findViewById(R.id.bg_pic);
		// photo is still null here, so only base and back are sized; setPositions guards for this.
		setPositions(currentHeight);
		dummy = page.findViewById(R.id.dummy);
		nameEdit = (EditText) page.findViewById(R.id.point_name_edit);
		nameText = (TextView) page.findViewById(R.id.point_name_text);
		pointType = (TextView) page.findViewById(R.id.point_type);
		photo = (RoundImageView) page.findViewById(R.id.photo);
		photo.setBorder(Utils.dp2px(1f, getActivity()), 0x99000000);
		timeLabel = (TextView) page.findViewById(R.id.time);
		stateLabel = (TextView) page.findViewById(R.id.state);

		showPoint(id);

		page.setOnTouchListener(new View.OnTouchListener() {
			private float prevPos;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					prevPos = event.getY();
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Dragging down makes the height larger; the result is clamped to the two
					// stable heights.
					float diff = event.getY() - prevPos;
					prevPos = event.getY();

					currentHeight += diff;

					if (currentHeight > STABLE_POINTS[STABLE_POINTS.length - 1])
						currentHeight = STABLE_POINTS[STABLE_POINTS.length - 1];
					if (currentHeight < STABLE_POINTS[0])
						currentHeight = STABLE_POINTS[0];

					setPositions(currentHeight);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					animateBack();
				}

				// Touches within the header height are consumed; touches below it return false so
				// other views can receive them.
				return !(event.getY() > currentHeight);
			}

		});
		enableEdit(false);
		return page;
	}

	protected void setPositions(float currentHeight) {
		Utils.setSize(base, ViewGroup.LayoutParams.MATCH_PARENT, (int) currentHeight);
		// Example: a height of 140 px sizes base to 140, back to 163 (163.8 cut to an int), and a
		// square photo of 140 minus picBrdSz.
		Utils.setSize(back, ViewGroup.LayoutParams.MATCH_PARENT, (int) (currentHeight * 1.17f));
		if (photo != null) {
			Utils.setSize(photo, (int) (currentHeight - picBrdSz), (int) (currentHeight - picBrdSz));
			photo.postInvalidate();
		}
	}

	public void showPoint(long id) {
		this.id = id;
		point = PointModel.get(this.id);
		if (point == null) {
			nameText.setText("id not found");
			return;
		}
		nameText.setText(point.name);
		nameEdit.setText(point.name);
		String types[] = getResources().getStringArray(R.array.point_types);
		// point.type must be an index into point_types, that is one of the Api TYPE_ values.
		pointType.setText(types[point.type]);

		if (point.photo != null && !point.photo.equals("")) {
			ImageLoader.load(getActivity(), point.photo, photo);
			setPositions(currentHeight);
			photo.setVisibility(View.VISIBLE);
		} else {
			photo.setVisibility(View.GONE);
		}

		if (point.type == Api.TYPE_MAN) {
			String state[] = getResources().getStringArray(R.array.state_types);
			stateLabel.setText(state[point.state]);
		} else {
			stateLabel.setText(R.string.added);
		}

		// point.time is stored in seconds, as the loaders and geoSearch write it.
		timeLabel.setText(MainActivity.getTimeAgo(getActivity(), point.time));
	}

	private void animateBack() {
		float minPoint = Integer.MAX_VALUE;
		float nearestPoint = 0;
		// Example with stable heights 140 and 320 and a current height of 200: the distances are
		// 60 and 120, so it snaps to 140. On a tie the first height wins because the comparison is
		// strict.
		for (int point : STABLE_POINTS) {
			if (Math.abs(point - currentHeight) < minPoint) {
				minPoint = Math.abs(point - currentHeight);
				nearestPoint = point;
			}
		}

		animateBack(currentHeight, nearestPoint);
	}

	private void animateBack(float fromHeight, final float nearestPoint) {
		back.clearAnimation();
		// Only the Y axis scales, from 1 to target/current, for example 140/200 = 0.7, with the
		// default pivot at the top left. The real layout sizes change only when the animation
		// ends.
		ScaleAnimation anim = new ScaleAnimation(1, 1, 1, nearestPoint / fromHeight);
		anim.setDuration(ANIM_TIME);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
			}

			@Override public void onAnimationEnd(Animation animation) {
				back.clearAnimation();
				currentHeight = nearestPoint;
				setPositions(currentHeight);
				// The second setPositions and the update of opened run after the current layout
				// pass, once the animation has been cleared.
				base.post(new Runnable() {
					@Override public void run() {
						setPositions(currentHeight);
						opened = nearestPoint>STABLE_POINTS[0];
					}
				});
			}

			@Override public void onAnimationRepeat(Animation animation) {
			}
		});
		back.startAnimation(anim);
		// The same Animation object drives both back and photo, so they scale in step.
		photo.startAnimation(anim);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void enableEdit(boolean enableEdit) {
		edit_enabled = enableEdit;
		// Before onCreateView the views do not exist; the requested mode is still recorded, and
		// onCreateView then applies enableEdit(false).
		if (nameEdit == null) {
			Log.e("+++", "enableEdit() elements are not initialized!");
			return;
		}
		if (edit_enabled) {
			nameText.setVisibility(View.GONE);
			nameEdit.setVisibility(View.VISIBLE);
			nameEdit.requestFocus();
			Utils.showKeyboard(getActivity(), nameEdit);
			// Placing the cursor at the end is delayed 100 ms, after the focus change and keyboard
			// request.
			nameEdit.postDelayed(new Runnable() {
				@Override
				public void run() {
					nameEdit.setSelection(nameEdit.getText().length());
				}
			}, 100);
		} else {
			// Focus moves to dummy so the EditText gives it up before it is hidden.
			dummy.requestFocus();
			if (base != null)
				Utils.hideKeyboard(getActivity(), base.getWindowToken());
			nameText.setVisibility(View.VISIBLE);
			nameEdit.setVisibility(View.GONE);
			if (nameEdit.getText() == null)
				return;
			String text = nameEdit.getText().toString();
			nameText.setText(text);
			PointModel point = PointModel.get(id);
			if (point == null) {
				Log.e("+++", "id not found");
				return;
			}
			// The point is written only when the name actually changed.
			if (!text.equals(point.name)) {
				point.name = text;
				PointModel.store(point);
			}
		}

	}

	public void closeControls() {
		if (!opened)
			return;
		// opened changes at once so repeated calls do nothing; onAnimationEnd sets it again from
		// the target height.
		opened = false;
		animateBack(currentHeight, STABLE_POINTS[0]);
	}

	public void openControls() {
		if (opened)
			return;
		opened = true;
		animateBack(currentHeight, STABLE_POINTS[1]);
	}

	public void onShow() {
		// Every page collapses when it is shown, and its sizes are reapplied once a point and the
		// photo view exist.
		closeControls();
		if (point != null && photo!=null)
			setPositions(currentHeight);
	}
}
