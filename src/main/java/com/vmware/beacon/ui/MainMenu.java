/*
 * Fixed list of main menu entries, each pairing a title string resource and an icon drawable with
 * two flags: whether the entry needs a login and whether it is beta.
 */
package com.vmware.beacon.ui;

import com.vmware.beacon.R;

public enum MainMenu
{
	AddVIP(R.string.mainAddVM, R.drawable.ic_main_watchlist, true),
	VM(R.string.mainVM, R.drawable.ic_main_watchlist, true),
	Alert(R.string.mainAlert, R.drawable.ic_main_alert, true),
	Task(R.string.mainTask, R.drawable.ic_main_task, true, false),
	KB(R.string.mainKB, R.drawable.ic_main_kb, false),
	Settings(R.string.mainSettings, R.drawable.ic_main_settings, false),
	Logout(R.string.mainLogout, R.drawable.ic_main_logout, false),
	Debug(R.string.mainDebug, R.drawable.ic_flag_favorite_on, false);

	private int _TitleId;
	private int _IconId;
	private boolean _LoginRequired;
	private boolean _Beta;

	private MainMenu(int titleId, int iconId, boolean loginRequired, boolean beta)
	{
		_TitleId = titleId;
		_IconId = iconId;
		_LoginRequired = loginRequired;
		_Beta = beta;
	}

	/**
	 * The three-argument form sets beta to false, so Task, which passes the flag explicitly, is
	 * the only beta entry.
	 */
	private MainMenu(int titleId, int iconId, boolean loginRequired)
	{
		this(titleId, iconId, loginRequired, false);
	}

	public int getTitleId()
	{
		return _TitleId;
	}

	public int getIconId()
	{
		return _IconId;
	}

	public boolean isLoginRequired()
	{
		return _LoginRequired;
	}

	public boolean isBeta()
	{
		return _Beta;
	}
}
