package com.velmevel.piano;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds the saved loops. This app saves none, so the list stays empty after reload.
 */
public class DataManager
{
	protected ArrayList<Player.EditLoop> _loops = new ArrayList<Player.EditLoop>();

	public void reload(Context context)
	{
		_loops.clear();
	}

	/**
	 * The loop at the index, or null when there is none.
	 */
	public Player.EditLoop getBeat(int index)
	{
		if (index < 0 || index >= _loops.size())
		{
		    return null;
		}

		return _loops.get(index);
	}
}
