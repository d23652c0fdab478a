/*
 * Sets the type badge on a game's image view: flash, rom and psp each get their own drawable when
 * isShow is true. Any other class, or isShow false, makes the view INVISIBLE, so the badge still
 * keeps its layout space.
 */
package com.solletia.kuaiwan.flash;

import android.view.View;
import android.widget.ImageView;

import com.solletia.kuaiwan.R;

public class FlashRomUtils {
	public static void  setIcon(String game_class,ImageView img,boolean isShow){
		if(game_class.equals("flash") && isShow){
			img.setVisibility(View.VISIBLE);
			img.setImageResource(R.drawable.flash_icon);
		}else if(game_class.equals("rom") && isShow){
			img.setVisibility(View.VISIBLE);
			img.setImageResource(R.drawable.rom_icon);
		} else if(game_class.equals("psp") && isShow){
			img.setVisibility(View.VISIBLE);
			img.setImageResource(R.drawable.psp);
		}else{
			img.setVisibility(View.INVISIBLE);
		}
	}
}
