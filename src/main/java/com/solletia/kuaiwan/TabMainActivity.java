package com.solletia.kuaiwan;

import android.app.ActivityGroup;

/**
 * 主界面: the four bottom tabs hall, guides, personal centre and my games.
 */
public class TabMainActivity extends ActivityGroup {

	/** The flash/rom/psp tab last shown, handed to TabFlashRomActivity as tab_id. */
	public static int flash_rom_tab = 0;
	/** Set when the server has a newer emulator than the installed one. */
	public static boolean updateFlash = false;
	public static boolean updatePsp = false;
	public static boolean updateRom = false;
}
