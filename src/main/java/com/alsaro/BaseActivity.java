/*
 * Drawer activity with the drawer disabled and no content layout id.
 */
package com.alsaro;

public class BaseActivity extends DrawerActivity
{
	@Override
	protected int getContentLayoutId()
	{
		return 0;
	}

	@Override
	protected boolean isDrawerDisabled()
	{
		return true;
	}
}
