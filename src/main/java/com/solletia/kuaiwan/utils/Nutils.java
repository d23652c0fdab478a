package com.solletia.kuaiwan.utils;

import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *此类的作用这是处理游戏名之间的关系
 *单机圣魔化--V1.0上的也 
 * v1.0 是版本号
 * 处理的定义是如果 v1.0 / V1 都算版本号 不包括  v 或者 V （单纯）的
 * 
 */
public class Nutils {
	// 发现v1.0 和V1 前是正常数字
	public static void handleAppName(String name,TextView tv) {

		String lowerName = name.toLowerCase();
		// Only the last v or V is checked. The name is cut there when the rest is v followed by
		// digits and optional dot groups, e.g. "GameV1.0" shows "Game".
		int index = lowerName.lastIndexOf("v");//找到最后的v

		if (index > -1) {
			String tem = name.substring(index);
			String nameWithoutVersion = name.substring(0, index);
			
			String reg="^[v|V][0-9]+(.[0-9]+)*";
			
			Pattern parr=Pattern.compile(reg);
			Matcher match=parr.matcher(tem);
			boolean isVersion=match.matches();  			
			if(isVersion)
			{
				tv.setText(nameWithoutVersion);
				return ;
			}
		}
		
		tv.setText(name);
	}
}
