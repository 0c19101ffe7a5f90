/*
 * Measures this RelativeLayout square by handing its parent's width constraint to both dimensions,
 * so the height is sized against the width instead of the space the parent offers vertically.
 */
package bas.com.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout{
	public SquareRelativeLayout(Context context) {
		super(context);
	}
	public SquareRelativeLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	//Height of view equals to width of view
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Passing the width spec twice means, for example, an exact 300px width also forces an
		// exact 300px height; children are laid out under that same constraint.
		super.onMeasure(widthMeasureSpec,widthMeasureSpec);
	}
}//SquareRelativeLayout
