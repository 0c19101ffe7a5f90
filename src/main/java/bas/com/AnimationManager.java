/*
 * Shows the animation zip files kept in the "animations" folder under the module's file root.
 * onCreate builds the list fragment for that folder and places it in the container, and every
 * resume makes it rescan the folder.
 */
package bas.com;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.File;

public class AnimationManager extends FragmentActivity
{
	private AnimationManagerListFragment mAnimationManagerListFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animation_manager_activity);
		Module m = new Module(getApplicationContext());
		mAnimationManagerListFragment = AnimationManagerListFragment.createWithArgs(new File(m.getFileRoot(), "animations"));
		getSupportFragmentManager().beginTransaction().replace(R.id.container, mAnimationManagerListFragment).commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mAnimationManagerListFragment.refreshDir();
	}
}
