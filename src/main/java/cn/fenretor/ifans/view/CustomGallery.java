/*
 * A Gallery that enlarges the item near its horizontal centre and scales neighbours down the
 * farther they sit from it. For each child, getChildStaticTransformation turns the distance to the
 * centre (galleryCenterX, set in onSizeChanged) into a depth value, and scaleView turns that depth
 * into a view scale. getChildDrawingOrder draws the selected item last so it overlaps its
 * neighbours. onFling moves exactly one item per swipe by sending a key event.
 */
package cn.fenretor.ifans.view;

import android.content.Context;
import android.graphics.Camera;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.fenretor.ifans.util.CommonUtils;

import com.nineoldandroids.view.ViewHelper;

/**
 * 自定义的Gallery，设置放大缩小效果
 */
public class CustomGallery extends Gallery
{
	private static final String TAG = "CustomGallery";

	private int galleryCenterX;
	private final int SPACING;
	private final static int SPACING_DP = 50;
	private int height;// gallery的高度
	private float scaleZ;
	private Camera camera = new Camera();
	private float maxZ = -200;

	public CustomGallery(Context context)
	{
		this(context, null);
	}

	public CustomGallery(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setChildrenDrawingOrderEnabled(true);// 自定义子View的绘制顺序
		setStaticTransformationsEnabled(true); // 启用静态变换，这样才会调用getChildStaticTransformation
		SPACING = CommonUtils.dip2px(context, SPACING_DP);
	}



	private int getCenterX()
	{
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private int getChildCenterX(View view)
	{
		int leftMargin = view.getLeft();
		return leftMargin + view.getWidth() / 2;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		height = getHeight();
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		galleryCenterX = getCenterX();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{

		// Example with 5 children and the selected one at index 2: the order maps i 0,1,2,3,4 to
		// children 0,1,4,3,2, so the selected child is drawn last.
		int centerPosition = getSelectedItemPosition() - getFirstVisiblePosition();
		// 选中的图片最后绘制，显示在最前面
		if (centerPosition >= 0)
			if (i < centerPosition)
				return i;
			else if (i >= centerPosition)
				return (childCount + centerPosition - 1) - i;
		return i;
	}



	// 在每个子View进行绘制时，会调用这个方法，我们继承这个方法对每个子View做出自定义的变换，实现我们的效果
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		final int childCenterX = getChildCenterX(child);
		final int childWidth = child.getWidth(); // 得到每个子view的宽度
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// Only children within two child widths of the centre get a depth. The others get 0, which
		// gives a scale of 1.
		if (childCenterX <= galleryCenterX + childWidth * 2 && childCenterX >= galleryCenterX - childWidth * 2)
		{
			final int dis = galleryCenterX - childCenterX; // 中心的距离=屏幕中心的横坐标-子View中心的横坐标
			// 计算这个距离占(间距+子View宽度)的比例
			final float bo = (float) dis / (SPACING + childWidth);
			if (bo > 0)
			{
				scaleZ = 1 - bo / 1.0f;
			}
			else
			{
				scaleZ = 1 + bo;// 左边 右边都缩小
			}
		}
		else
		{
			scaleZ = 0;
		}
		// The matrix stays cleared, so the scaling comes only from ViewHelper. Every child must be
		// an ImageView or this cast throws.
		scaleView((ImageView) child, t, scaleZ);
		return true;
	}

	/**
	 * @param ivScale
	 *            要缩放的子View
	 * @param t
	 *            变换
	 * @param scale
	 *            这个代表是depth的大小
	 */
	private void scaleView(ImageView ivScale, Transformation t, float scale)
	{
		camera.save();
		// 以子View的中心为缩放中心
		ViewHelper.setPivotX(ivScale, ivScale.getMeasuredWidth() / 2);
		ViewHelper.setPivotY(ivScale, ivScale.getMeasuredHeight() / 2);
		// The scale is depth/3 + 1: 1.33 at the centre, about 1.17 at depth 0.5, and about 0.89 at
		// depth -0.33.
		ViewHelper.setScaleX(ivScale, scale / 3 + 1);
		ViewHelper.setScaleY(ivScale, scale / 3 + 1);
		camera.restore();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// The fling velocity is ignored. A finger moving right sends DPAD_LEFT, which selects the
		// previous item, and one fling never skips more than one item.
		int keyCode = 0;
		// 判断手势的方向，如果是从左到右，则是 向左方向滑动，否则 是向右方向滑动
		if (e2.getX() > e1.getX())
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		else
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null); // 每次滑动只移动一项
		return true;
	}
}
